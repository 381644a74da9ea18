/*
 * Shows a provider account's series grouped by category, using a leanback grid layout in TV mode
 * and a RecyclerView layout otherwise. On create, a background task reads the current account, its
 * series categories and the first category's series from the local store. If the saved fetch date
 * is not today, it instead starts two chained server requests: categories first, then series.
 * Those callbacks parse the JSON, carry favourite flags over by series name, replace the stored
 * series in batches and reload the screen. Category clicks, D-pad keys, swipes, back presses and
 * sticky watchlist events then update the shared fields (connectionInfo, categoryList, seriesList
 * and the two adapters), which background threads write and the UI thread reads in onPostExecute.
 */
package com.dorvobex.iptv.lite.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import app.base.BaseActivity;
import app.tv.adapters.CategoryCountAdapter;
import app.tv.adapters.SeriesAdapter;
import app.ui.dialog.ApiRequestTask;
import app.ui.dialog.CustomDialogs;
import app.ui.dialog.DialogCallback;
import app.event.WatchlistChangedEvent;
import app.storage.FavoritesStore;
import app.model.Account;
import app.model.ListItem;
import app.model.SeriesItem;
import app.util.AppHelper;
import app.util.UiUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;

/**
 * Every field is public and shared by the two request callbacks, the three AsyncTasks and the
 * input handlers, so a change to one field's meaning affects all of them.
 */
public class SeriesListActivity extends BaseActivity {

    /**
     * Set to "main" each time a cell of the TV grid gains selection.
     */
    public String focusArea;
    public String logTag = getClass().getSimpleName();
    public Context context;
    /**
     * movieGrid and sidebarGrid serve TV mode, while movieRecycler and sidebarRecycler serve touch
     * mode; each load shows one view of each pair and hides the other.
     */
    public VerticalGridView movieGrid;

    public RecyclerView movieRecycler;
    /**
     * Replaced as a whole by each background load and handed to the series adapter; onEvent
     * indexes into it with adapter positions, so it must stay in step with what the adapter shows.
     */
    public List<SeriesItem> seriesList;
    /**
     * Filled with SeriesItem objects typed as ListItem and cast back where used. Item 0 supplies
     * the first title and the adapter's starting category id, and item 1's count is changed by
     * onEvent.
     */
    public List<ListItem> categoryList;
    public VerticalGridView sidebarGrid;

    public com.dorvobex.iptv.lite.database.AppDatabase database;
    public RecyclerView sidebarRecycler;
    /**
     * Re-read from the database at the start of every background load; the request bodies and
     * favourite lookups read its id, domain, username and password from here.
     */
    public Account connectionInfo;
    public ConstraintLayout menuBar;
    public ImageView backArrow;
    public TextView titleView;
    public LinearLayout emptyView;
    /**
     * Both start at -1 until the matching list reports a selection. onKeyDown takes
     * gridSelectedIndex modulo 6, the TV grid's column count, to tell whether the selection sits
     * in the first column.
     */
    public int gridSelectedIndex = -1, sidebarSelectedIndex = -1;
    /**
     * Position of the category last clicked in TV mode; it is written back into the sidebar when
     * the D-pad reopens the menu, and stays -1 until a category is clicked.
     */
    public int lastSelectedPosition = -1;
    public ConstraintLayout contentFrame;
    public ImageView menuHintView;
    public SeriesAdapter seriesAdapter;
    public CategoryCountAdapter categoryAdapter;
    /**
     * Created in the category request's onStart and kept open through the series request; it
     * closes on either request's error, on an empty category map, on a category parse failure, or
     * once the series reload has been started.
     */
    public ProgressDialog progressDialog;
    /**
     * Created on first use in saveFetchDateToday and reused after that.
     */
    public Calendar calendar;
    /**
     * In touch mode, loadSeriesOfCategory only shows the recycler and scrolls it to the top when
     * this flag is true, then clears it.
     */
    public boolean refreshPending = false;
    /**
     * Raw x positions in pixels of the last finger down and up, compared in dispatchTouchEvent to
     * detect horizontal swipes.
     */
    public float touchDownX, touchUpX;
    /**
     * onEvent compares this with "Favourites" to decide whether an unfavourited series is also
     * removed from the list on screen.
     */
    public String categoryTitle = "";
    /**
     * Maps category id to "name_index". It is rebuilt on each category response and read while
     * series are parsed, so each series gets a name and server order.
     */
    public HashMap<String, String> categoryMap;
    /**
     * Holds parsed series until 1000 are ready, so the store is written in chunks and not one row
     * at a time.
     */
    public ArrayList<SeriesItem> pendingSeries = new ArrayList<>();
    /**
     * Set when the grid selection is index 0 and cleared in the same key press, which opens the
     * menu from that cell.
     */
    public boolean skipNextKey = false;
    /**
     * First of the two chained requests. Its onSuccess starts the series request only when the
     * reply parsed and held at least one category; errorMessage belongs to this callback object.
     */
    public ApiRequestTask.ApiCallback categoryCallback = new ApiRequestTask.ApiCallback() {
        private String errorMessage = null;

        @Override
        public void onStart() {
            // Not cancelable, so the user cannot leave this dialog while both requests are
            // running.
            progressDialog = new ProgressDialog(SeriesListActivity.this, R.style.MyPorgressDialogStyle);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.str_please_wait_fetch_series));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onResponse(String response) {
            // A new map for every response, so categories from an earlier response never carry
            // over.
            categoryMap = new HashMap<>();
            try {
                // The reply must be a JSON array of objects that each have category_id and
                // category_name; a missing key throws, ends the loop and keeps only the entries
                // already put in the map.
                JSONArray jsonArray = new JSONArray(response);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String id = jsonObject.getString("category_id");
                    // Stored as "<name>_<index>" so the server order can be restored later
                    String categoryNameWithIndex = jsonObject.getString("category_name") + "_" + i;
                    // For example, the third array entry with id "12" and name "Drama" is stored
                    // as "12" -> "Drama_2".
                    categoryMap.put(id, categoryNameWithIndex);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Setting errorMessage makes onSuccess show a toast and skip the series request.
                errorMessage = context.getResources().getString(R.string.str_error_unknown);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }
        }
        @Override
        public void onError(String error, int statusCode) {
            // A failed category request shows the error and finishes the activity, whatever was
            // loaded from the store.
            UiUtils.showError(context, error);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            finish();
        }

        @Override
        public void onSuccess() {
            // errorMessage is only set by a parse failure in onResponse; when it is still null,
            // the categories are ready for the series parser.
            if (errorMessage == null) {
                UiUtils.log(logTag + "_seriesCategoryListener", "seriesCategoryListener");

                // An empty category array starts no series request and only closes the dialog, so
                // the screen keeps what the first load showed and no fetch date is saved.
                if (categoryMap != null && categoryMap.size() > 0) {
                    // The series request goes to the same endpoint as the category request; only
                    // the action form field differs.
                    String url = connectionInfo.getDomainUrl() + "/player_api.php";
                    UiUtils.log(logTag + "movie_url", String.valueOf(url));
                    // The series reply is handled by seriesCallback, which reads categoryMap, so
                    // the map must be filled before this call.
                    new ApiRequestTask(context, ApiRequestTask.REQUEST_POST, url, null, seriesCallback).execute();
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } else {
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        public HashMap<String, String> getHeaders() {
            // No extra headers; the account credentials travel in the form body.
            return null;
        }

        @Override
        public RequestBody buildBody() {
            // Multipart form with username, password and action; connectionInfo must already be
            // set by onCreate's background task before the request is built.
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("username", connectionInfo.getUsername());
            builder.addFormDataPart("password", connectionInfo.getPassword());
            builder.addFormDataPart("action", "get_series_categories");
            return builder.build();
        }
    };
    /**
     * Second request. It parses every series, restores favourite flags, replaces the stored series
     * and, on success, saves the fetch date and reloads the screen from the store.
     */
    public ApiRequestTask.ApiCallback seriesCallback = new ApiRequestTask.ApiCallback() {
        private String errorMessage = null;

        @Override
        public void onStart() {

        }

        @Override
        public void onResponse(String response) {

            try {
                JSONArray jsonArray = new JSONArray(response);
                // Favourites are read before deleteAllSeries below, or the flags would be lost.
                // The lists hold series names, so favourites are matched by name.
                ArrayList<String> previouslyFavouriteSeriesIds = loadAllFavouriteIds();
                // Asked with an empty category id; only this result sets the category-favourite
                // flag of each series.
                ArrayList<String> previouslyFavouriteAllSeriesIds = loadFavouriteIdsInCategory("");
                // Stored series are cleared before inserting; if parsing throws later, only the
                // batches already flushed remain stored.
                FavoritesStore.getInstance(context).deleteAllSeries();
                UiUtils.log("previouslyFavourite123_", String.valueOf(Arrays.asList(previouslyFavouriteSeriesIds)));
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    SeriesItem series = new SeriesItem();
                    // Stamped with the account id so later favourite lookups, which skip rows of
                    // other connections, can match these rows.
                    series.setConnectionId(connectionInfo.getId());
                    // Each field is set only when its key is present; a missing key leaves the
                    // SeriesItem default.
                    if (jsonObject.has("num"))
                        series.setNum(jsonObject.getLong("num"));
                    if (jsonObject.has("name"))
                        series.setName(jsonObject.getString("name"));

                    if (jsonObject.has("category_id")) {

                        // category_id may come as a string or as another JSON type such as a
                        // number, so it is read as an Object and the branches below test its type.
                        Object category_id = jsonObject.get("category_id");
                        String categoryIdText = String.valueOf(category_id);

                         if (category_id instanceof String) {
                            series.setCategoryId(jsonObject.getString("category_id"));
                             if (categoryMap != null) {
                                    // A lookup miss, or a value without an underscore, sends the
                                    // series to the fixed "Uncategorised" bucket.
                                    String categoryNameWithIndex = categoryMap.get(series.getCategoryId());
                                    UiUtils.log("category123_id", category_id + "--" + series.getName() + "--" + categoryNameWithIndex);

                                    if (TextUtils.isEmpty(categoryNameWithIndex) || !categoryNameWithIndex.contains("_")) {
                                        assignUncategorised(series);
                                    } else {
                                        // Splitting at the last underscore keeps names that
                                        // contain underscores: "Kids_TV_4" gives name "Kids_TV"
                                        // and index 4.
                                        String category_name = categoryNameWithIndex.substring(0, categoryNameWithIndex.lastIndexOf("_"));
                                        UiUtils.log("category123_category_name", category_name);

                                        // The part after the last underscore is the array index
                                        // put there by categoryCallback, so server order can be
                                        // rebuilt from the stored series.
                                        int default_category_index = Integer.parseInt(categoryNameWithIndex.substring(categoryNameWithIndex.lastIndexOf("_") + 1));
                                        UiUtils.log("category123_default_category_index", String.valueOf(default_category_index));

                                        series.setCategoryName(category_name);
                                        series.setDefaultCategoryIndex(default_category_index);
                                    }
                                }
                        } else if ((jsonObject.isNull("category_id")) && (categoryIdText.equals(""))) {
                             assignUncategorised(series);
                        } else {
                            // A numeric id such as 12 becomes "12" through String.valueOf, so it
                            // matches the string keys in categoryMap.
                            series.setCategoryId(categoryIdText);
                             if (categoryMap != null) {
                                 // Same lookup and split as in the string branch, so numeric and
                                 // string ids end in the same category.
                                 String categoryNameWithIndex = categoryMap.get(series.getCategoryId());
                                 UiUtils.log("category123_id", category_id + "--" + series.getName() + "--" + categoryNameWithIndex);

                                 if (TextUtils.isEmpty(categoryNameWithIndex) || !categoryNameWithIndex.contains("_")) {
                                     assignUncategorised(series);
                                 } else {
                                     String category_name = categoryNameWithIndex.substring(0, categoryNameWithIndex.lastIndexOf("_"));
                                     UiUtils.log("category123_category_name", category_name);

                                     int default_category_index = Integer.parseInt(categoryNameWithIndex.substring(categoryNameWithIndex.lastIndexOf("_") + 1));
                                     UiUtils.log("category123_default_category_index", String.valueOf(default_category_index));

                                     series.setCategoryName(category_name);
                                     series.setDefaultCategoryIndex(default_category_index);
                                 }
                             }
                        }
                    }

                    // getString also accepts numbers and turns them into text, so numeric and
                    // string series ids are both stored as text.
                    if (jsonObject.has("series_id"))
                        series.setSeriesId(jsonObject.getString("series_id"));
                    if (jsonObject.has("cover"))
                        series.setCover(jsonObject.getString("cover"));
                    if (jsonObject.has("plot"))
                        series.setPlot(jsonObject.getString("plot"));
                    if (jsonObject.has("cast"))
                        series.setCast(jsonObject.getString("cast"));
                    if (jsonObject.has("director"))
                        series.setDirector(jsonObject.getString("director"));
                    if (jsonObject.has("genre"))
                        series.setGenre(jsonObject.getString("genre"));
                    // optInt gives 0 when the value cannot be read as an int, and does not throw.
                    if (jsonObject.has("rating"))
                        series.setRating(jsonObject.optInt("rating"));
                    if (jsonObject.has("rating_5based"))
                        series.setRating5Based(AppHelper.valueToString(jsonObject.get("rating_5based")));
                    if (jsonObject.has("releaseDate"))
                        series.setReleaseDate(jsonObject.getString("releaseDate"));
                    if (jsonObject.has("youtube_trailer"))
                        series.setYoutubeTrailer(jsonObject.getString("youtube_trailer"));

                    if (jsonObject.has("episode_run_time"))
                        series.setEpisodeRunTime(jsonObject.getString("episode_run_time"));
                    if (jsonObject.has("backdrop_path")) {
                         // Only an array value is used, and only its first element; a plain string
                         // or an empty array leaves the backdrop unset.
                         if (jsonObject.get("backdrop_path") instanceof JSONArray) {
                            JSONArray backdrop_path = jsonObject.getJSONArray("backdrop_path");
                            if (backdrop_path.length() > 0) {
                                String backdropBase64 = String.valueOf(backdrop_path.get(0));
                                series.setBackdropPath(backdropBase64);
                            }
                         }
                    }

                    UiUtils.log("previouslyFavourite123_getName", String.valueOf(series.getName()));
                    // Flags the series when its name was among the previous favourites; an empty
                    // or null previous list flags none.
                    if (previouslyFavouriteSeriesIds != null && previouslyFavouriteSeriesIds.size() > 0) {
                        if (previouslyFavouriteSeriesIds.contains(series.getName())) {
                            UiUtils.log("previouslyFavourite123_getName", "iffff");
                            series.setFavourite(true);
                        } else {
                            series.setFavourite(false);
                        }
                    } else {
                        series.setFavourite(false);
                    }

                    // Same name match against the list read with the empty category id, setting
                    // the category-favourite flag.
                    if (previouslyFavouriteAllSeriesIds != null && !previouslyFavouriteAllSeriesIds.isEmpty()) {
                        if (previouslyFavouriteAllSeriesIds.contains(series.getName())) {
                            series.setCategoryFavourite(true);
                        } else {
                            series.setCategoryFavourite(false);
                        }
                    } else {
                        series.setCategoryFavourite(false);
                    }

                    // Write parsed series to the database in batches of 1000
                    pendingSeries.add(series);
                    // The batch is flushed when it reaches exactly 1000. With 2500 series, two
                    // batches of 1000 are written in the loop and 500 after it.
                    if (pendingSeries.size() == 1000) {
                        FavoritesStore.getInstance(context).insertSeries(pendingSeries);
                        pendingSeries.clear();
                    }
                }
                // Writes the rest that did not fill a batch; the field is then set to null.
                if (pendingSeries != null && !pendingSeries.isEmpty()) {
                    FavoritesStore.getInstance(context).insertSeries(pendingSeries);
                    pendingSeries.clear();
                    pendingSeries = null;
                }
                // The update time is stamped for this connection only after every batch has been
                // inserted.
                FavoritesStore.getInstance(context).setSeriesUpdateTime(System.currentTimeMillis(), connectionInfo.getId());
            } catch (JSONException e) {
                e.printStackTrace();
                // With errorMessage set, onSuccess shows the error and saves no fetch date.
                errorMessage = context.getResources().getString(R.string.str_error_unknown);

            }

        }

        @Override
        public void onError(String error, int statusCode) {
            // A failed series request logs, shows the error and finishes the activity, as the
            // category error does.
            UiUtils.log(logTag + "onError", "onError");
            UiUtils.log(logTag + "error", String.valueOf(error));
            UiUtils.showError(context, error);
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            finish();
        }

        @SuppressLint("StaticFieldLeak")
        @Override
        public void onSuccess() {
            // The fetch date is saved before the reload, so the next launch on the same day reads
            // from the store instead of the server.
            // A reply that did not parse saves no date, so the next launch fetches again.
            if (errorMessage == null) saveFetchDateToday();
            else UiUtils.showError(context, errorMessage);

        // Runs whether or not the reply parsed and rebuilds the screen from whatever the store now
        // holds, repeating the load done in onCreate.
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> mAdjustVisibleAsync = new AsyncTask<Void, Void, Void>() {

                public ProgressDialog loadingDialog;

                @Override
                public void onPreExecute() {
                    super.onPreExecute();
                    // Its own dialog, closed at the end of onPostExecute once the views are built.
                    loadingDialog = new ProgressDialog(context, R.style.MyPorgressDialogStyle);
                    loadingDialog.setMessage(getString(R.string.please_wait));
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();
                }

                @Override
                public Void doInBackground(Void... voids) {

                    // Account and categories are read again from the database, as the request may
                    // have changed what is stored.
                    connectionInfo = database.getFavoriteDao().getCurrentAccount();
                    List<SeriesItem> categoryListTemp = FavoritesStore.getInstance(context).getSeriesCategories(connectionInfo.getId(), true);
                    categoryList = new ArrayList<>();
                    categoryList.addAll(categoryListTemp);
                    seriesList = new ArrayList<>();
                    if (categoryListTemp.size() > 0) {
                        // Only the first category's series are loaded; no categories leaves
                        // seriesList as an empty list.
                        seriesList = FavoritesStore.getInstance(context).getSeriesByCategory(connectionInfo.getId(), categoryListTemp.get(0).getCategoryId());
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    if (categoryList != null && categoryList.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                        contentFrame.setVisibility(View.VISIBLE);
                        // Item 0's name is shown first, and it is replaced with the all-series
                        // text once series exist.
                        categoryTitle = ((SeriesItem) categoryList.get(0)).getCategoryName();
                        titleView.setText(categoryTitle);
                        setupCategoryAdapter(categoryList);
                        if (seriesList.size() > 0) {
                            contentFrame.setVisibility(View.VISIBLE);

                            // A new adapter each reload; the false flag is the same one passed on
                            // every path in this activity.
                            seriesAdapter = new SeriesAdapter(SeriesListActivity.this, seriesList, false);
                            titleView.setText(R.string.all_series);
                            // The menu bar starts visible in TV mode or once the menu hint has
                            // been shown before.
                            if (MyApplication.getInstance().getSettings().isTvMode() ||
                                    MyApplication.getInstance().getSettings().isMenuHintShown()) {
                                menuBar.setVisibility(View.VISIBLE);
                            } else {
                                menuBar.setVisibility(View.GONE);
                            }
                            if (MyApplication.getInstance().getSettings().isTvMode()) {

                                movieGrid.setVisibility(View.VISIBLE);
                                movieRecycler.setVisibility(View.GONE);
                                sidebarGrid.setVisibility(View.VISIBLE);
                                sidebarRecycler.setVisibility(View.GONE);


                                // One column for the sidebar and six for the series grid;
                                // onKeyDown's modulo 6 depends on that six.
                                sidebarGrid.setAdapter(categoryAdapter);
                                sidebarGrid.setNumColumns(1);


                                movieGrid.setAdapter(seriesAdapter);
                                // With six columns, index 12 gives 12 % 6 == 0, the first column,
                                // which is where the D-pad keys can open the menu.
                                movieGrid.setNumColumns(6);

                               
                                // Leanback spacing values are in pixels.
                                movieGrid.setVerticalSpacing(10);
                                movieGrid.setHorizontalSpacing(10);


                                // Records the selected position for onKeyDown and marks the grid
                                // as the focus area.
                                movieGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                                    @Override
                                    public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                                        super.onChildViewHolderSelected(parent, child, position, subposition);
                                        gridSelectedIndex = position;
                                        focusArea = "main";
                                    }
                                });

                                // TV focus starts on the category sidebar.
                                sidebarGrid.requestFocus();
                            } else {
                                movieGrid.setVisibility(View.GONE);
                                movieRecycler.setVisibility(View.VISIBLE);
                                sidebarGrid.setVisibility(View.GONE);
                                sidebarRecycler.setVisibility(View.VISIBLE);

                               
                                // Touch mode uses a four-column vertical grid for series and a
                                // plain vertical list for categories.
                                movieRecycler.setLayoutManager(new GridLayoutManager(SeriesListActivity.this, 4, GridLayoutManager.VERTICAL, false));
                                movieRecycler.setAdapter(seriesAdapter);

                                sidebarRecycler.setLayoutManager(new LinearLayoutManager(SeriesListActivity.this));
                                sidebarRecycler.setAdapter(categoryAdapter);

                                sidebarRecycler.requestFocus();
                            }

                            if (MyApplication.getInstance().getSettings().isTvMode()) {
                                menuHintView.setVisibility(View.GONE);
                            } else {
                                // The hint flag is saved before the guide appears, so the hint is
                                // offered only once even if the guide is never dismissed.
                                if (!MyApplication.getInstance().getSettings().isMenuHintShown()) {
                                    MyApplication.getInstance().getSettings().setMenuHintShown(true);
                                    menuHintView.setVisibility(View.VISIBLE);
                                    // Glide loads the raw arrow resource into the hint view that
                                    // the guide points at.
                                    Glide.with(context).load(R.raw.right_arrow).into(menuHintView);
                                    GuideView.Builder guideBuilder = new GuideView.Builder(SeriesListActivity.this);
                                    guideBuilder.setContentText(getResources().getString(R.string.str_hint_for_menu));
                                    guideBuilder.setTargetView(menuHintView);
                                    guideBuilder.setGravity(Gravity.auto);
                                    // The guide is dismissed by tapping its target, and the
                                    // listener then hides the arrow.
                                    guideBuilder.setDismissType(DismissType.targetView);
                                    guideBuilder.setContentTextSize(15);
                                    guideBuilder.setGuideListener(tapTargetView -> menuHintView.setVisibility(View.GONE));
                                    guideBuilder.build().show();
                                }
                            }
                        }
                    } else {
                        // No categories at all: only the empty view is shown.
                        emptyView.setVisibility(View.VISIBLE);
                        contentFrame.setVisibility(View.GONE);

                    }

                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }

            };

            // The thread pool executor runs this load without waiting behind other AsyncTasks
            // queued on the default serial executor.
            mAdjustVisibleAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // The request dialog closes as soon as the reload starts, and the reload's own dialog
            // takes over.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }

        @Override
        public RequestBody buildBody() {
            // Same form as the category request except for the action value.
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("username", connectionInfo.getUsername());
            builder.addFormDataPart("password", connectionInfo.getPassword());
            builder.addFormDataPart("action", "get_series");
            return builder.build();
        }
    };

    /**
     * Gives a series the fixed id and name "Uncategorised" and default index 10000, above any
     * index categoryCallback gives while the server sends at most 10000 categories.
     */
    public static void assignUncategorised(ListItem baseModel) {
        ((SeriesItem) baseModel).setCategoryId("Uncategorised");
        ((SeriesItem) baseModel).setCategoryName("Uncategorised");
        ((SeriesItem) baseModel).setDefaultCategoryIndex(10000);
    }

    /**
     * Starts the two-request chain. The callbacks read the connectionInfo field and not this
     * argument, so the two must be the same account.
     */
    public final void fetchSeriesCategories(Account account) {
        String url = account.getDomainUrl() + "/player_api.php";
        UiUtils.log(logTag + "series_category", String.valueOf(url));
        // Headers are null and the body comes from categoryCallback.buildBody.
        new ApiRequestTask(context, ApiRequestTask.REQUEST_POST, url, null, categoryCallback).execute();
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same layout resource as the movie list, with its ids for grids, sidebar and
        // menu bar.
        setContentView(R.layout.activity_movie_list);

        // The activity itself serves as the context for dialogs, the store and the request tasks.
        context = SeriesListActivity.this;
        database = com.dorvobex.iptv.lite.database.AppDatabase.getInstance(this);
        movieGrid = (VerticalGridView) findViewById(R.id.hg_movieList);

        movieRecycler = (RecyclerView) findViewById(R.id.recyclerView);

        ProgressBar progressBar = findViewById(R.id.progressBarLoadingRecite);

        sidebarGrid = (VerticalGridView) findViewById(R.id.sidebar);

        sidebarRecycler = (RecyclerView) findViewById(R.id.side_recyclerView);

        menuBar = (ConstraintLayout) findViewById(R.id.menubar);
        backArrow = (ImageView) findViewById(R.id.image_backArrow);
        titleView = (TextView) findViewById(R.id.title_tv);
        emptyView = findViewById(R.id.txt_data_not_found1);
        contentFrame = (ConstraintLayout) findViewById(R.id.frame1);
        menuHintView = findViewById(R.id.iv_showmenuhint);

        titleView.setText(R.string.series);
        backArrow.setOnClickListener(v -> onBackPressed());

        // First load: reads cached data off the UI thread, then decides in onPostExecute between
        // showing the cache and fetching from the server.
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> mAdjustVisibleAsync = new AsyncTask<Void, Void, Void>() {

            public ProgressDialog loadingDialog;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                loadingDialog = new ProgressDialog(context, R.style.MyPorgressDialogStyle);
                loadingDialog.setMessage(getString(R.string.please_wait));
                loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingDialog.setIndeterminate(true);
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }

            @Override
            public Void doInBackground(Void... voids) {
                // getCurrentAccount is called here off the UI thread, and the request bodies read
                // the result.
                connectionInfo = AppDatabase.getInstance(context).getFavoriteDao().getCurrentAccount();
                categoryList = new ArrayList<>();

                // Categories and the first category's series are read here even when a server
                // fetch follows, so the choice waits for onPostExecute.
                List<SeriesItem> categoryListTemp = FavoritesStore.getInstance(context).getSeriesCategories(connectionInfo.getId(), true);
                categoryList.addAll(categoryListTemp);

                seriesList = new ArrayList<>();
                if (categoryListTemp.size() > 0) {
                    seriesList = FavoritesStore.getInstance(context).getSeriesByCategory(connectionInfo.getId(), categoryListTemp.get(0).getCategoryId());
                }

                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Closed before deciding, because the fetch path opens its own progress dialog.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // The saved value and today's date use the same pattern and Locale.US, so equal
                // days give equal strings whatever the device locale.
                String previouslySavedDate = MyApplication.getInstance().getSettings().
                        getSeriesFetchDate();
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);

                // Series are fetched from the server at most once a day
                if (previouslySavedDate.isEmpty() || (!previouslySavedDate.equals(sdf.format(new Date())))) {
                    // Starts the category request; the series callback rebuilds the screen when
                    // the chain finishes.
                    fetchSeriesCategories(connectionInfo);
                } else {
                    // Cached path: builds the same views as the reload in seriesCallback from the
                    // data just read.
                    if (categoryList != null && categoryList.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                        contentFrame.setVisibility(View.VISIBLE);
                        categoryTitle = ((SeriesItem) categoryList.get(0)).getCategoryName();
                        titleView.setText(categoryTitle);

                        setupCategoryAdapter(categoryList);
                        if (seriesList != null && seriesList.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                            contentFrame.setVisibility(View.VISIBLE);
                            seriesAdapter = new SeriesAdapter(SeriesListActivity.this, seriesList, false);

                            titleView.setText(R.string.all_series);
                            // On this path the menu bar depends on TV mode alone, while the reload
                            // after a fetch also checks the hint flag.
                            if (MyApplication.getInstance().getSettings().isTvMode()) {
                                menuBar.setVisibility(View.VISIBLE);
                            } else {
                                menuBar.setVisibility(View.GONE);
                            }
                            if (MyApplication.getInstance().getSettings().isTvMode()) {

                                movieGrid.setVisibility(View.VISIBLE);
                                movieRecycler.setVisibility(View.GONE);
                                sidebarGrid.setVisibility(View.VISIBLE);
                                sidebarRecycler.setVisibility(View.GONE);


                                // Same TV configuration as after a fetch: one sidebar column and a
                                // six-column series grid.
                                sidebarGrid.setAdapter(categoryAdapter);
                                sidebarGrid.setNumColumns(1);


                                movieGrid.setAdapter(seriesAdapter);
                                movieGrid.setNumColumns(6);

                               
                                movieGrid.setVerticalSpacing(10);
                                movieGrid.setHorizontalSpacing(10);


                                movieGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                                    @Override
                                    public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                                        super.onChildViewHolderSelected(parent, child, position, subposition);
                                        gridSelectedIndex = position;
                                        focusArea = "main";
                                    }
                                });

                                sidebarGrid.requestFocus();
                            } else {
                                movieGrid.setVisibility(View.GONE);
                                movieRecycler.setVisibility(View.VISIBLE);
                                sidebarGrid.setVisibility(View.GONE);
                                sidebarRecycler.setVisibility(View.VISIBLE);

                               
                                // Touch mode on the cached path: four-column series grid and
                                // vertical category list.
                                movieRecycler.setLayoutManager(new GridLayoutManager(SeriesListActivity.this, 4, GridLayoutManager.VERTICAL, false));
                                movieRecycler.setAdapter(seriesAdapter);

                                sidebarRecycler.setLayoutManager(new LinearLayoutManager(SeriesListActivity.this));
                                sidebarRecycler.setAdapter(categoryAdapter);

                                sidebarRecycler.requestFocus();
                            }
                        }
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        contentFrame.setVisibility(View.GONE);
                    }
                }
            }

        };
        mAdjustVisibleAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Runs straight after the task starts and before onPostExecute, so the right view of each
        // pair is already visible while data loads.
        if (MyApplication.getInstance().getSettings().isTvMode()) {
            if (sidebarGrid.getVisibility() == View.GONE) {
                sidebarGrid.setVisibility(View.VISIBLE);
                sidebarRecycler.setVisibility(View.GONE);
            }
            if (movieGrid.getVisibility() == View.GONE) {
                movieGrid.setVisibility(View.VISIBLE);
                movieRecycler.setVisibility(View.GONE);
            }
        } else {
            if (sidebarRecycler.getVisibility() == View.GONE) {
                sidebarGrid.setVisibility(View.GONE);
                sidebarRecycler.setVisibility(View.VISIBLE);
            }
            if (movieRecycler.getVisibility() == View.GONE) {
                movieGrid.setVisibility(View.GONE);
                movieRecycler.setVisibility(View.VISIBLE);
            }
        }


        // Tracks the sidebar selection so D-pad up from the first category can move focus to the
        // back arrow.
        sidebarGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                super.onChildViewHolderSelected(parent, child, position, subposition);
                sidebarSelectedIndex = position;
            }
        });
         // Asks for focus on the sidebar straight away, before any adapter is set.
         sidebarGrid.requestFocus();
    }

    /**
     * Returns the names, not ids, of favourite series stored for the current connection. Entries
     * that are not SeriesItem, or that belong to another connection, are skipped, and no
     * favourites gives an empty list.
     */
    public final ArrayList<String> loadAllFavouriteIds() {
        ArrayList<String> favouriteSeriesIds = new ArrayList<>();
        List<ListItem> favouriteList = FavoritesStore.getInstance(context).getFavouriteSeries(connectionInfo.getId());
        UiUtils.log("previouslyFavourite123_connectionInfoModel", String.valueOf(connectionInfo));
        UiUtils.log("previouslyFavourite123_favouriteList", String.valueOf(favouriteList.size()));
        if (favouriteList != null) {
            for (int i = 0; i < favouriteList.size(); i++) {
                ListItem baseModel = favouriteList.get(i);
                UiUtils.log("previouslyFavourite123_baseModel", String.valueOf(baseModel));
                if (baseModel instanceof SeriesItem) {
                    SeriesItem seriesItem = (SeriesItem) baseModel;
                    if (seriesItem.getConnectionId() == connectionInfo.getId()) {
                        favouriteSeriesIds.add(seriesItem.getName());
                    }
                }
            }
        }
        return favouriteSeriesIds;
    }

    /**
     * Same as loadAllFavouriteIds but asks the store for the favourites of one category id;
     * seriesCallback passes the empty string.
     */
    public final ArrayList<String> loadFavouriteIdsInCategory(String categoryId) {
        ArrayList<String> favouriteSeriesIds = new ArrayList<>();
        List<ListItem> favouriteList = FavoritesStore.getInstance(context).getFavouriteSeriesByCategory(connectionInfo.getId(), categoryId);
        UiUtils.log("previouslyFavourite123_connectionInfoModel", String.valueOf(connectionInfo));
        UiUtils.log("previouslyFavourite123_favouriteList", String.valueOf(favouriteList.size()));
        if (favouriteList != null) {
            for (int i = 0; i < favouriteList.size(); i++) {
                ListItem baseModel = favouriteList.get(i);
                UiUtils.log("previouslyFavourite123_baseModel", String.valueOf(baseModel));
                if (baseModel instanceof SeriesItem) {
                    SeriesItem seriesItem = (SeriesItem) baseModel;
                    if (seriesItem.getConnectionId() == connectionInfo.getId()) {
                        favouriteSeriesIds.add(seriesItem.getName());
                    }
                }
            }
        }
        return favouriteSeriesIds;
    }


    /**
     * categories must be non-empty, since item 0 is cast to SeriesItem to pick the adapter's
     * starting category id; item clicks load that category's series.
     */
    public void setupCategoryAdapter(final List<ListItem> categories) {

        categoryAdapter = new CategoryCountAdapter(this, categories, new CategoryCountAdapter.ChannelListener() {
            @Override
            public void onChannelClicked(ListItem newChannel, final int newSelectedPosition) {
                if (newChannel instanceof SeriesItem) {
                    SeriesItem seriesItem = (SeriesItem) newChannel;

                    // Locked categories ask for the parental password first
                    if (seriesItem.isLocked()) {
                        CustomDialogs.showParentalPasswordAskDialog(SeriesListActivity.this, new DialogCallback() {

                            @Override
                            public void onConfirm(Dialog dialog) {
                                // After the password is accepted, the title changes and the series
                                // load before the dialog closes.
                                categoryTitle = seriesItem.getCategoryName();
                                titleView.setText(categoryTitle);
                                loadSeriesOfCategory(seriesItem, newSelectedPosition);
                                dialog.dismiss();
                            }

                            @Override
                            public void onCancel(Dialog dialog) {
                                // Cancel keeps the current category and list.
                                dialog.dismiss();
                            }
                        });
                    } else {
                        // Unlocked categories load at once with the same steps as the confirmed
                        // path.
                        categoryTitle = seriesItem.getCategoryName();
                        titleView.setText(categoryTitle);
                        loadSeriesOfCategory(seriesItem, newSelectedPosition);
                    }
                }
            }

            @Override
            public void onChannelFocusChanged(boolean hasFocus) {

            }

        }, false,((SeriesItem) categories.get(0)).getCategoryId());

       
    }

    @SuppressLint("StaticFieldLeak")
    public final void loadSeriesOfCategory(SeriesItem seriesItem, int newSelectedPosition) {
        if (MyApplication.getInstance().getSettings().isTvMode()) {
            // In TV mode the clicked position is saved for when the menu reopens, and the menu
            // slides out of the way.
            lastSelectedPosition = newSelectedPosition;

            // Arabic has its own leave animation.
            if (MyApplication.getInstance().getSettings().getLanguage().equalsIgnoreCase("ar")) {
                menuBar.startAnimation(AnimationUtils.loadAnimation(context, R.anim.arabic_animation_leave));
            } else {
                menuBar.startAnimation(AnimationUtils.loadAnimation(context, R.anim.animation_leave));
            }
            menuBar.setVisibility(View.GONE);
        }

        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> mAdjustVisibleAsync = new AsyncTask<Void, Void, Void>() {

            public ProgressDialog loadingDialog;

            @Override
            public void onPreExecute() {
                super.onPreExecute();

                // Unlike the other loads, this dialog keeps the default style settings apart from
                // the theme.
                loadingDialog = new ProgressDialog(context, R.style.MyPorgressDialogStyle);
                loadingDialog.setMessage(getResources().getString(R.string.please_wait));

                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }

            @Override
            public Void doInBackground(Void... voids) {
                // The account is read again, then only the clicked category's series are fetched.
                connectionInfo = database.getFavoriteDao().getCurrentAccount();
                seriesList = FavoritesStore.getInstance(context).getSeriesByCategory(connectionInfo.getId(), seriesItem.getCategoryId());
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // An empty category shows the empty view instead of an empty grid.
                if (seriesList.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    contentFrame.setVisibility(View.VISIBLE);

                    // setItems reuses the adapter instead of creating a new one, so the grid's
                    // listeners stay attached.
                    seriesAdapter.setItems(seriesList);
                    if (MyApplication.getInstance().getSettings().isTvMode()) {
                        movieGrid.setVisibility(View.VISIBLE);
                        movieRecycler.setVisibility(View.GONE);
                        // TV mode jumps to the first series and moves focus into the grid.
                        movieGrid.scrollToPosition(0);
                        movieGrid.requestFocus();
                    } else {
                        if (refreshPending) {
                            refreshPending = false;

                            movieGrid.setVisibility(View.GONE);
                            movieRecycler.setVisibility(View.VISIBLE);
                            movieRecycler.scrollToPosition(0);
                        }
                    }
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    contentFrame.setVisibility(View.GONE);
                }
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

        };
        mAdjustVisibleAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void showExitDialog() {
        // Full-screen exit confirmation shown by onBackPressed when the menu is already hidden.
        final Dialog dialog = new Dialog(this, R.style.ThemeDialog);
        dialog.setContentView(R.layout.dialog_exit);

        TextView textViewExit = (TextView) dialog.findViewById(R.id.text_exit);
        TextView btnNo = (TextView) dialog.findViewById(R.id.btn_no);
        TextView btnYes = (TextView) dialog.findViewById(R.id.btn_yes);

        textViewExit.setText(getResources().getString(R.string.confirm_back));

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Only Yes finishes the activity; No just closes the dialog.
                SeriesListActivity.this.finish();
            }
        });

        // The window is sized after setContentView so the dialog covers the whole screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.show();
    }


    /**
     * Saves today's date using the pattern and locale that onCreate compares against; the two must
     * stay the same for the once-a-day check to work.
     */
    public final void saveFetchDateToday() {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        calendar.setTimeInMillis((System.currentTimeMillis()));
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        String strDate = formatter.format(calendar.getTime());
        // Logged at error level with the tag.
        Log.e(logTag, "onFinish: date:" + strDate);

        MyApplication.getInstance().getSettings().
                setSeriesFetchDate(strDate);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the x positions of down and up are compared; moves in between are ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                touchUpX = event.getX();
                // A horizontal swipe of more than 150px opens or closes the menu
                if (Math.abs(touchUpX - touchDownX) > 150) {
                    // In Arabic a leftward swipe (negative delta) opens the menu and a rightward
                    // one closes it; other languages use the reverse. Down at 400 and up at 200
                    // gives -200, past the 150 limit, which closes the menu in a non-Arabic
                    // language.
                    if (MyApplication.getInstance().getSettings().getLanguage().equalsIgnoreCase("ar")) {
                        if (touchUpX - touchDownX < 0) {
                            menuHintView.setVisibility(View.GONE);
                            // The visibility checks keep a swipe from replaying the animation when
                            // the menu is already in that state.
                            if (menuBar.getVisibility() != View.VISIBLE) {
                                menuBar.setVisibility(View.VISIBLE);
                                menuBar.startAnimation(AnimationUtils.loadAnimation(SeriesListActivity.this, R.anim.arabic_animation_enter));
                            }
                        } else if (touchUpX - touchDownX > 0) {
                            menuHintView.setVisibility(View.GONE);
                            if (menuBar.getVisibility() != View.GONE) {
                                menuBar.startAnimation(AnimationUtils.loadAnimation(SeriesListActivity.this, R.anim.arabic_animation_leave));
                                menuBar.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        if (touchUpX - touchDownX < 0) {
                            menuHintView.setVisibility(View.GONE);
                            if (menuBar.getVisibility() != View.GONE) {
                                menuBar.startAnimation(AnimationUtils.loadAnimation(SeriesListActivity.this, R.anim.animation_leave));
                                menuBar.setVisibility(View.GONE);
                            }
                        } else if (touchUpX - touchDownX > 0) {
                            menuHintView.setVisibility(View.GONE);
                            if (menuBar.getVisibility() != View.VISIBLE) {
                                menuBar.setVisibility(View.VISIBLE);
                                menuBar.startAnimation(AnimationUtils.loadAnimation(SeriesListActivity.this, R.anim.animation_enter));
                            }
                        }
                    }
                }
                break;
        }
        // The event is always passed on, so child views still receive taps and scrolls.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu; only a back press with the menu hidden asks to leave.
        if (menuBar.getVisibility() == View.VISIBLE) {
            if (MyApplication.getInstance().getSettings().getLanguage().equalsIgnoreCase("ar")) {
                menuBar.startAnimation(AnimationUtils.loadAnimation(SeriesListActivity.this, R.anim.arabic_animation_leave));
            } else {
                menuBar.startAnimation(AnimationUtils.loadAnimation(SeriesListActivity.this, R.anim.animation_leave));
            }
            menuBar.setVisibility(View.GONE);
        } else {
            showExitDialog();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      
       
       
        // The menu opens from the grid's first column: RIGHT does it in Arabic and LEFT in other
        // languages, while the opposite key closes it and focuses the grid.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (MyApplication.getInstance().getSettings().getLanguage().equalsIgnoreCase("ar")) {
                    if (menuBar.getVisibility() != View.VISIBLE) {
                        // Index 0 sets the skip flag, so the else branch below opens the menu and
                        // clears the flag in this same press.
                        if (gridSelectedIndex == 0) {
                            skipNextKey = true;
                        }
                        if (!skipNextKey) {
                            // Index 6 gives 0 and opens the menu, while index 7 gives 1 and does
                            // nothing. Before any selection -1 % 6 is -1 in Java, which also does
                            // nothing.
                            if ((gridSelectedIndex % 6) == 0) {
                                Log.e(logTag, "onKeyDown: " + (gridSelectedIndex % 6));
                                menuBar.setVisibility(View.VISIBLE);
                                menuBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.arabic_animation_enter));
                                sidebarGrid.requestFocus();
                                // Selects the last clicked category again, or -1 when none has
                                // been clicked.
                                sidebarGrid.setSelectedPosition(lastSelectedPosition);
                            }
                        } else {
                            skipNextKey = false;
                            menuBar.setVisibility(View.VISIBLE);
                            menuBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.arabic_animation_enter));
                            sidebarGrid.requestFocus();
                            sidebarGrid.setSelectedPosition(lastSelectedPosition);
                        }
                    }
                } else {
                    // Non-Arabic RIGHT hides an open menu; in both cases focus moves to the series
                    // grid.
                    if (menuBar.getVisibility() == View.VISIBLE) {
                        menuBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_leave));
                        menuBar.setVisibility(View.GONE);
                        movieGrid.requestFocus();

                    } else {
                       
                       
                        movieGrid.requestFocus();
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Arabic LEFT mirrors non-Arabic RIGHT: it hides an open menu and focuses the
                // grid.
                if (MyApplication.getInstance().getSettings().getLanguage().equalsIgnoreCase("ar")) {
                    if (menuBar.getVisibility() == View.VISIBLE) {
                        menuBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.arabic_animation_leave));
                        menuBar.setVisibility(View.GONE);
                        movieGrid.requestFocus();
                    } else {
                        movieGrid.requestFocus();
                    }
                } else {
                    if (menuBar.getVisibility() != View.VISIBLE) {
                        // Same first-column test as the Arabic RIGHT branch, with the non-Arabic
                        // enter animation.
                        if (gridSelectedIndex == 0) {
                            skipNextKey = true;
                        }

                        if (!skipNextKey) {
                            if ((gridSelectedIndex % 6) == 0) {
                                Log.e(logTag, "onKeyDown: " + (gridSelectedIndex % 6));
                                menuBar.setVisibility(View.VISIBLE);
                                menuBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_enter));
                                sidebarGrid.requestFocus();
                                sidebarGrid.setSelectedPosition(lastSelectedPosition);
                            }
                        } else {
                            skipNextKey = false;
                            menuBar.setVisibility(View.VISIBLE);
                            menuBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_enter));
                            sidebarGrid.requestFocus();
                            sidebarGrid.setSelectedPosition(lastSelectedPosition);
                        }

                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Focus goes to the back arrow from the top: grid index 0 or the empty view with
                // the menu hidden, or sidebar index 0 with the menu shown.
                if ((gridSelectedIndex == 0 && menuBar.getVisibility() == View.GONE)
                        || (emptyView.getVisibility() == View.VISIBLE &&
                        menuBar.getVisibility() == View.GONE) || (sidebarSelectedIndex == 0
                        && menuBar.getVisibility() == View.VISIBLE)) {
                    backArrow.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // With the menu open and grid index 0, DOWN puts focus back on the sidebar.
                if (gridSelectedIndex == 0 && menuBar.getVisibility() == View.VISIBLE) {
                    sidebarGrid.requestFocus();

                }
                break;
            default:
                break;
        }
        // super still runs after these changes, so default focus handling also gets every key.
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
       
        // Registered only between onStart and onStop; a sticky event posted meanwhile is delivered
        // when the activity registers again.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sticky delivery on the main thread. Position indexes seriesList, and item 1 of categoryList
     * holds the count that changes. The event is only removed once handled, so ones with position
     * -1 or no change stay sticky.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(WatchlistChangedEvent event) {
        Log.e(logTag, "onEvent position : " + event.getPosition());
        // Needs a loaded adapter; events that arrive before the first load finishes are kept and
        // not handled.
        if (event.getPosition() != -1 && event.isChanged() && seriesAdapter != null) {
            if (event.isFavourite()) {
                seriesList.get(event.getPosition()).setFavourite(true);
                // The list itself is passed as the payload when the changed row is refreshed.
                seriesAdapter.notifyItemChanged(event.getPosition(), seriesList);
                ((SeriesItem) categoryList.get(1)).setCount(((SeriesItem) categoryList.get(1)).getCount() + 1);
            } else {
                seriesList.get(event.getPosition()).setFavourite(false);
                seriesAdapter.notifyItemChanged(event.getPosition(), seriesList);
                // The count never drops below zero, and the item is only removed when the count
                // was above zero.
                if (((SeriesItem) categoryList.get(1)).getCount() != 0) {
                    ((SeriesItem) categoryList.get(1)).setCount(((SeriesItem) categoryList.get(1)).getCount() - 1);
                    if (categoryTitle.equals("Favourites")) {
                        // When viewing the category titled "Favourites", the unfavourited series
                        // leaves the list at once.
                        seriesList.remove(event.getPosition());
                        seriesAdapter.notifyItemRemoved(event.getPosition());
                        seriesAdapter.notifyItemRangeRemoved(event.getPosition(), seriesList.size());
                        seriesAdapter.notifyDataSetChanged();
                        // Removing the last favourite hides both series views and shows the empty
                        // view.
                        if (seriesAdapter.getItemCount() == 0) {
                            movieGrid.setVisibility(View.GONE);
                            movieRecycler.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            // Refreshes the category row at index 1 so its new count is shown.
            categoryAdapter.notifyItemChanged(1);
            categoryAdapter.notifyItemChanged(1, categoryList);
            // Removed so the same event is not handled again on the next onStart.
            EventBus.getDefault().removeStickyEvent(event);
        }
    }
}
