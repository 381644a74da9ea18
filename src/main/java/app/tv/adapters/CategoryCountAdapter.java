/*
 * Shows a list of category rows, each a name with its item count in parentheses and an optional
 * lock icon, for items that may be live channels, movie categories or series categories.
 * onCreateViewHolder inflates a row, ChannelViewHolder looks up its three views once, and
 * onBindViewHolder fills them according to the item's type. selectedIndex and selectedId together
 * decide which row is drawn as selected. A click updates both, rebinds every row, then reports the
 * item and its position to the ChannelListener, which also hears every focus change.
 */
package app.tv.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.night.lite.R;

import java.util.List;

import app.model.Channel;
import app.model.ListItem;
import app.model.MovieItem2;
import app.model.SeriesItem;

public class CategoryCountAdapter extends RecyclerView.Adapter<CategoryCountAdapter.ChannelViewHolder> {

    /**
     * Held as given rather than copied; may be null, in which case getItemCount reports zero rows.
     */
    public List<ListItem> channels;
    public Context context;
    /**
     * Id of the selected category; must be non-null because binding calls isEmpty on it, and an
     * empty string marks no row as selected.
     */
    public String selectedId;
    /**
     * Stays -1 until the first click; after that it holds the clicked position and limits
     * selection to that row.
     */
    public int selectedIndex = -1;
    public ChannelListener listener;

    /**
     * isSeries is accepted but not stored; liveCategoryId becomes the initial selection.
     */
    public CategoryCountAdapter(Context context, List<ListItem> liveStreamCategoryIdDBModels, ChannelListener channelListener, boolean isSeries, String liveCategoryId) {
        this.context = context;
        this.channels = liveStreamCategoryIdDBModels;
        this.listener = channelListener;
        this.selectedId = liveCategoryId;
        notifyDataSetChanged();
    }

    @SuppressLint({"SetTextI18n", "UseCompatLoadingForDrawables"})
    @Override
    public void onBindViewHolder(@NonNull final ChannelViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        // The three branches below differ only in the cast; each reads name, count, lock flag and
        // id from its own type.
        final ListItem item = channels.get(position);

        if (item instanceof Channel) {
            Channel liveStream = ((Channel) item);
           // For a name Sports with count 12 the row reads "Sports  (12) ", with two spaces before
           // the parenthesis and one after it.
           holder.nameText.setText(liveStream.getName() + "  (" + liveStream.getCount() + ") ");
            if (liveStream.isLocked())
                holder.lockIcon.setVisibility(View.VISIBLE);
            else
                holder.lockIcon.setVisibility(View.GONE);

            // Before any click, every row whose id equals selectedId is marked selected; after a
            // click only the row at selectedIndex can be, and only if its id matches. Example:
            // selectedId 7 at position 2 highlights row 2; clicking position 3 with id 9 sets
            // index 3 and id 9, so row 2 is cleared and row 3 is marked.
            if (selectedIndex == -1 || selectedIndex == position) {
                if (!selectedId.isEmpty() && selectedId.equals(liveStream.getId()))
                    holder.rowLayout.setSelected(true);
                else
                    holder.rowLayout.setSelected(false);
            } else
                holder.rowLayout.setSelected(false);

            holder.rowLayout.setBackground(context.getResources().getDrawable(R.drawable.channel_focus_background));
        }else if (item instanceof MovieItem2) {
            MovieItem2 movieItem2 = ((MovieItem2) item);
            holder.nameText.setText(movieItem2.getName() + "  (" + movieItem2.getCount() + ") ");
            if (movieItem2.isLocked())
                holder.lockIcon.setVisibility(View.VISIBLE);
            else
                holder.lockIcon.setVisibility(View.GONE);

            if (selectedIndex == -1 || selectedIndex == position) {
                if (!selectedId.isEmpty() && selectedId.equals(movieItem2.getId()))
                    holder.rowLayout.setSelected(true);
                else
                    holder.rowLayout.setSelected(false);
            } else
                holder.rowLayout.setSelected(false);

            holder.rowLayout    .setBackground(context.getResources().getDrawable(R.drawable.channel_focus_background));
        } else if (item instanceof SeriesItem) {
            SeriesItem liveStream = ((SeriesItem) item);
            holder.nameText.setText(liveStream.getName() + "  (" + liveStream.getCount() + ") ");
            if (liveStream.isLocked())
                holder.lockIcon.setVisibility(View.VISIBLE);
            else
                holder.lockIcon.setVisibility(View.GONE);

            if (selectedIndex == -1 || selectedIndex == position) {
                if (!selectedId.isEmpty() && selectedId.equals(liveStream.getId()))
                    holder.rowLayout.setSelected(true);
                else
                    holder.rowLayout.setSelected(false);
            } else
                holder.rowLayout.setSelected(false);

            holder.rowLayout.setBackground(context.getResources().getDrawable(R.drawable.channel_focus_background));
        }
        // Applied to every row, including any item type not matched by the branches above.
        holder.nameText.setTextColor(Color.parseColor("#ffffff"));

        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is updated before notifyDataSetChanged so the rebind sees it, and
                // the listener is called last.
                selectedIndex = position;
                if (item instanceof Channel) selectedId = ((Channel) item).getId();
                else if (item instanceof MovieItem2) selectedId = ((MovieItem2) item).getId();
                else if (item instanceof SeriesItem) selectedId = ((SeriesItem) item).getId();
                notifyDataSetChanged();
                listener.onChannelClicked(item, position);
            }
        });
        holder.rowLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean b) {
                // Both gaining and losing focus are forwarded, without the row's position.
                listener.onChannelFocusChanged(b);
            }
        });
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_view_item_row, parent, false);
        return new ChannelViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return channels != null ? channels.size() : 0;
    }

    public interface ChannelListener {
        void onChannelClicked(ListItem item, int index);
        void onChannelFocusChanged(boolean hasFocus);
    }

    /**
     * Holds the row's name text, the clickable row layout and the lock icon, looked up once per
     * inflated row.
     */
    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public ConstraintLayout rowLayout;
        public ImageView lockIcon;

        public ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.textViewName);
            rowLayout = itemView.findViewById(R.id.item_rl);
            lockIcon = itemView.findViewById(R.id.lock_iv);
        }
    }

}
