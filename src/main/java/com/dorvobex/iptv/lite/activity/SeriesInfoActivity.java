/*
 * Shows the details page for one series and lets the user open its trailer, its episodes or one
 * season, and add or remove it from the watchlist. onCreate binds the views, reads the series id
 * and list position from the intent and calls loadSeriesInfo. That method loads the account and
 * the stored series on a background thread, then posts a get_series_info form request to the
 * account's server with apiCallback. The callback parses the reply into seriesInfo, seasonList and
 * episodeList, and onSuccess fills the views and builds the SeasonAdapter. WatchlistTask flips the
 * stored watchlist flag and announces the change with a sticky WatchlistChangedEvent.
 */
package com.dorvobex.iptv.lite.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.tv.adapters.SeasonAdapter;
import app.base.BaseActivity;
import app.event.WatchlistChangedEvent;
import app.model.Account;
import app.model.FavoriteEntity;
import app.model.Season;
import app.model.Series;
import app.model.SeriesInfo;
import app.model.SeriesItem;
import app.ui.dialog.ApiRequestTask;
import app.storage.FavoritesStore;
import app.util.AppHelper;
import app.util.UiUtils;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with SeasonAdapter as the season click listener, so a tapped season comes back
 * through onSeasonClick. Most fields are plain public state shared between background work in
 * loadSeriesInfo, apiCallback and WatchlistTask, and the UI code that reads them after those steps
 * finish.
 */
public class SeriesInfoActivity extends BaseActivity implements SeasonAdapter.OnSeasonClickListener {

    /**
     * Log tag; it is the runtime simple class name, so it is "SeriesInfoActivity" here.
     */
    public String tag = getClass().getSimpleName();
    public TextView releaseDateText, categoryText, durationText, durationLabel, castText, directorText, descriptionText;
    public ImageView posterImage, backgroundPoster;
    public Button trailerButton, favoriteButton, episodesButton, seasonsButton;
    public Account account;
    public SeriesItem seriesItem;
    /**
     * Starts as the intent extra and is replaced in loadSeriesInfo by the stored item's own id.
     * That value goes into the request body, the episode screen intents and the watchlist update.
     */
    public String seriesId = "";
    /**
     * Replaced only when the reply has a "seasons" key; otherwise the episodes parsing may add one
     * generated season per episode group to it.
     */
    public List<Season> seasonList = new ArrayList<>();
    public AppDatabase database;
    public ImageView favoriteIcon;
    public SeriesInfo seriesInfo;
    /**
     * Stays null until apiCallback.onPreRequest sets it; it holds every parsed episode of every
     * season in one flat list.
     */
    public ArrayList<Series> episodeList;
    public SeasonAdapter seasonAdapter;
    public RecyclerView seasonRecycler;
    public VerticalGridView seasonGrid;
    public ImageView backArrow;
    public TextView titleText;
    /**
     * List position from the intent, -1 when absent; it is passed unchanged into each
     * WatchlistChangedEvent.
     */
    public int position = -1;
    public ProgressBar progressBar;
    public ConstraintLayout infoLayout;
    public Context context;
    /**
     * Set in onSuccess from the series cover. onResponse uses its value at that moment as the
     * cover of any season that lacks a "cover" key, and it is also handed to SeasonAdapter.
     */
    public String coverUrl = "";
    public LinearLayout dataNotFoundLayout;
    /**
     * Hooks that ApiRequestTask calls to build the request, parse the reply and update the screen;
     * onResponse leaves results in fields that onSuccess then reads.
     */
    public ApiRequestTask.ApiCallback apiCallback = new ApiRequestTask.ApiCallback() {
        @Override
        public void onPreRequest() {
            // Fresh containers per request, so a repeated request does not add episodes to those
            // of an earlier reply.
            episodeList = new ArrayList<>();
            seriesInfo = new SeriesInfo();
        }

        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }

        @Override
        public RequestBody getRequestBody() {
            // The form carries the account credentials, the action name and the series id. account
            // and seriesId must already be loaded, which loadSeriesInfo ensures by starting this
            // request only from its onPostExecute.
            MultipartBody.Builder builderValue = new MultipartBody.Builder();
            builderValue.setType(MultipartBody.FORM);
            builderValue.addFormDataPart("username", account.getUsername());
            builderValue.addFormDataPart("password", account.getPassword());
            builderValue.addFormDataPart("action", "get_series_info");
            builderValue.addFormDataPart("series_id", seriesId);
            return builderValue.build();
        }

        // Held on the callback object, so it keeps the last parsed seasons array between replies.
        JSONArray seasonsArray = null;
        @Override
        public void onResponse(String response) {
            try {
                // This re-reads the stored series by id, replacing the item loaded in
                // loadSeriesInfo. onSuccess and WatchlistTask then use this copy for the title and
                // favorite state.
                seriesItem = FavoritesStore.getInstance(context).getSeries(seriesId);

                // The reply is read under three top-level keys: "seasons", "info" and "episodes".
                // "info" is required: getJSONObject throws when it is missing, the catch sets
                // seriesInfo to null and onSuccess then shows the error panel.
                JSONObject jsonObject1 = new JSONObject(response);
                if (jsonObject1.has("seasons")) {
                    seasonsArray = jsonObject1.getJSONArray("seasons");
                    // A "seasons" key, even with an empty array, clears the previous list.
                    seasonList = new ArrayList<>();
                    // An empty array leaves seasonList empty, which later makes the keyed-object
                    // episode branch build seasons itself.
                    if (seasonsArray != null && seasonsArray.length() > 0) {
                        Log.e(tag, "seasonsArray : " + seasonsArray.length());
                        for (int j = 0; j < seasonsArray.length(); j++) {
                            // Each array element is expected to be a JSON object.
                            JSONObject jsonObject = (JSONObject) seasonsArray.get(j);
                            Season seasonItem = new Season();
                            if (jsonObject.has("episode_count")) {
                                // getInt throws JSONException on a value that is not a number,
                                // which ends the whole parse through the catch below.
                                seasonItem.setEpisodeCount(jsonObject.getInt("episode_count"));
                            }
                            if (jsonObject.has("id")) {
                                seasonItem.setId(jsonObject.getInt("id"));
                            }
                            if (jsonObject.has("name")) {
                                seasonItem.setName(AppHelper.valueToString(jsonObject.get("name")));
                            }
                            if (jsonObject.has("overview")) {
                                seasonItem.setOverview(AppHelper.valueToString(jsonObject.get("overview")));
                            }
                            if (jsonObject.has("season_number")) {
                                seasonItem.setSeasonNumber(AppHelper.valueToString(jsonObject.get("season_number")));
                            }
                            if (jsonObject.has("cover")) {
                                seasonItem.setCover(AppHelper.valueToString(jsonObject.get("cover")));
                            } else {
                                seasonItem.setCover(coverUrl);
                            }
                            if (jsonObject.has("cover_big")) {
                                seasonItem.setCoverBig(AppHelper.valueToString(jsonObject.get("cover_big")));
                            }
                            seasonList.add(seasonItem);
                        }
                    }
                }

                Gson gson = new Gson();
                // The "info" object is mapped field by field onto SeriesInfo by Gson.
                JSONObject jsonObject = jsonObject1.getJSONObject("info");
                seriesInfo = gson.fromJson(jsonObject.toString(), SeriesInfo.class);

                // Episodes come either as an object keyed by season or as an array of such objects
                if (jsonObject1.has("episodes")) {
                    Object object = jsonObject1.get("episodes");
                    if (object instanceof JSONObject) {
                        JSONObject keyObject = jsonObject1.getJSONObject("episodes");
                        // Keys are copied into a list so that index j can number the seasons built
                        // in the else branch. Numbers come from position, not key text: keys "1"
                        // and "3" become "Season 1" and "Season 2".
                        List<String> keyList = new ArrayList<>();
                        Iterator<String> iterator = keyObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            keyList.add(key);
                        }

                        // Decided once, before the else branch below adds the seasons it builds.
                        boolean seasonsSent = seasonList == null || !seasonList.isEmpty();
                        for (int j = 0; j < keyList.size(); j++) {
                            JSONArray episodeArray = keyObject.getJSONArray(keyList.get(j));
                            // Seasons already sent (non-empty list) only get episodes appended.
                            // When no seasons array came, or it was empty, the else branch builds
                            // one season per episode key.
                            if (seasonsSent) {
                                for (int k = 0; k < episodeArray.length(); k++) {
                                    // Each element is turned back into text and parsed again, once
                                    // by org.json for the "info" image and once by Gson into
                                    // Series.
                                    JSONObject jsonObject2 = new JSONObject(episodeArray.get(k).toString());
                                    Series sDetail = gson.fromJson(jsonObject2.toString(), Series.class);

                                    // Each episode is marked watched when the watchlist holds an
                                    // entry with its id. This costs one database query per
                                    // episode.
                                    FavoriteEntity favoriteSeries = AppDatabase.getInstance(context).watchlistDao().getFavorite(sDetail.getId());
                                    if (favoriteSeries != null) {
                                        sDetail.setWatched(true);
                                    } else {
                                        sDetail.setWatched(false);
                                    }

                                    // The episode image is taken from the nested info.movie_image
                                    // when present; otherwise it is left as Gson set it.
                                    if (jsonObject2.has("info")) {
                                        JSONObject jsonObject3 = jsonObject2.getJSONObject("info");
                                        if (jsonObject3.has("movie_image"))
                                            sDetail.setImage(jsonObject3.getString("movie_image"));
                                    }
                                    episodeList.add(sDetail);
                                }
                            } else {
                                // No season list was sent, so build one season entry per episode group
                                Season seasonItem = new Season();
                                seasonItem.setEpisodeCount(episodeArray.length());
                                seasonItem.setSeasonNumber(String.valueOf(j + 1));
                                seasonItem.setName("Season " + (j + 1));
                                seasonItem.setCover(coverUrl);
                                Log.e(tag, "parseJson: keyArray size:" + episodeArray.length());
                                for (int k = 0; k < episodeArray.length(); k++) {
                                    JSONObject jsonObject2 = new JSONObject(episodeArray.get(k).toString());
                                    Series sDetail = gson.fromJson(jsonObject2.toString(), Series.class);

                                    FavoriteEntity favoriteSeries = AppDatabase.getInstance(context).watchlistDao().getFavorite(sDetail.getId());
                                    if (favoriteSeries != null) {
                                        sDetail.setWatched(true);
                                    } else {
                                        sDetail.setWatched(false);
                                    }

                                    if (jsonObject2.has("info")) {
                                        JSONObject jsonObject3 = jsonObject2.getJSONObject("info");
                                        if (jsonObject3.has("movie_image"))
                                            sDetail.setImage(jsonObject3.getString("movie_image"));
                                    }
                                    episodeList.add(sDetail);
                                }
                                seasonList.add(seasonItem);
                            }
                        }
                    } else if (object instanceof JSONArray) {
                        JSONArray episodesArray = jsonObject1.getJSONArray("episodes");
                        for (int j = 0; j < episodesArray.length(); j++) {
                            List<String> keyList = new ArrayList<>();
                            JSONObject keyObject = new JSONObject(episodesArray.get(j).toString());
                            Iterator<String> iterator = keyObject.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                keyList.add(key);
                            }

                            for (int k = 0; k < keyList.size(); k++) {
                                JSONArray episodeArray = keyObject.getJSONArray(keyList.get(k));
                                for (int l = 0; l < episodeArray.length(); l++) {
                                    JSONObject jsonObject2 = new JSONObject(episodeArray.get(l).toString());
                                    Series sDetail = gson.fromJson(jsonObject2.toString(), Series.class);

                                    FavoriteEntity favoriteSeries = AppDatabase.getInstance(context).watchlistDao().getFavorite(sDetail.getId());
                                    if (favoriteSeries != null) {
                                        sDetail.setWatched(true);
                                    } else {
                                        sDetail.setWatched(false);
                                    }

                                    if (jsonObject2.has("info")) {
                                        JSONObject jsonObject3 = jsonObject2.getJSONObject("info");
                                        if (jsonObject3.has("movie_image"))
                                            sDetail.setImage(jsonObject3.getString("movie_image"));
                                    }
                                    episodeList.add(sDetail);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // On a parse error, lists filled before the failure keep their partial contents;
                // only seriesInfo is cleared.
                e.printStackTrace();
                seriesInfo = null;
            }
        }

        @Override
        public void onSuccess() {
            if (seriesInfo != null) {
                // The title comes from the stored seriesItem, not from the parsed info.
                titleText.setText(seriesItem.getName());

                if (seriesInfo.getBackdropList() != null && !seriesInfo.getBackdropList().isEmpty()) {
                    // Only the first backdrop URL is shown.
                    Glide.with(context).load(seriesInfo.getBackdropList().get(0)).into(backgroundPoster);
                }

                if (seriesInfo.getCover() != null) {
                    Glide.with(context).load(seriesInfo.getCover()).placeholder(R.drawable.ic_placeholder_image).error(R.drawable.ic_placeholder_image).into(posterImage);
                    // Stored before the adapter is built below, so SeasonAdapter gets this cover.
                    coverUrl = seriesInfo.getCover();
                }

                if (seriesInfo.getCast() != null && !seriesInfo.getCast().isEmpty()) {
                    castText.setText("" + seriesInfo.getCast());
                } else {
                    castText.setText(getResources().getString(R.string.n_a));
                }

                if (seriesInfo.getCategory() != null && !seriesInfo.getCategory().isEmpty()) {
                    categoryText.setText("" + seriesInfo.getCategory());
                } else {
                    categoryText.setText(getResources().getString(R.string.n_a));
                }

                // A null plot leaves the description as the layout set it, while an empty plot
                // shows the n_a text.
                if (seriesInfo.getPlot() != null) {
                    if (seriesInfo.getPlot().isEmpty()) {
                        descriptionText.setText(getResources().getString(R.string.n_a));
                    } else {
                        descriptionText.setText(seriesInfo.getPlot());
                    }
                }

                if (seriesInfo.getReleaseDate() != null && !seriesInfo.getReleaseDate().isEmpty()) {
                    releaseDateText.setText("" + seriesInfo.getReleaseDate());
                } else {
                    releaseDateText.setText(getResources().getString(R.string.n_a));
                }

                if (seriesInfo.getDirector() != null && !seriesInfo.getDirector().isEmpty()) {
                    directorText.setText(seriesInfo.getDirector());
                } else {
                    directorText.setText(R.string.n_a);
                }
                // Series have no single duration, so both the value and its label are hidden.
                durationText.setVisibility(View.GONE);
                durationLabel.setVisibility(View.GONE);

                // A null seriesItem falls into the else branch and shows the series as already in
                // the watchlist.
                if (seriesItem != null && !seriesItem.isFavorite()) {
                    favoriteIcon.setVisibility(View.GONE);
                    favoriteButton.setText(R.string.add_to_watchlist);
                } else {
                    favoriteIcon.setVisibility(View.VISIBLE);
                    favoriteButton.setText(R.string.remove_from_watchlist);
                }

                // The layout holds both a leanback grid and a RecyclerView; the TV layout setting
                // picks which one gets the adapter. The TV grid uses 6 columns and 10 px spacing,
                // while the RecyclerView uses a vertical 4-column grid.
                seasonAdapter = new SeasonAdapter(context, seasonList, coverUrl, SeriesInfoActivity.this);
                if (MyApplication.getInstance().getSettings().isTvLayout()) {
                    seasonGrid.setAdapter(seasonAdapter);
                    seasonGrid.setNumColumns(6);
                    seasonGrid.setVerticalSpacing(10);
                    seasonGrid.setHorizontalSpacing(10);
                } else {
                    seasonRecycler.setLayoutManager(new GridLayoutManager(context, 4, RecyclerView.VERTICAL, false));
                    seasonRecycler.setAdapter(seasonAdapter);
                }
            }

            // A reply that did not parse (seriesInfo null) shows the error panel instead.
            if (seriesInfo == null) {
                onError(getString(R.string.str_error_unknown), 0);
                return;
            }
            // Success path: hides the error panel and spinner and shows the details layout.
            dataNotFoundLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);

            // Puts initial D-pad focus on the trailer button.
            trailerButton.requestFocus();
        }

        @Override
        public void onError(String errorMessage, int errorCode) {
            // Shows the message and swaps the details layout for the data-not-found panel;
            // onSuccess also calls this when parsing failed.
            UiUtils.showError(context, errorMessage);
            dataNotFoundLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Runs in two steps: database reads on a pool thread, then the API request started from
     * onPostExecute on the main thread. The order matters because getRequestBody reads account and
     * seriesId, which only the first step sets.
     */
    @SuppressLint("StaticFieldLeak")
    public final void loadSeriesInfo() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                account = database.watchlistDao().getAccount();
                // Looks up the stored series for this account by the id from the intent.
                seriesItem = FavoritesStore.getInstance(context)
                        .getSeriesForAccount(account.getId(), seriesId);
                seriesId = seriesItem.getSeriesId();

                // Also published in the static AppHelper.currentSeriesId, where other code can
                // read it.
                AppHelper.currentSeriesId = seriesId;
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // POSTs to the account's server URL plus "/player_api.php"; progressBar is passed
                // to the task together with the callback.
                ApiRequestTask apiRequestTask = new ApiRequestTask(
                        context, ApiRequestTask.REQUEST_POST, account.getServerUrl() + "/player_api.php",
                        progressBar, apiCallback);
                apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_info);

        // Kept as a field because the anonymous callbacks and tasks use it as their Context.
        context = this;

        descriptionText = (TextView) findViewById(R.id.description_tv);
        releaseDateText = (TextView) findViewById(R.id.releaseDate_tv);
        castText = (TextView) findViewById(R.id.cast_tv);
        durationText = (TextView) findViewById(R.id.duration_tv);
        durationLabel = (TextView) findViewById(R.id.durattion);
        categoryText = (TextView) findViewById(R.id.categorie_tv);
        trailerButton = (Button) findViewById(R.id.btn_trailerOption);
        favoriteButton = (Button) findViewById(R.id.btn_favOption);
        episodesButton = (Button) findViewById(R.id.btn_episodeOption);
        seasonsButton = (Button) findViewById(R.id.btn_seasonOption);
        posterImage = (ImageView) findViewById(R.id.poster_iv);
        directorText = (TextView) findViewById(R.id.director_tv);
        favoriteIcon = (ImageView) findViewById(R.id.fav_iv);
        backgroundPoster = (ImageView) findViewById(R.id.background_poster);
        seasonGrid = (VerticalGridView) findViewById(R.id.vg_SeasonList);
        seasonRecycler = (RecyclerView) findViewById(R.id.rcy_seasonList);
        titleText = (TextView) findViewById(R.id.title_tv);
        backArrow = (ImageView) findViewById(R.id.image_backArrow);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        infoLayout = (ConstraintLayout) findViewById(R.id.info_layout);
        dataNotFoundLayout = (LinearLayout) findViewById(R.id.txt_data_not_found1);

        Intent intent = getIntent();
        // Three intent extras are read; the categories id extra is read but its value is not kept.
        seriesId = intent.getStringExtra(AppHelper.seriesStreamIdKey);
        getIntent().getStringExtra(AppHelper.seriesCategoriesIdKey);
        position = getIntent().getIntExtra(AppHelper.seriesPositionKey, -1);
        database = AppDatabase.getInstance(context);
        // Starts loading before the listeners below are set; the results arrive later, so the
        // order does not matter.
        loadSeriesInfo();

        trailerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the season list, then opens PlayerActivity with the whole seriesInfo as
                // "playerDetail" and "Series" as the request type. Before the info has loaded, the
                // click only shows a message.
                if (seriesInfo != null) {
                    if (MyApplication.getInstance().getSettings().isTvLayout()) {
                        seasonGrid.setVisibility(View.GONE);
                    } else {
                        seasonRecycler.setVisibility(View.GONE);
                    }

                    Intent intent = new Intent(context, PlayerActivity.class);
                    intent.putExtra("playerDetail", seriesInfo);
                    intent.putExtra("REQ_FOR_", "Series");
                    startActivity(intent);
                } else {
                    UiUtils.showError(context, getResources().getString(R.string.str_trailer_not_available));
                }
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(View v) {
                if (seriesInfo != null) {
                    // A new task is made for each click. SERIAL_EXECUTOR runs quick repeated
                    // clicks one after another, each toggling from the state the previous one
                    // stored.
                    WatchlistTask watchlistTask = new WatchlistTask();
                    watchlistTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            }
        });

        seasonsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the reply has been shown. An empty adapter shows a "not
                // found" message instead of an empty list, on both the TV and phone layouts.
                if (seriesInfo != null && seasonAdapter != null) {
                    if (MyApplication.getInstance().getSettings().isTvLayout()) {
                        if (seasonAdapter.getItemCount() == 0) {
                            UiUtils.showError(context, getResources().getString(R.string.str_series_not_found));
                            return;
                        }
                        seasonGrid.setVisibility(View.VISIBLE);
                        seasonGrid.requestFocus();
                    } else {
                        if (seasonAdapter.getItemCount() == 0) {
                            UiUtils.showError(context, getResources().getString(R.string.str_series_not_found));
                            return;
                        }
                        seasonRecycler.setVisibility(View.VISIBLE);
                        seasonRecycler.requestFocus();
                    }
                }
            }
        });

        episodesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the season list, then opens the episode screen with every parsed episode.
                if (MyApplication.getInstance().getSettings().isTvLayout()) {
                    seasonGrid.setVisibility(View.GONE);
                } else {
                    seasonRecycler.setVisibility(View.GONE);
                }

                Intent intent = new Intent(context, SeriesEpisodeActivity.class);
                intent.putExtra("seriesId", seriesId);
                // The whole episode list is passed with isAllEpisode. A season click in
                // onSeasonClick passes the same list with seasonDetail instead.
                intent.putExtra("isAllEpisode", true);
                intent.putExtra("seriesTitle", titleText.getText().toString());
                intent.putParcelableArrayListExtra("episodesList", episodeList);
                startActivity(intent);
            }
        });

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onSeasonClick(Season season) {
        // Called by SeasonAdapter; opens the episode screen with the chosen season and the full
        // flat episode list.
        Log.d(tag, "onSeasonClick: " + season.toString());

        Intent intent = new Intent(context, SeriesEpisodeActivity.class);
        intent.putExtra("seriesId", seriesId);
        intent.putExtra("seriesTitle", titleText.getText().toString());
        // Season must implement Parcelable, or this cast throws at runtime.
        intent.putExtra("seasonDetail", (Parcelable) season);
        intent.putParcelableArrayListExtra("episodesList", episodeList);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back always closes this screen, with no check of the season list's visibility.
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Toggles the watchlist flag for seriesId on a background thread, then updates the button and
     * icon on the main thread and notifies other screens.
     */
    public class WatchlistTask extends AsyncTask<String, String, String> {

        @Override
        public String doInBackground(String... body) {
            // A null seriesItem counts as not favorite, so that click adds the series to the
            // watchlist.
            if (database != null && seriesItem != null && seriesItem.isFavorite()) {
                database.watchlistDao().updateWatchlist(false, AppHelper.valueToString(seriesId));
            } else {
                database.watchlistDao().updateWatchlist(true, AppHelper.valueToString(seriesId));
            }

            // Reloads the item so onPostExecute shows the stored state rather than an assumed one.
            seriesItem = database.watchlistDao().getSeries(seriesId);
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            // A non-favorite result shows the remove text as its message; a favorite or null
            // result shows the added message.
            if (seriesItem != null && !seriesItem.isFavorite()) {
                favoriteIcon.setVisibility(View.GONE);
                favoriteButton.setText(R.string.add_to_watchlist);
                UiUtils.showMessage(context, getResources().getString(R.string.remove_from_watchlist));
                // postSticky keeps the last event in EventBus, so a subscriber that registers
                // later still receives the new state, position and item.
                EventBus.getDefault().postSticky(new WatchlistChangedEvent(false, position, seriesItem, true));
            } else {
                favoriteIcon.setVisibility(View.VISIBLE);
                favoriteButton.setText(R.string.remove_from_watchlist);
                UiUtils.showMessage(context, getResources().getString(R.string.added_to_watchlist));
                EventBus.getDefault().postSticky(new WatchlistChangedEvent(true, position, seriesItem, true));
            }
        }
    }
}
