/*
 * Finishes a locked series click once the parental password dialog is confirmed. It repeats
 * SeriesClickListener's open steps using that listener's adapter and position. Cancelling does
 * nothing, so the selection stays as it was and no screen opens.
 */
package app.tv.adapters;

import android.app.Dialog;
import android.content.Intent;

import app.ui.dialog.DialogCallback;
import app.util.AppHelper;
import com.dorvobex.iptv.lite.activity.SeriesInfoActivity;
import com.dorvobex.iptv.lite.app.MyApplication;

public class SeriesDialogCallback implements DialogCallback {
    public final SeriesClickListener listener;

    public SeriesDialogCallback(SeriesClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConfirm(Dialog dialog) {
        if (!MyApplication.getInstance().getSettings().isTvMode()) {
            SeriesAdapter.setSelectedPosition(listener.adapter, listener.position);
            listener.adapter.notifyDataSetChanged();
        }

        // The item is looked up by position in the adapter's list at the moment of confirmation,
        // so the list must still hold that position then.
        AppHelper.currentSeriesId = SeriesAdapter.getItemList(listener.adapter).get(listener.position).getStreamId();
        Intent intent = new Intent(SeriesAdapter.getContext(listener.adapter), SeriesInfoActivity.class);
        intent.putExtra(AppHelper.seriesCategoriesIdKey, SeriesAdapter.getItemList(listener.adapter).get(listener.position).getCategoryId());
        intent.putExtra(AppHelper.seriesStreamIdKey, SeriesAdapter.getItemList(listener.adapter).get(listener.position).getStreamId());
        intent.putExtra(AppHelper.seriesPositionKey, listener.position);
        SeriesAdapter.getContext(listener.adapter).startActivity(intent);
    }

    @Override
    public void onCancel(Dialog dialog) {

    }
}
