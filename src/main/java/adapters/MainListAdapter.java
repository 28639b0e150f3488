/*
 * Shows a fixed two-row menu whose labels come from string resources. Row i's label and CODES[i]
 * share an index, so tapping a row sends that code as an empty message to the handler given at
 * construction, which decides what the row does.
 */
package adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivavan.mobile.android.nautilus.R;

/**
 * The diagnostics screen's top level: the rosters (113344) and reloading the client (114466).
 */
public class MainListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * CODES and labels are parallel arrays. A new row needs an entry in both, in the same order.
     * Otherwise a tap sends another row's code or indexes past the end of CODES.
     */
    private static final int[] CODES = {113344, 114466};
    private final String[] labels;
    private final Handler handler;

    public MainListAdapter(Context context, Handler handler) {
        labels = new String[] {context.getString(R.string.settings_diagnostics_title_rosters),
                context.getString(R.string.settings_diagnostics_reload_client)};
        this.handler = handler;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // simple_list_item_1 has a TextView as its root, which is why onBindViewHolder casts
        // itemView to TextView directly.
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(labels[position]);
        // An empty message carries only the code and no object, unlike the roster rows that attach
        // their item.
        holder.itemView.setOnClickListener(v -> handler.sendEmptyMessage(CODES[position]));
    }

    @Override
    public int getItemCount() {
        return labels.length;
    }
}
