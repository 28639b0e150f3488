package adapters;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivavan.mobile.android.nautilus.R;

/**
 * A row of the roster and entry lists: two lines of text, a delete and a wipe button. Each action
 * posts its message code to the diagnostics handler with the row's roster or entry.
 */
class RowHolder extends RecyclerView.ViewHolder {
    final TextView text;
    final TextView detail;
    final Button delete;
    final Button wipe;

    RowHolder(View view) {
        super(view);
        text = view.findViewById(R.id.diagnostics_text);
        detail = view.findViewById(R.id.diagnostics_detail);
        delete = view.findViewById(R.id.diagnostics_delete);
        wipe = view.findViewById(R.id.diagnostics_wipe);
    }

    /** An openCode of 0 leaves the row itself without a click. */
    void bind(Handler handler, Object item, int openCode, int deleteCode, int wipeCode) {
        itemView.setOnClickListener(openCode == 0 ? null : v -> handler.sendMessage(Message.obtain(handler, openCode, item)));
        delete.setOnClickListener(v -> handler.sendMessage(Message.obtain(handler, deleteCode, item)));
        wipe.setOnClickListener(v -> handler.sendMessage(Message.obtain(handler, wipeCode, item)));
    }
}
