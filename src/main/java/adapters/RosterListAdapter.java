/*
 * Loads every roster with its entries once, in the constructor, and binds from that list. The
 * class never rereads the store. Each row's tap and buttons post the Roster object itself to the
 * handler through RowHolder.bind.
 */
package adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.nautilus.NautilusApp;
import app.roster.Roster;

import com.brivavan.mobile.android.nautilus.R;

import java.util.List;

/**
 * The recorded rosters with their entries: a row opens the entries (114455), its buttons delete the
 * roster's files (112222) or wipe the roster (114477).
 */
public class RosterListAdapter extends RecyclerView.Adapter<RowHolder> {
    private final LayoutInflater inflater;
    private final List<Roster> rosters;
    private final Handler handler;

    public RosterListAdapter(Context context, Handler handler) {
        inflater = LayoutInflater.from(context);
        // A null name asks for all rosters. True fills each roster's entries, which binding needs
        // for the entry count and isComplete.
        rosters = NautilusApp.getInstance().store.findRosters(null, true);
        this.handler = handler;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.diagnostics_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        Roster roster = rosters.get(position);
        // For example, id "client" with version "7" shows as "client:7".
        holder.text.setText(String.format("%s:%s", roster.id, roster.version));
        // isComplete checks each entry's complete file on disk, so binding a row touches the file
        // system once per entry.
        holder.detail.setText(String.format("%d entries; %s", roster.entries.size(), roster.isComplete() ? "complete" : "incomplete"));
        holder.bind(handler, roster, 114455, 112222, 114477);
    }

    @Override
    public int getItemCount() {
        return rosters.size();
    }
}
