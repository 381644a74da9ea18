/*
 * Lists the episodes of one series season, or every episode when asked, and opens the player for
 * the chosen one. onCreate takes the season, full episode list, title and series id from the
 * intent and filters the list, and populateEpisodes binds it to a six-column leanback grid in TV
 * mode or a four-column RecyclerView otherwise. The filtered list is also stored in AppHelper,
 * which onEpisodeClick and the WatchlistChangedEvent handler both index into by adapter position.
 * The activity subscribes to EventBus only between onStart and onStop.
 */
package com.dorvobex.iptv.lite.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;

import java.util.ArrayList;

import app.base.BaseActivity;
import app.tv.adapters.EpisodeAdapter;
import app.event.WatchlistChangedEvent;
import app.model.Series;
import app.model.Season;
import app.model.FavoriteEntity;
import app.util.AppHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SeriesEpisodeActivity extends BaseActivity implements EpisodeAdapter.EpisodeClickListener {

    public Context context;
    public VerticalGridView episodeGrid;
    public RecyclerView recyclerView;
    public ImageView backArrow;
    /**
     * episodes holds the whole list from the intent; filteredEpisodes is the subset actually
     * shown, in the same order the adapter and the AppHelper list use.
     */
    public ArrayList<Series> episodes = new ArrayList<>(), filteredEpisodes;
    public Season seasonInfo;
    public TextView titleView;
    public ProgressBar progressBar;
    public LinearLayout noDataLayout;
    public EpisodeAdapter adapter;
    private final String TAG = this.getClass().getSimpleName();
    public String seriesId = "";
    /**
     * When true the season filter is skipped and the title omits the season name.
     */
    public boolean allEpisodes = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.series_episode_layout);

        context = this;
        episodeGrid = findViewById(R.id.hg_movieList);
        recyclerView = findViewById(R.id.recyclerView);
        backArrow = findViewById(R.id.image_backArrow);
        titleView = findViewById(R.id.title_tv);
        progressBar = findViewById(R.id.progress);
        TextView txtDataNotFound = findViewById(R.id.txt_data_not_found);
        noDataLayout = findViewById(R.id.txt_data_not_found1);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            seasonInfo = b.getParcelable("seasonDetail");
            // Without extras, or without the list extra, episodes is null and the no-data branch
            // below runs.
            episodes = b.getParcelableArrayList("episodesList");
        }
        // seriesTitle is declared lower down but its "" initializer has already run, so this
        // simply overwrites it.
        seriesTitle = getIntent().getStringExtra("seriesTitle");
        seriesId = getIntent().getStringExtra("seriesId");
        allEpisodes = getIntent().getBooleanExtra("isAllEpisode", false);
        filteredEpisodes = new ArrayList<>();
        if (episodes != null && episodes.size() > 0) {
            if (allEpisodes) {
                filteredEpisodes.addAll(episodes);
            } else {
                for (int i = 0; i < episodes.size(); i++) {
                    Series series = episodes.get(i);
                    // Keeps only episodes whose season equals the selected season's number; if
                    // none match, populateEpisodes shows the no-data view.
                    if (series.getSeason().equals(seasonInfo.getSeasonNumber())) {
                        filteredEpisodes.add(series);
                    }

                }
            }
            populateEpisodes();
        } else {
            titleView.setText(seriesTitle);
            noDataLayout.setVisibility(View.VISIBLE);
            episodeGrid.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        backArrow.setOnClickListener(v -> onBackPressed());

    }

    @SuppressLint({"StaticFieldLeak", "SetTextI18n"})
    public final void populateEpisodes() {
        // Both AppHelper values are shared statics, so later code sees the list shown here;
        // setItems gets the same list as the adapter, keeping positions aligned.
        AppHelper.currentSeriesId = seriesId;
        if (filteredEpisodes != null && filteredEpisodes.size() > 0) {
            AppHelper.setItems(filteredEpisodes);
            noDataLayout.setVisibility(View.GONE);
            if (allEpisodes) {
                titleView.setText(seriesTitle);
            } else {
                titleView.setText(seriesTitle + " - " + seasonInfo.getName());
            }
            adapter = new EpisodeAdapter(context, filteredEpisodes, this, seriesId);
            if (MyApplication.getInstance().getSettings().isTvMode()) {
                episodeGrid.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                episodeGrid.setAdapter(adapter);
                // Six columns means positions 0 to 5 form the first row, which onKeyDown relies
                // on; position 7, for example, is in the second row.
                episodeGrid.setNumColumns(6);
                episodeGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                    @Override
                    public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                        super.onChildViewHolderSelected(parent, child, position, subposition);
                        // Updated only in TV mode; in touch mode focusedIndex stays -1, so the
                        // DPAD_UP handling never fires.
                        focusedIndex = position;
                    }
                });
            } else {
                episodeGrid.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setLayoutManager(new GridLayoutManager(this, 4, RecyclerView.VERTICAL, false));
                recyclerView.setAdapter(adapter);
            }
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
            episodeGrid.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            titleView.setText(seriesTitle);
        }
        // Hidden on both paths, since the list comes from the intent and no loading is pending.
        progressBar.setVisibility(View.GONE);
    }

    public int focusedIndex = -1;
    public String seriesTitle = "";

    /**
     * Sticky delivery means an event posted while this screen was stopped is handed over when
     * onStart registers again, and the shared list and the event's position are passed to the
     * adapter.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @SuppressLint("StaticFieldLeak")
    public void onEvent(WatchlistChangedEvent event) {
        if(adapter != null){
            adapter.updateEpisodes(AppHelper.getItems(), event.getPosition());
        }
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onEpisodeClick(int position, EpisodeAdapter.EpisodeViewHolder holder, Series episode) {
        new AsyncTask<Void, Void, Void>() {
            FavoriteEntity favorite = null;

            @Override
            public Void doInBackground(Void... voids) {
                if (episode != null) {
                    favorite = AppDatabase.getInstance(SeriesEpisodeActivity.this).getFavoriteDao().getByEpisodeId(episode.getId());
                }
                // Inserts a watched row only when none exists for this episode id, so clicking the
                // same episode again adds no duplicate.
                if (favorite == null) {
                    if (episode != null) {
                        FavoriteEntity entity = new FavoriteEntity();

                        entity.setSeriesId(seriesId);
                        entity.setEpisodeId(episode.getId());
                        entity.setTitle(episode.getTitle());
                        entity.setWatched(true);
                        entity.setSeason(episode.getSeason());

                        AppDatabase.getInstance(SeriesEpisodeActivity.this).getFavoriteDao().insert(entity);
                    }
                }
                if(AppHelper.getItems() != null && AppHelper.getItems().size() > 0){
                    // position is the adapter position, which lines up here because AppHelper's
                    // list was set from the same list handed to the adapter in populateEpisodes.
                    AppHelper.getItems().get(position).setWatched(true);
                }
                return null;
            }

            @Override
            public void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                holder.playIcon.setVisibility(View.VISIBLE);
                Intent intent = new Intent(SeriesEpisodeActivity.this, PlayerActivity.class);
                intent.putExtra("playerDetail", episode);
                intent.putExtra("REQ_FOR_", "Series");
                startActivity(intent);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // From the first grid row, moving up goes to the back arrow
                if (focusedIndex >= 0 && focusedIndex <= 5) {
                    backArrow.requestFocus();
                }
                break;
        }
        // The super call still runs after moving focus, so default key handling is kept.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is undone in onStop, so events reach onEvent only while the activity
        // is visible, plus the sticky one on each start.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
