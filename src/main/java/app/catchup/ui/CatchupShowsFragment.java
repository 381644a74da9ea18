/*
 * Lists one date's archived programmes and plays a selected one through a timeshift URL. onCreate
 * takes the list from the fragment arguments. initViews binds a leanback VerticalGridView and a
 * RecyclerView, loads the current account from the local database on a background thread, then
 * fills the list on the main thread. TV mode shows the grid and other modes show the recycler;
 * both are fed by one ShowAdapter whose click handler calls playShow. focusedPosition, updated by
 * grid selection, lets isTopItemUpKey tell the parent pager when up is pressed on the first item.
 */
package app.catchup.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Account;
import app.model.EpgEvent;
import app.tv.adapters.ShowAdapter;
import app.util.UiUtils;

import com.dorvobex.iptv.lite.activity.CatchupActivity;
import com.dorvobex.iptv.lite.activity.StandaloneActivity;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;

import androidx.leanback.widget.OnChildViewHolderSelectedListener;

import java.util.ArrayList;

public class CatchupShowsFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";

    public VerticalGridView categoryGrid;

    /**
     * The shows for this page, read in onCreate from the dataArray argument.
     */
    public ArrayList<EpgEvent> shows;

    public CatchupActivity activity;
    /**
     * Loaded by the background task in initViews and null until it finishes; playShow does nothing
     * while it is null.
     */
    public Account connectionInfo;
    public RecyclerView categoryRecycler;
    public TextView noDataText;
    /**
     * Adapter position of the selected grid child. Only the grid's selection listener updates it,
     * so in non-TV mode it keeps its last value, which starts at 0.
     */
    public int focusedPosition;

    public CatchupShowsFragment() {
    }


    /**
     * The list is stored under "dataArray", the same key read back in onCreate. param1 is stored, but
     * its value is read and discarded.
     */
    public static CatchupShowsFragment newInstance(String param1, ArrayList<EpgEvent> dataArray) {
        CatchupShowsFragment fragment = new CatchupShowsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putParcelableArrayList("dataArray", dataArray);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (CatchupActivity) getActivity();

        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            shows = getArguments().getParcelableArrayList("dataArray");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_catchup_shows, container, false);

        initViews(view);

        return view;
    }

    /**
     * This is the view initializer method
     * It will find all views by their IDs
     * and will perform any other implementation if required
     */
    @SuppressLint("StaticFieldLeak")
    public final void initViews(View view) {

        categoryGrid = view.findViewById(R.id.recycler_category);
        categoryRecycler = view.findViewById(R.id.rv_category);
        noDataText = view.findViewById(R.id.text_no_data);

        // The database query runs off the main thread, and onPostExecute then fills the list on
        // the main thread. Because of this order, shows are displayed only after connectionInfo
        // has been assigned.
        new AsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... voids) {
                connectionInfo = AppDatabase.getAppDatabase(activity).connectionInfoDao().getCurrentConnection();
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Log.e("CatchupShowsFragment", "onPostExecute: " + shows.size());

                populateShows(shows);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds one of two URL forms, chosen by the timeshift PHP setting. Username and password are
     * URL-encoded, while start and duration are inserted as given. With domain D, user u, password
     * p, stream 42, start S and duration 30, the PHP form is
     * D/streaming/timeshift.php?username=u&password=p&stream=42&start=S&duration=30 and the path
     * form is D/timeshift/u/p/30/S/42.ts.
     */
    public final String buildTimeshiftUrl(Account connectionInfo, EpgEvent event, String start, long duration) {

        String url;

        if (MyApplication.getInstance().getSettings().isTimeshiftPhpFormat())
            url = connectionInfo.getDomainUrl() + "/streaming/timeshift.php?username=" + Uri.encode(connectionInfo.getUsername()) + "&password=" + Uri.encode(connectionInfo.getPassword()) + "&stream="
                    + event.getStreamId() + "&start=" + start + "&duration=" + duration;
        else
            url = connectionInfo.getDomainUrl() + "/timeshift/" + Uri.encode(connectionInfo.getUsername()) + "/" + Uri.encode(connectionInfo.getPassword()) + "/"
                    + duration + "/" + start + "/" + event.getStreamId() + ".ts";

        return url;
    }

    /**
     * True only for a D-pad up key-down while the focused view is a show item and the selected
     * grid position is 0.
     */
    public boolean isTopItemUpKey(int keycode, KeyEvent event) {
        return event.getAction() == KeyEvent.ACTION_DOWN &&
                keycode == KeyEvent.KEYCODE_DPAD_UP &&
                activity.getCurrentFocus() != null &&
                activity.getCurrentFocus().getId() == R.id.frame_catchup_show_item && focusedPosition == 0;

    }

    public final void playShow(EpgEvent currentEvent) {

        MyApplication.getInstance().getSettings().getPlayerPreference();

        if (currentEvent != null) {

            UiUtils.log("catchplay12_", String.valueOf(currentEvent));

            long startTimeStamp = Long.parseLong(currentEvent.getStartTimestamp());
            long endTimeStamp = Long.parseLong(currentEvent.getStopTimestamp());

            if (startTimeStamp != -1 && endTimeStamp != -1) {

                // Duration is in whole minutes: a start of 3600 and a stop of 9000 give 5400 / 60
                // = 90. Integer division drops any leftover seconds.
                long duration = (long) ((endTimeStamp - startTimeStamp) / 60);

                // The start text is reformatted from yyyy-MM-dd HH:mm:ss to yyyy-MM-dd:HH-mm, the
                // form placed in the URL.
                String start = UiUtils.convertDateFormat(currentEvent.getStart(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd:HH-mm");

                if (connectionInfo != null) {

                    String url = buildTimeshiftUrl(connectionInfo, currentEvent, start, duration);

                    // Playback starts only if the URL contains "http" anywhere; the URL is passed
                    // to StandaloneActivity as the channel_url extra.
                    if (url.contains("http") || url.contains("https")) {
                        activity.startActivity(new Intent(activity, StandaloneActivity.class).
                                putExtra("channel_url", url));
                    }
                }
            }
        }


    }

    @SuppressLint("SetTextI18n")
    public final void populateShows(ArrayList<EpgEvent> list) {

        if (list != null && list.size() > 0) {

            // TV mode uses the leanback grid, which handles D-pad selection and updates
            // focusedPosition; other modes use the plain recycler. Only the visible view receives
            // the adapter below.
            if (MyApplication.getInstance().getSettings().isTvMode()) {
                categoryGrid.setVisibility(View.VISIBLE);
                categoryRecycler.setVisibility(View.GONE);
            } else {
                categoryGrid.setVisibility(View.GONE);
                categoryRecycler.setVisibility(View.VISIBLE);
            }
            noDataText.setVisibility(View.GONE);

            //adapter for populating the list of shows
            ShowAdapter adapter = new ShowAdapter(activity, list, false, new ShowAdapter.ShowAdapterListener() {
                @Override
                public void onItemSelected(ShowAdapter.ShowViewHolder holder, int position) {
                }

                @Override
                public void onItemClicked(ShowAdapter.ShowViewHolder holder, int position) {

                    // position indexes the same list given to the adapter, so the clicked row maps
                    // straight to its EpgEvent.
                    playShow(list.get(position));
                }
            });

            // Keeps focusedPosition current for isTopItemUpKey; it is registered even when the
            // grid stays hidden.
            categoryGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subpos) {
                    super.onChildViewHolderSelected(parent, child, position, subpos);
                    focusedPosition = position;
                }
            });

            if (MyApplication.getInstance().getSettings().isTvMode()) {
                categoryGrid.setNumColumns(1);
                categoryGrid.setAdapter(adapter);
                // Selection starts at the first show, matching focusedPosition 0 as the top item.
                categoryGrid.setSelectedPosition(0);
            } else {
                categoryRecycler.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
                categoryRecycler.setAdapter(adapter);
                categoryRecycler.scrollToPosition(0);
            }


        } else {
            categoryGrid.setVisibility(View.GONE);
            categoryRecycler.setVisibility(View.GONE);
            noDataText.setVisibility(View.VISIBLE);
            noDataText.setText(activity.getResources().getString(R.string.str_no_show_found));
            // Focus moves to the message because both lists are hidden.
            noDataText.requestFocus();
        }

    }
}
