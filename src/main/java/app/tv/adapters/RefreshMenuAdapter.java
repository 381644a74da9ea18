/*
 * Binds a list of menu tiles, each shown as an icon and a title, and reports the position of a
 * tapped tile to one OnItemClickListener. The click handler is attached once per holder in its
 * constructor. It reads the adapter's listener field only when clicked, so replacing that field
 * also takes effect for existing rows.
 */
package app.tv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.night.lite.R;

import java.util.ArrayList;

import app.model.ListItem;
import app.model.MenuItem;

/**
 * Menu tiles (icon and title) for the dashboard, the settings menu and the refresh menu. A click
 * reports the tile's position. reqType names the menu the adapter serves.
 */
public class RefreshMenuAdapter extends RecyclerView.Adapter<RefreshMenuAdapter.MenuViewHolder> {
    public Context context;
    /**
     * Only stored; neither binding nor clicking reads it.
     */
    public String reqType;
    public ArrayList<ListItem> items;
    public OnItemClickListener listener;

    public RefreshMenuAdapter(Context context, String reqType, ArrayList<ListItem> items, OnItemClickListener listener) {
        this.context = context;
        this.reqType = reqType;
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item, parent, false);
        return new MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
        // Every element must be a MenuItem, or this cast throws ClassCastException.
        MenuItem item = (MenuItem) items.get(position);
        holder.icon.setImageResource(item.getIcon());
        holder.title.setText(item.getTitle());
    }

    @Override
    public int getItemCount() {
        // A null items list throws here instead of giving zero rows.
        return items.size();
    }

    public class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView icon;
        public TextView title;

        public MenuViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.menu_icon);
            title = itemView.findViewById(R.id.menu_title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The NO_POSITION check drops clicks on a row that has been removed but not yet laid
            // out again.
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                listener.onItemClick(getAdapterPosition());
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
