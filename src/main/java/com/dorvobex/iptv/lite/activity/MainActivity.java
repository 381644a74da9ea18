/*
 * Home screen with a menu row, clock and date, weather, a rotating announcement banner and a live
 * preview of the stream saved as the last stream id. onCreate builds the views and menu, starts
 * the weather and announcement requests and, in the background, loads the active account and picks
 * a default stream, then posts refreshTask. refreshTask resolves the stream URL and plays it
 * through ExoPlayer (optionally via a P2P engine and IMA ads) or through the VLC view, depending
 * on the player-type setting. Lifecycle callbacks pause, stop, restart and release the players,
 * and the static flag AppHelper.enabled controls when a player may be set up.
 */
package com.dorvobex.iptv.lite.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.tv.adapters.RefreshMenuAdapter;
import app.base.BaseActivity;
import app.ui.dialog.ApiRequestTask;
import app.ui.dialog.CustomDialogs;
import app.ui.dialog.RefreshListener;
import app.storage.FavoritesStore;
import app.util.AppHelper;
import app.util.UiUtils;
import app.model.Account;
import app.model.Channel;
import app.model.ListItem;
import app.model.MenuItem;
import app.model.WeatherMain;
import app.util.AppRestarter;
import app.util.SessionHelper;

import com.fof.android.vlcplayer.VLCPlayer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.gson.Gson;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.p2p.core.segment.SegmentIdGenerator;
import p2p.proxy.core.config.P2pListener;
import proxy.mp4.P2pEngine;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;

/**
 * Also acts as the ExoPlayer event listener and playback preparer, so the player callbacks below
 * act on this screen's views.
 */
public class MainActivity extends BaseActivity implements RefreshMenuAdapter.OnItemClickListener,
        Player.EventListener, PlaybackPreparer {

    /**
     * Log tag used by the P2P peer listener; it is the simple name of the runtime class.
     */
    public String tag = getClass().getSimpleName();
    public HorizontalGridView dashboardGrid;
    public FrameLayout weatherLayout;
    public RefreshMenuAdapter dashAdapter;
    public TextView timeText;
    public TextView dateText;
    public RecyclerView dashboardRecycler;
    public TextView cityText;
    public TextView tempText;
    public ImageView iconTemp;
    public ConstraintLayout playerLayout;
    public ImageView bannerImage;
    public TextView announceTitle;
    public TextView announceDesc;
    public BroadcastReceiver timeReceiver;
    /**
     * The order of items added here sets the positions that onItemClick handles.
     */
    public ArrayList<ListItem> menuItems;
    public StyledPlayerView playerView;
    public ProgressBar progressBar;
    public AppCompatImageView logoutIcon;
    public SimpleExoPlayer player;

    public AppDatabase database;
    /**
     * Set to null in onDestroy; refreshTask's ExoPlayer branch checks it and then does nothing.
     */
    public VLCPlayer vlcPlayer;
    public Account playlist;
    /**
     * current stream url
     */
    public String currentUrl = "";
    /**
     * fallback url
     */
    public String fallbackUrl = "";

    /**
     * Created on the main thread during construction, so a posted refreshTask runs on the UI
     * thread; onDestroy removes pending posts.
     */
    public Handler handler = new Handler();
    /**
     * Slot 0 holds the weather request task and slot 1 the announcement request task; a later
     * request overwrites its slot.
     */
    public AsyncTask[] loaderTasks = new AsyncTask[2];
    /**
     * Built lazily by getAdsLoader and kept for the activity's lifetime, then released in
     * onDestroy.
     */
    public com.google.android.exoplayer2.ext.ima.ImaAdsLoader adsHelper;
    public DefaultTrackSelector trackSelector;
    public DefaultTrackSelector.Parameters trackParams;
    public MediaSourceFactory mediaSource;
    public DataSource.Factory dataSourceFactory;
    public Context context;
    public SharedPreferences prefs;
    public String weatherUrl = "";
    /**
     * True while an IMA ad is playing; it stops the preview click from opening the live TV screen.
     */
    public boolean adShowing = false;

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Builds a media item for the URL, adds an ad tag when ads are active, and starts it on the
     * existing player. initExoPlayer must have created the player, since it is used here without a
     * null check.
     */
    public final void prepareMedia(String currentUrl) {
        Uri uri = Uri.parse(currentUrl);
        // The MIME type comes from the URL. A path ending in .m3u8 gives the HLS type, while a .ts
        // URL matches no adaptive type and leaves the type null, so ExoPlayer detects the format
        // itself.
        String type = Util.getAdaptiveMimeTypeForContentType(Util.inferContentType(uri, null));

        MediaItem.Builder mediaItem = new MediaItem.Builder();
        MediaMetadata.Builder metadataBuilder;

        // Ads are added only when a config exists, showLogos is true, ads are enabled and the ad
        // tag URL is not empty. The ad listeners clear showLogos, so after an ad ends or fails,
        // later preparations skip the ad.
        if (MyApplication.getConfig() != null && AppHelper.showLogos &&
                MyApplication.getConfig().isAdsEnabled() &&
                MyApplication.getConfig().getAdTagUrl() != null &&
                !MyApplication.getConfig().getAdTagUrl().isEmpty()) {

            String adsUrl = UiUtils.buildAdTagUrl(context,
                    MyApplication.getConfig().getAdTagUrl());
            Uri adTagUri = Uri.parse(adsUrl);

            mediaItem.setUri(uri);
            mediaItem.setAdTagUri(adTagUri);
            metadataBuilder = new MediaMetadata.Builder();

        } else {
            mediaItem.setUri(uri);
            metadataBuilder = new MediaMetadata.Builder();
        }
        metadataBuilder.setTitle("com.example.streamapp");
        mediaItem.setMediaMetadata(metadataBuilder.build());
        mediaItem.setMimeType(type);

        // Passing true resets the position, so each call starts the new item from its default
        // start.
        player.setMediaItem(mediaItem.build(), true);
        player.prepare();
        player.setPlayWhenReady(true);
        // The activity receives player events, which drive the progress bar and error handling.
        player.addListener(this);
        playerView.hideController();
    }

    /**
     * Serves as the ads loader provider set in initExoPlayer. One ImaAdsLoader is built on the
     * first call and reused, and each call attaches it to the current player because releasePlayer
     * detaches it.
     */
    public final AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {
        if (adsHelper == null) {
            com.google.android.exoplayer2.ext.ima.ImaAdsLoader.Builder adsLoaderBuilder = new com.google.android.exoplayer2.ext.ima.ImaAdsLoader.Builder(this);
            adsLoaderBuilder.setAdErrorListener(new AdErrorEvent.AdErrorListener() {
                @Override
                public void onAdError(AdErrorEvent adErrorEvent) {
                    // A failed ad stops further ads. For a player setting other than exactly
                    // ExoPlayer, it also releases ExoPlayer and reposts refreshTask; with
                    // showLogos now false, the VLC branch is taken, so the stream continues in
                    // VLC.
                    AppHelper.showLogos = false;
                    adShowing = false;
                    if (!MyApplication.getInstance().getSettings().getPlayerType().equals("ExoPlayer")) {
                        releasePlayer();
                        handler.removeCallbacks(refreshTask);
                        handler.post(refreshTask);
                    }
                }
            });

            adsLoaderBuilder.setAdEventListener(new AdEvent.AdEventListener() {
                @Override
                public void onAdEvent(AdEvent adEvent) {
                    // Any ad event marks an ad as showing. A skip, the completion of all ads, or
                    // the ad becoming skippable clears the mark again.
                    adShowing = true;
                    AppHelper.showLogos = false;
                    if (adEvent.getType().equals(AdEvent.AdEventType.SKIPPED) ||
                            adEvent.getType().equals(AdEvent.AdEventType.ALL_ADS_COMPLETED) ||
                            adEvent.getType().equals(AdEvent.AdEventType.SKIPPABLE_STATE_CHANGED)) {
                        adShowing = false;
                        // Same hand-over to VLC as on an ad error, done only when the player
                        // setting is not exactly ExoPlayer.
                        if (!MyApplication.getInstance().getSettings().getPlayerType().equals("ExoPlayer")) {
                            releasePlayer();
                            handler.removeCallbacks(refreshTask);
                            handler.post(refreshTask);
                        }
                    }
                }
            });

            adsHelper = adsLoaderBuilder.build();
        }

        adsHelper.setPlayer(player);
        return adsHelper;
    }

    /**
     * Resolves the stream from the saved settings and starts it in the chosen player. It is posted
     * by onCreate's account load, by onStart and by the ad listeners.
     */
    @SuppressLint("StaticFieldLeak")
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            String lastStreamId = MyApplication.getInstance().getSettings().getLastStreamId();
            // When no last stream id is stored, currentUrl keeps its previous value, which starts
            // as an empty string.
            if (!lastStreamId.isEmpty()) {
                // An id containing http is taken as a full URL; any other id is built into a live
                // stream URL with the saved extension.
                if (lastStreamId.contains("http")) {
                    // direct stream url
                    currentUrl = lastStreamId;
                } else {
                    currentUrl = AppRestarter.buildStreamUrl(MainActivity.this, playlist, "live",
                            lastStreamId, MyApplication.getInstance().getSettings().getLastStreamExtension());
                }
            }
            // Uses contains here, so any player type naming ExoPlayer takes this branch, while the
            // ad listeners compare with equals.
            if (MyApplication.getInstance().getSettings().getPlayerType().contains("ExoPlayer")) {

                // Returns without playing when vlcPlayer is null, which is the case after
                // onDestroy.
                if (currentUrl == null ||
                        vlcPlayer == null) {
                    return;
                }
                // The unchanged URL is kept so P2P setup can fall back to it on failure.
                fallbackUrl = currentUrl;
                if (player != null && player.isPlaying()) {
                    player.stop();
                }
                // P2P is used only when the config flag is the string true (in any case), the user
                // setting allows it, the CDN can be used and the session has not disabled P2P.
                if (MyApplication.getConfig() != null && MyApplication.getConfig().getP2pEnabled() != null &&
                        MyApplication.getInstance().getSettings().isP2pEnabled() &&
                        MyApplication.canUseCdn() &&
                        MyApplication.getConfig().getP2pEnabled().equalsIgnoreCase("true") &&
                        !SessionHelper.p2pDisabled) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                // Rewrites a TS URL to its playlist form, so .../123.ts becomes
                                // .../123.m3u8; a URL without .ts is unchanged.
                                currentUrl = currentUrl.replace(".ts", ".m3u8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        // Runs on the main thread after the rewrite, so engine setup and the start
                        // of playback happen on the UI thread.
                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            try {
                                MyApplication.initCdnByte();
                                P2pEngine engine = P2pEngine.getInstance();
                                P2pEngine.getInstance().setSegmentIdGenerator(new SegmentIdGenerator() {
                                    @Override
                                    public String getSegmentId(long sn, String url) {
                                        // Returns the sequence number as a plain decimal string, so 4000
                                        // becomes "4000".
                                        return String.format("%d", sn);
                                    }
                                });
                                // The last path segment (123.m3u8 for .../live/123.m3u8) is passed
                                // with the URL to the engine, and the URL it returns is the one
                                // played.
                                String[] words = currentUrl.split("/");
                                String var = words[words.length - 1];
                                currentUrl = engine.parseStreamUrl(currentUrl, var);
                                engine.setListener(new P2pListener() {
                                    @Override
                                    public void onHttpDownloaded(long bytes) {
                                    }

                                    @Override
                                    public void onPeers(List<String> s) {
                                        if (!s.isEmpty()) {
                                            for (String ss : s) {
                                                Log.e(tag, "onPeers: s:" + ss);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onServerConnected(boolean connected) {
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any setup failure plays the URL saved in fallbackUrl, from
                                // before the .m3u8 rewrite.
                                currentUrl = fallbackUrl;
                            }
                            playExo(currentUrl);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    playExo(currentUrl);
                }
            } else {
                // In the VLC branch, ExoPlayer is still used when ads are configured, showLogos is
                // true and the config's ad interval is below the user's ads limit. An interval of
                // 2 with a limit of 3 plays through ExoPlayer so the ad can run, while 3 with a
                // limit of 3 goes to VLC.
                if (MyApplication.getConfig() != null && AppHelper.showLogos &&
                        MyApplication.getConfig().isAdsEnabled() &&
                        MyApplication.getConfig().getAdTagUrl() != null &&
                        !MyApplication.getConfig().getAdTagUrl().isEmpty() &&
                        (MyApplication.getConfig().getAdInterval() < MyApplication.getInstance().getSettings().getAdsLimit()) &&
                        !MyApplication.getInstance().getSettings().getPlayerType().equals("ExoPlayer")) {

                    playExo(currentUrl);
                } else {
                    playVlc(currentUrl);
                }
            }

        }
    };

    /**
     * Wires up the views, clock, menu and player choice, and starts the weather, announcement and
     * account loads; the first playback is posted only after the account load finishes.
     */
    @SuppressLint({"StaticFieldLeak", "SetTextI18n"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_main);
        context = this;
        dateText = findViewById(R.id.date_tv);
        timeText = findViewById(R.id.time_tv);
        dashboardGrid = findViewById(R.id.vg_dashboard);
        dashboardRecycler = findViewById(R.id.rv_dashboard);
        playerView = findViewById(R.id.simple_exoplayer);
        progressBar = findViewById(R.id.videoProgress);
        logoutIcon = findViewById(R.id.logout_iv);
        vlcPlayer = findViewById(R.id.vlc_player);
        playerLayout = findViewById(R.id.player_layout);
        bannerImage = findViewById(R.id.banner_image);
        announceTitle = findViewById(R.id.announce_title);
        announceDesc = findViewById(R.id.announce_des);
        cityText = findViewById(R.id.temp_city_name);
        tempText = findViewById(R.id.text_temp);
        weatherLayout = findViewById(R.id.weather_item);
        iconTemp = findViewById(R.id.icon_temp);

        AppRestarter.init(this);
        timeText.setText(AppRestarter.getTime() + "");
        dateText.setText(AppRestarter.getDate() + "");

        // Receives ACTION_TIME_TICK once registered in onStart, and reads the time and date again
        // on each tick.
        timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppRestarter.init(context);
                timeText.setText(AppRestarter.getTime() + "");
                dateText.setText(AppRestarter.getDate() + "");
            }
        };

        // Menu ids do not follow list order: catch-up has id 6 at position 5 and settings has id 5
        // at position 6, while onItemClick goes by position.
        menuItems = new ArrayList<>();
        MenuItem.MenuItemBuilder searchItem = new MenuItem.MenuItemBuilder();
        searchItem.setIcon(R.drawable.ic_search);
        searchItem.setTitle(getResources().getString(R.string.search));
        searchItem.setId(0);
        menuItems.add(searchItem.build());
        MenuItem.MenuItemBuilder liveTvItem = new MenuItem.MenuItemBuilder();
        liveTvItem.setIcon(R.drawable.ic_live_tv);
        liveTvItem.setTitle(getResources().getString(R.string.livetv));
        liveTvItem.setId(1);
        menuItems.add(liveTvItem.build());
        MenuItem.MenuItemBuilder epgItem = new MenuItem.MenuItemBuilder();
        epgItem.setIcon(R.drawable.ic_epg);
        epgItem.setTitle(getResources().getString(R.string.epg));
        epgItem.setId(2);
        menuItems.add(epgItem.build());
        MenuItem.MenuItemBuilder moviesItem = new MenuItem.MenuItemBuilder();
        moviesItem.setIcon(R.drawable.ic_movie);
        moviesItem.setTitle(getResources().getString(R.string.movies));
        moviesItem.setId(3);
        menuItems.add(moviesItem.build());
        MenuItem.MenuItemBuilder seriesItem = new MenuItem.MenuItemBuilder();
        seriesItem.setIcon(R.drawable.ic_series);
        seriesItem.setTitle(getResources().getString(R.string.series));
        seriesItem.setId(4);
        menuItems.add(seriesItem.build());
        MenuItem.MenuItemBuilder catchUpItem = new MenuItem.MenuItemBuilder();
        catchUpItem.setIcon(R.drawable.ic_catch_up);
        catchUpItem.setTitle(getResources().getString(R.string.str_catchup));
        catchUpItem.setId(6);
        menuItems.add(catchUpItem.build());
        MenuItem.MenuItemBuilder settingsItem = new MenuItem.MenuItemBuilder();
        settingsItem.setIcon(R.drawable.ic_setting);
        settingsItem.setTitle(getResources().getString(R.string.settings));
        settingsItem.setId(5);
        menuItems.add(settingsItem.build());

        // The same adapter serves either the leanback grid or a horizontal RecyclerView, chosen by
        // the TV-layout setting, and the unused view is hidden.
        dashAdapter = new RefreshMenuAdapter(MainActivity.this, "REQ_FOR_DASH", menuItems, this);

        if (MyApplication.getInstance().getSettings().isTvLayout()) {
            dashboardGrid.setVisibility(View.VISIBLE);
            dashboardRecycler.setVisibility(View.GONE);
            dashboardGrid.setAdapter(dashAdapter);
        } else {
            dashboardGrid.setVisibility(View.GONE);
            dashboardRecycler.setVisibility(View.VISIBLE);
            dashboardRecycler.setLayoutManager(new LinearLayoutManager(MainActivity.this, RecyclerView.HORIZONTAL, false));
            dashboardRecycler.setAdapter(dashAdapter);
        }

        fetchWeather();

        // A new screen has no account yet: onStart leaves playback to the load below (the flag is static).
        AppHelper.enabled = false;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Database and store reads run off the main thread. The active account is kept in
                // playlist for refreshTask and the EPG load.
                playlist = AppDatabase.getInstance(MainActivity.this)
                        .getFavoriteDao().getActiveAccount();
                String last_id = MyApplication.getInstance().getSettings()
                        .getLastStreamId();
                // A default is chosen only when no stream was saved. The first live channel's
                // category id is used to look up a channel, whose stream id and extension become
                // the saved stream.
                if (last_id.isEmpty() && last_id.equals("")) {
                    List<Channel> channels = FavoritesStore.getInstance(context)
                            .getChannels(playlist
                                    .getId(), false, "live");
                    if (channels != null && channels.size() > 0) {
                        Channel channelModel = FavoritesStore.getInstance(context)
                                .getChannel(playlist, channels.get(0).getCategoryId());
                        MyApplication.getInstance().getSettings().setLastStreamId(channelModel.getStreamId());
                        MyApplication.getInstance().getSettings().setLastStreamExtension(channelModel.getExtension());
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // From here on, onStart may post refreshTask itself; this post starts the first
                // playback.
                AppHelper.enabled = true;
                handler.post(refreshTask);
                String last_epg_update = MyApplication.getInstance().getSettings().getLastEpgUpdate();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                // The EPG is loaded when no last-update date is stored or it is not today.
                if (last_epg_update.isEmpty() || !last_epg_update.equals(simpleDateFormat.format(new Date()))) {
                    SessionHelper.loadEpg(context, playlist);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        fetchAnnouncements();

        playerLayout.requestFocus();
        database = AppDatabase.getInstance(this);

        // Only one player view is visible, chosen by whether the type setting contains ExoPlayer.
        if (MyApplication.getInstance().getSettings().getPlayerType().contains("ExoPlayer")) {
            vlcPlayer.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);
        } else {
            vlcPlayer.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.GONE);
        }

        playerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while an ad is showing, so the ad is not interrupted.
                if (!adShowing) {
                    Intent intent = new Intent(MainActivity.this, LiveTvActivity.class);
                    startActivity(intent);
                }
            }
        });

        logoutIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomDialogs.showRefreshDataWarning(MainActivity.this,
                        getResources().getString(R.string.str_logout_warning), new RefreshListener() {
                            @Override
                            public void onConfirm(Dialog dialog) {
                                // The session flag is cleared before the data is wiped in the
                                // background.
                                SessionHelper.sessionActive = false;
                                new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                            @Override
                            public void onCancel(Dialog dialog) {

                            }
                        });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending refreshTask posts and the banner timer are removed, so neither touches views or
        // players after the activity is destroyed.
        unregisterReceiver(timeReceiver);
        handler.removeCallbacks(refreshTask);
        if (announcementCallback.timer != null) announcementCallback.timer.cancel();
        if (player != null) {
            // releasePlayer detaches the ads loader, which is then released itself.
            releasePlayer();
            if (adsHelper != null) {
                adsHelper.release();
            }
        }
        if (vlcPlayer != null) {
            vlcPlayer.release();
            vlcPlayer = null;
        }
    }

    @Override
    public void onPause() {
        // Playback pauses while the screen is not in front, and the media stays prepared.
        super.onPause();
        pausePlayer();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // resumePlayer only sets playWhenReady. onStart, which follows onRestart, reposts
        // refreshTask to reload the stream stopped in onStop.
        resumePlayer();
        AppRestarter.init(this);
        timeText.setText(AppRestarter.getTime() + "");
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onResume() {
        super.onResume();
        AppRestarter.init(context);
        timeText.setText(AppRestarter.getTime() + "");
        dateText.setText(AppRestarter.getDate() + "");
        // cityChanged is a one-shot flag: it is reset with commit before the weather is fetched
        // for the stored city id.
        if (prefs.getBoolean("cityChanged", false)) {
            prefs.edit().putBoolean("cityChanged", false).commit();
            AppHelper.currentQuery = prefs.getString("cityId", AppHelper.currentQuery);
            fetchWeather();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // ACTION_TIME_TICK fires once a minute and updates the time and the date; both are also
        // refreshed in onResume.
        registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        // Skipped on the first start, because onCreate clears the flag until the account load
        // completes.
        if (AppHelper.enabled) {
            handler.post(refreshTask);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both players are stopped but not released, so they can be reused; refreshTask prepares
        // the stream again on the next start.
        if (player != null) {
            player.stop();
        }
        if (vlcPlayer != null) {
            vlcPlayer.stop();
        }
    }

    public final void fetchWeather() {
        // The stored city id replaces AppHelper.currentQuery, falling back to its current value.
        // An empty id hides the weather panel and sends no request.
        if ((AppHelper.currentQuery = prefs.getString("cityId", AppHelper.currentQuery)).isEmpty()) {
            weatherLayout.setVisibility(View.GONE);
        } else {
            weatherLayout.setVisibility(View.VISIBLE);
            // Imperial units mean the temperature arrives in Fahrenheit, and onSuccess converts it
            // to Celsius.
            weatherUrl = "https://api.openweathermap.org/" +
                    "data/2.5/weather?id=" + AppHelper.currentQuery
                    +
                    "&appid=" + getResources().getString(R.string.apiKey) +
                    "&units=imperial";
            loaderTasks[0] = new ApiRequestTask(context, ApiRequestTask.REQUEST_GET, weatherUrl,
                    null, weatherCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * After release the field is null, so initExoPlayer builds a new player, and the ads loader is
     * detached from the released one.
     */
    public final void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            if (adsHelper != null)
                adsHelper.setPlayer(null);
        }
    }

    /**
     * setPlayWhenReady(false) pauses without releasing the media, so resumePlayer can continue
     * from the same point.
     */
    public final void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        }
    }

    public final void resumePlayer() {
        if (player != null) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        }
    }

    public final void fetchAnnouncements() {
        // The response is handled by announcementCallback, which decodes and shows the feed.
        loaderTasks[1] = new ApiRequestTask(context, ApiRequestTask.REQUEST_GET, "https://panel.example/users/default/announcements.txt",
                null, announcementCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the player only when none exists; while one exists, this only switches visibility to
     * the ExoPlayer view.
     */
    public void initExoPlayer() {
        playerView.setVisibility(View.VISIBLE);
        vlcPlayer.setVisibility(View.GONE);
        if (player == null) {
            playerView.setBackgroundColor(Color.BLACK);
            trackSelector = new DefaultTrackSelector(this);
            trackParams = new DefaultTrackSelector.ParametersBuilder(this)
                    .build();
            trackSelector.setParameters(trackParams);
            RenderersFactory renderersFactory = AppHelper.createPlayer(this, true);
            dataSourceFactory = AppHelper.getDataSourceFactory(this, null);
            if (!MyApplication.getInstance().getSettings().getPlayerType().equals("ExoPlayer")) {
                vlcPlayer.setVisibility(View.GONE);
            }
            com.google.android.exoplayer2.source.DefaultMediaSourceFactory mediaSourceFactory;
            // The ads loader provider is attached only when ads are enabled and showLogos is true
            // at build time; later changes to showLogos do not alter an existing player.
            if (MyApplication.getConfig() != null && MyApplication.getConfig().isAdsEnabled() && AppHelper.showLogos) {
                mediaSourceFactory = new com.google.android.exoplayer2.source.DefaultMediaSourceFactory(dataSourceFactory);
                mediaSourceFactory.setAdsLoaderProvider((adsConfiguration) -> getAdsLoader(adsConfiguration));
            } else {
                mediaSourceFactory = new com.google.android.exoplayer2.source.DefaultMediaSourceFactory(dataSourceFactory);
            }
            // playerView supplies the overlay views in which ads are drawn.
            mediaSourceFactory.setAdViewProvider(playerView);
            mediaSource = mediaSourceFactory;
            SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(this, renderersFactory);
            builder.setMediaSourceFactory(mediaSource);
            builder.setTrackSelector(trackSelector);
            player = builder.build();
            playerView.setPlayer(player);
            playerView.hideController();
            // Lets the player view's retry action call preparePlayback.
            playerView.setPlaybackPreparer(this);
        }
    }

    /**
     * The progress bar stays visible until onPlayerStateChanged sees STATE_READY. A player is
     * created only while AppHelper.enabled is true; otherwise the existing one is used.
     */
    public final void playExo(String currentUrl) {

        progressBar.setVisibility(View.VISIBLE);
        if (AppHelper.enabled) {
            initExoPlayer();
        }
        prepareMedia(currentUrl);
    }

    /**
     * Plays the URL in the VLC view as live content; showVlcPlayer initializes the player only
     * while AppHelper.enabled is true.
     */
    public final void playVlc(String currentUrl) {
        playerView.setVisibility(View.GONE);
        vlcPlayer.setVisibility(View.VISIBLE);
        if (AppHelper.enabled) {
            showVlcPlayer();
        }
        vlcPlayer.setSource(Uri.parse(currentUrl), null, null);
        vlcPlayer.setLiveContent(true);
    }

    public final void showVlcPlayer() {
        playerView.setVisibility(View.GONE);
        vlcPlayer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        vlcPlayer.initPlayer(vlcPlayer, null);
        vlcPlayer.setLiveContent(true);
    }

    /**
     * Positions match the order of menuItems; a position outside 0..6 starts nothing.
     */
    @Override
    public void onItemClick(int position) {
        Intent intent;
        if (position == 0) {
            intent = new Intent(MainActivity.this, SearchActivity.class);
        } else if (position == 1) {
            intent = new Intent(MainActivity.this, LiveTvActivity.class);
        } else if (position == 2) {
            intent = new Intent(MainActivity.this, EPGActivity.class);
        } else if (position == 3) {
            intent = new Intent(MainActivity.this, VodListActivity.class);
        } else if (position == 4) {
            intent = new Intent(MainActivity.this, SeriesListActivity.class);
        } else if (position == 5) {
            intent = new Intent(MainActivity.this, CatchupActivity.class);
        } else if (position == 6) {
            intent = new Intent(MainActivity.this, SettingsActivityNew.class);
        } else {
            return;
        }
        startActivity(intent);
    }

    /**
     * 68 °F gives (68 − 32) × 5 / 9 = 20 °C. The arithmetic is in float, so fractions are kept
     * until onSuccess rounds.
     */
    public final float fahrenheitToCelsius(float fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    /**
     * Back never finishes the activity directly; the exit dialog asks first.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    public void showExitDialog() {
        final Dialog dialog = new Dialog(this, R.style.ThemeDialog);
        dialog.setContentView(R.layout.dialog_exit);
        TextView textExit = dialog.findViewById(R.id.text_exit);
        TextView btnYes = dialog.findViewById(R.id.btn_yes);
        TextView btnNo = dialog.findViewById(R.id.btn_no);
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
                finish();
            }
        });
        // The dialog is sized to fill the whole window.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The controller is hidden on every state change, so it does not stay on the preview.
        playerView.hideController();
        // The progress bar shows while buffering and hides when ready. Other states leave it as it is.
        if (playbackState == Player.STATE_BUFFERING) {
            progressBar.setVisibility(View.VISIBLE);
        } else if (playbackState == Player.STATE_READY) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPlaybackStateChanged(int value) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onRepeatModeChanged(int value) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {

    }

    @Override
    public void onPlayerError(com.google.android.exoplayer2.ExoPlaybackException error) {
        // For a behind-live-window or HTTP data source cause, playWhenReady is set to true again;
        // other errors only hide the controller.
        if (error instanceof com.google.android.exoplayer2.ExoPlaybackException &&
                error.getCause() instanceof com.google.android.exoplayer2.source.BehindLiveWindowException) {
            player.setPlayWhenReady(true);
        }
        if (error instanceof com.google.android.exoplayer2.ExoPlaybackException &&
                error.getCause() instanceof HttpDataSource.HttpDataSourceException) {
            player.setPlayWhenReady(true);
        }
        if (error instanceof com.google.android.exoplayer2.ExoPlaybackException &&
                error.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
            player.setPlayWhenReady(true);
        }
        playerView.hideController();
    }

    @Override
    public void onIsLoadingChanged(boolean value) {
        playerView.hideController();
    }

    /**
     * Called through setPlaybackPreparer; retry prepares the current item again after an error.
     */
    @Override
    public void preparePlayback() {
        player.retry();
    }

    /**
     * Created with this during construction, before any view exists; it reaches the views only
     * later, through the static getters below.
     */
    public AnnouncementBanner announcementCallback = new AnnouncementBanner(this);

    /**
     * Static accessors that AnnouncementBanner and AnnouncementTimer use to reach the banner
     * views.
     */
    public static TextView getAnnounceTitle(MainActivity activity) {
        return activity.announceTitle;
    }

    public static TextView getAnnounceDesc(MainActivity activity) {
        return activity.announceDesc;
    }

    public static ImageView getBannerImage(MainActivity activity) {
        return activity.bannerImage;
    }

    /**
     * The fields keep their previous values when a key is missing or parsing fails, so onSuccess
     * shows the last data received. Before the first response, iconCode and cityName are empty.
     */
    public ApiRequestTask.ApiCallback weatherCallback = new ApiRequestTask.ApiCallback() {
        // Starts as a new WeatherMain, so an onSuccess before any main object arrives reads that
        // instance's temperature.
        WeatherMain weather = new WeatherMain();

        String cityName = "";
        String iconCode = "";

        @Override
        public void onProgress(String progress, int loaderId) {

        }

        @Override
        public void onResponse(String response) {
            // Reads the city id again, so AppHelper.currentQuery reflects the stored value.
            AppHelper.currentQuery = prefs.getString("cityId", AppHelper.currentQuery);
            try {
                Gson gson = new Gson();
                JSONObject mainObject = new JSONObject(response);
                if (mainObject.has("weather")) {
                    // Only the first weather entry supplies the icon code. An empty array throws
                    // JSONException, and the remaining keys are then not read.
                    JSONArray weatherArray = mainObject.getJSONArray("weather");
                    String desArrObj = weatherArray.get(0).toString();
                    JSONObject weatherObj = new JSONObject(desArrObj);
                    iconCode = weatherObj.getString("icon");
                }
                if (mainObject.has("main")) {
                    String main = mainObject.getJSONObject("main").toString();
                    // Gson maps the main object onto a new WeatherMain, which replaces the
                    // previous one.
                    weather = gson.fromJson(main, WeatherMain.class);
                }
                if (mainObject.has("name")) {
                    cityName = mainObject.getString("name");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSuccess() {
            // The icon code from onResponse is placed between the image folder and .png, and
            // Picasso loads the image into the icon view.
            String imageUrl = "https://openweathermap.org/img/w/" + iconCode + ".png";
            Picasso.get().load(imageUrl).into(iconTemp);
            // The Fahrenheit value from the imperial request is converted and rounded, so 71.6 °F
            // gives 22 ℃.
            tempText.setText(Math.round(fahrenheitToCelsius(weather.getTemp())) + " ℃  ");
            cityText.setText(cityName);
        }

        @Override
        public void onStart() {

        }

        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }

        @Override
        public RequestBody getRequestBody() {
            return null;
        }
    };

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    /**
     * Signs out by wiping the stored accounts, channels, VOD, series, history and favorites in the
     * background, then clears the settings and opens the login screen.
     */
    @SuppressLint("StaticFieldLeak")
    public class LogoutTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // All tables are cleared off the main thread before onPostExecute touches the
            // settings.
            database.getFavoriteDao().clearAccounts();
            database.getFavoriteDao().clearChannels();
            database.getFavoriteDao().clearVod();
            database.getFavoriteDao().clearSeries();
            database.getFavoriteDao().clearHistory();
            database.getFavoriteDao().clearFavorites();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            MyApplication.getInstance().getSettings().clear();
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            // After the login screen is started, finishAffinity closes this activity and the ones
            // below it in the task that share its affinity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finishAffinity();
        }
    }
}
