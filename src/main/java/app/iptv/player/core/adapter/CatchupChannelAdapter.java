/*
 * Binds a list of ListItems to catch-up channel rows, unwrapping each ChannelWithEpg to its
 * Channel before it shows the number, name, lock flag and icon. A click goes to the
 * ChannelListener given at construction, with the holder, the channel and the row's current
 * adapter position. Focus toggles the name's selected state.
 */
package app.iptv.player.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorvobex.night.lite.R;

import java.util.ArrayList;

import app.model.Channel;
import app.model.ChannelWithEpg;
import app.model.ListItem;

/**
 * Channel rows of the catch-up screen (number, icon, name, lock marker). A click reports the row's
 * channel.
 */
public class CatchupChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    /**
     * Kept by reference, not copied, so after changing the list the owner must call a notify
     * method for the rows to redraw.
     */
    public ArrayList<ListItem> items;
    /**
     * Must be non-null by the time a row is clicked, because onClick calls it without a check.
     */
    public ChannelListener listener;

    public CatchupChannelAdapter(Context context, ArrayList<ListItem> items, ChannelListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public interface ChannelListener {
        void onChannelClick(ViewHolder holder, Channel channel, int position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.catchup_channel_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final ViewHolder holder = (ViewHolder) viewHolder;
        ListItem item = items.get(position);
        // Any item that is not a ChannelWithEpg is cast straight to Channel, so other ListItem
        // kinds throw ClassCastException here.
        final Channel channel = item instanceof ChannelWithEpg ? ((ChannelWithEpg) item).getChannel() : (Channel) item;
        holder.numberText.setText(String.valueOf(channel.getNum()));
        holder.nameText.setText(channel.getName());
        holder.lockIcon.setVisibility(channel.isParentalLocked() ? View.VISIBLE : View.GONE);
        // The placeholder shows while the icon loads, and the same image is used when the load
        // fails or the URL is null.
        Glide.with(context).load(channel.getStreamIcon()).placeholder(R.drawable.ic_placeholder_image).error(R.drawable.ic_placeholder_image).into(holder.iconView);
        // The listeners are set again on every bind because holders are recycled; the channel
        // captured here is the one bound now.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at click time, so it follows later inserts and
                // removals, and it is -1 (NO_POSITION) while the row is being removed.
                listener.onChannelClick(holder, channel, holder.getAdapterPosition());
            }
        });
        holder.itemLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The selected state lets a TextView set to marquee scroll a long name while its
                // row has focus.
                holder.nameText.setSelected(hasFocus);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return items != null ? items.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout itemLayout;
        public TextView numberText;
        public TextView nameText;
        public ImageView iconView;
        public ImageView lockIcon;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.catchup_channel_layout);
            numberText = itemView.findViewById(R.id.txt_channel_number);
            nameText = itemView.findViewById(R.id.txt_channel_name);
            iconView = itemView.findViewById(R.id.iv_channel_icon);
            lockIcon = itemView.findViewById(R.id.iv_channel_lock);
        }
    }
}
