/*
 * Binds channels, movies or series to rows showing a name and a lock icon, and forwards clicks,
 * focus and long presses to a CategoryListener. Each bind reads the name and lock flag by item
 * type; any other type gets an empty name and a hidden lock. Callbacks report the holder's current
 * adapter position, which can differ from the position it was bound at. The listener is called
 * without a null check, so it must be set before rows are clicked or focused.
 */
package app.tv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.night.lite.R;

import java.util.ArrayList;

import app.model.Channel;
import app.model.ListItem;
import app.model.MovieItem2;
import app.model.SeriesItem;

/**
 * Rows of channels, movies or series with their lock marker, for the parental-control lists.
 */
public class ParentalControlAdapter extends RecyclerView.Adapter<ParentalControlAdapter.ItemHolder> {

    public Context context;
    public ArrayList<ListItem> items;
    public CategoryListener listener;
    /**
     * When true, binding position 0 requests focus for its row, and this repeats on every rebind
     * of that row.
     */
    public boolean autoSelectFirst;
    public String filter;

    public ParentalControlAdapter(Context context, ArrayList<ListItem> items, CategoryListener listener, boolean autoSelectFirst, String filter) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.autoSelectFirst = autoSelectFirst;
        this.filter = filter;
    }

    public interface CategoryListener {
        void onItemFocused(int position, ListItem listItem);

        void onItemClick(int position, ListItem listItem, View view, RecyclerView.ViewHolder viewHolder);

        void onItemLongClick(int position, ListItem category, RecyclerView.ViewHolder viewHolder, ImageView view, ImageView lockImageView);
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_category_bignormal, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemHolder holder, int position) {
        final ListItem item = items.get(position);
        // Stays null for an item of another type, so the row shows no text; locked likewise stays
        // false.
        String name = null;
        boolean locked = false;
        if (item instanceof Channel) {
            name = ((Channel) item).getName();
            locked = ((Channel) item).isLocked();
        } else if (item instanceof MovieItem2) {
            name = ((MovieItem2) item).getName();
            locked = ((MovieItem2) item).isLocked();
        } else if (item instanceof SeriesItem) {
            name = ((SeriesItem) item).getName();
            locked = ((SeriesItem) item).isLocked();
        }
        holder.nameView.setText(name);
        // INVISIBLE rather than GONE keeps the icon's space, so names line up whether or not a row
        // is locked.
        holder.lockIcon.setVisibility(locked ? View.VISIBLE : View.INVISIBLE);
        if (autoSelectFirst && position == 0)
            holder.itemLayout.requestFocus();

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the holder's current position rather than the bound one, so a click after
                // the list changes reports where the row now is.
                listener.onItemClick(holder.getAdapterPosition(), item, v, holder);
            }
        });
        holder.itemLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Mirrors focus onto the name view's selected state, on both gain and loss.
                holder.nameView.setSelected(hasFocus);
                // Only gaining focus is reported to the listener; losing it is not.
                if (hasFocus)
                    listener.onItemFocused(holder.getAdapterPosition(), item);
            }
        });
        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Hands the icon and lock image views to the listener along with the item and
                // holder.
                listener.onItemLongClick(holder.getAdapterPosition(), item, holder, holder.iconView, holder.lockIcon);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public LinearLayout itemLayout;
        public TextView nameView;
        public ImageView lockIcon;
        public ImageView iconView;

        public ItemHolder(@NonNull View view) {
            super(view);
            nameView = view.findViewById(R.id.txtcatname);
            itemLayout = view.findViewById(R.id.ll_catitem);
            lockIcon = view.findViewById(R.id.iv_lock);
            iconView = view.findViewById(R.id.iv_chicon);
            // The channel icon is hidden in every row when the holder is created, and binding
            // never shows it again.
            iconView.setVisibility(View.GONE);
        }
    }
}
