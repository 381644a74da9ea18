/*
 * Handles a click on one series cell. A locked item first asks for the parental password through
 * CustomDialogs, with a SeriesDialogCallback to finish the click. An unlocked item is opened
 * directly: outside TV mode the cell is highlighted, then the series stream id goes into
 * AppHelper.currentSeriesId and SeriesInfoActivity starts with the category id, stream id and
 * position as extras.
 */
package app.tv.adapters;

import android.content.Intent;
import android.view.View;

import app.model.SeriesItem;
import app.ui.dialog.CustomDialogs;
import app.util.AppHelper;
import com.dorvobex.iptv.lite.activity.SeriesInfoActivity;
import com.dorvobex.iptv.lite.app.MyApplication;

public class SeriesClickListener implements View.OnClickListener {
    public final SeriesAdapter adapter;
    /**
     * The bound position. These fields are public so SeriesDialogCallback can repeat the same
     * steps once the password is confirmed.
     */
    public final int position;
    public final SeriesItem item;

    public SeriesClickListener(SeriesAdapter adapter, SeriesItem item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The lock is read from the item captured at bind time. On this path nothing else happens
        // until the dialog calls back.
        if (item.isLocked()) {
            CustomDialogs.showParentalPasswordAskDialog(SeriesAdapter.getContext(adapter), new SeriesDialogCallback(this));
        } else {
            if (!MyApplication.getInstance().getSettings().isTvMode()) {
                SeriesAdapter.setSelectedPosition(adapter, position);
                adapter.notifyDataSetChanged();
            }

            // All values are read from the adapter's current list at the bound position, not from
            // item. currentSeriesId is set before the activity starts.
            AppHelper.currentSeriesId = SeriesAdapter.getItemList(adapter).get(position).getStreamId();
            Intent intent = new Intent(SeriesAdapter.getContext(adapter), SeriesInfoActivity.class);
            intent.putExtra(AppHelper.seriesCategoriesIdKey, SeriesAdapter.getItemList(adapter).get(position).getCategoryId());
            intent.putExtra(AppHelper.seriesStreamIdKey, SeriesAdapter.getItemList(adapter).get(position).getStreamId());
            intent.putExtra(AppHelper.seriesPositionKey, position);
            SeriesAdapter.getContext(adapter).startActivity(intent);
        }
    }
}
