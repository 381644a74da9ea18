/*
 * Shows each string of a list as one focusable text row and passes a click to a PopupItemListener
 * with the row's current adapter position. The caller owns the list and the listener. Row 0 asks
 * for focus when bound, so a D-pad starts on the first entry.
 */
package app.tv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.night.lite.R;

import java.util.List;

/**
 * Text rows of a popup menu; a click reports the row position.
 */
public class PopupAdapter extends RecyclerView.Adapter<PopupAdapter.PopupViewHolder> {

    public Context context;
    public List<String> items;
    public PopupItemListener listener;

    public PopupAdapter(Context context, List<String> items, PopupItemListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PopupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PopupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.popup_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final PopupViewHolder holder, int position) {
        // items must be non-null here. A null list only reaches getItemCount, which then reports
        // no rows.
        holder.textView.setText(items.get(position));
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it follows later inserts or removals. It
                // can be RecyclerView.NO_POSITION (-1), and it is passed on as is.
                listener.onItemClick(holder, holder.getAdapterPosition());
            }
        });
        // This runs on each bind of row 0, including when scrolling back to the top rebinds it.
        if (position == 0)
            holder.textView.requestFocus();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public interface PopupItemListener {
        void onItemClick(PopupViewHolder viewHolder, int position);
    }

    public static class PopupViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public PopupViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.txt_popup_item);
        }
    }
}
