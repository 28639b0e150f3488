/*
 * Lists the entries of the one roster passed in, reading roster.entries directly, so that list
 * must be filled before the adapter binds. Each row shows the URL and its file state.
 * RowHolder.bind wires the two buttons to post the entry itself to the handler.
 */
package adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.roster.CachedResponse;
import app.roster.Roster;

import com.brivavan.mobile.android.nautilus.R;

/**
 * A roster's entries with the state of their files: the buttons delete an entry's files (112211)
 * or wipe the entry (114488).
 */
public class RosterEntriesAdapter extends RecyclerView.Adapter<RowHolder> {
    private final LayoutInflater inflater;
    private final Roster roster;
    private final Handler handler;

    public RosterEntriesAdapter(Context context, Roster roster, Handler handler) {
        inflater = LayoutInflater.from(context);
        this.roster = roster;
        this.handler = handler;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.diagnostics_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        CachedResponse entry = roster.entries.get(position);
        holder.text.setText(entry.url);
        // A complete file wins. Without one, an existing partial file means a download began. If
        // neither exists, the entry shows "missing".
        holder.detail.setText(entry.isAvailable() ? "complete" : (entry.getPartialFile().exists() ? "partial" : "missing"));
        // An open code of 0 leaves the row itself unclickable, so only the delete and wipe buttons
        // act.
        holder.bind(handler, entry, 0, 112211, 114488);
    }

    @Override
    public int getItemCount() {
        return roster.entries.size();
    }
}
