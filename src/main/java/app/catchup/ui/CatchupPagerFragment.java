/*
 * Shows a channel's archived programmes as a tabbed pager with one tab per start date. onCreate
 * reads the account, group name and channel from the fragment arguments, and onCreateView binds
 * the views and, when all three are present, posts a get_simple_data_table request to the server's
 * player_api.php through ApiRequestTask. The epgCallback's onResponse parses the JSON into
 * showsByDate, a date-keyed map. onSuccess then builds one CatchupShowsFragment page per date and
 * labels the tabs. handleKeyEvent lets the hosting activity move focus from a page's top item up
 * to the pager.
 */
package app.catchup.ui;

import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.model.Account;
import app.model.ChannelWithEpg;
import app.model.EpgEvent;
import app.tv.adapters.ShowPagerAdapter;
import app.ui.dialog.ApiRequestTask;
import app.util.UiUtils;

import com.google.android.material.tabs.TabLayout;
import com.dorvobex.iptv.lite.activity.CatchupActivity;
import com.dorvobex.night.lite.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class CatchupPagerFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public TabLayout tabLayout;
    public ViewPager viewPager;
    public ProgressBar progressBar;
    public LinearLayout contentLayout;
    public TextView noDataText;

    public Fragment currentFragment;
    /**
     * Archived programmes grouped by formatted start date, filled by onResponse. The map assigned
     * there is a LinkedHashMap, so keySet order, and with it the page and tab order, follows the
     * order in which each date first appears in the response.
     */
    public HashMap<String, ArrayList<EpgEvent>> showsByDate;
    /**
     * Set in onCreate by casting getActivity(), so the fragment must be hosted by a
     * CatchupActivity or the cast throws ClassCastException.
     */
    public CatchupActivity activity;

    /**
     * These three are filled by loadArguments, and loadDataIfReady fetches only when none of them
     * is null.
     */
    public Account connectionInfo;
    public String groupName;
    public ChannelWithEpg channelWithEpg;

    public CatchupPagerFragment() {
        // Required empty public constructor
    }

    /**
     * The two params are stored, but their values are discarded in onCreate. The connection, group name
     * and channel are read from other argument keys in loadArguments, so the caller has to add
     * those separately.
     */
    public static CatchupPagerFragment newInstance(String param1, String param2) {
        CatchupPagerFragment fragment = new CatchupPagerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (CatchupActivity) getActivity();
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
        // Arguments are read here, before onCreateView, so that loadDataIfReady there already sees
        // them.
        loadArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.catchup_channel_viewpager, container, false);

        initViews(view);
        // If loadArguments left any value null, nothing is fetched and the content and progress
        // views stay hidden as initViews left them.
        loadDataIfReady();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public final void loadArguments() {
        // getArguments() is dereferenced without a null check, so arguments must be set before
        // onCreate runs.
        connectionInfo = getArguments().getParcelable("connectionInfoModel");
        groupName = getArguments().getString("currentlySelectedGroupName");
        channelWithEpg = getArguments().getParcelable("liveChannelWithEpgModel");
    }

    public final void loadDataIfReady() {
        if (connectionInfo != null && groupName != null && channelWithEpg != null) {
            // Load EPG data, update UI, etc.
            fetchEpg();
        }
    }

    public final void initViews(View view) {

        tabLayout = view.findViewById(R.id.search_tabLayout);
        viewPager = view.findViewById(R.id.search_viewPager);
        progressBar = view.findViewById(R.id.progressBar);
        contentLayout = view.findViewById(R.id.ll_search_main);
        noDataText = view.findViewById(R.id.text_no_data);

        // Both start hidden: the callback's onStart shows the progress bar, and onSuccess or
        // onError decides what becomes visible.
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Replaces each tab's view with layout_search_tab showing the date key. It walks the same
     * keySet order as populatePager, so tab i is labelled with the date of page i. It must run
     * after setupWithViewPager has created the tabs; otherwise getTabAt returns null.
     */
    public final void buildTabs() {

        if (showsByDate != null) {

            List<String> list = Lists.newArrayList(showsByDate.keySet());

            for (int i = 0; i < list.size(); i++) {

                View customTab =
                    LayoutInflater.from(this.activity).inflate(R.layout.layout_search_tab, null);
                TextView title = customTab.findViewById(R.id.tab_text);
                title.setText(list.get(i));

                TabLayout.Tab tab = tabLayout.getTabAt(i);
                tab.setCustomView(customTab);
            }
        }
    }

    public final void fetchEpg() {

        String url = this.connectionInfo.getDomainUrl() + "/player_api.php";

        new ApiRequestTask(this.activity, ApiRequestTask.REQUEST_POST, url, null, epgCallback).execute();

    }

    /**
     * Returns the result of giving focus to the view pager only for a D-pad up key-down on the
     * first show of the visible page. Every other event returns false, so the caller can handle
     * it.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {

        // Handle key events: key down and top item. Otherwise return early.
        if (viewPager.getAdapter() instanceof ShowPagerAdapter && viewPager.getAdapter().getCount() > 0)
            currentFragment = ((ShowPagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem());
        // currentFragment is refreshed above from the adapter's current item, so this check
        // applies to the visible page. With no adapter or no pages, the earlier value stays, which
        // is null right after populatePager.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_DPAD_UP
                && currentFragment != null
        ) {

            // isTopItemUpKey checks the action and key again and adds that the focused view is a
            // show item at grid position 0.
            if (currentFragment instanceof CatchupShowsFragment &&
                    ((CatchupShowsFragment) currentFragment).isTopItemUpKey(keyCode, event)) {
                return viewPager.requestFocus();
            }
        }
        return false;
    }

    /**
     * Builds a fresh ShowPagerAdapter with one CatchupShowsFragment per date key, titled with that
     * date, in keySet order. When showsByDate is null it does nothing and leaves any earlier
     * adapter in place.
     */
    public final void populatePager(ViewPager viewPager) {

        ShowPagerAdapter customAdapter;

        if (showsByDate != null) {

            customAdapter = new ShowPagerAdapter(getChildFragmentManager());
            customAdapter.clearFragments();

            // Cleared so that handleKeyEvent does not act on a page of the replaced adapter until
            // it reads the current item again.
            currentFragment = null;

            List<String> list = Lists.newArrayList(showsByDate.keySet());

            for (int i = 0; i < list.size(); i++) {
                // Each page gets that date's list of events, passed through the fragment
                // arguments.
                customAdapter.addFragment(CatchupShowsFragment.newInstance("", showsByDate.get(list.get(i))),
                        list.get(i));
            }

            viewPager.setAdapter(customAdapter);
        }

    }

    /**
     * onSuccess reads showsByDate, so it depends on onResponse having assigned the map;
     * getRequestBody reads connectionInfo and channelWithEpg, which loadDataIfReady checked for
     * null.
     */
    public ApiRequestTask.ApiCallback epgCallback = new ApiRequestTask.ApiCallback() {
        @Override
        public void onSuccess() {

            //Hiding the loader
            progressBar.setVisibility(View.GONE);
            // An empty map, meaning no archived entry had a usable start timestamp, shows the
            // no-data text while the content layout is still made visible.
            noDataText.setVisibility(showsByDate.isEmpty() ? View.VISIBLE : View.GONE);
            contentLayout.setVisibility(View.VISIBLE);

            //building pager and tabs
            populatePager(viewPager);
            // The order matters: setupWithViewPager creates tabs from the adapter set just above,
            // and buildTabs then customises those tabs by index.
            tabLayout.setupWithViewPager(viewPager);
            buildTabs();

        }

        @Override
        public void onError(String error, int ref) {

            //Hiding the loader
            progressBar.setVisibility(View.GONE);
            // On failure the content is hidden and only the no-data text is shown.
            noDataText.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }

        @Override
        public void onResponse(String result) {

            // dates always holds the same keys as showsByDate, because a new date is added to both
            // at the same step.
            ArrayList<String> dates = new ArrayList<>();
            // A new map is created on each response, so earlier groups are dropped rather than
            // merged.
            showsByDate = Maps.newLinkedHashMap();

            //Grouping the archived shows by their start date
            try {
                JSONObject baseObject = new JSONObject(result);

                if (baseObject.has("epg_listings")) {
                    JSONArray epgArray = baseObject.getJSONArray("epg_listings");

                    for (int i = 0; i < epgArray.length(); i++) {

                        JSONObject showObj = epgArray.getJSONObject(i);

                        // Only entries whose has_archive is the integer 1 are kept; a string such
                        // as "1" fails the Integer check and is skipped.
                        if (showObj.has("has_archive") &&
                                showObj.get("has_archive") instanceof Integer &&
                                showObj.getInt("has_archive") == 1) {

                            EpgEvent epg = new EpgEvent();

                            // Each event takes the stream id of this fragment's channel, which
                            // CatchupShowsFragment later puts into the timeshift URL.
                            epg.setStreamId(channelWithEpg.getLiveChannel().getStreamId());

                            if (showObj.has("id")) {
                                epg.setId(showObj.getString("id"));
                            }
                            if (showObj.has("epg_id")) {
                                epg.setEpgId(showObj.getString("epg_id"));
                            }
                            if (showObj.has("title")) {
                                // Title and description arrive Base64-encoded and are decoded as
                                // UTF-8 text.
                                byte[] decodedTitle = Base64.decode(showObj.getString("title"),
                                    Base64.DEFAULT);
                                String decodedTitleNew = new String(decodedTitle, "UTF-8");
                                epg.setTitle(decodedTitleNew);
                            }
                            if (showObj.has("lang")) {
                                epg.setLang(showObj.getString("lang"));
                            }
                            if (showObj.has("description")) {
                                byte[] decodedDesc = Base64.decode(showObj.getString("description"),
                                    Base64.DEFAULT);
                                String decodedDescNew = new String(decodedDesc, "UTF-8");
                                epg.setDescription(decodedDescNew);
                            }
                            if (showObj.has("channel_id")) {
                                epg.setChannelId(showObj.getString("channel_id"));
                            }
                            if (showObj.has("now_playing")) {
                                epg.setNowPlaying(showObj.getInt("now_playing"));
                            }
                            if (showObj.has("has_archive")) {
                                epg.setHasArchive(showObj.getInt("has_archive"));
                            }
                            if (showObj.has("end")) {
                                epg.setEnd(showObj.getString("end"));
                            }
                            if (showObj.has("start")) {
                                epg.setStart(showObj.getString("start"));
                            }
                            if (showObj.has("stop_timestamp")) {
                                epg.setStopTimestamp(showObj.getString("stop_timestamp"));
                            }
                            // Only the start timestamp decides grouping. Seconds are multiplied by
                            // 1000 to give milliseconds (3600 becomes 3600000), and
                            // UiUtils.formatDate turns the result into the date key. An entry
                            // without start_timestamp, or whose formatted date is null, is parsed
                            // but added to no group.
                            if (showObj.has("start_timestamp")) {
                                String stTimeStamp = showObj.getString("start_timestamp");

                                epg.setStartTimestamp(stTimeStamp);

                                String date =
                                    UiUtils.formatDate(Long.parseLong(stTimeStamp) * 1000L);

                                UiUtils.log("catch121_date_string", String.valueOf(date));
                                if (date != null) {

                                    // A known date appends the event to its list; a new date is
                                    // registered and starts a list holding this event.
                                    if (dates.contains(date)) {

                                        ArrayList<EpgEvent> finalArr = showsByDate.get(date);
                                        if (finalArr != null) {
                                            finalArr.add(epg);
                                        }

                                    } else {

                                        dates.add(date);

                                        ArrayList<EpgEvent> finalArr = new ArrayList<>();
                                        finalArr.add(epg);

                                        showsByDate.put(date, finalArr);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException | UnsupportedEncodingException e) {
                // A JSON or encoding error stops parsing at that entry, and the groups built so
                // far stay in showsByDate.
                e.printStackTrace();
            }

        }

        @Override
        public void onStart() {
            progressBar.setVisibility(View.VISIBLE);
            // Focus moves to the loader while the request runs.
            progressBar.requestFocus();
        }

        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }

        @Override
        public RequestBody getRequestBody() {

            // Multipart form carrying the account credentials, the action name and the channel's
            // stream id.
            MultipartBody.Builder formBody = new MultipartBody.Builder();
            formBody.setType(MultipartBody.FORM);
            formBody.addFormDataPart("username", connectionInfo.getUsername());
            formBody.addFormDataPart("password", connectionInfo.getPassword());
            formBody.addFormDataPart("action", "get_simple_data_table");
            formBody.addFormDataPart("stream_id", channelWithEpg.getLiveChannel().getStreamId());
            return formBody.build();
        }
    };
}
