/*
 * Re-downloads an account's live TV channels, movies and series from a player_api.php endpoint and
 * stores them locally, driven by a grid of five menu items. Each section first asks for its
 * category list, which is kept in categoryNames as id to "name_index". It then asks for the
 * streams and parses them in batches into FavoritesStore, carrying favourite and pinned flags over
 * by item name. Live TV runs in LiveStreamTask; movies and series run in ApiRequestTask callbacks.
 * Refresh-all moves from live to movies to series through each step's success or error path, while
 * paired Lottie views show a running or finished state for each section.
 */
package app.catchup.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.dorvobex.iptv.lite.activity.LiveTvActivity;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;

import androidx.leanback.widget.OnChildViewHolderSelectedListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.tv.adapters.RefreshMenuAdapter;
import app.storage.FavoritesStore;
import app.ui.dialog.ApiRequestTask;
import app.ui.dialog.HttpClientHolder;
import app.model.Account;
import app.model.Channel;
import app.model.ListItem;
import app.model.MenuItem;
import app.model.MovieItem2;
import app.model.SeriesItem;
import app.util.AccountStateUpdater;
import app.util.AppHelper;
import app.util.AppStrings;
import app.util.SessionHelper;
import app.util.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Menu clicks do not come through onClick; they arrive through the RefreshMenuAdapter item
 * listener set in initViews, which switches on each item's type.
 */
public class RefreshNowFragment extends Fragment implements View.OnClickListener {

    /**
     * Made visible by showRefreshProgress when any step starts and hidden by showRefreshSuccess
     * when any step ends; initViews starts it as GONE.
     */
    public View waitText;
    public Context context;
    /**
     * Each section has a pair of views: a running animation that showRefreshProgress plays, and a
     * success animation that showRefreshSuccess loads with R.raw.refreshsuccess and plays once.
     * The EPG pair always changes together with the live TV pair, because one live refresh covers
     * both.
     */
    public LottieAnimationView allAnim, allSuccessAnim, epgAnim, epgSuccessAnim, liveTvAnim, liveTvSuccessAnim, seriesAnim, seriesSuccessAnim, movieAnim, movieSuccessAnim;
    /**
     * Created on first use by the save...Date methods and then reused; each of those methods
     * resets it to the current time before formatting, so no earlier value carries over.
     */
    public Calendar calendar;
    /**
     * Static, so one buffer is shared by every instance of this fragment. parseLiveStreams adds
     * channels to it and empties it after each batch save, so a parse that completes leaves it
     * empty.
     */
    public static List<Channel> liveStreamList = new ArrayList<>();
    public AppDatabase database;
    /**
     * Grid position last reported by the selection listener, or -1 until the grid reports one.
     * canMoveUp reads it to decide the up-key result.
     */
    public int selectedIndex = -1;
    /**
     * Holds the five menu entries in grid order; onItemClick reads an entry's type by position to
     * pick the refresh to start.
     */
    public ArrayList<ListItem> menuItems;
    public VerticalGridView refreshGrid;
    public RefreshMenuAdapter refreshAdapter;
    /**
     * Batch buffer for the movie parser: items collect here and are written to FavoritesStore
     * every 5000 items and once more at the end, then cleared.
     */
    public List<MovieItem2> movieStreams = new ArrayList<>();
    /**
     * Batch buffer for the series parser, flushed every 1000 items and once more after the loop.
     */
    public List<SeriesItem> seriesList = new ArrayList<>();
    /**
     * True only during refresh-all. The refresh-all menu item sets it, and
     * showRefreshSuccess("series") clears it; while it is true, the end of the live and movie
     * steps starts the next step and the shared all animation stays on.
     */
    public boolean refreshingAll = false;

    /**
     * Rebuilt by whichever category callback ran last. The movie and series stream parsers read it
     * here directly, while LiveStreamTask is handed the map through its constructor.
     */
    public HashMap<String, String> categoryNames;
    /**
     * Copy of the argument passed to fetchLiveCategories; after a successful channel download
     * LiveStreamTask only saves the date, loads EPG, shows the message and chains to movies when
     * it is true.
     */
    public boolean chainedRefresh;
    /**
     * Loaded on a background thread in initViews. Until that load finishes it is null, and each
     * fetch method then shows the generic error instead of sending a request.
     */
    public Account account;

    /**
     * Puts the two strings in the argument bundle under "param1" and "param2", which onCreate
     * reads back.
     */
    public static RefreshNowFragment newInstance(String param1, String param2) {
        RefreshNowFragment fragment = new RefreshNowFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    public RefreshNowFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken here, before onCreateView runs, because initViews and every callback below use
        // this context for resources, messages, the database and FavoritesStore.
        context = getActivity();
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_refreshnow, container, false);
        // The database must be set before initViews, whose background task reads the current
        // account from it.
        database = AppDatabase.getInstance(context);
        initViews(view);
        initExtras();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /*
     * This method is used to update UI if refresh operation successful for any index(live tv ,movie or series)
     * @param index : index pf refresh module
     */
    public void showRefreshSuccess(String index) {
        // The wait text is hidden as soon as any one section finishes, even while refresh-all
        // still has steps to run; the next step's showRefreshProgress shows it again.
        waitText.setVisibility(View.INVISIBLE);
        // An index other than livetv, movies or series matches no case, so only the wait text
        // changes.
        switch (index) {

            case "livetv":
                // During refresh-all the shared animation is stopped at the end of each step, and
                // the next step's showRefreshProgress starts it again, so it shows between steps
                // only briefly.
                if (refreshingAll) {
                    allAnim.setVisibility(View.INVISIBLE);
                    allAnim.cancelAnimation();
                }

                liveTvAnim.setVisibility(View.INVISIBLE);
                liveTvAnim.cancelAnimation();

                // The EPG running animation stops here as well, because EPG is loaded from the
                // live refresh and has no step of its own.
                epgAnim.setVisibility(View.INVISIBLE);
                epgAnim.cancelAnimation();


                liveTvSuccessAnim.setVisibility(View.VISIBLE);
                liveTvSuccessAnim.setAnimation(R.raw.refreshsuccess);
                // A repeat count of zero plays the success animation once rather than looping it.
                liveTvSuccessAnim.setRepeatCount(0);
                liveTvSuccessAnim.playAnimation();

                epgSuccessAnim.setVisibility(View.VISIBLE);
                epgSuccessAnim.setAnimation(R.raw.refreshsuccess);
                epgSuccessAnim.setRepeatCount(0);
                epgSuccessAnim.playAnimation();
                break;

            case "movies":
                if (refreshingAll) {
                    allAnim.setVisibility(View.INVISIBLE);
                    allAnim.cancelAnimation();
                }

                movieAnim.setVisibility(View.INVISIBLE);
                movieAnim.cancelAnimation();


                movieSuccessAnim.setVisibility(View.VISIBLE);
                movieSuccessAnim.setAnimation(R.raw.refreshsuccess);
                movieSuccessAnim.setRepeatCount(0);
                movieSuccessAnim.playAnimation();
                break;


            case "series":

                // The series callbacks in this class all end the series section through this case:
                // the error paths, the empty category list, a parse failure and success. So
                // refresh-all is ended here even when the series step fails.
                if (refreshingAll) {
                    allAnim.setVisibility(View.INVISIBLE);
                    allAnim.cancelAnimation();

                    allSuccessAnim.setVisibility(View.VISIBLE);
                    allSuccessAnim.setAnimation(R.raw.refreshsuccess);
                    allSuccessAnim.setRepeatCount(0);
                    allSuccessAnim.playAnimation();
                    // Series is the last step, so refresh all ends here.
                    refreshingAll = false;
                }

                seriesAnim.setVisibility(View.INVISIBLE);
                seriesAnim.cancelAnimation();


                seriesSuccessAnim.setVisibility(View.VISIBLE);
                seriesSuccessAnim.setAnimation(R.raw.refreshsuccess);
                seriesSuccessAnim.setRepeatCount(0);
                seriesSuccessAnim.playAnimation();
                break;
        }
    }

    /*
     * This method is used to update UI if refresh operation started for any index(live tv ,movie or series)
     * @param index : index pf refresh module
     */
    public void showRefreshProgress(String msg, String index) {
        // Starting any step shows the wait text and hides any all success animation left from an
        // earlier refresh-all.
        waitText.setVisibility(View.VISIBLE);
        if (allSuccessAnim.getVisibility() == View.VISIBLE) {
            allSuccessAnim.setVisibility(View.INVISIBLE);
        }
        switch (index) {
            case "livetv":
                // Success marks from an earlier run are hidden first, so a section does not show
                // its running and finished states at the same time.
                epgSuccessAnim.setVisibility(View.INVISIBLE);
                liveTvSuccessAnim.setVisibility(View.INVISIBLE);
                if (refreshingAll) {
                    allAnim.setVisibility(View.VISIBLE);
                    allAnim.playAnimation();
                }
                // The running animations keep playing until showRefreshSuccess cancels them for
                // this section.
                liveTvAnim.setVisibility(View.VISIBLE);
                liveTvAnim.playAnimation();
                epgAnim.setVisibility(View.VISIBLE);
                epgAnim.playAnimation();
                break;

            case "movies":
                movieSuccessAnim.setVisibility(View.INVISIBLE);
                if (refreshingAll) {
                    allAnim.setVisibility(View.VISIBLE);
                    allAnim.playAnimation();
                }

                movieAnim.setVisibility(View.VISIBLE);
                movieAnim.playAnimation();

                break;


            case "series":
                seriesSuccessAnim.setVisibility(View.INVISIBLE);
                if (refreshingAll) {
                    allAnim.setVisibility(View.VISIBLE);
                    allAnim.playAnimation();
                }

                seriesAnim.setVisibility(View.VISIBLE);
                seriesAnim.playAnimation();
                break;
        }
    }

    public final void initExtras() {

    }


    /*
     * Binds the views, loads the current account in the background and builds the refresh menu
     */
    @SuppressLint("StaticFieldLeak")
    public final void initViews(View view) {
        // Each view is looked up by id in the fragment_refreshnow layout. The show... methods use
        // these fields without null checks, so they must only run after this method has set them.
        waitText = view.findViewById(R.id.txtpleasewait);
        waitText.setVisibility(View.GONE);
        refreshGrid = view.findViewById(R.id.vg_setting_refresh_list);
        movieAnim = view.findViewById(R.id.refresh_movie_anim);
        movieSuccessAnim = view.findViewById(R.id.refresh_movie_anim_sucess);
        epgAnim = view.findViewById(R.id.refresh_epg_anim);
        epgSuccessAnim = view.findViewById(R.id.refresh_epg_anim_sucess);
        liveTvAnim = view.findViewById(R.id.refresh_livetv_anim);
        liveTvSuccessAnim = view.findViewById(R.id.refresh_livetv_anim_sucess);
        seriesAnim = view.findViewById(R.id.refresh_series_anim);
        seriesSuccessAnim = view.findViewById(R.id.refresh_series_anim_sucess);
        allAnim = view.findViewById(R.id.refresh_all_anim);
        allSuccessAnim = view.findViewById(R.id.refresh_all_anim_sucess);

        // The account is read off the main thread. The task has no onPostExecute, so nothing on
        // screen changes when account becomes set, and a menu click that comes first shows the
        // generic error.
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                account = database.getFavoriteDao().getCurrentAccount();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Five items are added in grid order: live TV, EPG, movies, series and all. With the five
        // columns set below they fill exactly one row, at positions 0 to 4.
        menuItems = new ArrayList<>();
        // The type set on each item is what onItemClick switches on, so keep the two in step.
        menuItems.add(new MenuItem.MenuItemBuilder().setIcon(R.drawable.ic_live_tv).setTitle(context.getResources().getString(R.string.refres_livetv)).setKey(AppStrings.refreshLiveTv).setType(3).build());
        menuItems.add(new MenuItem.MenuItemBuilder().setIcon(R.drawable.ic_epg).setTitle(context.getResources().getString(R.string.refres_epg)).setKey(AppStrings.refreshEpg).setType(4).build());
        menuItems.add(new MenuItem.MenuItemBuilder().setIcon(R.drawable.ic_movie).setTitle(context.getResources().getString(R.string.refres_movie)).setKey(AppStrings.refreshMovies).setType(1).build());
        menuItems.add(new MenuItem.MenuItemBuilder().setIcon(R.drawable.ic_series).setTitle(context.getResources().getString(R.string.refres_series)).setKey(AppStrings.refreshSeries).setType(2).build());
        menuItems.add(new MenuItem.MenuItemBuilder().setIcon(R.drawable.ic_update_all).setTitle(context.getResources().getString(R.string.refres_all)).setKey(AppStrings.refreshAll).setType(5).build());

        refreshAdapter = new RefreshMenuAdapter(context, "REQ_FOR_DASH", menuItems, new RefreshMenuAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Types 3 and 4 both start the live request, since a successful live refresh also
                // loads EPG. Type 5 sets refreshingAll first so that each step's end starts the
                // next one. A type not listed does nothing.
                switch (((MenuItem) menuItems.get(position)).getType()) {
                    case 3:
                    case 4:
                        fetchLiveCategories(true);
                        break;
                    case 1:
                        fetchMovieCategories();
                        break;

                    case 2:
                        fetchSeriesCategories();
                        break;

                    case 5:
                        // Set before the request starts, so the live callbacks and
                        // showRefreshProgress already see refresh-all when they run.
                        refreshingAll = true;
                        fetchLiveCategories(true);
                        break;

                }
            }
        });

        refreshGrid.setAdapter(refreshAdapter);
        // Five columns with five items give a single row, so positions 0 to 4 are all in the top
        // row.
        refreshGrid.setNumColumns(5);
        refreshGrid.setVerticalSpacing(10);
        refreshGrid.setHorizontalSpacing(10);
        refreshGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int s) {
                super.onChildViewHolderSelected(parent, child, position, s);
                // Keeps the focused position for the up-key check in canMoveUp.
                selectedIndex = position;
            }
        });
        // Focus goes to the grid so D-pad keys move between the menu items from the start.
        refreshGrid.requestFocus();
    }

    /**
     * Requests only the category list; the channel list follows from
     * liveCategoryListener.onSuccess through LiveStreamTask. Both menu paths pass true, so
     * chainedRefresh is true for every live refresh started from this screen.
     */
    public final void fetchLiveCategories(boolean refreshAll) {
        if (account != null) {
            chainedRefresh = refreshAll;
            String url = account.getBaseUrl() + "/player_api.php";
            ApiRequestTask task = new ApiRequestTask(context, ApiRequestTask.REQUEST_POST, url, null, liveCategoryListener);
            // This request goes to the thread pool executor, while the movie and series category
            // tasks use execute(), which runs AsyncTasks one at a time on the shared serial
            // executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            UiUtils.logDebug("RefreshFragmentlive_category", String.valueOf(url));
        } else {
            UiUtils.showError(context, context.getResources().getString(R.string.str_something_went_wrong));
        }


    }

    /**
     * Starts the series step with a category request; the stream request follows from
     * seriesCategoryListener.onSuccess once categories have been read.
     */
    public final void fetchSeriesCategories() {
        if (account != null) {
            String url = account.getBaseUrl() + "/player_api.php";
            UiUtils.logDebug("RefreshFragmentseries_category", String.valueOf(url));
            ApiRequestTask task = new ApiRequestTask(context, ApiRequestTask.REQUEST_POST, url, null, seriesCategoryListener);
            task.execute();
        } else {
            UiUtils.showError(context, context.getResources().getString(R.string.str_something_went_wrong));
        }
    }

    /**
     * Starts the movie step with a category request; movieCategoryListener.onSuccess then decides
     * whether to request streams or end the step.
     */
    public final void fetchMovieCategories() {
        if (account != null) {
            String url = account.getBaseUrl() + "/player_api.php";
            UiUtils.logDebug("RefreshFragmentmovie_category", String.valueOf(url));
            ApiRequestTask task = new ApiRequestTask(context, ApiRequestTask.REQUEST_POST, url, null, movieCategoryListener);
            task.execute();
        } else {
            UiUtils.showError(context, context.getResources().getString(R.string.str_something_went_wrong));
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Only key-down events are checked. It returns true only for DPAD_UP when canMoveUp holds;
     * right, down, left, any other key and every key-up give false.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    return canMoveUp();

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return canMoveRight();


                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return canMoveDown();

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return canMoveLeft();
            }
        }
        return false;
    }

    public final boolean canMoveUp() {
        // True for positions 0 to 4, the single row of the five-item grid; the starting -1 gives
        // false. Example: focus on the movies item at position 2 gives true.
        return selectedIndex >= 0 && selectedIndex < 5;
    }

    public final boolean canMoveRight() {
        return false;
    }

    public final boolean canMoveDown() {
        return false;
    }

    public final boolean canMoveLeft() {
        return false;
    }

    /*
     * This class is used to get live tv channels category
     */
    public ApiRequestTask.ApiCallback liveCategoryListener = new ApiRequestTask.ApiCallback() {
        @Override
        public void onRequestStart() {
            showRefreshProgress(getString(R.string.str_wait_refresh_live_tv), "livetv");
        }

        @Override
        public void onResponse(String response) {
            // A new map for every response, so categories from another section or an earlier
            // refresh never mix in.
            categoryNames = new HashMap<>();
            try {
                JSONArray categories = new JSONArray(response);
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject jsonObject = categories.getJSONObject(i);
                    String id = jsonObject.getString("category_id");
                    // The list position is appended after an underscore so the stream parsers can
                    // recover both name and order from one string. Example: "Sports_HD" at index 3
                    // is stored as "Sports_HD_3", and splitting at the last underscore gives back
                    // "Sports_HD" and 3. A repeated category_id keeps the later entry and its
                    // index.
                    String name = jsonObject.getString("category_name") + "_" + i;
                    categoryNames.put(id, name);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                UiUtils.logDebug("RefreshFragmentlive_category_ee", String.valueOf(e));
            }
        }

        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }

        @Override
        public RequestBody getRequestBody() {
            // The credentials and the action name are sent as multipart form fields. Every request
            // body in this class has this shape and differs only in the action value.
            MultipartBody.Builder formBody = new MultipartBody.Builder();
            formBody.setType(MultipartBody.FORM);
            formBody.addFormDataPart("username", account.getUsername());
            formBody.addFormDataPart("password", account.getPassword());
            formBody.addFormDataPart("action", "get_live_categories");
            return formBody.build();
        }

        @Override
        public void onSuccess() {
            // The channel list is fetched by LiveStreamTask rather than another ApiRequestTask; it
            // streams the body, publishes download progress and parses on its worker thread.
            String url = account.getBaseUrl() + "/player_api.php";
            UiUtils.logDebug("RefreshFragmenthashMap", String.valueOf(categoryNames));
            LiveStreamTask task = new LiveStreamTask(categoryNames);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            UiUtils.logDebug("RefreshFragmentlive_category_success", String.valueOf(url));

        }

        @Override
        public void onError(String message, int resultCode) {
            // A failed category request ends the live section and, during refresh-all, moves on to
            // movies, so one failing section does not stop the chain.
            showRefreshSuccess("livetv");
            UiUtils.showError(context, message);
            if (refreshingAll)
                fetchMovieCategories();
        }
    };

    /*
     * This class is used to get movie categories
     */
    public ApiRequestTask.ApiCallback movieCategoryListener = new ApiRequestTask.ApiCallback() {
        public String error = null;

        @Override
        public void onRequestStart() {
            showRefreshProgress(getString(R.string.str_please_wait_refreshing_movies), "movies");
        }

        @Override
        public void onError(String message, int resultCode) {
            // Ends the movie section, shows the message and, during refresh-all, continues with
            // series.
            showRefreshSuccess("movies");
            UiUtils.showError(context, message);
            if (refreshingAll) {
                fetchSeriesCategories();
            }
        }

        @Override
        public void onResponse(String response) {
            categoryNames = new HashMap<>();
            try {
                JSONArray categories = new JSONArray(response);
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject jsonObject = categories.getJSONObject(i);
                    String id = jsonObject.getString("category_id");
                    String name = jsonObject.getString("category_name") + "_" + i;
                    categoryNames.put(id, name);
                }
            } catch (JSONException e) {
                showRefreshSuccess("movies");
                error = "";
                e.printStackTrace();
            }
        }

        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }

        @Override
        public RequestBody getRequestBody() {
            MultipartBody.Builder formBody = new MultipartBody.Builder();
            formBody.setType(MultipartBody.FORM);
            formBody.addFormDataPart("username", account.getUsername());
            formBody.addFormDataPart("password", account.getPassword());
            formBody.addFormDataPart("action", "get_vod_categories");
            return formBody.build();
        }

        @Override
        public void onSuccess() {
            if (error == null) {
                UiUtils.logDebug("RefreshFragment_movieCategoryListener", "movieCategoryListener");
                // An empty category list skips the stream request: the movie step ends without
                // clearing or saving any movies, and refresh-all continues with series.
                if (categoryNames != null && categoryNames.size() > 0) {
                    String url = account.getBaseUrl() + "/player_api.php";
                    UiUtils.logDebug("RefreshFragmentmovie_url", String.valueOf(url));
                    // The stream request uses movieStreamListener, whose parser reads the
                    // categoryNames map filled by onResponse above.
                    ApiRequestTask task = new ApiRequestTask(context, ApiRequestTask.REQUEST_POST, url, null, movieStreamListener);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showRefreshSuccess("movies");
                    if (refreshingAll)
                        fetchSeriesCategories();
                }
            } else {
                showRefreshSuccess("movies");
                if (refreshingAll)
                    fetchSeriesCategories();
            }
        }

    };

    /*
     * This class is used to get movie movie streams
     */
    public ApiRequestTask.ApiCallback movieStreamListener = new ApiRequestTask.ApiCallback() {
        public String error = null;

        @Override
        public void onRequestStart() {


        }

        @Override
        public void onResponse(String response) {
            // Reset at the start of each response, so a failure from an earlier refresh is not
            // reported again.
            error = null;
            try {
                JSONArray movieList = new JSONArray(response);
                // Both name lists are read before the stored movies are cleared; each new item is
                // then flagged by whether its name appears in them.
                ArrayList<String> previouslyFavourite = LiveTvActivity.getPreviousFavourites(context, account);
                ArrayList<String> previouslyFavouriteForCategory = LiveTvActivity.getPreviousItems("", context, account);
                // Clearing happens only after the reply has parsed as a JSON array, so a reply
                // that is not an array leaves the stored movies untouched.
                FavoritesStore.get(context).clearMovies();
                UiUtils.logDebug("RefreshFragment previouslyFavourite123_", String.valueOf(Arrays.asList(previouslyFavourite)));

                for (int i = 0; i < movieList.length(); i++) {
                    JSONObject jsonObject = movieList.getJSONObject(i);
                    MovieItem2 movieItem = new MovieItem2();
                    movieItem.setAccountId(account.getAccountId());
                    // Each field is copied only when its key is present, so an absent key leaves
                    // the item's default value.
                    if (jsonObject.has("num"))
                        movieItem.setNum(jsonObject.getLong("num"));
                    if (jsonObject.has("name"))
                        movieItem.setName(jsonObject.getString("name"));
                    if (jsonObject.has("stream_type"))
                        movieItem.setStreamType(jsonObject.getString("stream_type"));
                    if (jsonObject.has("stream_id"))
                        movieItem.setStreamId(jsonObject.getString("stream_id"));
                    if (jsonObject.has("stream_icon"))
                        movieItem.setStreamIcon(jsonObject.getString("stream_icon"));
                    // Ratings are kept only when the JSON value is an Integer; a decimal such as
                    // 7.5 or a quoted "7" is skipped and the item keeps its default.
                    if (jsonObject.has("rating") && (jsonObject.get("rating") instanceof Integer))
                        movieItem.setRating(jsonObject.getInt("rating"));
                    if (jsonObject.has("rating_5based") && (jsonObject.get("rating_5based") instanceof Integer))
                        movieItem.setRating5Based(AppHelper.valueToString(jsonObject.getInt("rating_5based")));
                    if (jsonObject.has("added") && !jsonObject.isNull("added")) {
                        jsonObject.get("added").equals("");
                    }
                    // A string id is looked up as it is. Any other non-null value goes through
                    // String.valueOf first, so a numeric 12 is looked up as "12". A found value is
                    // split at its last underscore into name and index; a missing value, or one
                    // without an underscore, marks the item uncategorised.
                    if (jsonObject.has("category_id")) {
                        Object category_id_obj = jsonObject.get("category_id");
                        String category_id = String.valueOf(category_id_obj);
                        if (category_id_obj instanceof String) {
                            movieItem.setCategoryId(jsonObject.getString("category_id"));
                            if (categoryNames != null) {
                                String value = categoryNames.get(movieItem.getCategoryId());
                                if (value != null && value.contains("_")) {
                                    // Using the last underscore keeps underscores inside names.
                                    // Example: "Action_Movies_4" gives the name "Action_Movies"
                                    // and the index 4.
                                    String category_name = value.substring(0, value.lastIndexOf("_"));
                                    UiUtils.logDebug("category123_category_name", category_name);
                                    // Values built by the category callbacks always end in an
                                    // underscore and the loop index, so the text after the last
                                    // underscore parses as an int.
                                    int default_category_index = Integer.parseInt(value.substring(value.lastIndexOf("_") + 1));
                                    UiUtils.logDebug("category123_default_category_index", String.valueOf(default_category_index));
                                    movieItem.setCategoryName(category_name);
                                    movieItem.setCategoryIndex(default_category_index);
                                } else {
                                    LiveTvActivity.markUncategorised(movieItem);
                                }
                            }
                        } else {
                            if (jsonObject.isNull("category_id") && category_id.equals("")) {
                                LiveTvActivity.markUncategorised(movieItem);
                            } else {
                                movieItem.setCategoryId(category_id);
                                if (categoryNames != null) {
                                    String value = categoryNames.get(movieItem.getCategoryId());
                                    if (value != null && value.contains("_")) {
                                        String category_name = value.substring(0, value.lastIndexOf("_"));
                                        UiUtils.logDebug("category123_category_name", category_name);
                                        int default_category_index = Integer.parseInt(value.substring(value.lastIndexOf("_") + 1));
                                        UiUtils.logDebug("category123_default_category_index", String.valueOf(default_category_index));
                                        movieItem.setCategoryName(category_name);
                                        movieItem.setCategoryIndex(default_category_index);
                                    } else {
                                        LiveTvActivity.markUncategorised(movieItem);
                                    }
                                }
                            }
                        }
                    }
                    if (jsonObject.has("custom_sid"))
                        movieItem.setCustomSid(jsonObject.getString("custom_sid"));
                    if (jsonObject.has("container_extension"))
                        movieItem.setContainerExtension(jsonObject.getString("container_extension"));
                    if (jsonObject.has("direct_source"))
                        movieItem.setDirectSource(jsonObject.getString("direct_source"));

                    UiUtils.logDebug("RefreshFragmentpreviouslyFavourite123_getName", String.valueOf(movieItem.getName()));
                    // Favourite is matched by name, so the flag follows any new item with the same
                    // name, and an item whose name changed on the server loses it.
                    if (previouslyFavourite != null && previouslyFavourite.size() > 0 && previouslyFavourite.contains(movieItem.getName())) {
                        UiUtils.logDebug("RefreshFragmentpreviouslyFavourite123_getName", "iffff");
                        movieItem.setFavourite(true);
                    } else {
                        movieItem.setFavourite(false);
                    }
                    // Pinned uses the same name match against the second list, read with an empty
                    // first argument.
                    if (previouslyFavouriteForCategory != null && !previouslyFavouriteForCategory.isEmpty() && previouslyFavouriteForCategory.contains(movieItem.getName())) {
                        movieItem.setPinned(true);
                    } else {
                        movieItem.setPinned(false);
                    }
                    movieStreams.add(movieItem);

                    // The buffer is written and emptied every 5000 items, so no more than 5000
                    // movies wait in memory. Example: 12,345 movies are saved as 5000, 5000, and
                    // then the remaining 2345 after the loop.
                    if (movieStreams.size() == 5000) {
                        FavoritesStore.get(context).saveMovies(movieStreams, account.getAccountId());
                        movieStreams.clear();
                    }
                }
                if (movieStreams != null && !movieStreams.isEmpty()) {
                    FavoritesStore.get(context).saveMovies(movieStreams, account.getAccountId());
                    movieStreams.clear();
                }
                // The refresh time in milliseconds is stored for this account only after every
                // batch has been saved.
                FavoritesStore.get(context).saveMoviesDate(System.currentTimeMillis(), account.getAccountId());

            } catch (JSONException e) {
                UiUtils.logDebug("RefreshFragmenteeeeee_", String.valueOf(e));
                e.printStackTrace();
                // A message is stored instead of thrown, so onSuccess can pass it to onError.
                error = context.getString(R.string.str_error_internal_server_error);
            }
        }

        @Override
        public void onError(String message, int resultCode) {
            // Ends the movie section, shows the message and, during refresh-all, continues with
            // series; onSuccess also comes here when parsing failed.
            showRefreshSuccess("movies");
            UiUtils.showError(context, message);
            UiUtils.logDebug("RefreshFragmentonError", "onError");
            UiUtils.logDebug("RefreshFragmenterror", String.valueOf(message));
            if (refreshingAll)
                fetchSeriesCategories();
        }

        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }

        @Override
        public RequestBody getRequestBody() {
            MultipartBody.Builder formBody = new MultipartBody.Builder();
            formBody.setType(MultipartBody.FORM);
            formBody.addFormDataPart("username", account.getUsername());
            formBody.addFormDataPart("password", account.getPassword());
            formBody.addFormDataPart("action", "get_vod_streams");
            return formBody.build();
        }

        @Override
        public void onSuccess() {
            UiUtils.logDebug("RefreshFragmentonSuccess", "onSuccess");
            // A reply that failed to parse is reported as an error.
            if (error != null) {
                onError(error, 0);
                return;
            }
            showRefreshSuccess("movies");
            // This class only ever sets the moviesSet flag; it never clears it.
            if (!MyApplication.getInstance().getSettings().isMoviesSet()) {
                MyApplication.getInstance().getSettings().setMoviesSet(true);
            }
            // saveMovieDate stores a readable day string in settings, separate from the
            // millisecond time stored per account in onResponse.
            saveMovieDate();
            UiUtils.showSuccess(context, getString(R.string.str_movie_successfully_refreshed));
            // During refresh-all the chain continues with series only after movies are saved and
            // the messages are shown.
            if (refreshingAll)
                fetchSeriesCategories();
        }

    };

    /**
     * Passes the current account to AccountStateUpdater. LiveStreamTask calls it after each live
     * download, whether the download succeeded or not.
     */
    public final void updateAccountState() {
        AccountStateUpdater.update(context, account);
    }

    /*
     * This class is used to get series categories
     */
    public ApiRequestTask.ApiCallback seriesCategoryListener = new ApiRequestTask.ApiCallback() {
        public String error = null;

        @Override
        public void onRequestStart() {
            showRefreshProgress(getString(R.string.str_please_wait_refreshing_series), "series");
        }

        @Override
        public void onError(String message, int resultCode) {
            UiUtils.showError(context, message);
            showRefreshSuccess("series");
        }

        @Override
        public void onResponse(String response) {
            categoryNames = new HashMap<>();
            // Reset together with the map, so only a failure in this reply stops the stream
            // request.
            error = null;
            try {
                JSONArray categories = new JSONArray(response);
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject jsonObject = categories.getJSONObject(i);
                    String id = jsonObject.getString("category_id");
                    String name = jsonObject.getString("category_name") + "_" + i;
                    categoryNames.put(id, name);
                }
            } catch (JSONException e) {
                // The message is kept for onSuccess, which shows it and ends the section without a
                // stream request.
                error = context.getString(R.string.str_error_internal_server_error);
                e.printStackTrace();
            }
        }

        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }

        @Override
        public RequestBody getRequestBody() {
            MultipartBody.Builder formBody = new MultipartBody.Builder();
            formBody.setType(MultipartBody.FORM);
            formBody.addFormDataPart("username", account.getUsername());
            formBody.addFormDataPart("password", account.getPassword());
            formBody.addFormDataPart("action", "get_series_categories");
            return formBody.build();
        }

        @Override
        public void onSuccess() {
            if (error == null) {
                UiUtils.logDebug("RefreshFragment_seriesCategoryListener", "seriesCategoryListener");
                // With no series categories, no stream request is made and the animation is
                // stopped.
                if (categoryNames != null && categoryNames.size() > 0) {
                    String url = account.getBaseUrl() + "/player_api.php";
                    UiUtils.logDebug("RefreshFragmentmovie_url", String.valueOf(url));
                    ApiRequestTask task = new ApiRequestTask(context, ApiRequestTask.REQUEST_POST, url, null, seriesStreamListener);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showRefreshSuccess("series");
                }
            } else {
                // A parse failure ends the section and shows the stored server error message.
                showRefreshSuccess("series");
                UiUtils.showError(context, error);
            }
        }
    };

    /*
     * This class is used to get series
     */
    public ApiRequestTask.ApiCallback seriesStreamListener = new ApiRequestTask.ApiCallback() {
        @Override
        public void onRequestStart() {

        }

        @Override
        public void onResponse(String response) {
            try {
                JSONArray seriesAllPages = new JSONArray(response);
                ArrayList<String> previouslyFavourite = LiveTvActivity.getPreviousFavourites(context, account);
                ArrayList<String> previouslyFavouriteForCategory = LiveTvActivity.getPreviousItems("", context, account);
                // Stored series are cleared only after the reply has parsed as a JSON array; the
                // name lists used for flags are read before that.
                FavoritesStore.get(context).clearSeries();
                UiUtils.logDebug("previouslyFavourite123_", String.valueOf(Arrays.asList(previouslyFavourite)));

                for (int i = 0; i < seriesAllPages.length(); i++) {
                    JSONObject jsonObject = seriesAllPages.getJSONObject(i);
                    SeriesItem seriesItem = new SeriesItem();
                    seriesItem.setAccountId(account.getAccountId());


                    if (jsonObject.has("num"))
                        seriesItem.setNum(jsonObject.getLong("num"));
                    if (jsonObject.has("name"))
                        seriesItem.setName(jsonObject.getString("name"));
                    // The id lookup works as in the movie parser, except that TextUtils.isEmpty
                    // also treats an empty value as missing and marks the series uncategorised.
                    if (jsonObject.has("category_id")) {
                        Object category_id_obj = jsonObject.get("category_id");
                        String category_id = String.valueOf(category_id_obj);
                        if (category_id_obj instanceof String) {
                            seriesItem.setCategoryId(jsonObject.getString("category_id"));
                            if (categoryNames != null) {
                                String value = categoryNames.get(seriesItem.getCategoryId());
                                UiUtils.logDebug("category123_id", category_id_obj + "--" + seriesItem.getName() + "--" + value);
                                if (TextUtils.isEmpty(value) || !value.contains("_")) {
                                    LiveTvActivity.markUncategorised(seriesItem);
                                } else {

                                    String category_name = value.substring(0, value.lastIndexOf("_"));
                                    UiUtils.logDebug("category123_category_name", category_name);
                                    // Example: a stored value of "Drama_0" gives the name "Drama"
                                    // and the index 0.
                                    int default_category_index = Integer.parseInt(value.substring(value.lastIndexOf("_") + 1));
                                    UiUtils.logDebug("category123_default_category_index", String.valueOf(default_category_index));
                                    seriesItem.setCategoryName(category_name);
                                    seriesItem.setCategoryIndex(default_category_index);
                                }
                            }
                        } else {
                            if (jsonObject.isNull("category_id") && category_id.equals("")) {
                                LiveTvActivity.markUncategorised(seriesItem);
                            } else {
                                seriesItem.setCategoryId(category_id);
                                if (categoryNames != null) {
                                    String value = categoryNames.get(seriesItem.getCategoryId());
                                    UiUtils.logDebug("category123_id", category_id_obj + "--" + seriesItem.getName() + "--" + value);
                                    if (TextUtils.isEmpty(value) || !value.contains("_")) {
                                        LiveTvActivity.markUncategorised(seriesItem);
                                    } else {

                                        String category_name = value.substring(0, value.lastIndexOf("_"));
                                        UiUtils.logDebug("category123_category_name", category_name);
                                        int default_category_index = Integer.parseInt(value.substring(value.lastIndexOf("_") + 1));
                                        UiUtils.logDebug("category123_default_category_index", String.valueOf(default_category_index));
                                        seriesItem.setCategoryName(category_name);
                                        seriesItem.setCategoryIndex(default_category_index);
                                    }
                                }
                            }
                        }
                    }
                    if (jsonObject.has("series_id"))
                        seriesItem.setSeriesId(jsonObject.getString("series_id"));
                    if (jsonObject.has("cover"))
                        seriesItem.setCover(jsonObject.getString("cover"));
                    if (jsonObject.has("plot"))
                        seriesItem.setPlot(jsonObject.getString("plot"));
                    if (jsonObject.has("cast"))
                        seriesItem.setCast(jsonObject.getString("cast"));
                    if (jsonObject.has("director"))
                        seriesItem.setDirector(jsonObject.getString("director"));
                    if (jsonObject.has("genre"))
                        seriesItem.setGenre(jsonObject.getString("genre"));
                    // A rating that is not a number (such as "n/a") reads as 0, in both fields.
                    if (jsonObject.has("rating"))
                        seriesItem.setRating(jsonObject.optInt("rating"));
                    if (jsonObject.has("rating_5based"))
                        seriesItem.setRating5Based(AppHelper.valueToString(jsonObject.optInt("rating_5based")));
                    if (jsonObject.has("releaseDate"))
                        seriesItem.setReleaseDate((jsonObject.getString("releaseDate")));
                    if (jsonObject.has("youtube_trailer"))
                        seriesItem.setYoutubeTrailer(jsonObject.getString("youtube_trailer"));
                    if (jsonObject.has("episode_run_time"))
                        seriesItem.setEpisodeRunTime(jsonObject.getString("episode_run_time"));
                    // Only an array value is used, and only its first entry; a plain string or an
                    // empty array leaves the backdrop unset.
                    if (jsonObject.has("backdrop_path")) {
                        if (jsonObject.get("backdrop_path") instanceof JSONArray) {
                            JSONArray jsonArray = jsonObject.getJSONArray("backdrop_path");
                            if (jsonArray.length() > 0)
                                seriesItem.setBackdropPath(String.valueOf(jsonArray.get(0)));
                        }
                    }
                    UiUtils.logDebug("previouslyFavourite123_getName", String.valueOf(seriesItem.getName()));
                    if (previouslyFavourite != null && previouslyFavourite.size() > 0 && previouslyFavourite.contains(seriesItem.getName())) {
                        UiUtils.logDebug("previouslyFavourite123_getName", "iffff");
                        seriesItem.setFavourite(true);
                    } else {
                        seriesItem.setFavourite(false);
                    }
                    if (previouslyFavouriteForCategory != null && !previouslyFavouriteForCategory.isEmpty() && previouslyFavouriteForCategory.contains(seriesItem.getName())) {
                        seriesItem.setPinned(true);
                    } else {
                        seriesItem.setPinned(false);
                    }
                    seriesList.add(seriesItem);

                    // Series are flushed in batches of 1000. Example: 2500 series are saved as
                    // 1000, 1000, and then the remaining 500 after the loop.
                    if (seriesList.size() == 1000) {
                        FavoritesStore.get(context).saveSeries(seriesList);
                        seriesList.clear();
                    }
                }
                if (seriesList != null && !seriesList.isEmpty()) {
                    FavoritesStore.get(context).saveSeries(seriesList);
                    seriesList.clear();
                }
                // The series refresh time is stored for this account after the last batch has been
                // saved.
                FavoritesStore.get(context).saveSeriesDate(System.currentTimeMillis(), account.getAccountId());

            } catch (JSONException e) {
                // A parse failure ends the series section here, inside onResponse, and that also
                // clears refreshingAll.
                showRefreshSuccess("series");
                e.printStackTrace();
                context.getString(R.string.unknown);

            }
        }

        @Override
        public void onError(String message, int resultCode) {
            showRefreshSuccess("series");
            UiUtils.logDebug("RefreshFragmentonError", "onError");
            UiUtils.logDebug("RefreshFragmenterror", String.valueOf(message));
            UiUtils.showError(context, message);
        }

        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }

        @Override
        public RequestBody getRequestBody() {
            MultipartBody.Builder formBody = new MultipartBody.Builder();
            formBody.setType(MultipartBody.FORM);
            formBody.addFormDataPart("username", account.getUsername());
            formBody.addFormDataPart("password", account.getPassword());
            formBody.addFormDataPart("action", "get_series");
            return formBody.build();
        }

        @Override
        public void onSuccess() {
            // Ending the series section first also ends refresh-all; then the seriesSet flag is
            // set, the success message is shown and the readable date is stored.
            showRefreshSuccess("series");
            UiUtils.logDebug("RefreshFragmentonSuccess", "onSuccess");
            if (!MyApplication.getInstance().getSettings().isSeriesSet()) {
                MyApplication.getInstance().getSettings().setSeriesSet(true);
            }
            UiUtils.showSuccess(context, getString(R.string.str_series_successfully_refreshed));
            saveSeriesDate();
        }


    };

    /*
     * This class is used to get live tv channels streams
     */
    @SuppressLint("StaticFieldLeak")
    public class LiveStreamTask extends AsyncTask<String, String, Void> {

        public int success = 0;
        public String error = "";
        /**
         * Byte count of the latest read, or -1 at the end of the stream; the copy loop assigns it
         * on each pass.
         */
        public long lastPacketreceived;

        /**
         * The category map captured at construction; parseLiveStreams looks ids up here, not in
         * categoryNames.
         */
        public HashMap<String, String> categoryMap;

        public LiveStreamTask(HashMap<String, String> value) {
            categoryMap = value;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            showRefreshSuccess("livetv");
            updateAccountState();
            // On failure the stored message is shown and refresh-all still moves on to movies.
            if (success == 0) {
                UiUtils.showError(context, error);
                if (refreshingAll) {
                    fetchMovieCategories();
                }
            } else {
                if (!MyApplication.getInstance().getSettings().isLiveTvSet()) {
                    MyApplication.getInstance().getSettings().setLiveTvSet(true);
                }
                // The date, EPG load, message and chain to movies happen only when chainedRefresh
                // is true, which both menu paths ensure.
                if (chainedRefresh) {
                    saveLiveTvDate();
                    // EPG is loaded only after a successful channel refresh, which is why the EPG
                    // animations end together with live TV.
                    SessionHelper.loadEpg(context, account);
                    UiUtils.showSuccess(context, getString(R.string.str_live_tv_and_epg_successfully_refreshed));
                    if (refreshingAll)
                        fetchMovieCategories();
                }
            }
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(String... key) {

            // A task cancelled before its work starts returns at once; AsyncTask then calls
            // onCancelled instead of onPostExecute, so no later step runs.
            if (isCancelled()) {
                return null;
            }

            // The URL must contain "http"; anything else, including null, ends with the invalid
            // URL message.
            if (key[0] != null && key[0].contains("http")) {
                InputStream inputStream = null;
                ByteArrayOutputStream buf = null;
                // A 1024-byte read buffer that is reused for every chunk of the body.
                byte[] data = new byte[1024];

                MultipartBody.Builder formBody = new MultipartBody.Builder();
                formBody.setType(MultipartBody.FORM);
                formBody.addFormDataPart("username", account.getUsername());
                formBody.addFormDataPart("password", account.getPassword());
                formBody.addFormDataPart("action", "get_live_streams");
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(key[0]);
                requestBuilder.post(formBody.build());
                Request request = requestBuilder.build();

                // this builder is configured but not used; the shared client performs the call
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                clientBuilder.connectTimeout(3L, TimeUnit.MINUTES);
                clientBuilder.readTimeout(3L, TimeUnit.MINUTES);
                clientBuilder.writeTimeout(3L, TimeUnit.MINUTES);
                OkHttpClient client = HttpClientHolder.getClient();
                try {
                    // execute() blocks this worker thread until the response arrives or the client
                    // fails with an exception, which the catch below handles.
                    Response response = client.newCall(request).execute();
                    // networkResponse is null when the reply did not come from the network, such
                    // as one served only from cache; that case is reported as a server error.
                    if (response.networkResponse() != null) {
                        int code = response.networkResponse().code();
                        UiUtils.logDebug("RefreshFragmentfetch1231_status", String.valueOf(code));
                        // Bodies with status 200 or 401 are read and parsed; any other status is
                        // reported with the no-connection message.
                        if (code == 200 || code == 401) {
                            buf = new ByteArrayOutputStream();
                            if (response.body() != null) {
                                inputStream = response.body().byteStream();
                                long count = response.body().contentLength();
                                UiUtils.logDebug("RefreshFragmentfetch1231_lengthoffile", String.valueOf(count));
                                long readCount = 0;
                                int progress = 0;
                                // Copies the body into memory chunk by chunk, publishing a
                                // percentage after each chunk.
                                while ((lastPacketreceived = inputStream.read(data)) != -1) {
                                    readCount += lastPacketreceived;
                                    buf.write(data, 0, (int) lastPacketreceived);
                                    if (count != -1) {
                                        // Example: 512 of 2048 bytes read gives 512 × 100 / 2048 =
                                        // 25. readCount is a long, so the multiply does not
                                        // overflow for large bodies. contentLength is -1 when no
                                        // length is sent, and then an empty string is published
                                        // instead.
                                        progress = (int) ((readCount * 100) / count);
                                        publishProgress("" + progress);
                                    } else {
                                        publishProgress("");
                                    }
                                }
                                UiUtils.logDebug("RefreshFragmentfetch1231_stringBuilder", String.valueOf(buf.toString()));
                                // The whole body is decoded as UTF-8 only after the stream ends,
                                // so a multi-byte character split across chunks is still decoded
                                // correctly.
                                String live_streams_json = buf.toString("UTF-8");
                                // parseLiveStreams rethrows JSON errors, so a malformed body ends in
                                // the catch below and success stays 0.
                                parseLiveStreams(live_streams_json);
                                inputStream.close();
                                // Reached only when parsing returned normally.
                                success = 1;


                            } else {
                                success = 0;
                                error = context.getResources().getString(R.string.str_error_internal_server_error);
                            }

                        } else {
                            success = 0;
                            error = context.getResources().getString(R.string.str_error_no_internet_connection);
                        }
                    } else {
                        success = 0;
                        error = context.getResources().getString(R.string.str_error_internal_server_error);
                    }
                } catch (Exception ex) {
                    success = 0;
                    ex.printStackTrace();
                    UiUtils.logDebug("RefreshFragmentfetch1231_eeeee", String.valueOf(ex));
                    error = context.getResources().getString(R.string.str_error_internal_server_error);
                }
            } else {
                success = 0;
                error = context.getResources().getString(R.string.str_error_invalid_url);
            }
            return null;
        }


        @Override
        public void onCancelled(Void params) {

        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Called from doInBackground, so the clearing and batch saves below run on the worker
         * thread. Channels collect in the static liveStreamList and are written in batches of
         * 5000.
         */
        public void parseLiveStreams(String liveStream) {

            try {
                JSONArray livestreams = new JSONArray(liveStream);
                ArrayList<String> previouslyFavourite = LiveTvActivity.getPreviousFavourites(context, account);
                ArrayList<String> previouslyFavouriteForCategory = LiveTvActivity.getPreviousItems("", context, account);
                // Channels for this account are cleared only after the body has parsed as a JSON
                // array.
                FavoritesStore.get(context).clearLiveTv(account.getAccountId());
                UiUtils.logDebug("previouslyFavourite123_", String.valueOf(Arrays.asList(previouslyFavourite)));
                for (int i = 0; i < livestreams.length(); i++) {
                    JSONObject jsonObject = livestreams.getJSONObject(i);

                    Channel channels = new Channel();
                    channels.setAccountId(account.getAccountId());


                    if (jsonObject.has("num"))
                        channels.setNum(jsonObject.getLong("num"));
                    if (jsonObject.has("name"))
                        channels.setName(jsonObject.getString("name"));


                    // A stream_type of created_live is stored as live; any other value is kept as
                    // sent.
                    if (jsonObject.has("stream_type")) {
                        if (jsonObject.getString("stream_type").equals("created_live"))
                            channels.setStreamType("live");
                        else
                            channels.setStreamType(jsonObject.getString("stream_type"));
                    }
                    if (jsonObject.has("stream_id"))
                        channels.setStreamId(jsonObject.getString("stream_id"));
                    if (jsonObject.has("stream_icon"))
                        channels.setStreamIcon(jsonObject.getString("stream_icon"));
                    if (jsonObject.has("epg_channel_id"))
                        channels.setEpgChannelId(jsonObject.getString("epg_channel_id"));
                    if (jsonObject.has("added"))
                        channels.setAdded(jsonObject.getString("added"));
                    // The same id lookup as the movie parser, against categoryMap: a string id is
                    // used as is, other non-null values go through String.valueOf, and ids without
                    // a usable value are marked uncategorised.
                    if (jsonObject.has("category_id")) {
                        Object category_id_obj = jsonObject.get("category_id");
                        String category_id = String.valueOf(category_id_obj);
                        if (category_id_obj instanceof String) {
                            channels.setCategoryId(jsonObject.getString("category_id"));
                            if (categoryMap != null) {
                                String value = categoryMap.get(channels.getCategoryId());
                                if (value != null && value.contains("_")) {
                                    String category_name = value.substring(0, value.lastIndexOf("_"));
                                    UiUtils.logDebug("category123_category_name", category_name);
                                    int default_category_index = Integer.parseInt(value.substring(value.lastIndexOf("_") + 1));
                                    UiUtils.logDebug("category123_default_category_index", String.valueOf(default_category_index));
                                    channels.setCategoryName(category_name);
                                    channels.setCategoryIndex(default_category_index);
                                } else {
                                    LiveTvActivity.markUncategorised(channels);
                                }
                            }
                        } else {
                            if (jsonObject.isNull("category_id") && category_id.equals("")) {
                                LiveTvActivity.markUncategorised(channels);
                            } else {
                                channels.setCategoryId(category_id);
                                if (categoryMap != null) {
                                    String value = categoryMap.get(channels.getCategoryId());
                                    if (value != null && value.contains("_")) {
                                        String category_name = value.substring(0, value.lastIndexOf("_"));
                                        UiUtils.logDebug("category123_category_name", category_name);
                                        int default_category_index = Integer.parseInt(value.substring(value.lastIndexOf("_") + 1));
                                        UiUtils.logDebug("category123_default_category_index", String.valueOf(default_category_index));
                                        channels.setCategoryName(category_name);
                                        channels.setCategoryIndex(default_category_index);
                                    } else {
                                        LiveTvActivity.markUncategorised(channels);
                                    }
                                }


                            }
                        }
                    }
                    if (jsonObject.has("custom_sid"))
                        channels.setCustomSid(jsonObject.getString("custom_sid"));
                    if (jsonObject.has("tv_archive"))
                        channels.setTvArchive(jsonObject.getString("tv_archive"));
                    if (jsonObject.has("direct_source"))
                        channels.setDirectSource(jsonObject.getString("direct_source"));
                    if (jsonObject.has("tv_archive_duration"))
                        channels.setTvArchiveDuration(jsonObject.getString("tv_archive_duration"));
                    UiUtils.logDebug("previouslyFavourite123_getName", String.valueOf(channels.getName()));
                    if (previouslyFavourite != null && previouslyFavourite.size() > 0 && previouslyFavourite.contains(channels.getName())) {
                        UiUtils.logDebug("previouslyFavourite123_getName", "iffff");
                        channels.setFavourite(true);
                    } else {
                        channels.setFavourite(false);
                    }
                    // Pinned is set when the channel name is in the second list, using the same
                    // name match as favourites.
                    if (previouslyFavouriteForCategory != null && previouslyFavouriteForCategory.size() > 0 && previouslyFavouriteForCategory.contains(channels.getName())) {
                        UiUtils.logDebug("previouslyFavourite123_getName", "iffff");
                        channels.setPinned(true);
                    } else {
                        channels.setPinned(false);
                    }
                    liveStreamList.add(channels);
                    // Example: 7200 channels are saved as 5000 here and the remaining 2200 after
                    // the loop.
                    if (liveStreamList.size() == 5000) {
                        FavoritesStore.get(context).saveLiveTv(liveStreamList);
                        liveStreamList.clear();
                    }
                }

                if (liveStreamList != null && !liveStreamList.isEmpty()) {
                    FavoritesStore.get(context).saveLiveTv(liveStreamList);
                    liveStreamList.clear();
                }
                // The last-updated time goes straight to the database DAO for this account, while
                // movies and series store their times through FavoritesStore.
                AppDatabase.getInstance(context).getFavoriteDao().setLastUpdated(System.currentTimeMillis(), account.getAccountId());

            } catch (JSONException e) {
                e.printStackTrace();
                UiUtils.logDebug("RefreshFragment_eeee", String.valueOf(e));
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Formats the current time with the "dd-MMM-yyyy" pattern, giving a two-digit day, a
     * three-letter month and a four-digit year, and stores it as the live TV date setting.
     * Locale.US keeps the month abbreviation in English whatever the device language.
     */
    public final void saveLiveTvDate() {
        if (calendar == null)
            calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        String dateTime = simpleDateFormat.format(calendar.getTime());
        MyApplication.getInstance().getSettings().setLiveTvDate(dateTime);
    }

    /**
     * Formats the current time with the same day-month-year pattern and locale and stores it as
     * the movie date setting; called only after a successful movie refresh.
     */
    public final void saveMovieDate() {
        if (calendar == null)
            calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        String dateTime = simpleDateFormat.format(calendar.getTime());
        MyApplication.getInstance().getSettings().setMovieDate(dateTime);
    }

    /**
     * Formats the current time with the same pattern and stores it as the series date setting;
     * called at the end of the series stream onSuccess.
     */
    public final void saveSeriesDate() {
        if (calendar == null)
            calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        String dateTime = simpleDateFormat.format(calendar.getTime());
        MyApplication.getInstance().getSettings().setSeriesDate(dateTime);
    }


}
