/*
 * Shows the movie catalogue of the current account as a category sidebar beside a grid of streams.
 * The TV layout uses the leanback grids, and the touch layout uses plain recycler views. onCreate
 * reads the stored categories and the first category's streams in the background. If no refresh
 * has been recorded for today, loadCategories asks the server for categories, categoryListener
 * then asks for streams, and streamListener rewrites the stored streams before reloading and
 * showing them. Picking a category runs onCategorySelected and then loadStreams. Swipes, D-pad
 * keys and the back key open and close the menu bar, and EventBus watchlist events update
 * favourite flags and the second sidebar row's count.
 */
package com.dorvobex.iptv.lite.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.tv.adapters.CategoryCountAdapter;
import app.tv.adapters.MovieAdapter;
import app.base.BaseActivity;
import app.storage.FavoritesStore;
import app.ui.dialog.ApiRequestTask;
import app.ui.dialog.CustomDialogs;
import app.ui.dialog.DialogCallback;
import app.event.WatchlistChangedEvent;
import app.model.Account;
import app.model.ListItem;
import app.model.MovieItem2;
import app.util.ParseUtils;
import app.util.UiUtils;

import com.bumptech.glide.Glide;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;

import androidx.leanback.widget.OnChildViewHolderSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Most fields are public and shared between the activity, its anonymous callbacks and its
 * background tasks. connectionInfo, vodItems and streams are written in doInBackground and read
 * afterwards in onPostExecute on the main thread.
 */
public class VodListActivity extends BaseActivity {

    /**
     * Set to "main" whenever a movie grid cell gets selected; within this class it is only ever
     * written.
     */
    public String sectionName;
    /**
     * Simple name of the runtime class, used as the prefix of log tags throughout.
     */
    public String logTag = VodListActivity.this.getClass().getSimpleName();
    /**
     * Adapter position of the selected movie grid cell, written by the grid's selection listener.
     * It starts at -1, and in Java -1 % 6 is -1, so before any selection the first-column test in
     * onKeyDown fails.
     */
    public int focusedPosition = -1;
    /**
     * Set when a horizontal D-pad press arrives with focusedPosition 0, and cleared again within
     * that same press while the menu bar is opened.
     */
    public boolean pendingFocusReset = false;
    /**
     * Position selected in the sidebar grid, recorded by the listener registered in onCreate;
     * value 0 with the menu open sends D-pad up to the back arrow.
     */
    public int highlightedPosition = -1;
    /**
     * Assigned this in onCreate; getContextOf hands it to callbacks and tasks, so anything running
     * before onCreate would get null.
     */
    public Context context;
    /**
     * Created lazily by saveLastUpdateDate and reused on later calls.
     */
    public Calendar calendar;
    /**
     * Built by categoryListener.onResponse: server category id mapped to the category name plus
     * "_" plus its position in the reply, which streamListener splits apart again.
     */
    public HashMap<String, String> categoryNames;
    /**
     * Current account, re-read from the database in each background task; it supplies the
     * credentials and server URL for requests and the id that keys all stored data.
     */
    public Account connectionInfo;
    public String categoryTitle = "";
    /**
     * Sidebar rows, filled from the stored categories; onEvent reads index 1, so it expects at
     * least two rows when a watchlist event arrives.
     */
    public List<ListItem> vodItems;
    /**
     * Streams shown in the grid, replaced wholesale by each background load.
     */
    public List<MovieItem2> streams;
    /**
     * Parsed streams waiting to be written; flushed to FavoritesStore every 5000 entries and once
     * more after parsing.
     */
    public List<MovieItem2> streamBuffer = new ArrayList<>();
    /**
     * Spinner shown by categoryListener.onRequestStart. It is dismissed on either request's error,
     * on an empty or unreadable category reply, or by streamListener.onSuccess right after the
     * reload task starts. The anonymous tasks declare their own progressDialog, which hides this
     * field inside them.
     */
    public ProgressDialog progressDialog;
    public TextView titleView;
    public ImageView backArrow, menuHintView;

    public CategoryCountAdapter categoryAdapter;

    public MovieAdapter streamAdapter;

    /**
     * Used only outside the TV layout; each is paired with a leanback grid and only one of each
     * pair is made visible.
     */
    public RecyclerView sideRecycler, streamRecycler;

    public AppDatabase appDatabase;

    public ConstraintLayout menuBar, contentFrame;

    /**
     * Used only in the TV layout: movieGrid holds streams in six columns and sideGrid holds
     * categories in one.
     */
    public VerticalGridView movieGrid, sideGrid;

    /**
     * Sidebar index of the category last chosen in the TV layout; restored with
     * setSelectedPosition whenever a D-pad press reopens the menu. It stays -1 until a category is
     * chosen.
     */
    public int selectedPosition = -1;

    /**
     * Shown in place of contentFrame when there are no categories or the chosen category has no
     * streams.
     */
    public LinearLayout emptyView;

    /**
     * X coordinates of the last touch press and release, compared in dispatchTouchEvent to detect
     * horizontal swipes.
     */
    public float touchDownX, touchUpX;

    /*Downloads category list from server*/

    public ApiRequestTask.ApiCallback categoryListener = new ApiRequestTask.ApiCallback() {
        // Set only when the category reply fails to parse; onSuccess then just closes the spinner
        // instead of asking for streams.
        public String errorMsg = null;

        // Multipart form carrying the account's username and password with action
        // get_vod_categories, posted to the server's player_api.php by loadCategories.
        public RequestBody getRequestBody() {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("username", connectionInfo.getUsername());
            builder.addFormDataPart("password", connectionInfo.getPassword());
            builder.addFormDataPart("action", "get_vod_categories");
            return builder.build();
        }

        // No header map is supplied for this request.
        public HashMap<String, String> getHeaders() {
            return null;
        }

        // The spinner is not cancelable and lives in the activity field, so it stays up across
        // both the category and the stream request until one of the dismiss paths runs.
        public void onRequestStart() {
            progressDialog = new ProgressDialog(getContextOf(VodListActivity.this), R.style.MyPorgressDialogStyle);
            progressDialog.setMessage(getString(R.string.str_please_wait_fetch_vod));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onResponse(String response) {
            // A fresh map for each reply, so ids from an earlier reply never carry over.
            categoryNames = new HashMap<>();
            try {
                // The reply must be a JSON array of objects with category_id and category_name. A
                // missing key throws JSONException, and entries put before the failure remain in
                // the map.
                JSONArray jsonArray = new JSONArray(response);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String categoryId = jsonObject.getString("category_id");
                    // Worked example: a category named Kids_Films at i = 2 is stored as
                    // "Kids_Films_2". Stream parsing splits at the last underscore, so underscores
                    // inside names survive and the suffix gives back the position 2.
                    String categoryValue = jsonObject.getString("category_name") + "_" + i;
                    // A repeated category_id overwrites the earlier entry, keeping the later name
                    // and position.
                    categoryNames.put(categoryId, categoryValue);
                }
            } catch (JSONException e) {
                // The spinner is closed here; onSuccess sees errorMsg and does nothing further.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                e.printStackTrace();
                errorMsg = getString(R.string.str_error_unknown);
            }
        }

        // Any request failure shows the message, closes the spinner and finishes the activity, so
        // the screen is not left half loaded.
        public void onError(String message, int code) {
            UiUtils.showMessage(getContextOf(VodListActivity.this), message);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            finish();
        }

        // Chains the stream request only when parsing worked and at least one category came back.
        // An empty reply just closes the spinner; on the refresh path onCreate has not built any
        // list, so none gets built.
        public void onSuccess() {
            if (errorMsg == null) {
                UiUtils.log(logTag + "_" + "movieCategoryListener", "movieCategoryListener");
                if (categoryNames != null && categoryNames.size() > 0) {
                    // Same endpoint as the category request; only the action field in the form
                    // body differs.
                    String urlFormatDynamic = connectionInfo.getServerUrl() + "/player_api.php";
                    UiUtils.log(logTag + "movie_url", String.valueOf(urlFormatDynamic));
                    // streamListener has an empty onRequestStart, so the category spinner keeps
                    // showing during the stream download.
                    new ApiRequestTask(getContextOf(VodListActivity.this), ApiRequestTask.REQUEST_POST, urlFormatDynamic, null, streamListener).execute(new Void[0]);
                    return;
                } else if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    return;
                } else {
                    return;
                }
            } else if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                return;
            } else {
                return;
            }
        }
    };
    /*Downloads streams from server*/
    public ApiRequestTask.ApiCallback streamListener = new ApiRequestTask.ApiCallback() {
        // Set when the stream reply fails to parse; onSuccess then shows it instead of recording
        // the day.
        public String errorMsg = null;

        // Nothing to show here; the spinner from the category request is still up.
        public void onRequestStart() {
        }

        // Same credentials as the category request, with action get_vod_streams.
        public RequestBody getRequestBody() {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("username", connectionInfo.getUsername());
            builder.addFormDataPart("password", connectionInfo.getPassword());
            builder.addFormDataPart("action", "get_vod_streams");
            return builder.build();
        }

        public HashMap<String, String> getHeaders() {
            return null;
        }

        // Runs after onResponse. It reloads the stored categories and first category's streams off
        // the main thread and then builds the lists the way onCreate does, adding the one-time
        // menu hint for touch layouts.
        @SuppressLint("StaticFieldLeak")
        public void onSuccess() {
            UiUtils.log(logTag + "onSuccess", "onSuccess");
            // The day is recorded as soon as the stream request succeeds, before the stored data
            // is read back.
            // A reply that did not parse records no day, so the next visit asks again.
            if (errorMsg == null) saveLastUpdateDate();
            else UiUtils.showMessage(getContextOf(VodListActivity.this), errorMsg);
            // Runs on the thread pool executor, so it does not wait behind other AsyncTasks queued
            // on the serial executor.
            new AsyncTask<Void, Void, Void>() {
                // Its own spinner, dismissed in onPostExecute; the activity field is dismissed
                // separately just after this task is started.
                public ProgressDialog progressDialog;

                @Override
                public void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = new ProgressDialog(getContextOf(VodListActivity.this), R.style.MyPorgressDialogStyle);
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                @Override
                public Void doInBackground(Void... voids) {
                    // The account is read again so the id used for the stored lookups below
                    // belongs to the current account.
                    connectionInfo = appDatabase.getFavoriteDao().getCurrentAccount();
                    vodItems = new ArrayList<>();
                    // vodItems copies the stored categories so the sidebar rows and this local
                    // list are separate lists.
                    List<MovieItem2> categories = FavoritesStore.getInstance(getContextOf(VodListActivity.this)).getCategories(connectionInfo.getId(), true);
                    vodItems.addAll(categories);
                    streams = new ArrayList<>();
                    // Only the first category's streams are loaded at start. With no categories,
                    // streams stays the empty list created just above, never null.
                    if (categories.size() > 0)
                        streams = FavoritesStore.getInstance(getContextOf(VodListActivity.this)).getStreams(connectionInfo.getId(), categories.get(0).getCategoryId());
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (vodItems != null && vodItems.size() > 0) {
                        // Categories come back as MovieItem2, so the cast holds.
                        // setupCategoryAdapter also needs this list to be non-empty.
                        setCategoryTitle(VodListActivity.this, ((MovieItem2) vodItems.get(0)).getCategoryName());
                        setupCategoryAdapter(vodItems);
                        if (streams.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                            contentFrame.setVisibility(View.VISIBLE);
                            // The adapter is built over the streams list loaded above; loadStreams
                            // later swaps its contents through setMovies.
                            streamAdapter = new MovieAdapter(VodListActivity.this, streams, false);
                            // The header shows the all-movies text even though categoryTitle now
                            // holds the first category's name.
                            titleView.setText(R.string.all_movies);
                            // The menu bar stays open in TV layout or once the menu hint has been shown
                            if (MyApplication.getInstance().getSettings().isTvLayout() || MyApplication.getInstance().getSettings().isMenuHintShown()) {
                                menuBar.setVisibility(View.VISIBLE);
                            } else {
                                menuBar.setVisibility(View.GONE);
                            }
                            // TV layout uses the leanback grids, otherwise plain recycler views
                            if (MyApplication.getInstance().getSettings().isTvLayout()) {
                                movieGrid.setVisibility(View.VISIBLE);
                                streamRecycler.setVisibility(View.GONE);
                                sideGrid.setVisibility(View.VISIBLE);
                                sideRecycler.setVisibility(View.GONE);
                                sideGrid.setAdapter(categoryAdapter);
                                sideGrid.setNumColumns(1);
                                movieGrid.setAdapter(streamAdapter);
                                // onKeyDown relies on this column count: focusedPosition % 6 == 0
                                // marks a cell in the first column.
                                movieGrid.setNumColumns(6);
                                // Lets the grid keep a view for every stream instead of rebinding
                                // when scrolling back.
                                movieGrid.setItemViewCacheSize(streams.size());
                                movieGrid.setVerticalSpacing(10);
                                movieGrid.setHorizontalSpacing(10);
                                // Keeps focusedPosition current so the D-pad handlers know where
                                // focus sits in the grid.
                                movieGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                                    @Override
                                    public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, int subposition) {
                                        super.onChildViewHolderSelected(parent, view, position, subposition);
                                        focusedPosition = position;

                                        sectionName = "main";
                                    }
                                });
                                // Focus starts on the category sidebar in TV layout.
                                sideGrid.requestFocus();
                            } else {
                                movieGrid.setVisibility(View.GONE);
                                streamRecycler.setVisibility(View.VISIBLE);
                                sideGrid.setVisibility(View.GONE);
                                sideRecycler.setVisibility(View.VISIBLE);
                                sideRecycler.setLayoutManager(new LinearLayoutManager(VodListActivity.this));
                                // Touch layout shows streams in four columns, scrolling
                                // vertically.
                                streamRecycler.setLayoutManager(new GridLayoutManager(VodListActivity.this, 4, GridLayoutManager.VERTICAL, false));
                                streamRecycler.setAdapter(streamAdapter);
                                sideRecycler.setAdapter(categoryAdapter);
                                sideRecycler.requestFocus();

                            }
                            // Show the menu hint only once outside the TV layout
                            if (MyApplication.getInstance().getSettings().isTvLayout()) {
                                menuHintView.setVisibility(View.GONE);
                            } else if (!MyApplication.getInstance().getSettings().isMenuHintShown()) {
                                // The flag is saved before the guide appears, so the hint shows at
                                // most once even if the guide is never dismissed.
                                MyApplication.getInstance().getSettings().setMenuHintShown(true);
                                menuHintView.setVisibility(View.VISIBLE);
                                // Glide loads the raw right_arrow resource into the hint view.
                                Glide.with(getContextOf(VodListActivity.this)).load(R.raw.right_arrow).into(menuHintView);
                                GuideView.Builder tapTargetView = new GuideView.Builder(VodListActivity.this);
                                tapTargetView.setContentText(getResources().getString(R.string.str_hint_for_menu));
                                tapTargetView.setGravity(Gravity.auto);
                                tapTargetView.setTargetView(menuHintView);
                                // The guide closes when its target is tapped, and the listener
                                // then hides the hint view.
                                tapTargetView.setDismissType(DismissType.targetView);
                                tapTargetView.setContentTextSize(15);
                                tapTargetView.setGuideListener(new GuideListener() {
                                    @Override
                                    public void onDismiss(View view) {
                                        menuHintView.setVisibility(View.GONE);
                                    }
                                });
                                tapTargetView.build().show();
                            }
                        }
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        contentFrame.setVisibility(View.GONE);
                    }

                    // Closes this task's own spinner; the activity's spinner was already closed
                    // right after the task started.
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        public void onError(String message, int code) {
            UiUtils.log(logTag + "onError", "onError");
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            UiUtils.showMessage(getContextOf(VodListActivity.this), message);
            finish();
        }

        // Parses the stream array, copies favourite flags by name, replaces all stored streams and
        // records the update time. If parsing fails partway, the stored streams have already been
        // cleared and any batch already flushed stays written; errorMsg is then set for onSuccess.
        public void onResponse(String response) {
            MovieItem2 vodItem;
            try {
                JSONArray jsonArray = new JSONArray(response);
                // Both favourite name lists are read before clearStreams, so the flags can be
                // carried over to the newly written rows.
                ArrayList<String> previouslyFavouriteIds = getFavouriteIds();
                ArrayList<String> previouslyFavouriteIdsInCategory = getFavouriteIdsInCategory("");
                UiUtils.log(logTag + " previouslyFavourite123_", String.valueOf(Arrays.asList(previouslyFavouriteIds)));
                // Stored streams are cleared before any new row is written, so the store holds
                // only this reply's streams afterwards.
                FavoritesStore.getInstance(getContextOf(VodListActivity.this)).clearStreams();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    vodItem = new MovieItem2();
                    // Each row is tagged with the account id so later lookups and favourite
                    // matching stay per account.
                    vodItem.setConnectionId(connectionInfo.getId());
                    // Each key is optional; a missing key leaves that setter uncalled and the
                    // model keeps its default value.
                    if (jsonObject.has("num")) {
                        vodItem.setNum(jsonObject.getLong("num"));
                    }
                    if (jsonObject.has("name")) {
                        vodItem.setName(jsonObject.getString("name"));
                    }
                    if (jsonObject.has("stream_type")) {
                        vodItem.setStreamType(jsonObject.getString("stream_type"));
                    }
                    if (jsonObject.has("stream_id")) {
                        vodItem.setStreamId(jsonObject.getString("stream_id"));
                    }
                    if (jsonObject.has("stream_icon")) {
                        vodItem.setStreamIcon(jsonObject.getString("stream_icon"));
                    }
                    // Only a JSON integer is taken: 7 is stored, while a string such as "7.5" or a
                    // double such as 7.5 is skipped.
                    if (jsonObject.has("rating") && (jsonObject.get("rating") instanceof Integer)) {
                        vodItem.setRating(jsonObject.getInt("rating"));
                    }
                    if (jsonObject.has("rating_5based") && (jsonObject.get("rating_5based") instanceof Integer)) {
                        vodItem.setRating5Based(ParseUtils.parseRating(jsonObject.getString("rating_5based")));
                    }
                    jsonObject.has("added");
                    if (jsonObject.has("category_id")) {
                        // category_id may arrive as a JSON string or as another value. A string is
                        // used as is; anything else goes through String.valueOf, so a number 12
                        // becomes "12" before the lookup in categoryNames.
                        Object cat_id = jsonObject.get("category_id");
                        String categoryIdText = String.valueOf(cat_id);
                        if ((cat_id) instanceof String) {
                            vodItem.setCategoryId(jsonObject.getString("category_id"));
                            // With no category map, the item keeps just its id and gets no name or
                            // index.
                            if (categoryNames != null) {
                                String category = categoryNames.get(vodItem.getCategoryId());
                                // Worked example: "Kids_Films_2" gives name Kids_Films and index
                                // 2. An id absent from the map gives null and the row is marked
                                // Uncategorised.
                                if (category != null && category.contains("_")) {
                                    String category_name = category.substring(0, category.lastIndexOf("_"));
                                    UiUtils.log("category123_category_name", category_name);
                                    int index = (Integer.parseInt(category.substring(category.lastIndexOf("_") + 1)));
                                    UiUtils.log("category123_default_category_index", String.valueOf(index));
                                    vodItem.setCategoryName(category_name);
                                    vodItem.setDefaultCategoryIndex(index);
                                } else {
                                    markUncategorised((vodItem));
                                }
                            }
                        } else if (jsonObject.isNull("category_id") && categoryIdText.equals("")) {
                            markUncategorised((vodItem));
                        } else {
                            // Same lookup and split as the string case, using the text form of the
                            // id.
                            vodItem.setCategoryId(categoryIdText);
                            if (categoryNames != null) {
                                String category = categoryNames.get(vodItem.getCategoryId());
                                if (category != null && category.contains("_")) {
                                    String category_name = category.substring(0, category.lastIndexOf("_"));
                                    UiUtils.log("category123_category_name", category_name);
                                    int index = (Integer.parseInt(category.substring(category.lastIndexOf("_") + 1)));
                                    UiUtils.log("category123_default_category_index", String.valueOf(index));
                                    vodItem.setCategoryName(category_name);
                                    vodItem.setDefaultCategoryIndex(index);
                                } else {
                                    markUncategorised((vodItem));
                                }
                            }
                        }
                    }
                    if (jsonObject.has("custom_sid")) {
                        vodItem.setCustomSid(jsonObject.getString("custom_sid"));
                    }
                    if (jsonObject.has("container_extension")) {
                        vodItem.setContainerExtension(jsonObject.getString("container_extension"));
                    }
                    if (jsonObject.has("direct_source")) {
                        vodItem.setDirectSource(jsonObject.getString("direct_source"));
                    }
                    UiUtils.log(logTag + "previouslyFavourite123_" + "getName", String.valueOf(vodItem.getName()));
                    // Favourites are matched by name, so every stream in the reply whose name
                    // equals a stored favourite's name is marked.
                    boolean isfavourite = false;
                    if (previouslyFavouriteIds != null && previouslyFavouriteIds.size() > 0) {
                        if (previouslyFavouriteIds.contains(vodItem.getName())) {
                            UiUtils.log(logTag + "previouslyFavourite123_" + "getName", "iffff");
                            isfavourite = true;
                        }
                    }
                    vodItem.setFavourite(isfavourite);
                    // The second flag comes from the category-filtered favourite list and is set
                    // false when that list is empty.
                    if (previouslyFavouriteIdsInCategory != null && !previouslyFavouriteIdsInCategory.isEmpty()) {
                        if (previouslyFavouriteIdsInCategory.contains(vodItem.getName())) {
                            vodItem.setFavouriteInCategory(true);
                        } else
                            vodItem.setFavouriteInCategory(false);
                    } else
                        vodItem.setFavouriteInCategory(false);

                    streamBuffer.add(vodItem);
                    // Streams are written to the database in batches
                    if (streamBuffer.size() == 5000) {
                        FavoritesStore.getInstance(getContextOf(VodListActivity.this)).insertStreams(streamBuffer, connectionInfo.getId());
                        streamBuffer.clear();
                    }
                }
                // Writes the remainder left after the last full batch.
                if (streamBuffer != null && !streamBuffer.isEmpty()) {
                    FavoritesStore.getInstance(getContextOf(VodListActivity.this)).insertStreams(streamBuffer, connectionInfo.getId());
                    streamBuffer.clear();
                    streamBuffer = null;
                }
                // Stores the current time in milliseconds per account, separate from the day
                // string that onSuccess saves in settings.
                FavoritesStore.getInstance(getContextOf(VodListActivity.this)).setLastUpdateTime(System.currentTimeMillis(), connectionInfo.getId());
            } catch (JSONException e) {
                UiUtils.log(logTag + "eeeeee_", String.valueOf(e));
                e.printStackTrace();
                errorMsg = getContextOf(VodListActivity.this).getResources().getString(R.string.str_error_unknown);
            }
        }
    };

    /**
     * Static forwarders below give nested callbacks short access to instance members; getContextOf
     * returns the context set in onCreate.
     */
    public static Context getContextOf(VodListActivity activity) {
        return activity.context;
    }

    /**
     * Forwards to loadCategories with the given account.
     */
    public static void loadCategoriesOf(VodListActivity activity, Account connectionInfo) {
        activity.loadCategories(connectionInfo);
    }

    /**
     * Returns the title last stored by setCategoryTitle; onEvent compares it with "Favourites".
     */
    public static String getCategoryTitle(VodListActivity activity) {
        return activity.categoryTitle;
    }

    /**
     * Returns the title it stores, so callers can set and use it in one expression.
     */
    public static String setCategoryTitle(VodListActivity activity, String title) {
        activity.categoryTitle = title;
        return title;
    }

    /**
     * Forwards to setupCategoryAdapter, which needs a non-empty list.
     */
    public static void setupCategoryAdapterOf(VodListActivity activity, List list) {
        activity.setupCategoryAdapter(list);
    }

    /**
     * Returns the position it stores, as the other setters here do.
     */
    public static int setFocusedPosition(VodListActivity activity, int position) {
        activity.focusedPosition = position;
        return position;
    }

    /**
     * Stores the sidebar position used by the D-pad up test.
     */
    public static int setHighlightedPosition(VodListActivity activity, int position) {
        activity.highlightedPosition = position;
        return position;
    }

    /**
     * Forwards to onCategorySelected, which hides the TV menu and loads that category's streams.
     */
    public static void onCategorySelectedOf(VodListActivity activity, int position, MovieItem2 category) {
        activity.onCategorySelected(position, category);
    }

    /**
     * Forwards to saveLastUpdateDate.
     */
    public static void saveLastUpdateDateOf(VodListActivity activity) {
        activity.saveLastUpdateDate();
    }

    /**
     * Forwards to getFavouriteIds and returns the names it collected.
     */
    public static ArrayList getFavouriteIdsOf(VodListActivity activity) {
        return activity.getFavouriteIds();
    }

    /**
     * Forwards to getFavouriteIdsInCategory with the given category filter.
     */
    public static ArrayList getFavouriteIdsInCategoryOf(VodListActivity activity, String category) {
        return activity.getFavouriteIdsInCategory(category);
    }

    /**
     * Casts to MovieItem2, so passing any other ListItem throws ClassCastException. It sets both
     * the id and the name to "Uncategorised" and the default index to 10000.
     */
    public static void markUncategorised(ListItem vodItem) {
        ((MovieItem2) vodItem).setCategoryId("Uncategorised");
        ((MovieItem2) vodItem).setCategoryName("Uncategorised");
        ((MovieItem2) vodItem).setDefaultCategoryIndex(10000);
    }

    /**
     * Requests the VOD category list from the server
     *
     * @param connectionInfo : Login account details
     */

    public final void loadCategories(Account connectionInfo) {
        // The endpoint is the account's server URL with "/player_api.php" appended by plain
        // concatenation.
        String urlFormatDynamic = connectionInfo.getServerUrl() + "/player_api.php";
        // Uses categoryListener, whose onRequestStart shows the spinner and whose onSuccess starts
        // the stream request.
        new ApiRequestTask(context, ApiRequestTask.REQUEST_POST, urlFormatDynamic, null, categoryListener).execute(new Void[0]);
    }

    /**
     * Collects the names of the stored favourites that belong to the current connection
     */

    public final ArrayList<String> getFavouriteIds() {
        // Collects names, not ids, of the stored favourites. Only MovieItem2 entries whose
        // connection id equals the current account's id are kept; other entries are skipped. The
        // result is an empty list when none match.
        ArrayList<String> ids = new ArrayList<>();
        List<ListItem> favouriteList = FavoritesStore.getInstance(context).getFavourites(connectionInfo.getId());
        List<ListItem> finalFavouriteList = favouriteList;
        UiUtils.log("previouslyFavourite123_connectionInfoModel", String.valueOf(connectionInfo));
        UiUtils.log("previouslyFavourite123_favouriteList", String.valueOf(favouriteList.size()));
        if (finalFavouriteList != null) {
            for (int i = 0; i < finalFavouriteList.size(); i++) {
                ListItem baseModel = finalFavouriteList.get(i);
                UiUtils.log("previouslyFavourite123_baseModel", String.valueOf(baseModel));
                if (baseModel instanceof MovieItem2) {
                    MovieItem2 streamModel = (MovieItem2) baseModel;
                    if (streamModel.getConnectionId() == connectionInfo.getId()) {
                        ids.add(streamModel.getName());
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Same as getFavouriteIds, but the store is asked only for favourites in the given category;
     * the result is again a list of names.
     */
    public final ArrayList<String> getFavouriteIdsInCategory(String categoty) {
        ArrayList<String> ids = new ArrayList<>();
        List<ListItem> favouriteList = FavoritesStore.getInstance(context).getFavouritesInCategory(connectionInfo.getId(), categoty);
        List<ListItem> finalFavouriteList = favouriteList;
        UiUtils.log("previouslyFavourite123_connectionInfoModel", String.valueOf(connectionInfo));
        UiUtils.log("previouslyFavourite123_favouriteList", String.valueOf(favouriteList.size()));
        if (finalFavouriteList != null) {
            for (int i = 0; i < finalFavouriteList.size(); i++) {
                ListItem baseModel = finalFavouriteList.get(i);
                UiUtils.log("previouslyFavourite123_baseModel", String.valueOf(baseModel));
                if (baseModel instanceof MovieItem2) {
                    MovieItem2 streamModel = (MovieItem2) baseModel;
                    if (streamModel.getConnectionId() == connectionInfo.getId()) {
                        ids.add(streamModel.getName());
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Loads the streams of the given category from the database
     */
    @SuppressLint("StaticFieldLeak")
    public final void loadStreams(MovieItem2 selectedItem) {
        // Reads the chosen category's streams off the main thread and swaps them into the existing
        // adapter.
        new AsyncTask<Void, Void, Void>() {
            public ProgressDialog progressDialog;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(getContextOf(VodListActivity.this), R.style.MyPorgressDialogStyle);
                progressDialog.setMessage(getResources().getString(R.string.please_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Empties the current list on the main thread before doInBackground replaces the
                // reference with the new result.
                if (streams != null && streams.size() > 0)
                    streams.clear();
            }

            @Override
            public Void doInBackground(Void... voids) {

                // The new list is replaced at once by the store's result for the chosen category
                // id.
                streams = new ArrayList<>();
                streams = FavoritesStore.getInstance(getContextOf(VodListActivity.this)).getStreams(connectionInfo.getId(), selectedItem.getCategoryId());
                return null;

            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                // A null or empty result shows the empty view instead of the grid.
                if (streams != null && streams.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    contentFrame.setVisibility(View.VISIBLE);
                    // Relies on streamAdapter having been created by the first build of the lists.
                    streamAdapter.setMovies(streams);
                    if (MyApplication.getInstance().getSettings().isTvLayout()) {
                        movieGrid.setVisibility(View.VISIBLE);
                        streamRecycler.setVisibility(View.GONE);

                        // In TV layout the six-column count is applied again, focus moves into the
                        // grid and it scrolls to the first cell.
                        movieGrid.setNumColumns(6);
                        movieGrid.requestFocus();
                        movieGrid.scrollToPosition(0);
                    } else {
                        movieGrid.setVisibility(View.GONE);
                        streamRecycler.setVisibility(View.VISIBLE);

                        streamRecycler.scrollToPosition(0);
                        streamAdapter.notifyDataSetChanged();
                    }

                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    contentFrame.setVisibility(View.GONE);

                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called when a category item is selected
     */

    public final void onCategorySelected(int position, MovieItem2 category) {

        // Only the TV layout records the position and slides the menu away; in the touch layout
        // the menu stays as it is.
        if (MyApplication.getInstance().getSettings().isTvLayout()) {
            selectedPosition = position;
            // Arabic uses the mirrored leave animation, since its menu sits on the other side.
            if (MyApplication.getInstance().getSettings().getLanguage().equalsIgnoreCase("ar")) {
                menuBar.startAnimation(AnimationUtils.loadAnimation(context, R.anim.arabic_animation_leave));
            } else {
                menuBar.startAnimation(AnimationUtils.loadAnimation(context, R.anim.animation_leave));
            }
            menuBar.setVisibility(View.GONE);
        }
        loadStreams(category);
    }

    public final void setupCategoryAdapter(List<ListItem> categories) {

        // Replaces categoryAdapter each time; callers attach it to a view themselves. The last
        // argument reads the first row's category id, so an empty list throws
        // IndexOutOfBoundsException, which is why callers check the size first.
        categoryAdapter = new CategoryCountAdapter(this, categories, new CategoryCountAdapter.ChannelListener() {
            @Override
            public void onChannelFocusChanged(boolean i) {
            }

            @Override
            public void onChannelClicked(ListItem streamItem, int streamIndex) {
                // Rows that are not MovieItem2 do nothing when clicked.
                if (streamItem instanceof MovieItem2) {
                    MovieItem2 movie = (MovieItem2) streamItem;
                    // A locked category opens only through the parental password dialog's
                    // onConfirm; cancelling just closes the dialog.
                    if (movie.isLocked()) {
                        CustomDialogs.showParentalPasswordAskDialog(VodListActivity.this, new DialogCallback() {
                            @Override

                            public void onCancel(Dialog dialog) {
                                dialog.dismiss();
                            }

                            @Override

                            public void onConfirm(Dialog dialog) {
                                dialog.dismiss();
                                setCategoryTitle(VodListActivity.this, movie.getCategoryName());
                                titleView.setText(getCategoryTitle(VodListActivity.this));
                                onCategorySelected(streamIndex, movie);
                            }
                        });
                    } else {
                        setCategoryTitle(VodListActivity.this, movie.getCategoryName());
                        titleView.setText(getCategoryTitle(VodListActivity.this));
                        onCategorySelected(streamIndex, movie);
                    }
                }
            }
        }, false, ((MovieItem2) categories.get(0)).getCategoryId());

    }

    /**
     * Confirmation asked when back is pressed with the menu closed; yes finishes the activity, no
     * only closes the dialog.
     */
    public void showExitDialog() {
        final Dialog dialog = new Dialog(this, R.style.ThemeDialog);
        dialog.setContentView(R.layout.dialog_exit);
        TextView text_exit = (TextView) dialog.findViewById(R.id.text_exit);
        TextView btn_yes = (TextView) dialog.findViewById(R.id.btn_yes);
        TextView btn_no = (TextView) dialog.findViewById(R.id.btn_no);

        text_exit.setText(getResources().getString(R.string.confirm_back));
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        // -1 is MATCH_PARENT, so the dialog window fills the screen in both directions.
        dialog.getWindow().setLayout(-1, -1);
        dialog.show();
    }

    /**
     * Stores today's date as a dd-MMM-yyyy string. onCreate compares it with equals, so the server
     * is asked again on the first opening of each new calendar day. Locale.US keeps the month
     * abbreviation the same whatever the device language, so the stored and compared strings
     * agree.
     */
    public final void saveLastUpdateDate() {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        calendar.setTimeInMillis(System.currentTimeMillis());
        String currentDateandTime = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(calendar.getTime());
        Log.e(logTag, "onFinish: date:" + currentDateandTime);
        MyApplication.getInstance().getSettings().setLastVodUpdateDate(currentDateandTime);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = ev.getX();
                break;
            }
            case MotionEvent.ACTION_UP: {
                touchUpX = ev.getX();
                float deltaX = touchUpX - touchDownX;
                // Only moves longer than 150 pixels count. Worked example: press at x 400 and
                // release at x 200 gives -200, which closes the menu outside Arabic.
                if (Math.abs(deltaX) > 150) {
                    // In Arabic the directions are mirrored: a left swipe opens the menu and a
                    // right swipe closes it.
                    if (MyApplication.getInstance().getSettings().getLanguage().equalsIgnoreCase("ar")) {
                        if (deltaX < 0) {
                            menuHintView.setVisibility(View.GONE);
                            // The visibility checks keep a repeated swipe in the same direction
                            // from replaying the animation.
                            if (menuBar.getVisibility() != View.VISIBLE) {
                                menuBar.setVisibility(View.VISIBLE);
                                menuBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.arabic_animation_enter));
                            }
                        } else if (deltaX > 0) {
                            menuHintView.setVisibility(View.GONE);
                            if (menuBar.getVisibility() != View.GONE) {
                                menuBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.arabic_animation_leave));
                                menuBar.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // Outside Arabic a left swipe closes the menu and a right swipe opens it;
                        // either swipe also hides the hint arrow.
                        if (deltaX < 0) {
                            menuHintView.setVisibility(View.GONE);
                            if (menuBar.getVisibility() != View.GONE) {
                                menuBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_leave));
                                menuBar.setVisibility(View.GONE);
                            }
                        } else if (deltaX > 0) {
                            menuHintView.setVisibility(View.GONE);
                            if (menuBar.getVisibility() != View.VISIBLE) {
                                menuBar.setVisibility(View.VISIBLE);
                                menuBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_enter));
                            }
                        }
                    }
                }
                break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        if (menuBar.getVisibility() == View.VISIBLE) {
            if (MyApplication.getInstance().getSettings().getLanguage().equalsIgnoreCase("ar")) {
                menuBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.arabic_animation_leave));
            } else {
                menuBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_leave));
            }
            menuBar.setVisibility(View.GONE);
        } else {
            showExitDialog();
        }
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below, and context must be set
        // before any task calls getContextOf.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_list);
        context = this;
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        menuHintView = findViewById(R.id.iv_showmenuhint);
        streamRecycler = findViewById(R.id.recyclerView);
        sideRecycler = findViewById(R.id.side_recyclerView);
        sideGrid = findViewById(R.id.sidebar);
        movieGrid = findViewById(R.id.hg_movieList);
        menuBar = findViewById(R.id.menubar);
        backArrow = findViewById(R.id.image_backArrow);
        titleView = findViewById(R.id.title_tv);
        emptyView = findViewById(R.id.txt_data_not_found1);
        contentFrame = findViewById(R.id.frame1);

        titleView.setText(R.string.movies);

        // Kept for streamListener's reload task, which reads the current account through it.
        appDatabase = AppDatabase.getInstance(this);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Shows the view pair for the current layout before any data arrives; the later builds set
        // visibility again.
        if (MyApplication.getInstance().getSettings().isTvLayout()) {
            if (sideGrid.getVisibility() == View.GONE) {
                sideGrid.setVisibility(View.VISIBLE);
                sideRecycler.setVisibility(View.GONE);
            }
            if (movieGrid.getVisibility() == View.GONE) {
                movieGrid.setVisibility(View.VISIBLE);
                streamRecycler.setVisibility(View.GONE);
            }
        } else {
            if (sideRecycler.getVisibility() == View.GONE) {
                sideRecycler.setVisibility(View.VISIBLE);
                sideGrid.setVisibility(View.GONE);
            }
            if (streamRecycler.getVisibility() == View.GONE) {
                movieGrid.setVisibility(View.GONE);
                streamRecycler.setVisibility(View.VISIBLE);
            }
        }
        // Startup load: stored categories and the first category's streams are read off the main
        // thread, then the day check decides between refreshing from the server and showing the
        // stored data.
        new AsyncTask<Void, Void, Void>() {
            public ProgressDialog progressDialog;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(getContextOf(VodListActivity.this), R.style.MyPorgressDialogStyle);
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            public Void doInBackground(Void... voids) {
                // The current account is looked up here, before any request, since loadCategories
                // needs its server URL and credentials.
                connectionInfo = AppDatabase.getInstance(getContextOf(VodListActivity.this)).getFavoriteDao().getCurrentAccount();
                vodItems = new ArrayList<>();
                List<MovieItem2> categories = FavoritesStore.getInstance(getContextOf(VodListActivity.this)).getCategories(connectionInfo.getId(), true);
                vodItems.addAll(categories);
                streams = new ArrayList<>();
                if (categories.size() > 0)
                    streams = FavoritesStore.getInstance(getContextOf(VodListActivity.this)).getStreams(connectionInfo.getId(), categories.get(0).getCategoryId());
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);

                // This spinner closes before the decision; the refresh path then shows its own
                // spinner through categoryListener.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Worked example: a stored string from an earlier day differs from today's
                // formatted date, so a refresh runs. An equal string shows stored data, and an
                // empty one, never saved, also refreshes.
                String last_update_date = MyApplication.getInstance().getSettings().getLastVodUpdateDate();
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                String currentDateandTime = formatter.format(new Date());
                // The server list is fetched at most once a day, otherwise the stored data is shown
                if (last_update_date.isEmpty() || !last_update_date.equals(currentDateandTime)) {
                    loadCategories(connectionInfo);
                } else {
                    if (vodItems != null && vodItems.size() > 0) {
                        // categoryTitle takes the first category's name, while the header text is
                        // replaced by the all-movies text below whenever streams exist.
                        setCategoryTitle(VodListActivity.this, ((MovieItem2) vodItems.get(0)).getCategoryName());
                        titleView.setText(getCategoryTitle(VodListActivity.this));
                        setupCategoryAdapter(vodItems);
                        if (streams.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                            contentFrame.setVisibility(View.VISIBLE);
                            streamAdapter = new MovieAdapter(VodListActivity.this, streams, false);
                            titleView.setText(R.string.all_movies);
                            // The menu bar stays open in TV layout or once the menu hint has been shown
                            if (MyApplication.getInstance().getSettings().isTvLayout() || MyApplication.getInstance().getSettings().isMenuHintShown()) {
                                menuBar.setVisibility(View.VISIBLE);
                            } else {
                                menuBar.setVisibility(View.GONE);
                            }
                            // TV layout uses the leanback grids, otherwise plain recycler views
                            if (MyApplication.getInstance().getSettings().isTvLayout()) {
                                movieGrid.setVisibility(View.VISIBLE);
                                streamRecycler.setVisibility(View.GONE);
                                sideGrid.setVisibility(View.VISIBLE);
                                sideRecycler.setVisibility(View.GONE);
                                sideGrid.setAdapter(categoryAdapter);
                                sideGrid.setNumColumns(1);
                                movieGrid.setAdapter(streamAdapter);
                                movieGrid.setNumColumns(6);
                                movieGrid.setItemViewCacheSize(streams.size());
                                movieGrid.setVerticalSpacing(10);
                                movieGrid.setHorizontalSpacing(10);
                                movieGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                                    @Override
                                    public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, int subposition) {
                                        super.onChildViewHolderSelected(parent, view, position, subposition);
                                        focusedPosition = position;

                                        sectionName = "main";
                                    }
                                });
                                sideGrid.requestFocus();
                            } else {
                                movieGrid.setVisibility(View.GONE);
                                streamRecycler.setVisibility(View.VISIBLE);
                                sideGrid.setVisibility(View.GONE);
                                sideRecycler.setVisibility(View.VISIBLE);
                                sideRecycler.setLayoutManager(new LinearLayoutManager(VodListActivity.this));
                                streamRecycler.setLayoutManager(new GridLayoutManager(VodListActivity.this, 4, GridLayoutManager.VERTICAL, false));
                                streamRecycler.setAdapter(streamAdapter);
                                sideRecycler.setAdapter(categoryAdapter);
                                sideRecycler.requestFocus();

                            }
                        }
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        contentFrame.setVisibility(View.GONE);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Records the sidebar position for the D-pad up test in onKeyDown.
        sideGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, int subposition) {
                super.onChildViewHolderSelected(parent, view, position, subposition);
                highlightedPosition = position;
            }
        });
        sideGrid.requestFocus();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sticky, so an event posted while the activity was stopped is delivered when onStart
     * registers again; it runs on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(WatchlistChangedEvent item) {
        Log.e(logTag, "onEvent position : " + item.getPosition());
        // Position -1 is ignored. An event not marked updated returns before removeStickyEvent, so
        // it stays sticky.
        if (item.getPosition() != -1) {
            if (!item.isUpdated())
                return;
            // With no stream adapter yet, nothing changes and the event stays sticky for the next
            // registration.
            if (streamAdapter != null) {
                if (item.isFavourite()) {
                    // The event position indexes the streams list directly; the row's flag is
                    // flipped and only that row is rebound.
                    streams.get(item.getPosition()).setFavourite(true);
                    streamAdapter.notifyItemChanged(item.getPosition(), streams);
                    ((MovieItem2) vodItems.get(1)).setCount(((MovieItem2) vodItems.get(1)).getCount() + 1);
                } else {
                    streams.get(item.getPosition()).setFavourite(false);
                    streamAdapter.notifyItemChanged(item.getPosition(), streams);
                    // The count of sidebar row 1 never goes below zero: at 0 it stays 0 and no row
                    // is removed.
                    if (((MovieItem2) vodItems.get(1)).getCount() != 0) {
                        ((MovieItem2) vodItems.get(1)).setCount(((MovieItem2) vodItems.get(1)).getCount() - 1);
                        // When the current title is Favourites, the unfavourited stream is removed
                        // from the shown list right away.
                        if (categoryTitle.equals("Favourites")) {
                            streams.remove(item.getPosition());
                            streamAdapter.notifyItemRemoved(item.getPosition());
                            streamAdapter.notifyItemRangeRemoved(item.getPosition(), streams.size());
                            streamAdapter.notifyDataSetChanged();
                            // After the last row goes, both grids are hidden and the empty view
                            // shows.
                            if (streamAdapter.getItemCount() == 0) {
                                movieGrid.setVisibility(View.GONE);
                                streamRecycler.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                // Rebinds sidebar row 1 so its changed count appears.
                categoryAdapter.notifyItemChanged(1);
                categoryAdapter.notifyItemChanged(1, vodItems);
                // Removed after handling so the same event is not delivered again on the next
                // onStart.
                EventBus.getDefault().removeStickyEvent(item);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // D-pad up jumps to the back arrow from the first grid cell with the menu closed,
                // from the empty view with the menu closed, or from the first sidebar row with the
                // menu open.
                if (focusedPosition == 0 && menuBar.getVisibility() == View.GONE
                        || emptyView.getVisibility() == View.VISIBLE && menuBar.getVisibility() == View.GONE
                        || highlightedPosition == 0 && menuBar.getVisibility() == View.VISIBLE) {
                    backArrow.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // D-pad down from the first grid cell moves focus to the sidebar when the menu is
                // open.
                if (focusedPosition == 0 && menuBar.getVisibility() == View.VISIBLE) {
                    sideGrid.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Arabic layouts open the menu from the other side
                if (MyApplication.getInstance().getSettings().getLanguage().equalsIgnoreCase("ar")) {
                    if (menuBar.getVisibility() == View.VISIBLE) {
                        menuBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.arabic_animation_leave));
                        menuBar.setVisibility(View.GONE);
                    } else {
                        movieGrid.requestFocus();
                    }
                } else {
                    if (menuBar.getVisibility() == View.VISIBLE) {
                        sideGrid.requestFocus();
                    } else {
                        // At position 0 the flag is set here and consumed just below in this same
                        // press, opening the menu.
                        if (focusedPosition == 0) {
                            pendingFocusReset = true;
                        }

                        if (pendingFocusReset) {
                            pendingFocusReset = false;
                            menuBar.setVisibility(View.VISIBLE);
                            menuBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_enter));
                            sideGrid.requestFocus();
                            sideGrid.setSelectedPosition(selectedPosition);
                        } else if (focusedPosition % 6 == 0) {
                            Log.e(logTag, "onKeyDown: " + focusedPosition % 6);
                            menuBar.setVisibility(View.VISIBLE);
                            menuBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_enter));
                            sideGrid.requestFocus();
                            sideGrid.setSelectedPosition(selectedPosition);
                        }
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // In Arabic, right plays the role that left has in other languages: from the first
                // column it opens the menu with the mirrored animation.
                if (MyApplication.getInstance().getSettings().getLanguage().equalsIgnoreCase("ar")) {
                    if (menuBar.getVisibility() != View.VISIBLE) {
                        if (focusedPosition == 0) {
                            pendingFocusReset = true;
                        }
                        if (pendingFocusReset) {
                            pendingFocusReset = false;
                            menuBar.setVisibility(View.VISIBLE);
                            menuBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.arabic_animation_enter));
                            sideGrid.requestFocus();
                            sideGrid.setSelectedPosition(selectedPosition);
                        } else if (focusedPosition % 6 == 0) {
                            Log.e(logTag, "onKeyDown: " + focusedPosition % 6);
                            menuBar.setVisibility(View.VISIBLE);
                            menuBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.arabic_animation_enter));
                            sideGrid.requestFocus();
                            sideGrid.setSelectedPosition(selectedPosition);
                        }
                    }
                } else {
                    // Outside Arabic, right closes an open menu or else moves focus into the movie
                    // grid.
                    if (menuBar.getVisibility() == View.VISIBLE) {
                        menuBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_leave));
                        menuBar.setVisibility(View.GONE);
                    } else {
                        movieGrid.requestFocus();
                    }
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Watchlist events arrive only between onStart and onStop; sticky events posted in between
        // are delivered when registration happens here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering on stop stops onEvent from touching views while the activity is hidden.
        EventBus.getDefault().unregister(this);
    }
}
