/*
 * Builds a poster grid of Season entries. Each cell is inflated, sized from the screen width, and
 * shows the season name and a poster loaded with Glide. A tap forwards the Season to an
 * OnSeasonClickListener. Outside TV mode the tap also moves selectedPosition and rebinds all cells
 * so the tapped cell draws as selected. The settings' TV mode flag is read again on every
 * creation, bind and tap.
 */
package app.tv.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.model.Season;
import app.util.UiUtils;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.night.lite.R;

import java.util.List;

/**
 * Poster grid for seasons. The highlighted cell follows selectedPosition, but only outside TV mode.
 */
public class SeasonAdapter extends RecyclerView.Adapter<SeasonAdapter.MovieViewHolder> {
    public Context context;
    public List<Season> movies;
    public String fallbackImageUrl;
    public OnSeasonClickListener clickListener;
    /**
     * Starts at 0, so outside TV mode the first cell is shown selected until a tap moves the
     * selection.
     */
    public int selectedPosition = 0;

    public SeasonAdapter(Context context, List<Season> movies, String fallbackImageUrl, OnSeasonClickListener clickListener) {
        this.context = context;
        this.movies = movies;
        this.fallbackImageUrl = fallbackImageUrl;
        this.clickListener = clickListener;
        notifyDataSetChanged();
    }

    // Static accessors for the adapter's state.
    public static int setSelectedPosition(SeasonAdapter adapter, int position) {
        adapter.selectedPosition = position;
        return position;
    }

    public static OnSeasonClickListener getClickListener(SeasonAdapter adapter) {
        return adapter.clickListener;
    }

    @Override
    public MovieViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_items, parent, false);
        int columns;
        int margin;
        // TV mode fits six cells per row with a 40 dp margin. Other modes fit four cells with a 20
        // dp margin.
        if (MyApplication.getInstance().getSettings().isTvMode()) {
            columns = 6;
            margin = 40;
        } else {
            columns = 4;
            margin = 20;
        }

        resizeView(view, columns, margin);
        return new MovieViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final MovieViewHolder holder, final int position) {
        final Season item = movies.get(position);
        // Concatenating with "" makes a null name appear as the text "null" instead of throwing.
        holder.categoryText.setText("" + item.getName());
        // The moviename_tv label is hidden in every season cell.
        holder.extraLabel.setVisibility(View.GONE);

        // A null URL skips Glide entirely. An empty URL loads the fallback image instead. The
        // placeholder shows while loading and the error image shows if the load fails.
        if (item.getImageUrl() != null) {
            (item.getImageUrl().isEmpty() ? 
                Glide.with(this.context).load(this.fallbackImageUrl) : 
                Glide.with(this.context).load(item.getImageUrl())
            ).placeholder(R.drawable.ic_placeholder_image).error(R.drawable.ic_placeholder_image).into(holder.posterView);
        }

        if (!MyApplication.getInstance().getSettings().isTvMode()) {
            holder.container.setSelected(this.selectedPosition == position);
        }

        // -1 is the ARGB int 0xFFFFFFFF, which is opaque white.
        holder.categoryText.setTextColor(-1);
        
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In TV mode a tap only reports the season and leaves the selection unchanged.
                if (!MyApplication.getInstance().getSettings().isTvMode()) {
                    selectedPosition = position;
                    notifyDataSetChanged();
                }
                clickListener.onSeasonClick(item);
            }
        });
    }

    public void resizeView(View view, int columns, int margin) {
        // Example: a 1920 px wide screen in TV mode where dpToPx(40) gives 80 px. (1920 - 80) / 6
        // = 306, so the cell is 286 px wide and 426 px tall. Integer division drops any remainder.
        int width = (UiUtils.getScreenWidth(context) - UiUtils.dpToPx(context, margin)) / columns;
        view.getLayoutParams().width = width - 20;
        view.getLayoutParams().height = width + 120;
    }

    @Override
    public int getItemCount() {
        return this.movies.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they identify rows only while the list order stays the same.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position reports its own view type, so a cached holder can only be reused for a
        // position with the same number.
        return position;
    }

    public class MovieViewHolder extends RecyclerView.ViewHolder {
        public TextView categoryText;
        public ImageView posterView;
        public ConstraintLayout container;
        public TextView extraLabel;

        public MovieViewHolder(View view) {
            super(view);
            categoryText = view.findViewById(R.id.movie_ctgryname_tv);
            container = view.findViewById(R.id.constraint_layout);
            posterView = view.findViewById(R.id.poster_iv);
            extraLabel = view.findViewById(R.id.moviename_tv);
            // The holder is kept out of RecyclerView's reuse pool, so cells that scroll back in
            // are inflated and sized again.
            setIsRecyclable(false);
        }
    }

    public interface OnSeasonClickListener {
        void onSeasonClick(Season season);
    }
}
