/*
 * Handles the result of the parental password dialog that MovieClickListener shows for locked
 * movies. Cancelling does nothing, while confirming repeats the unlocked click path: on screens
 * that are not large it moves the adapter's selection to the clicked row and redraws, then starts
 * MovieInfoActivity with that position and stream id.
 */
package app.tv.adapters;

import android.app.Dialog;
import android.content.Intent;

import com.dorvobex.iptv.lite.activity.MovieInfoActivity;
import com.dorvobex.iptv.lite.app.MyApplication;

import app.ui.dialog.DialogCallback;
import app.model.MovieItem2;
import app.util.AppHelper;

/**
 * Callback of the parental password dialog; on confirmation opens the
 * info screen of the clicked movie.
 */
public class DialogConfirmListener implements DialogCallback {
    public final MovieClickListener clickListener;

    public DialogConfirmListener(MovieClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Cancelling leaves the selection unchanged and opens no screen.
     */
    @Override
    public void onCancel(Dialog dialog) {

    }

    @Override
    public void onConfirm(Dialog dialog) {
        if (!(MyApplication.getInstance().getSettings().isLargeScreen())) {
            MovieAdapter.setSelectedPosition(clickListener.adapter, clickListener.position);
            clickListener.adapter.notifyDataSetChanged();
        }
        Intent intent = new Intent(MovieAdapter.getContext(clickListener.adapter), MovieInfoActivity.class);
        intent.putExtra(AppHelper.vodPositionKey, clickListener.position);
        // The stream id comes from the adapter's current list at the stored position, not from the
        // listener's movie field.
        intent.putExtra(AppHelper.vodStreamIdKey, ((MovieItem2) MovieAdapter.getMovieItems(clickListener.adapter).get(clickListener.position)).getStreamId());
        MovieAdapter.getContext(clickListener.adapter).startActivity(intent);

    }
}
