/*
 * Searches the current account's stored channels, movies and series as the user types, and shows
 * the matches in up to three sections. TV mode uses Leanback grids, and other devices use plain
 * RecyclerViews. Each query of two or more characters queues a SearchTask. Its worker reads the
 * current account and runs the search, and onPostExecute splits the mixed results by type, fills
 * or reuses the three adapters and picks column counts from which sections are visible. The grid
 * selection listeners record which section and position hold focus, and onKeyDown reads that state
 * to send D-pad up back to the search box. A sticky event subscription, active between onStart and
 * onStop, updates the favorite flag of a shown movie or series. An Rx interval started in onCreate
 * logs the focused view each second until onDestroy.
 */
package com.dorvobex.iptv.lite.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.iptv.lite.views.SearchEditTextView;
import com.dorvobex.night.lite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.tv.adapters.ChannelAdapter;
import app.tv.adapters.MovieAdapter;
import app.tv.adapters.SeriesAdapter;
import app.base.BaseActivity;
import app.storage.FavoritesStore;
import app.ui.dialog.CustomDialogs;
import app.ui.dialog.DialogCallback;
import app.event.WatchlistChangedEvent;
import app.model.Account;
import app.model.Channel;
import app.model.ChannelWithEpg;
import app.model.ListItem;
import app.model.MovieItem2;
import app.model.SeriesItem;
import app.util.UiUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The activity is the ChannelListener for every ChannelAdapter it creates, so clicks on live items
 * come back to onChannelClick.
 */
public class SearchActivity extends BaseActivity implements ChannelAdapter.ChannelListener {

    /**
     * Obtained in onCreate; each SearchTask worker reads the current account through its favorite
     * DAO.
     */
    public AppDatabase database;
    /**
     * Written by each SearchTask worker before the search runs. It is passed to a ChannelAdapter
     * only when that adapter is first created; later searches call setChannels on the existing
     * adapter.
     */
    public Account account;
    /**
     * Mixed result list of the last finished search. It is null before the first search and after
     * cancel, emptied in place when a new task is queued, and replaced in onPostExecute.
     */
    public List<ListItem> searchResults;
    public List<MovieItem2> movieResults;
    public List<SeriesItem> seriesResults;
    /**
     * Rebuilt from the mixed results in each onPostExecute that has at least one result; holds
     * only ChannelWithEpg items.
     */
    public List<ChannelWithEpg> liveResults;
    public ImageView backArrow;
    public SearchEditTextView searchEditText;
    public ImageView cancelButton;
    /**
     * The VerticalGridViews are used in TV mode and the RecyclerViews otherwise; onPostExecute
     * hides whichever set is not in use.
     */
    public VerticalGridView seriesGrid, movieGrid, liveGrid;
    public RecyclerView movieRecyclerView, seriesRecyclerView, liveRecyclerView;
    public SeriesAdapter seriesAdapter;
    public MovieAdapter movieAdapter;
    public ChannelAdapter liveAdapter;
    public ProgressDialog progressDialog;
    /**
     * Section containers. Their visibility drives the D-pad down target in onKeyDown and the
     * column counts in onPostExecute.
     */
    public ConstraintLayout liveLayout, moviesLayout, seriesLayout;
    public Context context;
    /**
     * Simple class name, used as the log tag for every log call here.
     */
    public String tag = getClass().getSimpleName();
    public TextView seriesNotFoundText, liveNotFoundText, movieNotFoundText;
    /**
     * A value of -1 means no grid selection has been recorded since start or the last cancel.
     * onKeyDown acts only when the recorded position of the focused section is 0.
     */
    public int liveFocusPosition = -1, movieFocusPosition = -1, seriesFocusPosition = -1;
    /**
     * The selection listeners set exactly one of these to true. All three false means no grid
     * selection is recorded.
     */
    public boolean isLiveFocused = false, isMovieFocused = false, isSeriesFocused = false;

    /**
     * Holds the once-per-second focus logging subscription; it is disposed before a restart in
     * startFocusLogging and in onDestroy.
     */
    public Disposable debounceDisposable;

    /**
     * Static accessor the inner task uses to reach the context field; it returns null until
     * onCreate has set that field.
     */
    public static Context contextOf(SearchActivity searchActivity) {
        return searchActivity.context;
    }

    // Logs the view that currently holds focus
    private void logFocusedView(Long aLong) {
        try {
            UiUtils.log(tag, String.valueOf(getCurrentFocus()));

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // contextOf returns this value, and each search task passes it to FavoritesStore, so it
        // has to be set before the first search.
        context = SearchActivity.this;
        searchEditText = findViewById(R.id.et_search);
        cancelButton = findViewById(R.id.btn_search_cancel);
        liveGrid = findViewById(R.id.vg_search_tv_list);
        movieGrid = findViewById(R.id.vg_search_movie_list);
        seriesGrid = findViewById(R.id.vg_search_series_list);

        liveRecyclerView = findViewById(R.id.rcy_search_tv_list);
        movieRecyclerView = findViewById(R.id.rcy_search_movie_list);
        seriesRecyclerView = findViewById(R.id.rcy_search_series_list);

        liveLayout = findViewById(R.id.searchLiveLayout);
        moviesLayout = findViewById(R.id.searchmoviesLayout);
        seriesLayout = findViewById(R.id.searchseriesLayout);

        liveNotFoundText = findViewById(R.id.txt_livechannle_nofound);
        movieNotFoundText = findViewById(R.id.txt_movie_nofound);
        seriesNotFoundText = findViewById(R.id.txt_series_nofound);
        backArrow = findViewById(R.id.image_backArrow);
        database = AppDatabase.getInstance(SearchActivity.this);

        searchEditText.setSearchListener(new SearchEditTextView.SearchListener() {
            @Override
            public void onSearch(CharSequence s) {
                String query = s.toString();

                // Example: "a" hides all three sections without searching, and "ab" queues a task.
                // Hiding the sections does not stop a task already queued, whose onPostExecute
                // sets visibility again.
                if (query.length() > 1) {
                    // Each qualifying change starts a new task on the serial executor, so tasks
                    // queue behind each other and their results arrive in the order typed.
                    new SearchTask(query).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else{
                    liveLayout.setVisibility(View.GONE);
                    moviesLayout.setVisibility(View.GONE);
                    seriesLayout.setVisibility(View.GONE);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result lists are dropped and every section hidden. The focus state returns
                // to -1 and false, so a later D-pad up does not jump to the search box on a
                // position recorded before the cancel.
                searchEditText.setText("");
                searchResults = null;
                movieResults = null;
                seriesResults = null;
                moviesLayout.setVisibility(View.GONE);
                seriesLayout.setVisibility(View.GONE);
                liveLayout.setVisibility(View.GONE);
                liveGrid.clearFocus();
                movieGrid.clearFocus();
                seriesGrid.clearFocus();
                liveFocusPosition = -1;
                movieFocusPosition = -1;
                seriesFocusPosition = -1;
                isLiveFocused = false;
                isMovieFocused = false;
                isSeriesFocused = false;

            }
        });
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow is handled the same way as the system back key.
                onBackPressed();
            }
        });

        // Focus starts in the search box so the user can type at once.
        searchEditText.requestFocus();

        // Started after the views are bound, since each tick reads the focused view.
        startFocusLogging();

    }

    /**
     * Because the subscription is sticky, the most recent WatchlistChangedEvent is delivered again on each
     * register in onStart, even if it was posted while this activity was stopped. Delivery is on
     * the main thread, so adapters can be touched directly.
     * An event carrying an item is removed once handled, so it is not delivered again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(WatchlistChangedEvent message) {
        // These logs run for every event. An event without an item skips the whole block below, so
        // it is never removed and stays sticky.
        Log.e(tag, "onEvent isFav: " + message.isFavorite());
        Log.e(tag, "onEvent position : " + message.getPosition());

        if (message.getItem() != null) {
            ListItem item = message.getItem();
            if (item instanceof ChannelWithEpg) {
                // A channel item is only logged; no adapter is updated for it.
                Log.e(tag, "Settings : " + ((ChannelWithEpg) item).getSettings().getValue());
            } else if (item instanceof MovieItem2) {
                // A position of -1 means the event carries no index. Otherwise the position is
                // used directly as an index into the adapter's current movie list.
                // A position past its end (from an earlier, longer list) is skipped.
                if (message.getPosition() != -1) {
                    if (movieAdapter != null && movieAdapter.getMovies() != null) {
                        // Example: position 3 with five movies shown sets item 3's flag and
                        // rebinds that one row. With only three movies shown, the event is ignored
                        // but still removed below.
                        if (movieAdapter.getMovies().size() > message.getPosition()) {
                            movieAdapter.getMovies().get(message.getPosition()).setFavorite(message.isFavorite());
                            movieAdapter.notifyItemChanged(message.getPosition(), movieAdapter.getMovies());
                        }
                    }
                }
            } else if (item instanceof SeriesItem) {
                // A position of -1 means the event carries no index. Otherwise the position is
                // used directly as an index into the adapter's current series list.
                // A position past its end (from an earlier, longer list) is skipped.
                if (message.getPosition() != -1) {
                    if (seriesAdapter != null && seriesAdapter.getItems() != null) {
                        // Example: position 1 with four series shown updates item 1. Position 4
                        // with four series shown is past the end and changes nothing.
                        if (seriesAdapter.getItems().size() > message.getPosition()) {
                            seriesAdapter.getItems().get(message.getPosition()).setFavorite(message.isFavorite());
                            seriesAdapter.notifyItemChanged(message.getPosition(), seriesAdapter.getItems());
                        }
                    }
                }
            }
            // Handled once: removed, so it is not applied again to a later search's results.
            EventBus.getDefault().removeStickyEvent(message);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The keys are only inspected here: super.onKeyDown still receives every event after these
        // focus requests.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:

                // Example: with isMovieFocused alone true, movie position 0 sends focus up to the
                // search box and movie position 2 does not. Only the TV-mode grid listeners set
                // these fields, so in the RecyclerView layout this test does not match.
                if (liveFocusPosition==0 && isLiveFocused && !isMovieFocused && !isSeriesFocused ||
                        movieFocusPosition==0 && !isLiveFocused && isMovieFocused && !isSeriesFocused ||
                        seriesFocusPosition==0 && !isLiveFocused && !isMovieFocused && isSeriesFocused){
                    searchEditText.requestFocus();
                }

                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:

                // Movies take precedence over series, and the live section is never the target.
                // The check runs whatever view holds focus, so a down press inside the live grid
                // also requests focus on the movie grid when its section is shown.
                if (moviesLayout.getVisibility() == View.VISIBLE) {
                    movieGrid.requestFocus();
                } else if (seriesLayout.getVisibility() == View.VISIBLE) {
                    seriesGrid.requestFocus();
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop. EventBus requires at least one @Subscribe method
        // to register, which onEvent provides.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the once-per-second interval so it stops calling getCurrentFocus after the activity
        // is destroyed.
        if (debounceDisposable != null) debounceDisposable.dispose();
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker. The
     * worker writes account and this task's results, which onPostExecute then hands to
     * searchResults, so the next search's worker cannot change the list being shown.
     */
    public class SearchTask extends AsyncTask {

        /**
         * Fixed at construction, so each queued task searches the text that was typed when it was
         * created.
         */
        public String query;
        public ProgressDialog dialog;
        /**
         * Null until the worker assigns the value returned by the search; onPostExecute reads it
         * after doInBackground returns.
         */
        public List<ListItem> results;

        public SearchTask(String s) {
            this.query = s;
        }

        @Override
        public Object doInBackground(Object[] objects) {
            // Read on the worker thread on every search, so an account change between searches is
            // picked up by the next one.
            account = database.getFavoriteDao().getCurrentAccount();
            results = new ArrayList<>();
            // The search is keyed by account id and the raw query text. The returned list mixes
            // ListItem types, which onPostExecute sorts into sections.
            results = FavoritesStore.getInstance(SearchActivity.contextOf(SearchActivity.this)).search(account.getId(), query);
            // No value is returned; the results travel to onPostExecute through the results field.
            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the main thread when the task is queued, not when the serial
            // executor starts it. Typing several qualifying queries quickly therefore shows one
            // dialog per queued task, and each task dismisses only its own.
            progressDialog = new ProgressDialog(SearchActivity.this, R.style.MyPorgressDialogStyle);
            progressDialog.setMessage(getString(R.string.search_result_msg));
            progressDialog.show();
            // Kept by this task, so a later search's dialog does not take its place.
            dialog = progressDialog;
            // The previous search list is emptied in place; the movie and series lists are
            // replaced, since the adapters still show them until the new results arrive.
            if (searchResults != null){
                searchResults.clear();
            }
            if (movieResults != null){
                movieResults = new ArrayList<>();
            }
            if(seriesResults != null){
                seriesResults = new ArrayList<>();
            }
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Results from the worker become the shown list only now, on the main thread; a null
            // return skips every block below.
            searchResults = results;

            // A null or empty result leaves every section hidden; only the focus requests and
            // the dialog dismissal below still run.
            liveLayout.setVisibility(View.GONE);
            moviesLayout.setVisibility(View.GONE);
            seriesLayout.setVisibility(View.GONE);
            if (searchResults != null && searchResults.size() > 0) {
                liveResults = new ArrayList<>();
                movieResults = new ArrayList<>();
                seriesResults = new ArrayList<>();
                // Splits the mixed list by type, keeping search order within each section; items
                // of none of the three types are not shown. Example: [channel, movie, channel]
                // gives two live items and one movie.
                for (int i = 0; i < searchResults.size(); i++) {
                    ListItem item = searchResults.get(i);
                    if (item instanceof ChannelWithEpg) {
                        liveResults.add((ChannelWithEpg) item);
                    }
                    if (item instanceof MovieItem2) {
                        movieResults.add((MovieItem2) item);
                    }
                    if (item instanceof SeriesItem) {
                        seriesResults.add((SeriesItem) item);
                    }
                }

                // Two layouts follow. TV mode fills the Leanback grids and attaches selection
                // listeners. Otherwise each branch builds GridLayoutManagers for the
                // RecyclerViews. Each branch hides the other layout's views first.
                if (MyApplication.getInstance().getSettings().isTvMode()) {

                    if (liveResults != null && liveResults.size() > 0) {

                        liveNotFoundText.setVisibility(View.GONE);
                        liveRecyclerView.setVisibility(View.GONE);
                        liveGrid.setVisibility(View.VISIBLE);
                        // Each adapter is created once and reused on later searches through its
                        // setter, so it stays attached to the view it was first set on.
                        if (liveAdapter == null) {
                            liveAdapter = new ChannelAdapter(SearchActivity.this, liveResults, account, SearchActivity.this, "");
                            liveGrid.setAdapter(liveAdapter);
                        } else {
                            liveAdapter.setChannels(liveResults);
                        }
                        liveGrid.scrollToPosition(0);
                        Log.e(tag, "searchLiveList: " + searchResults.size());
                        // Replaced on every search. It records the selected position and marks the
                        // live section alone as focused, which onKeyDown reads.
                        liveGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                            @Override
                            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                                super.onChildViewHolderSelected(parent, child, position, subposition);
                                liveFocusPosition = position;
                                isLiveFocused = true;
                                isMovieFocused = false;
                                isSeriesFocused = false;
                            }
                        });

                    } else {
                        liveNotFoundText.setVisibility(View.VISIBLE);
                        liveGrid.setVisibility(View.GONE);
                        Log.e(tag, "onPostExecute: " + searchResults.size());
                    }

                    if (movieResults != null && movieResults.size() > 0) {
                        Log.e(tag, "searchMoviesList: " + movieResults.size());

                        movieNotFoundText.setVisibility(View.GONE);
                        movieRecyclerView.setVisibility(View.GONE);
                        movieGrid.setVisibility(View.VISIBLE);
                        moviesLayout.setVisibility(View.VISIBLE);
                        // When another section shows, the live section gets a separate background;
                        // nothing here sets it back on later searches.
                        liveLayout.setBackground(getResources().getDrawable(R.drawable.right_background));

                        if (movieAdapter == null) {
                            movieAdapter = new MovieAdapter(SearchActivity.this, movieResults, true);

                            movieGrid.setAdapter(movieAdapter);
                        } else {
                            movieAdapter.setMovies(movieResults);
                        }
                        movieGrid.scrollToPosition(0);
                        movieGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                            @Override
                            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                                super.onChildViewHolderSelected(parent, child, position, subposition);
                                movieFocusPosition = position;
                                isLiveFocused = false;
                                isMovieFocused = true;
                                isSeriesFocused = false;
                            }
                        });

                    } else {
                        movieNotFoundText.setVisibility(View.VISIBLE);
                        movieGrid.setVisibility(View.GONE);
                    }

                    if (seriesResults != null && seriesResults.size() > 0) {
                        Log.e(tag, "searchSeriesList : " + seriesResults.size());

                        seriesNotFoundText.setVisibility(View.GONE);
                        seriesRecyclerView.setVisibility(View.GONE);
                        seriesGrid.setVisibility(View.VISIBLE);
                        seriesLayout.setVisibility(View.VISIBLE);
                        liveLayout.setBackground(getResources().getDrawable(R.drawable.right_background));
                        if (moviesLayout.getVisibility() == View.VISIBLE) {
                            moviesLayout.setBackground(getResources().getDrawable(R.drawable.right_background));
                        }

                        if (seriesAdapter == null) {
                            seriesAdapter = new SeriesAdapter(SearchActivity.this, seriesResults, true);
                            seriesGrid.setAdapter(seriesAdapter);
                        } else {
                            seriesAdapter.setItems(seriesResults);
                        }
                        seriesGrid.scrollToPosition(0);
                        seriesGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                            @Override
                            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                                super.onChildViewHolderSelected(parent, child, position, subposition);
                                seriesFocusPosition = position;
                                isLiveFocused = false;
                                isMovieFocused = false;
                                isSeriesFocused = true;
                            }
                        });

                    } else {
                        seriesNotFoundText.setVisibility(View.VISIBLE);
                        seriesGrid.setVisibility(View.GONE);
                    }

                    // Column counts depend on which other sections are visible, and the live
                    // section is always shown in TV mode, with its not-found text when it has no
                    // matches. Example: movies and series both shown gives live 1, movies 2 and
                    // series 2 columns. Only movies gives live 2 and movies 3. Neither gives live
                    // 3.
                    if (moviesLayout.getVisibility() == View.VISIBLE && seriesLayout.getVisibility() == View.VISIBLE) {
                        Log.e(tag, "onPostExecute 1: ");
                        liveLayout.setVisibility(View.VISIBLE);
                        liveGrid.setNumColumns(1);
                        movieGrid.setNumColumns(2);
                        seriesGrid.setNumColumns(2);
                    } else if (moviesLayout.getVisibility() == View.VISIBLE && seriesLayout.getVisibility() == View.GONE) {
                        Log.e(tag, "onPostExecute 2: ");
                        liveLayout.setVisibility(View.VISIBLE);
                        liveGrid.setNumColumns(2);
                        movieGrid.setNumColumns(3);
                    } else if (moviesLayout.getVisibility() == View.GONE && seriesLayout.getVisibility() == View.VISIBLE) {
                        Log.e(tag, "onPostExecute....2: ");
                        liveLayout.setVisibility(View.VISIBLE);
                        liveGrid.setNumColumns(2);
                        seriesGrid.setNumColumns(3);
                    } else {
                        Log.e(tag, "onPostExecute 3: ");
                        liveLayout.setVisibility(View.VISIBLE);
                        liveGrid.setNumColumns(3);
                    }
                    // Focus goes to the live grid; if it is hidden because there are no live
                    // matches, the request does not take focus.
                    liveGrid.requestFocus();

                } else {

                    // The branches below test searchResults, not liveResults, and searchResults is
                    // already non-empty here. So the first branch needs at least one movie and one
                    // series. Example: 0 channels, 2 movies and 1 series take the first branch and
                    // show the live not-found text.
                    liveGrid.setVisibility(View.GONE);
                    movieGrid.setVisibility(View.GONE);
                    seriesGrid.setVisibility(View.GONE);

                    if (searchResults != null && searchResults.size() > 0 && movieResults != null && movieResults.size() > 0 && seriesResults != null && seriesResults.size() > 0) {
                        Log.e(tag, "onPostExecute 1: ");
                        liveLayout.setVisibility(View.VISIBLE);

                        // One column in each list when all three sections are shown.
                        liveRecyclerView.setLayoutManager(new GridLayoutManager(SearchActivity.this, 1, LinearLayoutManager.VERTICAL, false));
                        movieRecyclerView.setLayoutManager(new GridLayoutManager(SearchActivity.this, 1, LinearLayoutManager.VERTICAL, false));
                        seriesRecyclerView.setLayoutManager(new GridLayoutManager(SearchActivity.this, 1, LinearLayoutManager.VERTICAL, false));

                        if (liveResults != null && liveResults.size() > 0) {
                            liveNotFoundText.setVisibility(View.GONE);
                            liveRecyclerView.setVisibility(View.VISIBLE);
                            if (liveAdapter == null) {
                                liveAdapter = new ChannelAdapter(SearchActivity.this, liveResults, account, SearchActivity.this, "");
                                liveRecyclerView.setAdapter(liveAdapter);
                            } else {
                                liveAdapter.setChannels(liveResults);
                            }
                            Log.e(tag, "searchLiveList: " + searchResults.size());
                        } else {
                            liveNotFoundText.setVisibility(View.VISIBLE);
                            liveRecyclerView.setVisibility(View.GONE);
                            Log.e(tag, "onPostExecute: " + searchResults.size());
                        }

                        if (movieResults != null && movieResults.size() > 0) {
                            Log.e(tag, "searchMoviesList: " + movieResults.size());

                            movieNotFoundText.setVisibility(View.GONE);
                            movieRecyclerView.setVisibility(View.VISIBLE);
                            moviesLayout.setVisibility(View.VISIBLE);
                            liveLayout.setBackground(getResources().getDrawable(R.drawable.right_background));
                            if (movieAdapter == null) {
                                movieAdapter = new MovieAdapter(SearchActivity.this, movieResults, true);
                                movieRecyclerView.setAdapter(movieAdapter);
                            } else {
                                movieAdapter.setMovies(movieResults);
                            }
                        } else {
                            movieNotFoundText.setVisibility(View.VISIBLE);
                            movieRecyclerView.setVisibility(View.GONE);
                        }

                        if (seriesResults != null && seriesResults.size() > 0) {
                            Log.e(tag, "searchSeriesList : " + seriesResults.size());

                            seriesNotFoundText.setVisibility(View.GONE);
                            seriesRecyclerView.setVisibility(View.VISIBLE);
                            seriesLayout.setVisibility(View.VISIBLE);
                            liveLayout.setBackground(getResources().getDrawable(R.drawable.right_background));
                            if (moviesLayout.getVisibility() == View.VISIBLE) {
                                moviesLayout.setBackground(getResources().getDrawable(R.drawable.right_background));
                            }

                            if (seriesAdapter == null) {
                                seriesAdapter = new SeriesAdapter(SearchActivity.this, seriesResults, true);
                                seriesRecyclerView.setAdapter(seriesAdapter);
                            } else {
                                seriesAdapter.setItems(seriesResults);
                            }
                        } else {
                            seriesNotFoundText.setVisibility(View.VISIBLE);
                            seriesRecyclerView.setVisibility(View.GONE);
                        }

                        liveRecyclerView.requestFocus();


                    } else if (searchResults != null && searchResults.size() > 0 && movieResults != null && movieResults.size() > 0) {
                        Log.e(tag, "onPostExecute 2: ");
                        liveLayout.setVisibility(View.VISIBLE);

                        // Movies without series: live 1 column, movies 2.
                        liveRecyclerView.setLayoutManager(new GridLayoutManager(SearchActivity.this, 1, LinearLayoutManager.VERTICAL, false));
                        movieRecyclerView.setLayoutManager(new GridLayoutManager(SearchActivity.this, 2, LinearLayoutManager.VERTICAL, false));


                        if (liveResults != null && liveResults.size() > 0) {
                            liveNotFoundText.setVisibility(View.GONE);
                            liveRecyclerView.setVisibility(View.VISIBLE);
                            if (liveAdapter == null) {
                                liveAdapter = new ChannelAdapter(SearchActivity.this, liveResults, account, SearchActivity.this, "");
                                liveRecyclerView.setAdapter(liveAdapter);
                            } else {
                                liveAdapter.setChannels(liveResults);
                            }
                            Log.e(tag, "searchLiveList: " + searchResults.size());
                        } else {
                            liveNotFoundText.setVisibility(View.VISIBLE);
                            liveRecyclerView.setVisibility(View.GONE);
                            Log.e(tag, "onPostExecute: " + searchResults.size());
                        }

                        if (movieResults != null && movieResults.size() > 0) {
                            Log.e(tag, "searchMoviesList: " + movieResults.size());

                            movieNotFoundText.setVisibility(View.GONE);
                            movieRecyclerView.setVisibility(View.VISIBLE);
                            moviesLayout.setVisibility(View.VISIBLE);
                            liveLayout.setBackground(getResources().getDrawable(R.drawable.right_background));
                            if (movieAdapter == null) {
                                movieAdapter = new MovieAdapter(SearchActivity.this, movieResults, true);
                                movieRecyclerView.setAdapter(movieAdapter);
                            } else {
                                movieAdapter.setMovies(movieResults);
                            }
                        } else {
                            movieNotFoundText.setVisibility(View.VISIBLE);
                            movieRecyclerView.setVisibility(View.GONE);
                        }

                        liveRecyclerView.requestFocus();

                    } else if (searchResults != null && searchResults.size() > 0 && seriesResults != null && seriesResults.size() > 0) {
                        Log.e(tag, "onPostExecute....2: ");
                        liveLayout.setVisibility(View.VISIBLE);

                        // Series without movies: live 1 column, series 2.
                        liveRecyclerView.setLayoutManager(new GridLayoutManager(SearchActivity.this, 1, LinearLayoutManager.VERTICAL, false));
                        seriesRecyclerView.setLayoutManager(new GridLayoutManager(SearchActivity.this, 2, LinearLayoutManager.VERTICAL, false));

                        if (liveResults != null && liveResults.size() > 0) {
                            liveNotFoundText.setVisibility(View.GONE);
                            liveRecyclerView.setVisibility(View.VISIBLE);
                            liveLayout.setVisibility(View.VISIBLE);
                            if (liveAdapter == null) {
                                liveAdapter = new ChannelAdapter(SearchActivity.this, liveResults, account, SearchActivity.this, "");
                                liveRecyclerView.setAdapter(liveAdapter);
                            } else {
                                liveAdapter.setChannels(liveResults);
                            }
                            Log.e(tag, "searchLiveList: " + searchResults.size());
                        } else {
                            liveNotFoundText.setVisibility(View.VISIBLE);
                            liveRecyclerView.setVisibility(View.GONE);
                            Log.e(tag, "onPostExecute: " + searchResults.size());
                        }

                        if (seriesResults != null && seriesResults.size() > 0) {
                            Log.e(tag, "searchSeriesList : " + seriesResults.size());

                            seriesNotFoundText.setVisibility(View.GONE);
                            seriesRecyclerView.setVisibility(View.VISIBLE);
                            seriesLayout.setVisibility(View.VISIBLE);
                            liveLayout.setBackground(getResources().getDrawable(R.drawable.right_background));
                            if (moviesLayout.getVisibility() == View.VISIBLE) {
                                moviesLayout.setBackground(getResources().getDrawable(R.drawable.right_background));
                            }

                            if (seriesAdapter == null) {
                                seriesAdapter = new SeriesAdapter(SearchActivity.this, seriesResults, true);
                                seriesRecyclerView.setAdapter(seriesAdapter);
                            } else {
                                seriesAdapter.setItems(seriesResults);
                            }
                        } else {
                            seriesNotFoundText.setVisibility(View.VISIBLE);
                            seriesRecyclerView.setVisibility(View.GONE);
                        }

                        liveRecyclerView.requestFocus();

                    } else {
                        Log.e(tag, "onPostExecute 3: ");
                        // Neither movies nor series: the live list alone, in 2 columns.
                        liveRecyclerView.setLayoutManager(new GridLayoutManager(SearchActivity.this, 2, LinearLayoutManager.VERTICAL, false));
                        // With no live matches either, liveLayout stays hidden from the reset
                        // above, so nothing is shown for this search.
                        if (liveResults != null && liveResults.size() > 0) {
                            liveNotFoundText.setVisibility(View.GONE);
                            liveRecyclerView.setVisibility(View.VISIBLE);
                            liveLayout.setVisibility(View.VISIBLE);
                            if (liveAdapter == null) {
                                liveAdapter = new ChannelAdapter(SearchActivity.this, liveResults, account, SearchActivity.this, "");
                                liveRecyclerView.setAdapter(liveAdapter);
                            } else {
                                liveAdapter.setChannels(liveResults);
                            }
                            Log.e(tag, "searchLiveList: " + searchResults.size());
                        } else {
                            liveNotFoundText.setVisibility(View.VISIBLE);
                            liveRecyclerView.setVisibility(View.GONE);
                            Log.e(tag, "onPostExecute: " + searchResults.size());
                        }
                        liveRecyclerView.requestFocus();
                    }
                }
            }
            // Runs for every result, empty ones included. A request on a view that is GONE does
            // not take focus, so whichever live list is shown receives it.
            liveGrid.requestFocus();
            liveRecyclerView.requestFocus();
            // Dismisses the dialog this task showed rather than progressDialog, which may already
            // belong to a task queued later.
            dialog.dismiss();
        }
    }

    /**
     * Any earlier subscription is disposed first, so repeated calls never leave two intervals
     * running. Ticks come every 1000 ms and observeOn delivers them on the main thread, where the
     * focused view is read.
     */
    public final void startFocusLogging() {
        if (debounceDisposable != null) {
            debounceDisposable.dispose();
            debounceDisposable = null;
        }
        debounceDisposable = Observable.interval(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> logFocusedView(aLong));
    }

    /*=========== Channel Listener  =========== */
    @Override
    public void onChannelClick(Channel channel, int pos) {
        // A locked channel goes through the parental password dialog. Only its positive callback
        // saves the names and opens LiveTvActivity, and the negative callback just closes the
        // dialog.
        if (channel.isParentalLocked()) {
            CustomDialogs.showParentalPasswordAskDialog(this, new DialogCallback() {
                @Override
                public void onNegative(Dialog cancelDialog) {
                    cancelDialog.dismiss();
                }
                @Override
                public void onPositive(Dialog positiveDialog) {
                    positiveDialog.dismiss();
                    // The intent below carries no extras; the only record of the chosen channel is
                    // the last group and channel name stored in the settings.
                    MyApplication.getInstance().getSettings().setLastGroupName(channel.getGroupName());
                    MyApplication.getInstance().getSettings().setLastChannelName(channel.getName());

                    Intent mIntent = new Intent(SearchActivity.this, LiveTvActivity.class);
                    startActivity(mIntent);
                }
            });
        } else {
            MyApplication.getInstance().getSettings().setLastGroupName(channel.getGroupName());
            MyApplication.getInstance().getSettings().setLastChannelName(channel.getName());

            Intent mIntent = new Intent(SearchActivity.this, LiveTvActivity.class);
            startActivity(mIntent);
        }
    }

    /**
     * Required by ChannelAdapter.ChannelListener; focus changes within the live list trigger
     * nothing here.
     */
    @Override
    public void onChannelFocus(boolean hasFocus, ChannelWithEpg channel2) {

    }
}
