/*
 * Shows details for one movie and lets the user play it, open its trailer, or toggle it on the
 * watchlist. onCreate reads the stream key and list position from the intent. loadMovieInfo then
 * looks up the current account and stored movie off the main thread, and afterwards posts a
 * get_vod_info form request to the account's player_api.php through ApiRequestTask, whose
 * infoCallback parses the reply into movieInfo and fills the views. account, streamItem and vodId
 * are written by that background lookup and read by the request body, the click handlers and
 * FavoriteToggleTask, so those reads depend on the lookup having finished. Watchlist toggles write
 * through FavoritesStore and announce the change with a sticky WatchlistChangedEvent.
 */
package com.dorvobex.iptv.lite.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;

import java.util.HashMap;

import app.base.BaseActivity;
import app.ui.dialog.ApiRequestTask;
import app.storage.FavoritesStore;
import app.event.WatchlistChangedEvent;
import app.model.Account;
import app.model.MovieInfo;
import app.model.MovieItem2;
import app.util.AppHelper;
import app.util.UiUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class MovieInfoActivity extends BaseActivity {
    /**
     * Set to this activity in onCreate and returned by getContext; it stays null until onCreate
     * runs.
     */
    public Context context;
    public ImageView backArrow;
    public TextView titleView;
    public TextView descriptionView, releaseDateView, castView, durationView, categoryView;
    public Button playButton, trailerButton, favButton;
    public AppDatabase database;
    public ImageView posterView, favIcon, backgroundPosterView;
    public TextView directorView;
    public ProgressBar progressBar;
    public LinearLayout noDataLayout;
    public ConstraintLayout infoLayout;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Stream id sent as vod_id; empty until the background lookup in loadMovieInfo copies it from
     * streamItem.
     */
    public String vodId = "";
    /**
     * Key from the intent used with the account uid to fetch the movie from FavoritesStore, both
     * on load and after each watchlist toggle.
     */
    public String detailKey;
    public MovieInfo movieInfo;
    public Account account;
    public MovieItem2 streamItem;
    /**
     * List position passed back inside WatchlistChangedEvent so the caller can update its row; -1
     * when the intent carries none.
     */
    public int position = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_info);

        context = this;
        descriptionView = (TextView) findViewById(R.id.description_tv);
        releaseDateView = (TextView) findViewById(R.id.releaseDate_tv);
        castView = (TextView) findViewById(R.id.cast_tv);
        durationView = (TextView) findViewById(R.id.duration_tv);
        categoryView = (TextView) findViewById(R.id.categorie_tv);
        playButton = findViewById(R.id.btn_playOption);
        trailerButton = findViewById(R.id.btn_trailerOption);
        favButton = findViewById(R.id.btn_favOption);
        posterView = findViewById(R.id.poster_iv);
        directorView = findViewById(R.id.director_tv);
        favIcon = findViewById(R.id.fav_iv);
        backgroundPosterView = findViewById(R.id.background_poster);
        progressBar = findViewById(R.id.progress);
        infoLayout = findViewById(R.id.info_layout);
        noDataLayout = findViewById(R.id.txt_data_not_found1);
        titleView = (TextView) findViewById(R.id.title_tv);
        backArrow = (ImageView) findViewById(R.id.image_backArrow);
        detailKey = getIntent().getStringExtra(AppHelper.vodStreamIdKey);
        position = getIntent().getIntExtra(AppHelper.vodPositionKey, -1);

        database = AppDatabase.getInstance(this);
        loadMovieInfo();
        MyApplication.getInstance().getSettings().refresh();

        // Nothing happens while streamItem is still null, that is before the background lookup has
        // returned.
        playButton.setOnClickListener(v -> {
            if (streamItem != null) {
                Intent intent = new Intent(MovieInfoActivity.this, PlayerActivity.class);
                intent.putExtra("playerDetail", streamItem);
                intent.putExtra("REQ_FOR_", "Movie");
                startActivity(intent);
            }
        });

        trailerButton.setOnClickListener(v -> {
            // The trailer path hands the whole parsed MovieInfo to the player; before the info
            // reply arrives, or if it failed to parse, movieInfo is null and only an error toast
            // is shown.
            if (movieInfo != null) {
                Intent intent = new Intent(MovieInfoActivity.this, PlayerActivity.class);
                intent.putExtra("playerDetail", movieInfo);
                intent.putExtra("REQ_FOR_", "Movie");
                startActivity(intent);
            } else {
                UiUtils.showError(getContext(this), getResources().getString(R.string.str_trailer_not_available));
            }
        });

        favButton.setOnClickListener(view1 -> {
            // SERIAL_EXECUTOR runs toggle tasks one after another, so quick repeated taps each
            // flip the stored flag in the order they were made rather than overlapping.
            new FavoriteToggleTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        });

        backArrow.setOnClickListener(v -> onBackPressed());
    }

    @SuppressLint("StaticFieldLeak")
    public final void loadMovieInfo() {
        // The lookup touches the database and store, so it runs on a pool thread; the network
        // request is started only in onPostExecute, once account and vodId are set, because
        // buildRequestBody reads both.
        new AsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... voids) {
                account = database.getFavoriteDao().getCurrentAccount();
                streamItem = FavoritesStore.getInstance(getContext(MovieInfoActivity.this)).getMovie(account.getUid(), detailKey);
                vodId = streamItem.getStreamId();
                return null;
            }

            @Override
            public void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                new ApiRequestTask(getContext(MovieInfoActivity.this), ApiRequestTask.REQUEST_POST, account.getDomainUrl() + "/player_api.php", progressBar, infoCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Callback for the get_vod_info request: buildRequestBody supplies the form, onResponse parses
     * the body into movieInfo, onLoaded binds it to the views and onError switches to the no-data
     * layout.
     */
    public ApiRequestTask.ApiCallback infoCallback = new ApiRequestTask.ApiCallback() {
        @Override
        public void onStart() {

        }

        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }


        @Override
        public RequestBody buildRequestBody() {
            // Multipart form with the account credentials, the fixed action get_vod_info and the
            // stream id held in vodId.
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("username", account.getUsername());
            builder.addFormDataPart("password", account.getPassword());
            builder.addFormDataPart("action", "get_vod_info");
            builder.addFormDataPart("vod_id", vodId);
            return builder.build();
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A reply without an "info" object makes getJSONObject throw; the exception is
                // caught and movieInfo keeps its earlier value, which is null on the first load.
                JSONObject infoObj = jsonObject.getJSONObject("info");
                Gson gson = new Gson();
                movieInfo = new MovieInfo();
                // Gson maps the info object's fields onto MovieInfo, replacing the empty instance
                // created on the previous line.
                movieInfo = gson.fromJson(infoObj.toString(), MovieInfo.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLoaded() {
            if (movieInfo != null) {
                // The title comes from the stored streamItem, not from the API reply.
                titleView.setText(streamItem.getName());
                // Only the first backdrop URL is used; an empty or missing list leaves the
                // background image unset.
                if (movieInfo.getBackdropPath() != null && movieInfo.getBackdropPath().size() > 0) {
                    Glide.with(MovieInfoActivity.this).load(movieInfo.getBackdropPath().get(0)).into(backgroundPosterView);
                }
                if (movieInfo.getMovieImage() != null) {
                    Glide.with(MovieInfoActivity.this).load(movieInfo.getMovieImage()).placeholder(R.drawable.ic_placeholder_image).error(R.drawable.ic_placeholder_image).into(posterView);
                }


                // The literal text "null" is treated as absent: a cast value of "null" shows
                // not_available, the same as an empty or missing one.
                if (movieInfo.getCast() != null && (!movieInfo.getCast().isEmpty() && !movieInfo.getCast().equals("null"))) {
                    castView.setText("" + movieInfo.getCast());
                } else {
                    castView.setText(R.string.not_available);
                }
                if (movieInfo.getGenre() != null && (!movieInfo.getGenre().isEmpty() && !movieInfo.getGenre().equals("null"))) {
                    categoryView.setText("" + movieInfo.getGenre());
                } else {
                    categoryView.setText(R.string.not_available);
                }

                // A null plot leaves the description view untouched, while an empty plot shows
                // not_available.
                if (movieInfo.getPlot() != null) {
                    if (!movieInfo.getPlot().isEmpty()) {
                        descriptionView.setText(movieInfo.getPlot());
                    } else {
                        descriptionView.setText(R.string.not_available);
                    }

                }

                if (movieInfo.getReleaseDate() != null && !movieInfo.getReleaseDate().isEmpty()) {
                    releaseDateView.setText("" + movieInfo.getReleaseDate());
                } else {
                    releaseDateView.setText(R.string.not_available);
                }
                if (movieInfo.getDirector() != null && !movieInfo.getDirector().isEmpty()) {
                    directorView.setText("" + movieInfo.getDirector());
                } else {
                    directorView.setText(R.string.not_available);
                }
                // The presence check uses the duration string but the text is built from
                // getDurationSecs; Math.toIntExact throws ArithmeticException if that value does
                // not fit in an int.
                if (movieInfo.getDuration() != null && !movieInfo.getDuration().isEmpty()) {
                    durationView.setText("" + AppHelper.formatDuration(Math.toIntExact(movieInfo.getDurationSecs())));
                } else {
                    durationView.setText(R.string.not_available);
                }
                // A null streamItem falls to the else branch and so shows the remove label and the
                // favourite icon.
                if (streamItem != null && !streamItem.isFavorite()) {
                    favIcon.setVisibility(View.GONE);
                    favButton.setText(R.string.add_to_watchlist);
                } else {
                    favIcon.setVisibility(View.VISIBLE);
                    favButton.setText(R.string.remove_from_watchlist);
                }
            }
            // A reply without an info object is reported as the error it is.
            if (movieInfo == null) {
                onError(getString(R.string.str_error_unknown), 0);
                return;
            }

            // Reached only with a parsed movieInfo: hides the progress and no-data views and shows
            // the details, with focus on Play for remote navigation.
            noDataLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
            playButton.requestFocus();

        }

        @Override
        public void onError(String message, int code) {
            // Shows the message as an error toast and leaves only the no-data layout visible;
            // onLoaded also routes here when nothing was parsed.
            UiUtils.showError(getContext(MovieInfoActivity.this), message);
            noDataLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Static accessor for the context field; returns null for an activity whose onCreate has not
     * run.
     */
    public static Context getContext(MovieInfoActivity movieInfoActivity) {
        return movieInfoActivity.context;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Finishes directly; the back arrow calls this too.
     */
    public void onBackPressed() {
        finish();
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
     * Flips the stored watchlist flag for streamItem on a background thread, then re-reads the
     * movie so the UI reflects what the store now holds rather than the intended value.
     */
    public class FavoriteToggleTask extends AsyncTask<String, String, String> {
        @Override
        public String doInBackground(String... strings) {
            if (streamItem != null) {
                if (streamItem.isFavorite()) {
                    FavoritesStore.getInstance(getContext(MovieInfoActivity.this)).setFavorite(streamItem.getConnectionId(), streamItem.getStreamId(), false);
                } else {
                    FavoritesStore.getInstance(getContext(MovieInfoActivity.this)).setFavorite(streamItem.getConnectionId(), streamItem.getStreamId(), true);
                }
            }
            // The re-read runs even when streamItem was null, and it needs account, which the
            // initial lookup sets.
            streamItem = FavoritesStore.getInstance(getContext(MovieInfoActivity.this)).getMovie(account.getUid(), detailKey);
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            // Example: an item that was a favourite is set to false and re-read with isFavorite
            // false, so this branch hides the icon, offers add_to_watchlist and posts an event
            // carrying false.
            if (streamItem != null && !streamItem.isFavorite()) {
                favIcon.setVisibility(View.GONE);
                favButton.setText(R.string.add_to_watchlist);
                UiUtils.showSuccess(getContext(MovieInfoActivity.this), getContext(MovieInfoActivity.this).getResources().getString(R.string.remove_from_watchlist));
                // Sticky, so a subscriber that registers later, such as a list screen coming back
                // to the foreground, still receives the most recent change.
                EventBus.getDefault().postSticky(new WatchlistChangedEvent(false, position, streamItem, true));
            } else {
                favIcon.setVisibility(View.VISIBLE);
                favButton.setText(R.string.remove_from_watchlist);
                UiUtils.showSuccess(getContext(MovieInfoActivity.this), getContext(MovieInfoActivity.this).getResources().getString(R.string.added_to_watchlist));
                EventBus.getDefault().postSticky(new WatchlistChangedEvent(true, position, streamItem, true));

            }
        }

    }
}
