/*
 * Shows a series' episodes as poster cards in a grid, each with a name, a season and a marker for
 * watched episodes. onCreateViewHolder sizes each card from the screen width and a column count
 * that depends on TV mode. Outside TV mode, selectedPosition highlights one card and clicks move
 * that highlight; in TV mode no highlight is set here. Every click is passed to the
 * EpisodeClickListener with the position, the holder and the episode.
 */
package app.tv.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.night.lite.R;

import java.util.ArrayList;

import app.util.UiUtils;
import app.model.Series;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

    public ArrayList<Series> episodes;
    public Context context;
    public EpisodeClickListener listener;
    /**
     * Starts at 0, so outside TV mode the first episode is highlighted until another is clicked.
     */
    public int selectedPosition = 0;

    /**
     * id is accepted but not stored.
     */
    public EpisodeAdapter(Context context, ArrayList<Series> episodes, EpisodeClickListener listener, String id) {
        this.context = context;
        this.episodes = episodes;
        this.listener = listener;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Each position is its own view type, so cards are never shared between positions.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull final EpisodeViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        final Series list = episodes.get(position);
        boolean isTvMode = MyApplication.getInstance().getSettings().isTvMode();

        // TV mode is read from settings on every bind; in TV mode the root layout's selected state
        // is left untouched here.
        if (!isTvMode) {
            if (selectedPosition == position) {
                holder.rootLayout.setSelected(true);
            } else {
                holder.rootLayout.setSelected(false);
            }
        }
        // The play icon is shown only for episodes marked watched.
        holder.playIcon.setVisibility(list.isWatched() ? View.VISIBLE : View.GONE);

        // Glide shows the placeholder until the poster loads into this card's poster view.
        Glide.with(context).load(episodes.get(position).getPosterUrl()).placeholder(R.drawable.ic_placeholder_image).into(holder.posterImage);

        holder.nameText.setText("" + list.getName());
        holder.categoryText.setText("Season  " + list.getSeason());

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MyApplication.getInstance().getSettings().isTvMode()) {
                    // Outside TV mode the highlight moves before the listener runs; in TV mode the
                    // listener is called without changing it.
                    EpisodeAdapter.this.selectedPosition = position;
                    notifyDataSetChanged();
                }
                    listener.onEpisodeClick(position, holder, list);
            }
        });
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Marks the season text selected only while the card has focus.
                    holder.categoryText.setSelected(hasFocus);
                }
            });
        }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.episodes_items, parent, false);
        // TV mode uses 6 columns and a 40 dp margin; otherwise the grid uses 4 columns and 20 dp.
        int margin;
        int columns;

        if (MyApplication.getInstance().getSettings().isTvMode()) {
            margin = 40;
            columns = 6;
        } else {
            margin = 20;
            columns = 4;
        }
        setItemSize(itemView, columns, margin);


        return new EpisodeViewHolder(itemView);
    }

    // Splits the screen width, minus a margin of the given dp size, into the given number of columns
    public void setItemSize(View view2, int grid, int size) {
        // Integer division drops any leftover pixels. Example: if the screen is 1920 px wide and
        // the 40 dp margin comes to 80 px, (1920 - 80) / 6 = 306, giving a card 286 px wide and
        // 426 px tall.
        int itemWidth = (UiUtils.getScreenWidth(context) - UiUtils.dpToPx(context, size)) / grid;
        // The width is trimmed by 20 px, while the height is 120 px more than the untrimmed column
        // width.
        view2.getLayoutParams().width = itemWidth - 20;
        view2.getLayoutParams().height = itemWidth + 120;
    }

    /**
     * Replaces the whole list; the notifyDataSetChanged after notifyItemChanged rebinds every
     * card, so position only affects the first call.
     */
    public void updateEpisodes(ArrayList<Series> episodes, int position) {
        this.episodes = episodes;
        notifyItemChanged(position);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return episodes != null ? episodes.size() : 0;
    }


    public interface EpisodeClickListener {
        void onEpisodeClick(int episodePosition, EpisodeViewHolder viewHolder, Series series);
    }

    public class EpisodeViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText, categoryText;
        public ImageView playIcon, posterImage;
        public ConstraintLayout rootLayout;

        @SuppressLint("CutPasteId")
        public EpisodeViewHolder(@NonNull View itemView) {
            super(itemView);
            ImageView favIv = itemView.findViewById(R.id.fav_iv);
            playIcon = itemView.findViewById(R.id.iv_view);
            posterImage = itemView.findViewById(R.id.poster_iv);
            nameText = itemView.findViewById(R.id.moviename_tv);
            categoryText = itemView.findViewById(R.id.movie_ctgryname_tv);
            rootLayout = itemView.findViewById(R.id.constraint_layout);
            // Together with the per-position view type, this keeps each card bound to one
            // position.
            setIsRecyclable(false);
        }
    }

}
