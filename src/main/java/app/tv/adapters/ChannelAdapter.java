/*
 * Binds ChannelWithEpg rows: the channel number and name, the logo loaded through Glide, and
 * watchlist and lock markers. A play marker appears on the row whose channel name matches the
 * last-played name in the app settings, narrowed to the clicked position once there is one. A
 * click reports to ChannelListener, records selectedPosition and rebinds every row so the play
 * marker moves. Focus switches the name between marquee and end ellipsis. A long press runs
 * WatchlistTask, which flips the favourite flag in FavoritesStore off the main thread, then
 * updates the icon, posts a WatchlistChangedEvent on EventBus and shows a toast.
 */
package app.tv.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.night.lite.R;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import app.storage.FavoritesStore;
import app.event.WatchlistChangedEvent;
import app.model.Account;
import app.model.Channel;
import app.model.ChannelWithEpg;
import app.util.UiUtils;

import static app.tv.adapters.ChannelAdapter.ChannelHolder.*;

/**
 * Shows a list of ChannelWithEpg rows with number, name, icon, watchlist and lock markers, and a play
 * marker on the last-played channel.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelHolder> {

    /**
     * Used for Glide loads, drawables, strings and FavoritesStore access.
     */
    public Context context;
    public ChannelListener listener;

    /**
     * Position of the last clicked row, or -1 before any click and after setChannels. It narrows
     * which matching row shows the play marker.
     */
    public int selectedPosition = -1;
    public List<ChannelWithEpg> channels;

    // Toggles the channel's watchlist state in the background, then updates the icon and notifies listeners.
    public class WatchlistTask extends AsyncTask<String, String, String> {

        public ChannelWithEpg channel;
        /**
         * Typed as Object and checked with instanceof in onPostExecute before any view is touched.
         */
        public Object holder;
        /**
         * Passed on unchanged in the posted event.
         */
        public int position;

        public WatchlistTask(Object holder, ChannelWithEpg channel, int position) {
            this.holder = holder;
            this.channel = channel;
            this.position = position;
        }

        @Override
        public String doInBackground(String... strings) {
            // The stored flag is flipped from the model's current value, and the model with it, so
            // the next toggle reads the value this one stored.
            if (channel.getChannel().isFavourite()) {
                FavoritesStore.getInstance(context).setFavourite(channel.getChannel().getStreamId(), false);
                channel.getChannel().setFavourite(false);
            } else {
                FavoritesStore.getInstance(context).setFavourite(channel.getChannel().getStreamId(), true);
                channel.getChannel().setFavourite(true);
            }
            // The result is always null, and onPostExecute reads nothing from it.
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            // If the holder is missing or of another type, the stored flag has still flipped, but
            // no icon change, event or toast follows.
            if (holder != null && holder instanceof ChannelHolder) {
                // The branch follows the icon's visibility before the toggle, and the event and
                // toast follow that branch.
                if (((ChannelHolder) holder).favIcon.getVisibility() == View.VISIBLE) {
                    ((ChannelHolder) holder).favIcon.setVisibility(View.GONE);
                    EventBus.getDefault().post(new WatchlistChangedEvent(false, position, channel));
                    UiUtils.showToast(context, context.getResources().getString(R.string.remove_from_watchlist));
                } else {
                    EventBus.getDefault().post(new WatchlistChangedEvent(true, position, channel));
                    ((ChannelHolder) holder).favIcon.setVisibility(View.VISIBLE);
                    UiUtils.showToast(context, context.getResources().getString(R.string.added_to_watchlist));
                }
            }
        }
    }

    /**
     * Only the context, list and listener are kept. The account and category id parameters are not
     * stored.
     */
    public ChannelAdapter(Context context, List<ChannelWithEpg> channels, Account account, ChannelListener listener, String strCategoryId) {
        this.context = context;
        this.channels = channels;
        this.listener = listener;
        notifyDataSetChanged();
    }

    /**
     * Resetting selectedPosition means the play marker falls back to matching the last-played name
     * alone in the new list.
     */
    public void setChannels(List<ChannelWithEpg> channels) {
        this.channels = channels;
        this.selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Uses the position itself as the row id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return channels != null ? channels.size() : 0;
    }

    @Override
    public void onBindViewHolder(ChannelHolder holder, @SuppressLint({"RecyclerView", "RecyclerView"}) final int position) {
        final ChannelWithEpg item = channels.get(position);

        final Channel channel = item.getChannel();
        // Appending "" turns the number into text. A null name would be shown as the text "null".
        getCountView(holder).setText(channel.getNum() + "");
        getNameView(holder).setText(channel.getName() + "");

        // The same drawable stands in while loading and on a failed load.
        Glide.with(context).load(item.getChannel().getStreamIcon()).placeholder(R.drawable.ic_placeholder_image).error(R.drawable.ic_placeholder_image).into(getIconView(holder));
        if (channel.isFavourite())
            holder.favIcon.setVisibility(View.VISIBLE);
        else
            holder.favIcon.setVisibility(View.GONE);
        if (channel.isLocked())
            holder.lockIcon.setVisibility(View.VISIBLE);
        else
            holder.lockIcon.setVisibility(View.GONE);

        // Because && binds tighter than ||, the marker is hidden when another row is selected,
        // when no channel was played, or when this name differs. For example, with
        // selectedPosition 3 and both rows 3 and 5 named like the last-played channel, only row 3
        // shows it. With no selection, both would show it. The last-played name must not be null.
        if (selectedPosition != -1 && selectedPosition != position || MyApplication.getInstance().getSettings().getLastPlayedChannelName().equals("") || !MyApplication.getInstance().getSettings().getLastPlayedChannelName().equals(channel.getName())) {
            getPlayIcon(holder).setVisibility(View.GONE);
            getItemLayout(holder).setSelected(false);
        } else {
            getPlayIcon(holder).setVisibility(View.VISIBLE);
            getItemLayout(holder).setSelected(true);
        }
        // Every row gets the same focus background. The selected state set just above decides how
        // it is drawn.
        getItemLayout(holder).setBackground(context.getResources().getDrawable(R.drawable.channel_focus_background));

        // Outside TV mode, a click first reports a focus gain for the item, then the click itself.
        // The full rebind then moves the play marker to the clicked row. listener must not be
        // null.
        getItemLayout(holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MyApplication.getInstance().getSettings().isTvMode())
                    listener.onChannelFocus(true, item);

                listener.onChannelClick(channel, position);
                selectedPosition = position;
                notifyDataSetChanged();

            }
        });


        // A TextView marquee only scrolls while the view is selected, so selection and ellipsize
        // change together. The listener is told on both gain and loss.
        getItemLayout(holder).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    getNameView(holder).setSelected(true);
                    getNameView(holder).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                } else {
                    getNameView(holder).setSelected(false);
                    getNameView(holder).setEllipsize(TextUtils.TruncateAt.END);
                }

                listener.onChannelFocus(hasFocus, item);
            }
        });


        getItemLayout(holder).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The write runs on the serial executor, off the main thread, so two quick toggles
                // take turns. Returning true keeps a plain click from firing as well.
                new WatchlistTask(holder, item, position).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                return true;
            }
        });

    }

    @Override
    public ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates from the parent's context without attaching the view, as RecyclerView requires.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_tvchannel_item, parent, false);
        return new ChannelHolder(view);
    }


    /**
     * Receives clicks with the raw Channel and position, and focus changes with the wrapping
     * ChannelWithEpg.
     */
    public interface ChannelListener {
        void onChannelClick(Channel channel, int position);

        void onChannelFocus(boolean hasFocus, ChannelWithEpg channel);
    }

    public static class ChannelHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final ConstraintLayout itemLayout;
        public final ImageView iconView;
        public final TextView countView;
        public final ImageView playIcon;
        public final ImageView favIcon;
        public final ImageView lockIcon;

        public ChannelHolder(View view) {
            super(view);
            this.nameView = (TextView) view.findViewById(R.id.channel_name);
            this.itemLayout = (ConstraintLayout) view.findViewById(R.id.item_cly);
            this.iconView = (ImageView) view.findViewById(R.id.channel_icon);
            this.favIcon = (ImageView) view.findViewById(R.id.fav_iv);
            this.lockIcon = (ImageView) view.findViewById(R.id.lock_iv);
            this.countView = (TextView) view.findViewById(R.id.channel_count_tv);
            this.playIcon = (ImageView) view.findViewById(R.id.play_iv_icon);
            // Marks the holder as not recyclable, so RecyclerView keeps it out of its recycled
            // pool.
            setIsRecyclable(false);


        }

        /**
         * These static accessors are used through the static import at the top of the file.
         */
        public static TextView getCountView(ChannelHolder channelHolder) {
            return channelHolder.countView;
        }

        public static TextView getNameView(ChannelHolder channelHolder) {
            return channelHolder.nameView;
        }

        public static ImageView getIconView(ChannelHolder channelHolder) {
            return channelHolder.iconView;
        }

        public static ImageView getPlayIcon(ChannelHolder channelHolder) {
            return channelHolder.playIcon;
        }

        public static ConstraintLayout getItemLayout(ChannelHolder channelHolder) {
            return channelHolder.itemLayout;
        }
    }

    /**
     * Gives each position its own view type, so a holder is never reused at another position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


}
