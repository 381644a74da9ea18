/*
 * Binds a list of MovieItem2 to poster tiles in a RecyclerView. Each bind sets the favourite and
 * lock badges, loads the poster with Glide or a placeholder, attaches a MovieClickListener for
 * opening the movie, and adds a long click that toggles the watchlist. The highlighted tile is
 * kept in the shared selectedPosition field, which only matters on screens that are not large; the
 * click listeners change it through the static accessors and then call notifyDataSetChanged. The
 * watchlist toggle runs WatchlistToggleTask, which writes FavoritesStore in the background and
 * flips the item's flag, then updates the badge, posts a sticky WatchlistChangedEvent and shows a
 * toast.
 */
package app.tv.adapters;

import android.annotation.SuppressLint;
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

import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.night.lite.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.storage.FavoritesStore;
import app.event.WatchlistChangedEvent;
import app.model.MovieItem2;
import app.util.UiUtils;

public class MovieAdapter extends RecyclerView.Adapter<MovieAdapter.MovieViewHolder> {

    public Context context;
    public List<MovieItem2> movies;
    public ImageView placeholder;
    /**
     * When true and the screen is not large, onCreateViewHolder keeps the layout's own tile size
     * instead of sizing by columns.
     */
    public boolean compactMode = false;
    /**
     * Index of the highlighted tile. It starts at 0, so the first tile is highlighted until a
     * click moves it, and it is read only when the screen is not large.
     */
    public int selectedPosition = 0;

    public MovieAdapter(Context context, List<MovieItem2> movieItem2List, boolean compactMode) {
        this.context = context;
        this.movies = movieItem2List;
        this.compactMode = compactMode;
        notifyDataSetChanged();
    }

    public static Context getContext(MovieAdapter adapter) {
        return adapter.context;
    }

    /**
     * Returns the position it stores. Callers must call notifyDataSetChanged themselves to repaint
     * the old and new highlight.
     */
    public static int setSelectedPosition(MovieAdapter adapter, int position) {
        adapter.selectedPosition = position;
        return position;
    }

    /**
     * Returns a raw List, so callers cast each element to MovieItem2.
     */
    public static List getMovieItems(MovieAdapter adapter) {
        return adapter.movies;
    }

    public List<MovieItem2> getMovies() {
        return movies;
    }

    public void setMovies(List<MovieItem2> movies) {
        this.movies = movies;
        notifyDataSetChanged();
    }

    /**
     * Ids are positions, so an id follows the slot and not the movie in it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own view type. Together with setIsRecyclable(false), this keeps a
     * holder created for one position from being bound to another.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (movies != null ? movies.size() : 0);
    }

    @SuppressLint({"SetTextI18n", "UseCompatLoadingForDrawables"})
    @Override
    public void onBindViewHolder(MovieViewHolder holder, final int position) {
        // Only screens that are not large show the click highlight.
        if (!(MyApplication.getInstance().getSettings().isLargeScreen())) {
            if (selectedPosition == position) {
                holder.layout.setSelected(true);
            } else {
                holder.layout.setSelected(false);
            }
        }

        MovieItem2 movie = movies.get(position);
        if (movie.isFavorite()) {
            holder.favIcon.setVisibility(View.VISIBLE);
        } else {
            holder.favIcon.setVisibility(View.GONE);
        }

        if (movie.isParentalLocked()) {
            holder.lockIcon.setVisibility(View.VISIBLE);
        } else {
            holder.lockIcon.setVisibility(View.GONE);
        }
        // The old image is cleared first, so a previous poster does not show while the new one
        // loads.
        holder.posterIcon.setImageDrawable(null);
        // Only a non-null empty URL takes the placeholder branch. A null URL goes to Glide, whose
        // placeholder and error images are both the same drawable.
        if (movie.getPosterUrl() != null && movie.getPosterUrl().isEmpty()) {
            // Remembers this view, overwriting whichever poster fell back before.
            placeholder = holder.posterIcon;
            placeholder.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_placeholder_image));
        } else {
            Glide.with(context)
                    .load(movie.getPosterUrl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_placeholder_image)
                    .error(R.drawable.ic_placeholder_image)
                    .into(holder.posterIcon);
        }
        // String concatenation turns a null name into the text "null" rather than throwing.
        holder.nameText.setText("" + movie.getName());
        holder.categoryText.setText("" + movie.getCategoryName());

        // A new listener is made on every bind, capturing this movie and position.
        holder.layout.setOnClickListener(new MovieClickListener(this, movie, position));

        holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Runs on the serial executor, so two quick toggles of one poster take turns.
                new WatchlistToggleTask(movie, holder, position).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                return true;
            }
        });

        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Mirrors the tile's focus onto the category text's selected state.
                holder.categoryText.setSelected(hasFocus);
            }
        });
        // The last poster that fell back to the placeholder gets it set again on every bind
        if (placeholder != null) {
            placeholder.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_placeholder_image));
        }
    }

    @Override
    public MovieViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.movie_items, parent, false);
        // Large screens get six columns with a margin of 40. Other screens get four columns with a
        // margin of 20, unless compactMode is set.
        if (MyApplication.getInstance().getSettings().isLargeScreen()) {
            sizeItemView(view, 6, 40);
        } else if (!compactMode) {
            sizeItemView(view, 4, 20);
        }
        return new MovieViewHolder(view);
    }


    /**
     * The task's String parameters, progress and result are unused, and the result is always null.
     */
    public class WatchlistToggleTask extends AsyncTask<String, String, String> {
        public MovieItem2 movie;
        public MovieViewHolder holder;
        public int position;

        public WatchlistToggleTask(MovieItem2 movie, MovieViewHolder holder, int position) {
            this.movie = movie;
            this.holder = holder;
            this.position = position;
        }

        @Override
        public String doInBackground(String... params) {
            // The store is written before the in-memory flag, so the flag shows the new state only
            // after the write call returns.
            if (movie != null && movie.isFavorite()) {
                FavoritesStore.getInstance(context).updateFavorite(movie.getConnectionId(), movie.getStreamId(),
                        false);
                movie.setFavorite(false);
            } else {
                FavoritesStore.getInstance(context).updateFavorite(movie.getConnectionId(), movie.getStreamId(),
                        true);
                movie.setFavorite(true);
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // This runs after doInBackground has flipped the flag, so a movie that is no longer a
            // favourite was just removed. The sticky event carries the new state, the position and
            // the movie.
            if (movie != null && !movie.isFavorite()) {
                holder.favIcon.setVisibility(View.GONE);
                EventBus.getDefault().postSticky(new WatchlistChangedEvent(false, position, movie, true));
                UiUtils.showToast(context, context.getResources().getString(R.string.remove_from_watchlist));
            } else {
                holder.favIcon.setVisibility(View.VISIBLE);
                EventBus.getDefault().postSticky(new WatchlistChangedEvent(true, position, movie, true));
                UiUtils.showToast(context, context.getResources().getString(R.string.added_to_watchlist));
            }
        }
    }


    public void sizeItemView(View view, int columns, int margin) {
        // Integer division truncates. With a screen width of 1080 and 60 pixels returned by dpToPx
        // for a margin of 20, four columns give (1080-60)/4 = 255, so the tile is 235 wide and 375
        // high.
        int size = (UiUtils.getScreenWidth(context) - UiUtils.dpToPx(context, margin)) / columns;
        view.getLayoutParams().width = size - 20;
        view.getLayoutParams().height = size + 120;
    }

    public class MovieViewHolder extends RecyclerView.ViewHolder {
        public ImageView posterIcon;
        public ImageView favIcon;
        public ImageView lockIcon;
        public TextView nameText, categoryText;
        public ConstraintLayout layout;

        public MovieViewHolder(View itemView) {
            super(itemView);
            favIcon = itemView.findViewById(R.id.fav_iv);
            lockIcon = itemView.findViewById(R.id.lock_iv);
            posterIcon = itemView.findViewById(R.id.poster_iv);
            nameText = itemView.findViewById(R.id.moviename_tv);
            categoryText = itemView.findViewById(R.id.movie_ctgryname_tv);
            layout = itemView.findViewById(R.id.constraint_layout);
            // Holders are never recycled, so each bound position keeps its own views and
            // listeners.
            this.setIsRecyclable(false);
        }
    }
}
