/*
 * Lists catch-up programme entries (EpgEvent) as rows with a short start time and a title, and
 * passes the focus and click events of each row to one ShowAdapterListener. Every bind sets the
 * listeners again, and each one captures its holder. The position passed on is therefore read from
 * the holder when the event happens, not at bind time. The listener must be non-null before any
 * row is focused or clicked.
 */
package app.tv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.night.lite.R;

import java.util.List;

import app.model.EpgEvent;
import app.util.UiUtils;

/**
 * Rows of archived shows (start time and title). Focus reports onItemSelected, a click reports
 * onItemClicked.
 */
public class ShowAdapter extends RecyclerView.Adapter<ShowAdapter.ShowViewHolder> {

    public Context context;
    public List<EpgEvent> shows;
    /**
     * Passed by the caller; no row behaviour depends on it.
     */
    public boolean flag;
    public ShowAdapterListener listener;

    public ShowAdapter(Context context, List<EpgEvent> shows, boolean flag, ShowAdapterListener listener) {
        this.context = context;
        this.shows = shows;
        this.flag = flag;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ShowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ShowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.catchup_show_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ShowViewHolder holder, int position) {
        EpgEvent show = shows.get(position);
        // Reformats the start from the pattern yyyy-MM-dd HH:mm:ss to HH:mm, so a start at
        // 21:30:00 shows as 21:30. The start string has to follow the first pattern.
        holder.timeText.setText(UiUtils.convertDateFormat(show.getStart(), "yyyy-MM-dd HH:mm:ss", "HH:mm"));
        holder.titleText.setText(show.getTitle());
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClicked(holder, holder.getAdapterPosition());
            }
        });
        holder.itemLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The focus change fires on both gain and loss. Only gaining focus is reported, so
                // moving off a row sends nothing.
                if (hasFocus)
                    listener.onItemSelected(holder, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so onBindViewHolder never reads it.
        return shows != null ? shows.size() : 0;
    }

    public interface ShowAdapterListener {
        void onItemSelected(ShowViewHolder holder, int position);

        void onItemClicked(ShowViewHolder holder, int position);
    }

    public static class ShowViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout itemLayout;
        public TextView timeText;
        public TextView titleText;

        public ShowViewHolder(@NonNull View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.frame_catchup_show_item);
            timeText = itemView.findViewById(R.id.txt_show_time);
            titleText = itemView.findViewById(R.id.txt_show_title);
        }
    }
}
