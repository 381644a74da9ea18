/*
 * Opens a movie's info screen when its tile is clicked, using the adapter, movie and position
 * captured at bind time. A parental-locked movie first goes through the password dialog, and
 * DialogConfirmListener continues the same path on confirmation. Otherwise, on screens that are
 * not large, it moves the adapter's selection to this tile and redraws every row, then starts
 * MovieInfoActivity with the position and stream id.
 */
package app.tv.adapters;

import android.content.Intent;
import android.view.View;

import com.dorvobex.iptv.lite.activity.MovieInfoActivity;
import com.dorvobex.iptv.lite.app.MyApplication;

import app.ui.dialog.CustomDialogs;
import app.model.MovieItem2;
import app.util.AppHelper;

/**
 * Listener implementation for when a specific item is clicked.
 */
public class MovieClickListener implements View.OnClickListener {
    public final int position;
    public final MovieItem2 movie;
    public final MovieAdapter adapter;

    public MovieClickListener(MovieAdapter adapter, MovieItem2 movie, int position) {
        this.adapter = adapter;
        this.movie = movie;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The lock is read from the captured movie, while the stream id below is looked up again
        // in the adapter's list at the captured position.
        if (movie.isParentalLocked()) {
            CustomDialogs.showParentalPasswordAskDialog(MovieAdapter.getContext(adapter), new DialogConfirmListener(this));
        } else {
            if (!(MyApplication.getInstance().getSettings().isLargeScreen())) {
                MovieAdapter.setSelectedPosition(adapter, position);
                adapter.notifyDataSetChanged();
            }
            Intent intent = new Intent(MovieAdapter.getContext(adapter), MovieInfoActivity.class);
            intent.putExtra(AppHelper.vodPositionKey, position);
            intent.putExtra(AppHelper.vodStreamIdKey, ((MovieItem2) MovieAdapter.getMovieItems(adapter).get(position)).getStreamId());
            MovieAdapter.getContext(adapter).startActivity(intent);
        }
    }
}
