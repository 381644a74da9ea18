/*
 * Shows SeriesItem posters in a grid with favourite and lock badges. A click opens the series
 * through SeriesClickListener, and a long press toggles the watchlist flag through
 * AddToWatchlistTask. The task writes the flag through the favourite DAO off the UI thread, then
 * updates the badge, posts a sticky WatchlistChangedEvent and shows a toast. selectedPosition is
 * read on bind outside TV mode. The click listener and the dialog callback move it through the
 * static accessors and then rebind all rows.
 */
package app.tv.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.event.WatchlistChangedEvent;
import app.model.SeriesItem;
import app.util.AppHelper;
import app.util.UiUtils;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SeriesAdapter extends RecyclerView.Adapter<SeriesAdapter.SeriesViewHolder> {
    /**
     * When true and not in TV mode, cells keep the layout's own size instead of being fitted to
     * four columns.
     */
    public boolean compactMode = false;
    public Context context;
    public List<SeriesItem> items;
    /**
     * Index of the highlighted cell outside TV mode. Starting at 0 highlights the first cell
     * before any click.
     */
    public int selectedPosition = 0;

    public SeriesAdapter(Context context, List<SeriesItem> items, boolean isCompact) {
        this.context = context;
        this.items = items;
        this.compactMode = isCompact;
        notifyDataSetChanged();
    }

    // Static accessors used by the click listener and its dialog callback.
    public static Context getContext(SeriesAdapter adapter) {
        return adapter.context;
    }

    public static int setSelectedPosition(SeriesAdapter adapter, int position) {
        adapter.selectedPosition = position;
        return position;
    }

    public static List<SeriesItem> getItemList(SeriesAdapter adapter) {
        return adapter.items;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes the caller makes to it
     * appear on the next bind.
     */
    public void setItems(List<SeriesItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<SeriesItem> getItems() {
        return this.items;
    }

    @Override
    public SeriesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_items, parent, false);
        int columns;
        // TV mode and non-compact mode both use a 40 dp margin, with six and four columns
        // respectively.
        if (MyApplication.getInstance().getSettings().isTvMode()) {
            columns = 6;
            resizeView(view, columns, 40);
        } else if (!compactMode) {
            columns = 4;
            resizeView(view, columns, 40);
        }
        return new SeriesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SeriesViewHolder holder, final int position) {
        // In TV mode the container's selected state is not touched on bind.
        if (!MyApplication.getInstance().getSettings().isTvMode()) {
            if (selectedPosition == position) {
                holder.container.setSelected(true);
            } else {
                holder.container.setSelected(false);
            }
        }

        final SeriesItem item = items.get(position);

        // Each badge is set in both states so a rebound holder never keeps a badge from its
        // previous item.
        if (item.isFavorite()) {
            holder.favIcon.setVisibility(View.VISIBLE);
        } else {
            holder.favIcon.setVisibility(View.GONE);
        }

        if (item.isLocked()) {
            holder.lockIcon.setVisibility(View.VISIBLE);
        } else {
            holder.lockIcon.setVisibility(View.GONE);
        }

        // The URL is passed as is, with no null or empty check and no fallback image, unlike
        // SeasonAdapter.
        Glide.with(context).load(item.getImageUrl())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_placeholder_image)
                .error(R.drawable.ic_placeholder_image)
                .into(holder.posterView);

        // Concatenating with "" turns a null name or category into the text "null" rather than
        // throwing.
        holder.nameText.setText("" + item.getName());
        holder.categoryText.setText("" + item.getCategoryName());
        // The click listener keeps this bound position and reads the adapter's list again when
        // clicked.
        holder.itemView.setOnClickListener(new SeriesClickListener(this, item, position));
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Every long press starts a new task on the serial executor. Returning true consumes
                // the event so no click is also delivered.
                new AddToWatchlistTask(item, holder, position).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                return true;
            }
        });

        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The category label's selected state follows the cell's focus.
                holder.categoryText.setSelected(hasFocus);
            }
        });
    }

    @Override
    public int getItemCount() {
        List<SeriesItem> list = items;
        // A null list counts as empty instead of throwing.
        return (list != null ? list.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position reports its own view type, so a cached holder is reused only for the
        // position with the same number.
        return position;
    }

    public void resizeView(View view, int columns, int margin) {
        // Example: a 1080 px screen in four-column mode where dpToPx(40) gives 120 px. (1080 -
        // 120) / 4 = 240, giving a cell 220 px wide and 360 px tall.
        int width = (UiUtils.getScreenWidth(context) - UiUtils.dpToPx(context, margin)) / columns;
        view.getLayoutParams().width = width - 20;
        view.getLayoutParams().height = width + 120;
    }

    public class SeriesViewHolder extends RecyclerView.ViewHolder {
        public ImageView favIcon;
        public ImageView lockIcon;
        public ImageView posterView;
        public TextView nameText;
        public TextView categoryText;
        public ConstraintLayout container;

        public SeriesViewHolder(View view) {
            super(view);
            favIcon = view.findViewById(R.id.fav_iv);
            lockIcon = view.findViewById(R.id.lock_iv);
            posterView = view.findViewById(R.id.poster_iv);
            nameText = view.findViewById(R.id.moviename_tv);
            categoryText = view.findViewById(R.id.movie_ctgryname_tv);
            container = view.findViewById(R.id.constraint_layout);
        }
    }

    /**
     * Toggles one item's favourite flag. It keeps the holder and position from the long-pressed
     * bind so the result can be drawn on that cell afterwards.
     */
    public class AddToWatchlistTask extends AsyncTask<String, String, String> {
        public SeriesItem item;
        public SeriesViewHolder holder;
        public int position;

        public AddToWatchlistTask(SeriesItem item, SeriesViewHolder holder, int position) {
            this.item = item;
            this.holder = holder;
            this.position = position;
        }

        @Override
        public String doInBackground(String... voids) {
            boolean favorite;

            // The flag is flipped from the item's current value and written keyed by the stream id
            // converted to a string. The in-memory item is then set to the written value so the
            // next bind matches the database.
            if (item != null && item.isFavorite()) {
                AppDatabase.getInstance(getContext(SeriesAdapter.this)).getFavoriteDao().updateFavorite(favorite = false, AppHelper.valueToString(item.getStreamId()));
                item.setFavorite(favorite);
            } else {
                AppDatabase.getInstance(getContext(SeriesAdapter.this)).getFavoriteDao().updateFavorite(favorite = true, AppHelper.valueToString(item.getStreamId()));
                item.setFavorite(favorite);
            }
            return null;
        }

        @Override
        public void onPostExecute(String string) {
            super.onPostExecute(string);
            // The flag set in doInBackground picks the badge, the event's added flag and the toast
            // text. A sticky post keeps the last event available to subscribers that register
            // later.
            if (item == null || item.isFavorite()) {
                holder.favIcon.setVisibility(View.VISIBLE);
                EventBus.getDefault().postSticky(new WatchlistChangedEvent(true, position, item, true));
                UiUtils.showToast(SeriesAdapter.this.getContext(SeriesAdapter.this), SeriesAdapter.this.getContext(SeriesAdapter.this).getResources().getString(R.string.added_to_watchlist));
            } else {
                holder.favIcon.setVisibility(View.GONE);
                EventBus.getDefault().postSticky(new WatchlistChangedEvent(false, position, item, true));
                UiUtils.showToast(SeriesAdapter.this.getContext(SeriesAdapter.this), SeriesAdapter.this.getContext(SeriesAdapter.this).getResources().getString(R.string.remove_from_watchlist));
            }
        }
    }
}
