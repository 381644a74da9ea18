/*
 * Runs a live TV screen that plays one channel full-screen while a slide-in side menu lists
 * categories and channels from a local store. onCreate sets up either ExoPlayer or the VLC view
 * and starts LoadChannelsTask, which reads the current account into connectionInfo and loads
 * categories and a channel list. It then either builds the menu or, when the stored update date is
 * not today, calls fetchLiveChannels. That refresh runs categoryCallback, then
 * FetchLiveStreamsTask, whose storeUserInfoIntoDB replaces the account's channel rows before a
 * follow-up task rebuilds the menu from them. Every play request goes through playRunnable on
 * mainHandler, which reads the last played stream from settings and picks ExoPlayer, the P2P
 * route, ads or VLC, while the menu opens on D-pad or swipe and hides after menuHideDelay, with
 * directions mirrored when the language code is "ar".
 */
package com.dorvobex.iptv.lite.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fof.android.vlcplayer.VLCPlayer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.p2p.core.segment.SegmentIdGenerator;
import p2p.proxy.core.config.P2pListener;
import proxy.mp4.P2pEngine;
import com.bumptech.glide.Glide;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import app.base.BaseActivity;
import app.tv.adapters.ChannelAdapter;
import app.tv.adapters.CategoryCountAdapter;
import app.util.AppHelper;
import app.util.AppRestarter;
import app.model.Account;
import app.model.Channel;
import app.model.ChannelWithEpg;
import app.model.EpgEvent;
import app.model.ListItem;
import app.model.MovieItem2;
import app.model.SeriesItem;
import app.model.StreamDto;
import app.util.PlayerUtils;
import app.util.UiUtils;
import app.ui.dialog.ApiRequestTask;
import app.ui.dialog.CustomDialogs;
import app.ui.dialog.DialogCallback;
import app.ui.dialog.HttpClientHolder;
import app.storage.FavoritesStore;
import app.event.WatchlistChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

/**
 * Acts as the ExoPlayer event listener, the player view's prepare handler and the channel
 * adapter's click and focus listener, so player state, retries and list interaction all arrive at
 * this one object and share its public fields.
 */
public class LiveTvActivity extends BaseActivity implements Player.EventListener, PlaybackPreparer, ChannelAdapter.ChannelListener {

    /**
     * Static so the static storeUserInfoIntoDB can fill it; rows are inserted and the list cleared
     * each time it reaches 5000, and whatever is left after the loop is inserted and cleared too.
     */
    public static List<Channel> channelBuffer = new ArrayList<>();
    /**
     * Read only in FetchLiveStreamsTask.onPostExecute, where false makes the account be saved
     * through AppHelper.saveAccount after a fetch.
     */
    public static boolean dataLoaded = false;
    public AppDatabase appDatabase;
    /**
     * Slot 0 holds the category request started by fetchLiveChannels, slot 1 the stream download
     * started from categoryCallback.onComplete.
     */
    public AsyncTask[] loaderTasks = new AsyncTask[2];
    public ConstraintLayout sideLayout, titleBarLayout, categoryLayout, channelInfoLayout;
    /**
     * The simple class name, used as the log tag and as a prefix for UiUtils.log keys.
     */
    public String tag = getClass().getSimpleName();
    /**
     * Bound to the main looper so playRunnable and hideMenuRunnable run on the UI thread;
     * removeCallbacks on this handler is what cancels a pending play or hide.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted only through scheduleMenuHide, so the menu closes menuHideDelay after the last focus
     * change or channel click.
     */
    public Runnable hideMenuRunnable = new Runnable() {
        @Override
        public void run() {
            hideSideMenu();
        }
    };
    @SuppressLint({"UseCompatLoadingForDrawables", "SetTextI18n", "StaticFieldLeak"})
    public Runnable playRunnable = new Runnable() {
        @Override
        public void run() {

            String url = MyApplication.getInstance().getSettings().getLastPlayedStreamId();
            // Values holding a full URL are played as stored; onChannelClick stores the direct
            // source whenever it contains "http". Anything else is treated as a stream id and
            // turned into a URL by AppRestarter.buildStreamUrl with the "live" type and the stream
            // format setting.
            if (url.contains("http")) {

                playUrl = url;
            } else if (connectionInfo == null) {
                // onResume can post this before LoadChannelsTask has read the account; that task
                // posts it again once it has, since nothing has played yet.
                return;
            } else {
                playUrl = AppRestarter.buildStreamUrl(LiveTvActivity.this, connectionInfo, "live", url, MyApplication.getInstance().getSettings().getStreamFormat());

            }


            // A live TV player setting that contains "ExoPlayer" takes this branch; otherwise the
            // ad rules in the else branch decide between ExoPlayer and VLC.
            if (MyApplication.getInstance().getSettings().getPlayerForLiveTv().contains("ExoPlayer")) {
                Map<String, String> headers = new HashMap<>();
                if (!TextUtils.isEmpty("PurpleP2P"))
                    headers.put("User-Agent", "PurpleP2P");
                UiUtils.log("play123_useragent", String.valueOf(headers));
                UiUtils.log("play123_url", String.valueOf(playUrl));

                // vlcPlayer is set to null in onDestroy, so a run on this path that fires after
                // the activity is destroyed stops here instead of touching released players.
                if (playUrl == null || vlcPlayer == null)
                    return;

                // currentUrl keeps the URL as built, before the P2P step rewrites playUrl, so the
                // engine setup can fall back to it if it throws.
                currentUrl = playUrl;
                // The running stream is stopped before a new item is prepared, so switching
                // channels does not overlap two streams.
                if (exoPlayer != null && exoPlayer.isPlaying())
                    exoPlayer.stop();

                // The P2P route needs a non-null config status equal to "true" ignoring case, the
                // P2P setting on, a device not flagged as low on memory, and AppHelper.autoPlay
                // false. The null check sits before equalsIgnoreCase in the chain, so that call is
                // not made on a null status.
                if (MyApplication.getConfig().getP2pStatus() != null && MyApplication.getInstance().getSettings().isP2pEnable() && !MyApplication.isLowMemoryDevice() && MyApplication.getConfig().getP2pStatus().equalsIgnoreCase("true") && !AppHelper.autoPlay) {

                    // Route the stream through the P2P engine before playing it
                    @SuppressLint("StaticFieldLeak")
                    AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {


                            try {
                                // The ".ts" extension becomes ".m3u8", e.g. ".../live/123.ts"
                                // turns into ".../live/123.m3u8", so the engine is handed a
                                // playlist URL.
                                playUrl = playUrl.replace(".ts", ".m3u8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void unused) {
                            super.onPostExecute(unused);

                            try {
                                // Called on each P2P play before P2pEngine.getInstance() is used.
                                MyApplication.initCdnByte();

                                P2pEngine engine = P2pEngine.getInstance();

                                // Segment ids are the numeric id printed in decimal, with the URL
                                // ignored; an id of 42 yields "42".
                                P2pEngine.getInstance().setSegmentIdGenerator(new SegmentIdGenerator() {
                                    @Override
                                    public String getSegmentId(long id, String url) {
                                        return String.format("%d", id);
                                    }
                                });

                                // The last path segment serves as the stream key: for
                                // ".../123.m3u8" url_id is "123.m3u8", and the URL returned by
                                // parseStreamUrl replaces playUrl.
                                String sp[] = playUrl.split("/");

                                String url_id = sp[sp.length - 1];
                                playUrl = engine.parseStreamUrl(playUrl, url_id);


                                engine.setListener(new P2pListener() {

                                    @SuppressLint("SetTextI18n")
                                    @Override
                                    public void onPeers(List<String> peers) {
                                        // An empty peer list adds nothing; one peer uses the
                                        // singular string and two or more the plural, each
                                        // followed by " : " and the count, appended to p2pText.
                                        if (!peers.isEmpty()) {
                                            if (peers.size() > 1)
                                                p2pText.append(getResources().getString(R.string.peers_string) + " : " + peers.size());
                                            else
                                                p2pText.append(getResources().getString(R.string.peer_string) + " : " + peers.size());

                                            for (String peer : peers) {

                                            }
                                        }
                                    }

                                    @Override
                                    public void onHttpDownloaded(long totalDownload) {
                                        // The engine's running HTTP byte total is written to
                                        // settings through saveLastWatchedTimeInstance.
                                        saveLastWatchedTimeInstance(totalDownload);
                                    }

                                    @Override
                                    public void onServerConnected(boolean connected) {

                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any failure in the engine setup falls back to currentUrl, the
                                // URL before the .ts to .m3u8 swap, so playback still starts
                                // without the engine.
                                playUrl = currentUrl;
                            }
                            // Runs on both paths: after success with the engine URL and after a
                            // failure with the fallback.
                            startPlayback(playUrl);

                        }
                    };

                    myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Returning here keeps the direct startPlayback below from also running while
                    // the task is pending.
                    return;
                }
                startPlayback(playUrl);
            } else {
                // For a non-ExoPlayer setting, ExoPlayer is still used when ads are enabled, the
                // ad tag is non-empty and the play count exceeds the ad limit: with a limit of 3,
                // a count of 4 plays through ExoPlayer with ads and a count of 3 goes to VLC. The
                // ad listeners in getAdsLoader move playback back to VLC afterwards.
                if (MyApplication.getConfig() != null && MyApplication.getConfig().isAdEnabled()
                        && MyApplication.getConfig().getAdTagUrl() != null && !MyApplication.getConfig().getAdTagUrl().isEmpty()
                        && MyApplication.getConfig().getAdLimit() < MyApplication.getInstance().getSettings().getPlayCount() && !MyApplication.getInstance().getSettings().getPlayerForLiveTv().equals("ExoPlayer")) {
                    startPlayback(playUrl);

                } else {
                    startVlcPlayback(playUrl);

                }
            }


        }
    };
    /**
     * Channel picked by the load tasks, either the last played one or the first of the fallback
     * category; its category name and id feed the header and the category adapter.
     */
    public Channel selectedChannel;
    public ChannelAdapter channelAdapter;
    public CategoryCountAdapter categoryAdapter;
    /**
     * Filled by updateEpgDisplay with the current programme and the next two.
     */
    public TextView currentEpgTime, currentEpgName, currentEpgDescription, nextEpgTime, nextEpgName, secNextEpgTime, secNextEpgName, noEpgText, noChannelText;
    public LinearLayout epgDetailsLayout;
    public ProgressBar epgProgress;
    /**
     * Its only runnable is removed from it in onStop.
     */
    public Handler hintHandler = new Handler();
    public Runnable hintRunnable = new Runnable() {
        @Override
        public void run() {

            indicatorView.setBackground(getResources().getDrawable(R.drawable.indicater_bg));


        }
    };

    /**
     * Leanback grids for one layout and plain RecyclerViews for the other; only one of each pair
     * is visible at a time.
     */
    public VerticalGridView rcvchannel, rcvCategory;
    public RecyclerView rcvCategory1, rcvchannel1;
    public TextView categoryTxt;
    /**
     * Channel list for the shown category, replaced wholesale on background threads by the load
     * tasks and loadChannelsByCategory, and searched by name in findCurrentChannel.
     */
    public List<ChannelWithEpg> channelArrayList;
    /**
     * Formats EPG start and end times in updateEpgDisplay.
     */
    public SimpleDateFormat timeFormat;
    public ProgressDialog progressDialog;
    /**
     * Written when a locked channel is unlocked and played.
     */
    public int selectedPosition;
    public TextView channelCategoryName, channelName;
    /**
     * Touch x positions recorded by dispatchTouchEvent to measure horizontal swipes.
     */
    public float xDown, xUp;
    /**
     * Milliseconds; 10000 gives ten seconds.
     */
    public int menuHideDelay = 10000;
    /**
     * Starts empty; LoadChannelsTask posts playRunnable only while it is still empty, which means
     * nothing has played since the activity was created.
     */
    public String playUrl = "";
    public StyledPlayerView playerView;
    public SimpleExoPlayer exoPlayer;
    public VLCPlayer vlcPlayer;
    public DefaultTrackSelector trackSelector;
    public DefaultTrackSelector.Parameters trackSelectorParameters;
    public DataSource.Factory dataSourceFactory;
    public ImaAdsLoader adsLoader;
    public MediaSourceFactory mediaSourceFactory;
    public Context context;
    public ChannelWithEpg currentChannel;
    /**
     * All start at -1. channelPosition is set by findCurrentChannel, 0 when nothing matches; the
     * two focus positions come from the grid selection listeners and are read on D-pad up.
     */
    public int channelPosition = -1, categoryFocusPosition = -1, channelFocusPosition = -1;

    public Account connectionInfo;
    public String currentUrl = "";    // To track the current URL for retries
    public ImageView menuHintImage;
    /**
     * Set by the channel and category focus callbacks; together with the focus positions they
     * decide whether D-pad up on the first row moves focus to the back arrow.
     */
    public boolean categoryFocused = false, channelFocused = false;
    /**
     * Name of the category whose channels are listed; onEvent compares it with "Favourites" before
     * removing rows.
     */
    public String category = "";
    /**
     * Row of the last played category in categories, -1 when it is not found.
     */
    public int cateIndex = -1;
    public ImageView backArrow;
    public TextView titleText;
    /**
     * Set on every ad event and cleared when an ad is skipped, finished or becomes skippable;
     * while it is true, showSideMenu only hides the hint image.
     */
    public boolean adShowing = false;
    public View indicatorView;
    public TextView p2pText;
    public ProgressBar loadingSpinner;

    /**
     * Each call restarts the auto-hide timer. menuHideDelay holds 10000 ms, so the menu hides 10 seconds
     * after the last interaction. Removing the callback first keeps at most one hide pending.
     */
    public final void scheduleMenuHide() {
        mainHandler.removeCallbacks(hideMenuRunnable);
        mainHandler.postDelayed(hideMenuRunnable, menuHideDelay);
    }

    /**
     * setPlayWhenReady(false) keeps the item prepared so resetPlayback can resume it; the VLC view
     * is not paused here and is stopped later in onStop.
     */
    public final void pausePlayback() {
        if (exoPlayer != null) {
            // Pause the player
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.getPlaybackState();
        }
    }

    /**
     * Called from onRestart; ExoPlayer starts playing again as soon as it is ready.
     */
    public final void resetPlayback() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.getPlaybackState();
        }
    }

    @SuppressLint({"StaticFieldLeak", "ClickableViewAccessibility"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up before the player setup and before LoadChannelsTask starts, because
        // that task's onPostExecute reads them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_tv);
        context = this;

        appDatabase = AppDatabase.getInstance(this);
        p2pText = findViewById(R.id.txt_p2p);
        menuHintImage = findViewById(R.id.iv_showmenuhint);
        indicatorView = findViewById(R.id.view_indicator);
        playerView = findViewById(R.id.playerView);

        sideLayout = findViewById(R.id.side_layout);
        ConstraintLayout playerLayout = findViewById(R.id.player_layout);
        loadingSpinner = findViewById(R.id.spinnerVideoDetails);
        rcvchannel = findViewById(R.id.vg_livetvList);
        rcvchannel1 = findViewById(R.id.rcy_livetvList);
        ProgressBar progbarloading = findViewById(R.id.progressBarLoadingRecite);
        rcvCategory = findViewById(R.id.vg_sidebar);
        rcvCategory1 = findViewById(R.id.side_recyclerView);
        backArrow = findViewById(R.id.image_backArrow);
        titleText = findViewById(R.id.title_tv);
        titleBarLayout = findViewById(R.id.titlebar_layout);
        channelCategoryName = findViewById(R.id.channel_category_name);
        categoryTxt = findViewById(R.id.category_tv);
        categoryLayout = findViewById(R.id.category_layout);
        channelName = findViewById(R.id.live_classic_channel_name);
        epgDetailsLayout = findViewById(R.id.ll_epg_details);
        currentEpgTime = findViewById(R.id.live_classic_current_epg_time);
        currentEpgName = findViewById(R.id.live_classic_current_epg_name);
        currentEpgDescription = findViewById(R.id.live_classic_current_epg_description);
        epgProgress = findViewById(R.id.live_classic_epg_progress);
        nextEpgTime = findViewById(R.id.live_classic_next_epg_time);
        nextEpgName = findViewById(R.id.live_classic_next_epg_name);
        secNextEpgTime = findViewById(R.id.live_classic_sec_next_epg_time);
        secNextEpgName = findViewById(R.id.live_classic_sec_next_epg_name);
        noEpgText = findViewById(R.id.live_classic_no_epg);
        noChannelText = findViewById(R.id.live_no_channel);
        channelInfoLayout = findViewById(R.id.channel_info_layout);

        getSharedPreferences("com.dorvobex.iptv.lite", 0);
        vlcPlayer = findViewById(R.id.vlc_player);
        timeFormat = AppRestarter.createDateFormat(context);


        // Mirrors the choice in playRunnable: ExoPlayer is built when the setting names it or when
        // ads are due, for example an ad limit of 2 with a play count of 3. Otherwise VLC is set
        // up for live content and the spinner hidden, since only the ExoPlayer path shows it.
        if (MyApplication.getInstance().getSettings().getPlayerForLiveTv().contains("ExoPlayer") || (MyApplication.getConfig() != null && MyApplication.getConfig().getAdTagUrl() != null && !MyApplication.getConfig().getAdTagUrl().isEmpty() && MyApplication.getConfig().isAdEnabled()
                && MyApplication.getConfig().getAdLimit() < MyApplication.getInstance().getSettings().getPlayCount())) {
            vlcPlayer.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);

            initPlayer();
        } else {
            vlcPlayer.initPlayer(vlcPlayer, null);
            vlcPlayer.setLiveContent(true);
            loadingSpinner.setVisibility(View.GONE);
        }

        // The leanback grids are shown when isWantedLayout is true, the plain RecyclerViews
        // otherwise; the load tasks later attach adapters to the same pair.
        if (MyApplication.getInstance().getSettings().isWantedLayout()) {

            if (rcvCategory.getVisibility() == View.GONE) {
                rcvCategory.setVisibility(View.VISIBLE);
                rcvCategory1.setVisibility(View.GONE);
            }
            if (rcvchannel.getVisibility() == View.GONE) {
                rcvchannel.setVisibility(View.VISIBLE);
                rcvchannel1.setVisibility(View.GONE);
            }

        } else {

            if (rcvCategory1.getVisibility() == View.GONE) {
                rcvCategory1.setVisibility(View.VISIBLE);
                rcvCategory.setVisibility(View.GONE);
            }
            if (rcvchannel1.getVisibility() == View.GONE) {
                rcvchannel.setVisibility(View.GONE);
                rcvchannel1.setVisibility(View.VISIBLE);
            }


        }
        // Runs on the thread pool so it does not wait behind other AsyncTasks on the default
        // serial executor.
        LoadChannelsTask loadChannelsTask = new LoadChannelsTask();
        loadChannelsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        titleText.setText(R.string.livetv);


        // Routed through onBackPressed so the arrow first closes an open menu and only then offers
        // the exit dialog.
        backArrow.setOnClickListener(v -> onBackPressed());


    }

    @Override
    public void onStart() {
        super.onStart();
        // Watchlist events are received only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // A queued play request is dropped so nothing starts while the activity is stopped.
        // onResume posts it again, for ExoPlayer or VLC.
        mainHandler.removeCallbacks(playRunnable);
        hintHandler.removeCallbacks(hintRunnable);
        // Both players stop while the activity is not visible; onResume posts playRunnable to
        // rebuild and restart the stream.
        if (exoPlayer != null)
            exoPlayer.stop();

        if (vlcPlayer != null) {
            vlcPlayer.stop();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        resetPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // vlcPlayer is assigned in onCreate and nulled only in onDestroy, so this posts a play
        // request on each resume.
        if (exoPlayer != null || vlcPlayer != null) {

            // Removing before posting keeps only one play request queued. The VLC path is
            // restarted here too.
            mainHandler.removeCallbacks(playRunnable);
            mainHandler.post(playRunnable);

        }
    }

    /**
     * Category rows from the store, each cast to Channel where read; row 1 is treated as
     * favourites in onEvent.
     */
    public ArrayList<ListItem> categories;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // VLC is released and nulled first, which also makes a late playRunnable on the ExoPlayer
        // path return at its null check.
        if (vlcPlayer != null) {
            vlcPlayer.release();
            vlcPlayer = null;
        }
        // releasePlayer detaches the ads loader from ExoPlayer before the loader itself is
        // released below.
        releasePlayer();
        if (adsLoader != null) {
            adsLoader.release();
        }
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WatchlistChangedEvent event) {
        if (event != null && event.getPosition() != -1 && categoryAdapter != null) {
            // index 1 of the category list holds the favourites category
            if (event.isAdded()) {
                ((Channel) categories.get(1)).setChannelCount(((Channel) categories.get(1)).getChannelCount() + 1);
            } else if (((Channel) categories.get(1)).getChannelCount() != 0) {
                ((Channel) categories.get(1)).setChannelCount(((Channel) categories.get(1)).getChannelCount() - 1);
                if (category.equals("Favourites")) {
                    channelArrayList.remove(event.getPosition());
                    channelAdapter.notifyItemRemoved(event.getPosition());
                    channelAdapter.notifyItemRangeRemoved(event.getPosition(), channelArrayList.size());
                    channelAdapter.notifyDataSetChanged();
                    // When the last favourite goes, the lists and EPG are hidden, the empty text
                    // shown, and focus moved to the visible category list so the D-pad still has a
                    // target.
                    if (channelAdapter.getItemCount() == 0) {
                        noChannelText.setVisibility(View.VISIBLE);
                        rcvchannel.setVisibility(View.GONE);
                        rcvchannel1.setVisibility(View.GONE);
                        epgDetailsLayout.setVisibility(View.GONE);
                        noEpgText.setVisibility(View.GONE);
                        channelName.setVisibility(View.GONE);
                        (rcvCategory.getVisibility() == View.VISIBLE ? rcvCategory : rcvCategory1).requestFocus();
                    }
                }
            }
            categoryAdapter.notifyItemChanged(1);
            categoryAdapter.notifyItemChanged(1, categories);
        }
    }

    /**
     * Stores today's date as two-digit day, English short month name and four-digit year.
     * LoadChannelsTask builds today's string the same way with Locale.US, so the two match on any
     * device locale and a second open on the same day skips the fetch.
     */
    public final void onFinish() {
        if (calendar == null)
            calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        String strDate = formatter.format(calendar.getTime());
        Log.e(tag, "onFinish: date:" + strDate);
        MyApplication.getInstance().getSettings().setLastChannelUpdateDate(strDate);
    }

    /**
     * Receives the P2P engine's HTTP download total and stores it in settings.
     */
    public final void saveLastWatchedTimeInstance(long totalDownload) {
        MyApplication.getInstance().getSettings().setTotalHttpDownload(totalDownload);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {


        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xDown = ev.getX();
                break;

            case MotionEvent.ACTION_UP:
                xUp = ev.getX();

                float swipeDistance = xUp - xDown;

                if (Math.abs(swipeDistance) > 150) {
                    if (MyApplication.getInstance().getSettings().getLanguageCode().equalsIgnoreCase("ar")) {
                        if (swipeDistance < 0) {
                            if (sideLayout.getVisibility() != View.VISIBLE)
                                showSideMenu();
                        } else if (swipeDistance > 0) {
                            if (sideLayout.getVisibility() != View.GONE)
                                hideSideMenu();
                        }
                    } else {
                        if (swipeDistance < 0) {
                            if (sideLayout.getVisibility() != View.GONE)
                                hideSideMenu();
                        } else if (swipeDistance > 0) {
                            if (sideLayout.getVisibility() != View.VISIBLE)
                                showSideMenu();
                        }
                    }


                }


                break;

        }
        return super.dispatchTouchEvent(ev);

    }

    public HashMap<String, String> categoryMap;
    /**
     * Request and response handler for the category call; its onComplete starts the stream
     * download, so the two requests do not overlap.
     */
    public ApiRequestTask.ApiCallback categoryCallback = new ApiRequestTask.ApiCallback() {
        @Override
        public RequestBody getRequestBody() {
            // The form carries the account's username and password plus action
            // get_live_categories.
            MultipartBody.Builder formBuilder = new MultipartBody.Builder();
            formBuilder.setType(MultipartBody.FORM);

            formBuilder.addFormDataPart("username", connectionInfo.getUsername());
            formBuilder.addFormDataPart("password", connectionInfo.getPassword());
            formBuilder.addFormDataPart("action", "get_live_categories");


            return formBuilder.build();
        }

        @Override
        public void onResponse(String responseBody) {

            // A fresh map per response, so categories from an earlier refresh are not carried
            // over.
            categoryMap = new HashMap<String, String>();

            try {
                JSONArray jsonArray = new JSONArray(responseBody);
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String category_id = jsonObject.getString("category_id");
                    String category_name = jsonObject.getString("category_name");

                    // The array position is appended after an underscore, e.g. "Sports" at
                    // position 4 becomes "Sports_4". storeUserInfoIntoDB splits at the last
                    // underscore, so "Kids_TV_2" still yields name "Kids_TV" and index 2.
                    category_name = category_name + "_" + i;
                    // A repeated category_id keeps the later entry.
                    categoryMap.put(category_id, category_name);


                }

            } catch (JSONException e) {
                // A malformed element ends parsing; entries added before it remain in the map.
                e.printStackTrace();
                UiUtils.log(tag + "live_category_ee", String.valueOf(e));
            }
        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onError(String errorMessage, int responseCode) {
            UiUtils.showToast(context, errorMessage);
        }

        @Override
        public void onComplete() {
            // Streams are fetched only after the category request finishes, because each stream
            // row takes its category name and index from this map. If onResponse never ran,
            // categoryMap is still null and the streams are stored without category names.
            String serverUrl = connectionInfo.getServerUrl() + "/player_api.php";
            UiUtils.log(tag + "hashMap", String.valueOf(categoryMap));
            loaderTasks[1] = new FetchLiveStreamsTask(categoryMap).execute(serverUrl);
            UiUtils.log(tag + "live_category_success", String.valueOf(serverUrl));


        }

        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }
    };

    /**
     * Only Channel items change; anything else passes through untouched. The category id and name
     * both become "Uncategorised" with index 10000.
     */
    public static void markUncategorised(ListItem listItem) {
        if (listItem instanceof Channel) {
            Channel channel = (Channel) listItem;
            channel.setCategoryId("Uncategorised");
            channel.setCategoryName("Uncategorised");
            channel.setCategoryIndex(10000);
        }
    }

    /**
     * Collects names of this account's favourite channels, movies and series; entries for another
     * account or of any other type are skipped. Names, not ids, are returned because
     * storeUserInfoIntoDB matches freshly imported rows by name.
     */
    public static ArrayList<String> getPreviousFavourites(Context context, Account connectionInfo) {
        ArrayList<String> names = new ArrayList<>();
        List<ListItem> favouriteList = FavoritesStore.getInstance(context).getFavourites(connectionInfo.getId());
        UiUtils.log("previouslyFavourite123_favouriteList", String.valueOf(favouriteList.size()));
        if (favouriteList != null && !favouriteList.isEmpty()) {
            for (int i = 0; i < favouriteList.size(); i++) {
                ListItem listItem = favouriteList.get(i);
                UiUtils.log("previouslyFavourite123_baseModel", String.valueOf(listItem));
                String name;
                if (listItem instanceof ChannelWithEpg) {
                    ChannelWithEpg channel = (ChannelWithEpg) listItem;
                    if (channel.getChannel().getAccountId() != connectionInfo.getId()) {
                        continue;
                    }
                    name = channel.getChannel().getName();
                } else if (listItem instanceof MovieItem2) {
                    MovieItem2 movie = (MovieItem2) listItem;
                    if (movie.getAccountId() != connectionInfo.getId()) {
                        continue;
                    }
                    name = movie.getName();
                } else {
                    if (!(listItem instanceof SeriesItem)) {
                        continue;
                    }
                    SeriesItem series = (SeriesItem) listItem;
                    if (series.getAccountId() != connectionInfo.getId()) {
                        continue;
                    }
                    name = series.getName();
                }
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Same walk as getPreviousFavourites over the recent items for the given filter;
     * storeUserInfoIntoDB passes "" for live channels.
     */
    public static ArrayList<String> getPreviousItems(String filter, Context context, Account connectionInfo) {
        ArrayList<String> names = new ArrayList<>();
        List<ListItem> itemList = FavoritesStore.getInstance(context).getRecentItems(connectionInfo.getId(), filter);
        UiUtils.log("previouslyFavourite123_connectionInfoModel", String.valueOf(connectionInfo));
        UiUtils.log("previouslyFavourite123_favouriteList", String.valueOf(itemList.size()));
        if (itemList != null && !itemList.isEmpty()) {
            for (int i = 0; i < itemList.size(); i++) {
                ListItem listItem = itemList.get(i);
                UiUtils.log("previouslyFavourite123_baseModel", String.valueOf(listItem));
                String name;
                if (listItem instanceof ChannelWithEpg) {
                    ChannelWithEpg channel = (ChannelWithEpg) listItem;
                    if (channel.getChannel().getAccountId() != connectionInfo.getId()) {
                        continue;
                    }
                    name = channel.getChannel().getName();
                } else if (listItem instanceof MovieItem2) {
                    MovieItem2 movie = (MovieItem2) listItem;
                    if (movie.getAccountId() != connectionInfo.getId()) {
                        continue;
                    }
                    name = movie.getName();
                } else {
                    if (!(listItem instanceof SeriesItem)) {
                        continue;
                    }
                    SeriesItem series = (SeriesItem) listItem;
                    if (series.getAccountId() != connectionInfo.getId()) {
                        continue;
                    }
                    name = series.getName();
                }
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Returns the names of this account's parentally locked channels of the given stream type
     * ("" for live channels), so that a refresh can lock the fresh rows again by name.
     */
    public static ArrayList<String> getParentalLockedNames(String streamType, Context context, Account connectionInfo) {
        ArrayList<String> names = new ArrayList<>();
        // A streamType of "" is mapped to "live" before the store query.
        for (Channel channel : FavoritesStore.getInstance(context).getLiveChannels(connectionInfo.getId(), false, streamType.isEmpty() ? "live" : streamType)) {
            if (channel.isLocked()) {
                names.add(channel.getName());
            }
        }
        return names;
    }

    /**
     * Imports the JSON stream array for one account. Favourite and recent names are read before
     * deleteChannels runs, so the flags can be set again on the new rows by name.
     */
    public static void storeUserInfoIntoDB(String responseBody, Context context, Account connectionInfo, String streamType, String logTag, HashMap<String, String> categoryMap) {
        ArrayList<String> favouriteNames = getPreviousFavourites(context, connectionInfo);
        ArrayList<String> recentNames = getPreviousItems("", context, connectionInfo);
        // From here on the account's channel rows are replaced. An exception below ends the import,
        // leaves only the rows already inserted and is passed on, so the fetch fails.
        FavoritesStore.getInstance(context).deleteChannels(connectionInfo.getId());
        try {
            // Jackson reads the whole response as a StreamDto array; a body that is not a JSON
            // array throws and ends the import.
            byte[] bytes = responseBody.getBytes(StandardCharsets.UTF_8);
            for (StreamDto stream : new ObjectMapper().readValue(bytes, StreamDto[].class)) {
                Channel item = new Channel();
                item.setAccountId(connectionInfo.getId());
                // num is taken as any Number and narrowed to long, so 17 and 17.0 both give id 17.
                item.setId(((Number) stream.getNum()).longValue());
                item.setStreamId(AppHelper.valueToString(stream.getStreamId()));
                // A stream type that converts to null leaves the item's type unset.
                if (AppHelper.valueToString(stream.getStreamType()) != null) {
                    // created_live streams are stored as plain live streams
                    item.setStreamType(AppHelper.valueToString(stream.getStreamType()).equals("created_live") ? "live" : AppHelper.valueToString(stream.getStreamType()));
                }
                item.setIcon(AppHelper.valueToString(stream.getStreamIcon()));
                item.setEpgChannelId(AppHelper.valueToString(stream.getEpgChannelId()));
                item.setName(AppHelper.valueToString(stream.getName()));
                // The direct source is the stream id, so onChannelClick stores the stream id
                // unless that id itself contains "http".
                item.setDirectSource(AppHelper.valueToString(item.getStreamId()));
                // Without a category id the item keeps no category. A String id and a non-String
                // id (e.g. 12, turned into "12") are looked up in categoryMap alike; a null map
                // leaves only the raw id, with no name or index.
                if (stream.getCategoryId() != null) {
                    Object categoryValue = stream.getCategoryId();
                    String categoryId = String.valueOf(categoryValue);
                    int index;
                    if (categoryValue instanceof String) {
                        item.setCategoryId(AppHelper.valueToString(stream.getCategoryId()));
                        if (categoryMap != null) {
                            String name = categoryMap.get(item.getCategoryId());
                            // An id missing from the map, or a name without an underscore, marks
                            // the item uncategorised.
                            if (name == null || !name.contains("_")) {
                                markUncategorised(item);
                            } else {
                                String categoryName = name.substring(0, name.lastIndexOf("_"));
                                UiUtils.log("category123_category_name", categoryName);
                                // The suffix after the last underscore is the position that
                                // categoryCallback appended, e.g. "News_7" gives index 7.
                                index = Integer.parseInt(name.substring(name.lastIndexOf("_") + 1));
                                UiUtils.log("category123_default_category_index", String.valueOf(index));
                                item.setCategoryName(categoryName);
                                item.setCategoryIndex(index);
                            }
                        }
                    } else if (categoryId.equals("")) {
                        markUncategorised(item);
                    } else {
                        item.setCategoryId(categoryId);
                        if (categoryMap != null) {
                            String name = categoryMap.get(item.getCategoryId());
                            if (name == null || !name.contains("_")) {
                                markUncategorised(item);
                            } else {
                                String categoryName = name.substring(0, name.lastIndexOf("_"));
                                UiUtils.log("category123_category_name", categoryName);
                                index = Integer.parseInt(name.substring(name.lastIndexOf("_") + 1));
                                UiUtils.log("category123_default_category_index", String.valueOf(index));
                                item.setCategoryName(categoryName);
                                item.setCategoryIndex(index);
                            }
                        }
                    }
                }
                if (stream.getPosterUrl() != null) {
                    item.setPosterUrl(AppHelper.valueToString(stream.getPosterUrl()));
                }
                if (stream.getAdded() != null) {
                    item.setAdded(AppHelper.valueToString(stream.getAdded()));
                }
                if (stream.getCustomSid() != null) {
                    item.setCustomSid(AppHelper.valueToString(stream.getCustomSid()));
                }
                if (stream.getTvArchiveDuration() != null) {
                    item.setTvArchiveDuration(AppHelper.valueToString(stream.getTvArchiveDuration()));
                }
                UiUtils.log("previouslyFavourite123_getName", String.valueOf(item.getName()));
                // Matching is by name, so each imported channel sharing a favourite's name is
                // marked favourite.
                if (favouriteNames != null && favouriteNames.size() > 0 && favouriteNames.contains(item.getName())) {
                    UiUtils.log("previouslyFavourite123_getName", "iffff");
                    item.setFavourite(true);
                } else {
                    item.setFavourite(false);
                }
                // Selection and playing flags start false on each fresh import.
                item.setSelected(false);
                item.setPlaying(false);
                if (recentNames != null && recentNames.size() > 0 && recentNames.contains(item.getName())) {
                    UiUtils.log("previouslyFavourite123_getName", "iffff");
                    item.setRecent(true);
                } else {
                    item.setRecent(false);
                }
                channelBuffer.add(item);
                // insert in batches of 5000
                if (channelBuffer.size() == 5000) {
                    FavoritesStore.getInstance(context).insertChannels(channelBuffer);
                    channelBuffer.clear();
                }
            }
            // With 12345 streams the loop inserts two batches of 5000 and this inserts the last
            // 2345; an empty response inserts nothing.
            List<Channel> remaining = channelBuffer;
            if (remaining != null && !remaining.isEmpty()) {
                FavoritesStore.getInstance(context).insertChannels(channelBuffer);
                channelBuffer.clear();
            }
            // The account's last-updated time is written only after every batch is inserted.
            AppDatabase.getInstance(context).accountDao().setLastUpdated(System.currentTimeMillis(), connectionInfo.getId());
            if (favouriteNames != null) {
                favouriteNames.clear();
            }
            if (recentNames != null) {
                recentNames.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapping in RuntimeException lets FetchLiveStreamsTask's catch turn any import
            // failure into status 0 and an error toast.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onBackPressed() {
        if (sideLayout.getVisibility() == View.VISIBLE) {
            hideSideMenu();


        } else {
            showExitDialog();

        }


    }

    /**
     * Full-screen confirmation dialog; yes closes it and finishes the activity, no just closes it.
     */
    public void showExitDialog() {
        final Dialog dialog = new Dialog(LiveTvActivity.this, R.style.ThemeDialog);
        dialog.setContentView(R.layout.dialog_exit);
        TextView txtExit = (TextView) dialog.findViewById(R.id.text_exit);
        TextView yesButton = (TextView) dialog.findViewById(R.id.btn_yes);
        TextView noButton = (TextView) dialog.findViewById(R.id.btn_no);

        txtExit.setText(getResources().getString(R.string.confirm_back));
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();

    }

    public int currentSelectedCateg = -1;

    @Override
    public void onChannelClick(Channel item, int position) {

        if (item.isLocked()) {
            CustomDialogs.showParentalPasswordAskDialog(this, new DialogCallback() {
                @Override
                public void onCancel(Dialog dialog) {
                    if (dialog != null)
                        dialog.dismiss();
                }

                @Override
                public void onConfirm(Dialog dialog) {


                    if (dialog != null)
                        dialog.dismiss();


                    selectedPosition = position;
                    MyApplication.getInstance().getSettings().setLastPlayedCat(item.getCategoryName());
                    MyApplication.getInstance().getSettings().setLastPlayedChannel(item.getName());
                    MyApplication.getInstance().getSettings().setLastPlayedStreamId(item.getDirectSource() != null && item.getDirectSource().contains("http") ? item.getDirectSource() : item.getStreamId());
                    // Removing first keeps a single pending play request even if the user confirms
                    // several times quickly.
                    mainHandler.removeCallbacks(playRunnable);
                    if (MyApplication.getConfig().isAdEnabled())
                        MyApplication.getInstance().getSettings().setPlayCount(MyApplication.getInstance().getSettings().getPlayCount() + 1);
                    mainHandler.post(playRunnable);
                }
            });

        } else {

            MyApplication.getInstance().getSettings().setLastPlayedCat(item.getCategoryName());
            MyApplication.getInstance().getSettings().setLastPlayedChannel(item.getName());
            MyApplication.getInstance().getSettings().setLastPlayedStreamId(item.getDirectSource() != null && item.getDirectSource().contains("http") ? item.getDirectSource() : item.getStreamId());
            mainHandler.removeCallbacks(playRunnable);
            if (MyApplication.getConfig().isAdEnabled())
                MyApplication.getInstance().getSettings().setPlayCount(MyApplication.getInstance().getSettings().getPlayCount() + 1);
            mainHandler.post(playRunnable);


        }

        MyApplication.getInstance().getSettings().getLastPlayedChannel().equals("");

        // Restarts the hide timer so the menu stays open while the user keeps choosing channels.
        scheduleMenuHide();


    }


    @SuppressLint({"StaticFieldLeak", "SetTextI18n"})
    @Override
    public void onChannelFocus(boolean isFocused, ChannelWithEpg channel) {

        if (channelAdapter == null || channelAdapter.getItemCount() == 0) {

            noEpgText.setVisibility(View.VISIBLE);
            epgDetailsLayout.setVisibility(View.GONE);
            return;
        }
        channelFocused = isFocused;
        scheduleMenuHide();

        updateEpgDisplay(channel);


    }

    @SuppressLint("SetTextI18n")
    public final void updateEpgDisplay(ChannelWithEpg channel) {
        Channel item1 = null;
        if (channel != null) {
            item1 = channel.getChannel();
            channelName.setText(item1.getName());

            if (channel.getEpgList() != null && channel.getEpgList().size() > 0) {

                List<?> listEpg = channel.getEpgList();
                int k = 0;

                boolean detailsAdded = false;
                // A channel with fewer than three programmes left, or none on air, leaves no text
                // of the last one.
                currentEpgName.setText("");
                currentEpgDescription.setText("");
                currentEpgTime.setText("");
                epgProgress.setVisibility(View.GONE);
                nextEpgName.setText("");
                nextEpgTime.setText("");
                secNextEpgName.setText("");
                secNextEpgTime.setText("");

                // show the current programme and the next two that have not ended yet
                for (int i = 0; i < listEpg.size(); i++) {

                    EpgEvent epgItem = (EpgEvent) listEpg.get(i);

                    // Programmes that have already ended never fill a slot.
                    if (epgItem.getEndTime() > System.currentTimeMillis()) {

                        // The current slot takes the first unfinished programme only if that
                        // programme has already started; otherwise it stays empty and that
                        // programme is the next one.
                        if (k == 0 && epgItem.getStartTime() >= System.currentTimeMillis())
                            k++;
                        if (k == 0 && epgItem.getStartTime() < System.currentTimeMillis()) {
                            k++;
                            currentEpgName.setText(epgItem.getTitle());
                            currentEpgDescription.setText(epgItem.getDescription());
                            String timeText = String.format("%s - %s", timeFormat.format(epgItem.getStartTime()), timeFormat.format(epgItem.getEndTime()));
                            currentEpgTime.setText(timeText);

                            // The bar runs from start to end in milliseconds: a one-hour programme
                            // started 30 minutes ago gets max 3600000 and progress 1800000, half
                            // full.
                            long duration = epgItem.getEndTime() - epgItem.getStartTime();
                            long startTime = System.currentTimeMillis() - epgItem.getStartTime();
                            epgProgress.setMax((int) duration);
                            epgProgress.setProgress((int) startTime);
                            epgProgress.setVisibility(View.VISIBLE);


                        } else if (k == 1) {

                            k++;

                            nextEpgName.setText(epgItem.getTitle());
                            nextEpgTime.setText(String.format("%s - %s", timeFormat.format(epgItem.getStartTime()), timeFormat.format(epgItem.getEndTime())));

                        } else if (k == 2) {


                            secNextEpgName.setText(epgItem.getTitle());
                            secNextEpgTime.setText(String.format("%s - %s", timeFormat.format(epgItem.getStartTime()), timeFormat.format(epgItem.getEndTime())));

                            detailsAdded = true;
                            break;
                        }

                        // Any unfinished programme shows the details layout and hides the no-EPG
                        // text.
                        noEpgText.setVisibility(View.GONE);
                        epgDetailsLayout.setVisibility(View.VISIBLE);
                        detailsAdded = true;
                    }


                }

                // detailsAdded stays false only when every programme has ended; the fields are
                // cleared and control falls through to the no-EPG state below.
                if (!detailsAdded) {

                    currentEpgName.setText("");
                    currentEpgDescription.setText("");
                    currentEpgTime.setText("");
                    nextEpgName.setText("");
                    nextEpgTime.setText("");
                    secNextEpgName.setText("");
                    secNextEpgTime.setText("");
                    epgProgress.setVisibility(View.GONE);
                } else {
                    // Returning skips the no-EPG lines below, which otherwise run for a null
                    // channel, an empty list or a list of ended programmes.
                    return;
                }

            }
        }
        noEpgText.setVisibility(View.VISIBLE);

        epgDetailsLayout.setVisibility(View.GONE);

    }

    /**
     * Shows the ExoPlayer view with the spinner. onPlayerStateChanged hides the spinner once the
     * player reports STATE_READY.
     */
    public final void startPlayback(String url) {
        Log.e(tag, "setPlayerUrl: " + url);
        playerView.setVisibility(View.VISIBLE);
        vlcPlayer.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);
        preparePlayer(url);
    }

    /**
     * The VLC path hides the ExoPlayer view and spinner and hands the parsed URL to the VLC view.
     */
    public final void startVlcPlayback(String url) {
        playerView.setVisibility(View.GONE);
        vlcPlayer.setVisibility(View.VISIBLE);
        loadingSpinner.setVisibility(View.GONE);
        vlcPlayer.setSource(Uri.parse(url), null, null);
    }


    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.e(tag, "onPlayerError: " + error.getMessage());


        if (error.getCause() instanceof BehindLiveWindowException) {
            exoPlayer.setPlayWhenReady(true);


        }

        if (error.getCause() instanceof HttpDataSource.HttpDataSourceException) {
            exoPlayer.setPlayWhenReady(true);

        }

        if (error.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
            exoPlayer.setPlayWhenReady(true);
        }
        playerView.hideController();
    }



    /**
     * Does nothing but log when exoPlayer is null. The content type is inferred from the URL: an
     * ".m3u8" address yields the HLS MIME type, while a type that is not DASH, HLS or
     * SmoothStreaming gives null, so no MIME hint is set.
     */
    public final void preparePlayer(String url) {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
            Uri uri = Uri.parse(url);

            String type = Util.getAdaptiveMimeTypeForContentType(Util.inferContentType(uri, null));
            final MediaItem.Builder builder = new MediaItem.Builder();
            MediaMetadata.Builder metadataBuilder;
            // Ads are attached when the counter has passed a non-zero limit, or when
            // PlayerUtils.adRequested is set. Both cases also need ads enabled and a non-empty ad
            // tag, which is routed through UiUtils.buildAdTagUrl.
            if (MyApplication.getConfig().getAdTagUrl() != null && MyApplication.getConfig().isAdEnabled() && MyApplication.getConfig().getAdLimit() != 0 && MyApplication.getConfig().getAdLimit() < MyApplication.getInstance().getSettings().getPlayCount() && !MyApplication.getConfig().getAdTagUrl().isEmpty()) {

                // The configured ad tag is passed through UiUtils.buildAdTagUrl and attached to
                // the item; the ads loader comes from the provider that initPlayer installs.
                Uri proxyUris = Uri.parse(UiUtils.buildAdTagUrl(context, MyApplication.getConfig().getAdTagUrl()));

                builder.setUri(uri);
                builder.setAdTagUri(proxyUris);
                metadataBuilder = new MediaMetadata.Builder();
            } else if (MyApplication.getConfig().getAdTagUrl() != null && MyApplication.getConfig().isAdEnabled() && MyApplication.getConfig().getAdLimit() != 0 && PlayerUtils.adRequested && !MyApplication.getConfig().getAdTagUrl().isEmpty()) {

                Uri proxyUris = Uri.parse(UiUtils.buildAdTagUrl(context, MyApplication.getConfig().getAdTagUrl()));

                builder.setUri(uri);
                builder.setAdTagUri(proxyUris);
                metadataBuilder = new MediaMetadata.Builder();
            } else {

                builder.setUri(uri);
                metadataBuilder = new MediaMetadata.Builder();

            }
            // Each item carries the same fixed title.
            metadataBuilder.setTitle("com.dorvobex.iptv.lite");
            builder.setMediaMetadata(metadataBuilder.build());
            builder.setMimeType(type);
            // The new item replaces the previous one with its position reset, and prepare then
            // starts loading it.
            exoPlayer.setMediaItem(builder.build(), true);
            exoPlayer.prepare();
            exoPlayer.addListener(LiveTvActivity.this);

            playerView.hideController();

        } else {
            Log.e(tag, "buildMediaSource");
        }
    }

    /**
     * Builds the IMA loader once and reuses it; each call attaches the current exoPlayer. Reached
     * only through the provider that initPlayer installs when ads are enabled.
     */
    public final AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {
        if (adsLoader == null) {
            ImaAdsLoader.Builder adsLoaderBuilder = new ImaAdsLoader.Builder(this);
            adsLoaderBuilder.setAdErrorListener(new AdErrorEvent.AdErrorListener() {
                @Override
                public void onAdError(AdErrorEvent event) {
                    // When the live TV setting is not ExoPlayer, an ad error tears down ExoPlayer
                    // and moves the same playUrl to VLC.
                    if (!MyApplication.getInstance().getSettings().getPlayerForLiveTv().contains("ExoPlayer")) {
                        releasePlayer();
                        vlcPlayer.initPlayer(vlcPlayer, null);
                        vlcPlayer.setLiveContent(true);
                        startVlcPlayback(playUrl);
                    }
                }
            });
            adsLoaderBuilder.setAdEventListener(new AdEvent.AdEventListener() {
                @Override
                public void onAdEvent(AdEvent event) {
                    // Any ad event marks an ad as showing, clears PlayerUtils.adRequested and
                    // closes the menu so it does not cover the ad.
                    adShowing = true;
                    PlayerUtils.adRequested = false;
                    hideSideMenu();
                    if (event.getType().equals(AdEvent.AdEventType.SKIPPED)
                            || event.getType().equals(AdEvent.AdEventType.ALL_ADS_COMPLETED)
                            || event.getType().equals(AdEvent.AdEventType.SKIPPABLE_STATE_CHANGED)) {
                        // A count of 1 restarts the cycle: with a limit of 3, ads return only once
                        // the count exceeds 3 again, after three more plays. Users whose setting
                        // is not ExoPlayer are then moved back to VLC.
                        MyApplication.getInstance().getSettings().setPlayCount(1);
                        adShowing = false;
                        if (!MyApplication.getInstance().getSettings().getPlayerForLiveTv().contains("ExoPlayer")) {
                            releasePlayer();
                            vlcPlayer.initPlayer(vlcPlayer, null);
                            vlcPlayer.setLiveContent(true);
                            startVlcPlayback(playUrl);
                        }
                    }
                }
            });
            adsLoader = adsLoaderBuilder.build();
        }
        adsLoader.setPlayer(exoPlayer);
        return adsLoader;
    }

    public void initPlayer() {
        // Builds the player once; later calls do nothing while exoPlayer is set.
        if (exoPlayer == null) {
            playerView.setBackgroundColor(Color.BLACK);
            trackSelector = new DefaultTrackSelector(this);
            // The default parameters are kept in trackSelectorParameters as well as applied to the
            // selector.
            DefaultTrackSelector.Parameters parameters = trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(this).build();
            trackSelector.setParameters(parameters);
            RenderersFactory renderersFactory = AppHelper.createPlayer(this, true);
            // Stream data loads through the data source factory from AppHelper, which backs the
            // media source factory below.
            dataSourceFactory = AppHelper.getDataSourceFactory(this, null);
            DefaultMediaSourceFactory sourceFactory;
            // Whether ads can load is fixed here: the ads loader provider is installed only when
            // the config has ads enabled at the moment the player is built.
            if (MyApplication.getConfig() != null && MyApplication.getConfig().isAdEnabled()) {
                sourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
                sourceFactory.setAdsLoaderProvider(adsConfiguration -> getAdsLoader(adsConfiguration));
            } else {
                sourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
            }
            // The player view hosts the ad overlay.
            sourceFactory.setAdViewProvider(playerView);
            mediaSourceFactory = sourceFactory;
            SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(this, renderersFactory);
            playerBuilder.setMediaSourceFactory(mediaSourceFactory);
            playerBuilder.setTrackSelector(trackSelector);
            exoPlayer = playerBuilder.build();
            playerView.setPlayer(exoPlayer);
            playerView.hideController();
            // Registering this activity routes the view's prepare requests to preparePlayback().
            playerView.setPlaybackPreparer(this);
        }
    }

    public final void showSideMenu() {

        menuHintImage.setVisibility(View.GONE);
        // The menu opens only when no ad is showing, the menu is hidden and the channel list
        // exists. The hint image is hidden in every case.
        if (!adShowing) {
            if (sideLayout.getVisibility() == View.GONE) {
                if (channelAdapter != null) {
                    // "ar" uses the mirrored enter animation; otherwise the same three layouts
                    // slide in with the default one.
                    if (MyApplication.getInstance().getSettings().getLanguageCode().equalsIgnoreCase("ar")) {
                        titleBarLayout.setVisibility(View.VISIBLE);
                        titleBarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.arabic_animation_enter));
                        sideLayout.setVisibility(View.VISIBLE);
                        sideLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.arabic_animation_enter));
                        categoryLayout.setVisibility(View.VISIBLE);
                        categoryLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.arabic_animation_enter));

                    } else {
                        titleBarLayout.setVisibility(View.VISIBLE);
                        titleBarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_enter));
                        sideLayout.setVisibility(View.VISIBLE);
                        sideLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_enter));
                        categoryLayout.setVisibility(View.VISIBLE);
                        categoryLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_enter));

                    }
                }

            }
        }
    }

    /**
     * Acts only when the menu is visible; each layout starts its leave animation and is then set
     * gone.
     */
    public final void hideSideMenu() {
        if (sideLayout.getVisibility() == View.VISIBLE) {

            if (MyApplication.getInstance().getSettings().getLanguageCode().equalsIgnoreCase("ar")) {
                categoryLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.arabic_animation_leave));
                categoryLayout.setVisibility(View.GONE);
                titleBarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.arabic_animation_leave));
                titleBarLayout.setVisibility(View.GONE);
                sideLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.arabic_animation_leave));
                sideLayout.setVisibility(View.GONE);
            } else {
                categoryLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_leave));
                categoryLayout.setVisibility(View.GONE);
                titleBarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_leave));
                titleBarLayout.setVisibility(View.GONE);
                sideLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_leave));
                sideLayout.setVisibility(View.GONE);
            }

        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:

                if (!MyApplication.getInstance().getSettings().getLanguageCode().equalsIgnoreCase("ar")) {
                    // currentSelectedCateg is -1 until a category is picked in selectCategory.
                    rcvCategory.setSelectedPosition(currentSelectedCateg);
                } else {
                    if (channelAdapter != null && channelAdapter.getItemCount() == 0)
                        rcvCategory.requestFocus();
                    else
                        rcvchannel.requestFocus();
                }

                showSideMenu();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:

                if (MyApplication.getInstance().getSettings().getLanguageCode().equalsIgnoreCase("ar")) {
                    rcvCategory.setSelectedPosition(currentSelectedCateg);
                } else {
                    if (channelAdapter != null && channelAdapter.getItemCount() == 0)
                        rcvCategory.requestFocus();
                    else
                        rcvchannel.requestFocus();
                }


                showSideMenu();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:


                if (categoryFocusPosition == 0 && categoryFocused) {
                    backArrow.requestFocus();
                } else if (channelFocusPosition == 0 && channelFocused) {
                    // From the channel list the arrow takes focus only if the list has channels.
                    if (channelAdapter != null && channelAdapter.getItemCount() != 0)
                        backArrow.requestFocus();
                }

                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Nulling exoPlayer makes preparePlayer, pausePlayback and resetPlayback skip it afterwards;
     * the ads loader is detached from the released player but kept.
     */
    public final void releasePlayer() {
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
            if (adsLoader != null) {
                adsLoader.setPlayer(null);
            }
        }


    }


    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }





    /**
     * The controller is hidden on each loading change, keeping it off screen during live play.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {

        playerView.hideController();

    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }


    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    /**
     * The spinner shows while buffering and hides once ready; idle and ended only log.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        playerView.hideController();
        switch (playbackState) {
            case Player.STATE_IDLE:
                Log.e(tag, "STATE_IDLE: " + playWhenReady);
                break;
            case Player.STATE_BUFFERING:
                Log.e(tag, "STATE_BUFFERING: " + playWhenReady);
                loadingSpinner.setVisibility(View.VISIBLE);
                break;
            case Player.STATE_READY:
                loadingSpinner.setVisibility(View.GONE);


                break;

            case Player.STATE_ENDED:
                Log.e(tag, "STATE_ENDED: " + playWhenReady);

                break;
        }

    }

    /**
     * Created lazily by onFinish and reused.
     */
    public Calendar calendar;

    @SuppressLint("StaticFieldLeak")
    public class LoadChannelsTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            // connectionInfo is set here first; playRunnable returns early until it is, and the
            // refresh and later queries use it.
            connectionInfo = appDatabase.accountDao().getCurrentAccount();

            List<Channel> channelResult = FavoritesStore.getInstance(context).getCategories(connectionInfo.getId(), true, "live");

            categories = new ArrayList<>();

            categories.addAll(channelResult);

            channelArrayList = new ArrayList<>();

            Channel lastChannel = null;
            // The last played channel is looked up by name, and its category's channels are loaded
            // only if it exists with a non-empty category name.
            if (!MyApplication.getInstance().getSettings().getLastPlayedChannel().equals("")
                    && (lastChannel = appDatabase.accountDao().getChannelByName(MyApplication.getInstance().getSettings().getLastPlayedChannel())) != null
                    && lastChannel.getCategoryName() != null && !lastChannel.getCategoryName().isEmpty()) {
                channelArrayList = FavoritesStore.getInstance(context).getChannelsByCategory(connectionInfo.getId(), lastChannel.getCategoryName());

            } else if (channelResult.size() > 2) {

                // Without a usable last channel, the category at index 2 and its first channel are
                // used. With fewer categories (an empty store) none is chosen, and the refresh
                // that onPostExecute starts builds the screen.
                channelArrayList = FavoritesStore.getInstance(context).getChannelsByCategory(connectionInfo.getId(), channelResult.get(2).getCategoryName());
                lastChannel = channelArrayList.get(0).getChannel();

            }
            selectedChannel = lastChannel;

            return null;
        }

        @SuppressLint({"SetTextI18n", "StaticFieldLeak"})
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The stored date and today's are both formatted with "dd-MMM-yyyy" in Locale.US, so a
            // plain string compare decides; an empty stored value means no refresh has finished
            // yet.
            String lastupdatedDate = MyApplication.getInstance().getSettings().getLastChannelUpdateDate();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
            Date c = Calendar.getInstance().getTime();
            String strdate = dateFormat.format(c);

            // reload from the server once a day
            if (lastupdatedDate.isEmpty() || !lastupdatedDate.equals(strdate)) {

                // On this path the menu is built later by the task that FetchLiveStreamsTask
                // starts on success.
                fetchLiveChannels(connectionInfo);

            } else {


                // The menu starts open with the wanted layout or once the hint has been shown;
                // otherwise it starts hidden, and the first such open shows the arrow hint once
                // and records it.
                if (MyApplication.getInstance().getSettings().isWantedLayout() || MyApplication.getInstance().getSettings().isMenuHintShown()) {
                    titleBarLayout.setVisibility(View.VISIBLE);
                    sideLayout.setVisibility(View.VISIBLE);
                    categoryLayout.setVisibility(View.VISIBLE);
                } else {
                    titleBarLayout.setVisibility(View.GONE);
                    sideLayout.setVisibility(View.GONE);
                    categoryLayout.setVisibility(View.GONE);
                    if (MyApplication.getInstance().getSettings().isWantedLayout()) {
                        menuHintImage.setVisibility(View.GONE);
                    } else
                        if (!MyApplication.getInstance().getSettings().isMenuHintShown()){
                        MyApplication.getInstance().getSettings().setMenuHintShown(true);

                        menuHintImage.setVisibility(View.VISIBLE);
                        // Glide loads the raw right-arrow resource into the hint image; the guide
                        // closes when that image is tapped and hides it then.
                        Glide.with(context).load(R.raw.right_arrow).into(menuHintImage);

                        GuideView.Builder builder = new GuideView.Builder(LiveTvActivity.this);

                        builder.setContentText(LiveTvActivity.this.getResources().getString(R.string.str_hint_for_menu));

                        builder.setTargetView(menuHintImage);
                        builder.setGravity(smartdevelop.ir.eram.showcaseviewlib.config.Gravity.auto);
                        builder.setDismissType(DismissType.targetView);
                        builder.setContentTextSize(15);
                        builder.setGuideListener(new GuideListener() {
                            @Override
                            public void onDismiss(View view) {
                                menuHintImage.setVisibility(View.GONE);
                            }
                        });

                        builder.build().show();


                    }
                }

                categoryTxt.setText(getResources().getText(R.string.categories));
                channelCategoryName.setText(selectedChannel.getCategoryName());
                category = MyApplication.getInstance().getSettings().getLastPlayedChannel();
                // The category row is looked up from the last played category before the adapters
                // exist, so the lists can scroll to it below.
                cateIndex = findLastCategoryIndex();
                // On first run the selected channel becomes the last played one, so
                // findCurrentChannel finds it and the menu opens on it.
                if (MyApplication.getInstance().getSettings().getLastPlayedChannel().equals(""))
                    MyApplication.getInstance().getSettings().setLastPlayedChannel(selectedChannel.getName());
                currentChannel = findCurrentChannel();
                // Posted only when nothing has played yet; a play posted by onResume before
                // connectionInfo was read returned early and left playUrl empty.
                if (playUrl != null && playUrl.isEmpty())
                    mainHandler.post(playRunnable);
                category = selectedChannel.getCategoryName();
                // New adapters are built on each load; the category adapter also receives the
                // selected channel's category id.
                channelAdapter = new ChannelAdapter(LiveTvActivity.this, channelArrayList, connectionInfo, LiveTvActivity.this, "livetv");
                categoryAdapter = new CategoryCountAdapter(LiveTvActivity.this, categories, new CategoryCountAdapter.ChannelListener() {
                    @Override
                    public void onChannelFocusChanged(boolean isFocused) {

                        categoryFocused = isFocused;
                        scheduleMenuHide();
                    }

                    @Override
                    public void onChannelClicked(ListItem listItem, int pos) {
                        // Locked categories need the parental password; either path stores the
                        // category as last played and loads its channels through selectCategory.
                        if (listItem instanceof Channel) {
                            Channel channel=(Channel)listItem;

                                if (channel.isLocked()) {
                                    CustomDialogs.showParentalPasswordAskDialog(LiveTvActivity.this, new DialogCallback() {
                                        @Override
                                        public void onCancel(Dialog dialog) {
                                            dialog.dismiss();
                                        }

                                        @Override
                                        public void onConfirm(Dialog dialog) {
                                            dialog.dismiss();

                                            category = channel.getCategoryName();
                                            MyApplication.getInstance().getSettings().setLastPlayedCat(channel.getCategoryName());

                                            selectCategory(pos, channel);

                                        }
                                    });

                                } else {


                                    category = channel.getCategoryName();
                                    MyApplication.getInstance().getSettings().setLastPlayedCat(channel.getCategoryName());

                                    selectCategory(pos, channel);

                                }


                        }

                    }
                }, true, selectedChannel.getCategoryId());

                if (MyApplication.getInstance().getSettings().isWantedLayout()) {
                    rcvchannel.setVisibility(View.VISIBLE);
                    rcvchannel1.setVisibility(View.GONE);
                    rcvCategory.setVisibility(View.VISIBLE);
                    rcvCategory1.setVisibility(View.GONE);
                    rcvCategory.setAdapter(categoryAdapter);

                    rcvCategory.setNumColumns(1);
                    // Keeps categoryFocusPosition current for the D-pad up check in onKeyDown.
                    rcvCategory.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                        @Override
                        public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                            super.onChildViewHolderSelected(parent, child, position, subposition);

                            categoryFocusPosition = position;
                        }
                    });

                    rcvchannel.setAdapter(channelAdapter);
                    rcvchannel.setNumColumns(1);

                    rcvchannel.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                        @Override
                        public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                            super.onChildViewHolderSelected(parent, child, position, subposition);
                            channelFocusPosition = position;
                        }
                    });
                    // channelPosition and cateIndex come from findCurrentChannel and
                    // findLastCategoryIndex above. cateIndex is -1 when the last category is not
                    // found.
                    rcvchannel.setSelectedPosition(channelPosition);
                    rcvchannel.scrollToPosition(channelPosition);

                    rcvCategory.setSelectedPosition(cateIndex);
                    rcvCategory.scrollToPosition(cateIndex);
                    rcvchannel.requestFocus();
                } else {
                    rcvchannel.setVisibility(View.GONE);
                    rcvchannel1.setVisibility(View.VISIBLE);
                    rcvCategory.setVisibility(View.GONE);
                    rcvCategory1.setVisibility(View.VISIBLE);

                    // The plain layout uses a one-column grid for channels and a linear list for
                    // categories.
                    rcvchannel1.setLayoutManager(new GridLayoutManager(LiveTvActivity.this, 1, RecyclerView.VERTICAL, false));
                    rcvchannel1.setAdapter(channelAdapter);

                    rcvCategory1.setLayoutManager(new LinearLayoutManager(LiveTvActivity.this));
                    rcvCategory1.setAdapter(categoryAdapter);

                    rcvCategory1.scrollToPosition(cateIndex);

                    rcvchannel1.requestFocus();
                    rcvchannel1.scrollToPosition(channelPosition);

                }


            }


        }

    }

    /**
     * Linear search by name for the last played category; on a match it also writes cateIndex.
     * With no categories, no stored category or no match it returns -1 and leaves cateIndex as it
     * was.
     */
    public final int findLastCategoryIndex() {

        if (categories != null && !categories.isEmpty() && !MyApplication.getInstance().getSettings().getLastPlayedCat().equals("")) {

            for (int i = 0; i < categories.size(); i++) {
                Channel channel = (Channel) categories.get(i);
                String categoryName = channel.getCategoryName();
                if (categoryName.equals(MyApplication.getInstance().getSettings().getLastPlayedCat())) {
                    cateIndex = i;
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Finds the last played channel by name in channelArrayList and records its row in
     * channelPosition, e.g. "C" in [A, B, C] gives 2. With no stored name, an empty list or no
     * match, channelPosition becomes 0 and null is returned.
     */
    public final ChannelWithEpg findCurrentChannel() {
        if (!MyApplication.getInstance().getSettings().getLastPlayedChannel().equals("")) {

            if (channelArrayList != null && !channelArrayList.isEmpty()) {
                for (int i = 0; i < channelArrayList.size(); i++) {
                    Channel channel = channelArrayList.get(i).getChannel();
                    if (channel.getName().equals(MyApplication.getInstance().getSettings().getLastPlayedChannel())) {
                        channelPosition = i;
                        return channelArrayList.get(i);
                    }
                }
                channelPosition = 0;
                return null;
            }
        }
        channelPosition = 0;
        return null;
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @SuppressLint("StaticFieldLeak")
    public final void selectCategory(int pos, Channel item) {
        currentSelectedCateg = pos;
        loadChannelsByCategory(item.getCategoryName());

    }


    @SuppressLint("StaticFieldLeak")
    public void loadChannelsByCategory(String categoryTitle) {


        @SuppressLint("StaticFieldLeak")
        AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {


            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The current list is emptied before the query so the previous category's rows are
                // not kept while loading.
                if (channelArrayList != null && channelArrayList.size() > 0) {
                    channelArrayList.clear();

                }

                // Show ProgressDialog


                progressDialog = new ProgressDialog(LiveTvActivity.this, R.style.MyPorgressDialogStyle);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.str_please_wait));
                progressDialog.setCancelable(false);

                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                channelArrayList = new ArrayList<>();
                channelArrayList = FavoritesStore.getInstance(LiveTvActivity.this).getChannelsByCategory(connectionInfo.getId(), categoryTitle);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                channelCategoryName.setText(categoryTitle);
                // Both indexes are recomputed against the new list so the grids select the last
                // played category and channel if present.
                cateIndex = findLastCategoryIndex();
                currentChannel = findCurrentChannel();

                if (channelArrayList != null && channelArrayList.size() > 0) {
                    noChannelText.setVisibility(View.GONE);
                    channelInfoLayout.setVisibility(View.VISIBLE);
                    channelName.setVisibility(View.VISIBLE);

                    // The existing adapter takes the new list, so the listeners and layout
                    // managers set up by the load tasks stay in place.
                    channelAdapter.setChannels(channelArrayList);
                    if (MyApplication.getInstance().getSettings().isWantedLayout()) {
                        rcvchannel.setVisibility(View.VISIBLE);
                        rcvchannel1.setVisibility(View.GONE);
                        rcvchannel.setNumColumns(1);
                        rcvchannel.requestFocus();
                        rcvCategory.setSelectedPosition(cateIndex);
                        rcvCategory.scrollToPosition(cateIndex);
                        rcvchannel.setSelectedPosition(channelPosition);
                        rcvchannel.scrollToPosition(channelPosition);


                    } else {
                        rcvchannel.setVisibility(View.GONE);
                        rcvchannel1.setVisibility(View.VISIBLE);
                        rcvchannel1.requestFocus();
                        rcvCategory1.scrollToPosition(cateIndex);
                        rcvchannel1.scrollToPosition(channelPosition);
                    }
                } else {

                    // An empty category hides the lists and channel info and moves focus to
                    // whichever category list is visible.
                    noEpgText.setVisibility(View.GONE);
                    epgDetailsLayout.setVisibility(View.GONE);
                    rcvchannel.setVisibility(View.GONE);
                    rcvchannel1.setVisibility(View.GONE);
                    channelInfoLayout.setVisibility(View.GONE);


                    noChannelText.setVisibility(View.VISIBLE);

                    if (rcvCategory.getVisibility() == View.VISIBLE)
                        rcvCategory.requestFocus();
                    else {
                        if (rcvCategory1.getVisibility() == View.VISIBLE)
                            rcvCategory1.requestFocus();
                    }
                }
                // Dismissed on both outcomes.
                progressDialog.dismiss(); // Dismiss ProgressDialog
            }
        };

        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void preparePlayback() {
        exoPlayer.retry();
    }

    @SuppressLint("StaticFieldLeak")
    public class FetchLiveStreamsTask extends AsyncTask<String, String, Void> {
        public long length;
        public int status = 0;
        public String message = "";
        public HashMap<String, String> categoryMap;

        public FetchLiveStreamsTask(HashMap<String, String> categoryMap) {
            this.categoryMap = categoryMap;
        }

        @Override
        protected Void doInBackground(String... strings) {


            if (!isCancelled()) {
                // A URL without "http" fails at once with the invalid URL message.
                if (strings[0] == null || !strings[0].contains("http")) {
                    status = 0;
                    message = getResources().getString(R.string.str_error_invalid_url);
                    return null;
                }

                MultipartBody.Builder formBuilder = new MultipartBody.Builder();
                formBuilder.setType(MultipartBody.FORM);

                formBuilder.addFormDataPart("username", connectionInfo.getUsername());
                formBuilder.addFormDataPart("password", connectionInfo.getPassword());
                // Same form as the category request but with action get_live_streams.
                formBuilder.addFormDataPart("action", "get_live_streams");

                MultipartBody formBody = formBuilder.build();

                Request request = new Request.Builder()
                        .url(strings[0])
                        .post(formBody)
                        .build();

                // these timeouts are not applied: the shared client is used below
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(3, TimeUnit.MINUTES)
                        .readTimeout(3, TimeUnit.MINUTES)
                        .writeTimeout(3, TimeUnit.MINUTES);
                OkHttpClient client = HttpClientHolder.getClient();

                try {


                    Response response = client.newCall(request).execute();
                    // A response with no network part, such as one served entirely from cache,
                    // skips the body and ends with the server error message.
                    if (response.networkResponse() != null) {
                        int code = response.networkResponse().code();
                        UiUtils.log(tag + "fetch1231_status", String.valueOf(code));
                        // Only code 200 goes on to read the body. Any other code reports no
                        // connection.
                        if (code != 200) {
                            status = 0;
                            message = getResources().getString(R.string.str_error_no_internet_connection);
                            return null;
                        }
                        if (response.body() != null) {
                            InputStream input = response.body().byteStream();
                            // contentLength is -1 when the server sends no length.
                            long lenghtOfFile = response.body().contentLength();


                            UiUtils.log(tag + "fetch1231_lengthoffile", String.valueOf(lenghtOfFile));

                            // Buffer the result into a string
                            byte[] buffer = new byte[1024];
                            long total = 0;
                            ByteArrayOutputStream stringBuilder = new ByteArrayOutputStream();

                            // Reads in 1 KiB chunks. With a known length the percent is published,
                            // e.g. 500000 of 2000000 bytes gives 25; with no length an empty
                            // string is published.
                            while ((length = input.read(buffer)) != -1) {
                                total += length;

                                stringBuilder.write(buffer, 0, (int) length);

                                if (lenghtOfFile != -1) {
                                    int progress = (int) (total * 100 / lenghtOfFile);
                                    publishProgress("" + progress);
                                } else {
                                    publishProgress("");
                                }
                            }
                            UiUtils.log(tag + "fetch1231_stringBuilder", String.valueOf(stringBuilder.toString()));
                            // The body is decoded as UTF-8 and imported on this background thread;
                            // an exception from the import lands in the catch below with status 0.
                            handleStreamResponse(stringBuilder.toString("UTF-8"));
                            input.close();
                            // Status becomes 1 only after the import returns.
                            status = 1;
                            return null;
                        }
                    }
                    // Reached when there was no network response or the body was null.
                    status = 0;
                    message = getResources().getString(R.string.str_error_internal_server_error);
                    return null;
                } catch (Exception e) {
                    status = 0;
                    e.printStackTrace();
                    UiUtils.log(tag + "fetch1231_eeeee", String.valueOf(e));
                    message = getResources().getString(R.string.str_error_internal_server_error);
                }

                return null;
            }

            return null;
        }

        @Override
        protected void onCancelled(Void result) {
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // While dataLoaded is false the account is saved on each completed run, success or
            // failure.
            if (!dataLoaded) {
                AppHelper.saveAccount(context, connectionInfo);
            }
            // On failure only the message is shown, and the update date stays as it was, so the
            // next open fetches again.
            if (status == 0)
                UiUtils.showToast(context, message);
            else {
                // Writing today's date stops LoadChannelsTask from fetching again until the next
                // day.
                onFinish();

                @SuppressLint("StaticFieldLeak")
                AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {


                    @Override
                    protected Void doInBackground(Void... voids) {


                        connectionInfo = appDatabase.accountDao().getCurrentAccount();


                        List<Channel> channelResult = FavoritesStore.getInstance(context).getCategories(connectionInfo.getId(), true, "live");

                        categories = new ArrayList<>();

                        categories.addAll(channelResult);

                        channelArrayList = new ArrayList<>();

                        Channel lastChannel;
                        if (!MyApplication.getInstance().getSettings().getLastPlayedChannel().equals("")
                                && (lastChannel = appDatabase.accountDao().getChannelByName(MyApplication.getInstance().getSettings().getLastPlayedChannel())) != null
                                && lastChannel.getCategoryName() != null && !lastChannel.getCategoryName().isEmpty()) {
                            channelArrayList = FavoritesStore.getInstance(context).getChannelsByCategory(connectionInfo.getId(), lastChannel.getCategoryName());

                        } else {

                            // Without a usable last channel, the channels of the category at index
                            // 2 are loaded and the first of them is selected.
                            channelArrayList = FavoritesStore.getInstance(context).getChannelsByCategory(connectionInfo.getId(), channelResult.get(2).getCategoryName());
                            lastChannel = channelArrayList.get(0).getChannel();


                        }
                        selectedChannel = lastChannel;

                        return null;
                    }

                    @SuppressLint({"SetTextI18n", "StaticFieldLeak"})
                    @Override
                    protected void onPostExecute(Void s) {
                        super.onPostExecute(s);
                        if (MyApplication.getInstance().getSettings().isWantedLayout() || MyApplication.getInstance().getSettings().isMenuHintShown()) {
                            titleBarLayout.setVisibility(View.VISIBLE);
                            sideLayout.setVisibility(View.VISIBLE);
                            categoryLayout.setVisibility(View.VISIBLE);
                        } else {
                            titleBarLayout.setVisibility(View.GONE);
                            sideLayout.setVisibility(View.GONE);
                            categoryLayout.setVisibility(View.GONE);
                            // The menu hint is shown once and then recorded in settings.
                            if (!MyApplication.getInstance().getSettings().isMenuHintShown()){
                                MyApplication.getInstance().getSettings().setMenuHintShown(true);

                                menuHintImage.setVisibility(View.VISIBLE);
                                Glide.with(context).load(R.raw.right_arrow).into(menuHintImage);

                                GuideView.Builder builder = new GuideView.Builder(LiveTvActivity.this);

                                builder.setContentText(LiveTvActivity.this.getResources().getString(R.string.str_hint_for_menu));

                                builder.setTargetView(menuHintImage);
                                builder.setGravity(smartdevelop.ir.eram.showcaseviewlib.config.Gravity.auto);
                                builder.setDismissType(DismissType.targetView);
                                builder.setContentTextSize(15);
                                builder.setGuideListener(new GuideListener() {
                                    @Override
                                    public void onDismiss(View view) {
                                        menuHintImage.setVisibility(View.GONE);
                                    }
                                });

                                builder.build().show();


                            }
                        }
                        categoryTxt.setText(getResources().getText(R.string.categories));
                        channelCategoryName.setText(selectedChannel.getCategoryName());
                        category = MyApplication.getInstance().getSettings().getLastPlayedChannel();
                        cateIndex = findLastCategoryIndex();
                        if (MyApplication.getInstance().getSettings().getLastPlayedChannel().equals(""))
                            MyApplication.getInstance().getSettings().setLastPlayedChannel(selectedChannel.getName());
                        currentChannel = findCurrentChannel();
                        // Posted here without the empty-playUrl check that LoadChannelsTask uses,
                        // so playback restarts after each successful refresh.
                        mainHandler.post(playRunnable);
                        category = selectedChannel.getCategoryName();
                        channelAdapter = new ChannelAdapter(LiveTvActivity.this, channelArrayList, connectionInfo, LiveTvActivity.this, "livetv");
                        categoryAdapter = new CategoryCountAdapter(LiveTvActivity.this, categories, new CategoryCountAdapter.ChannelListener() {
                            @Override
                            public void onChannelFocusChanged(boolean isFocused) {

                                categoryFocused = isFocused;
                                scheduleMenuHide();
                            }

                            @Override
                            public void onChannelClicked(ListItem listItem, int pos) {
                                if (listItem instanceof Channel) {
                                    Channel channel = (Channel) listItem;

                                    if (channel.isLocked()) {
                                        CustomDialogs.showParentalPasswordAskDialog(LiveTvActivity.this, new DialogCallback() {
                                            @Override
                                            public void onCancel(Dialog dialog) {
                                                dialog.dismiss();
                                            }

                                            @Override
                                            public void onConfirm(Dialog dialog) {
                                                dialog.dismiss();

                                                category = channel.getCategoryName();
                                                MyApplication.getInstance().getSettings().setLastPlayedCat(channel.getCategoryName());

                                                selectCategory(pos, channel);

                                            }
                                        });

                                    } else {


                                        category = channel.getCategoryName();
                                        MyApplication.getInstance().getSettings().setLastPlayedCat(channel.getCategoryName());

                                        selectCategory(pos, channel);

                                    }


                                }

                            }
                        }, true, selectedChannel.getCategoryId());

                        if (MyApplication.getInstance().getSettings().isWantedLayout()) {
                            rcvchannel.setVisibility(View.VISIBLE);
                            rcvchannel1.setVisibility(View.GONE);
                            rcvCategory.setVisibility(View.VISIBLE);
                            rcvCategory1.setVisibility(View.GONE);
                            rcvCategory.setAdapter(categoryAdapter);

                            rcvCategory.setNumColumns(1);
                            rcvCategory.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                                @Override
                                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                                    super.onChildViewHolderSelected(parent, child, position, subposition);

                                    categoryFocusPosition = position;
                                }
                            });
                            rcvchannel.setAdapter(channelAdapter);
                            rcvchannel.setNumColumns(1);

                            rcvchannel.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                                @Override
                                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                                    super.onChildViewHolderSelected(parent, child, position, subposition);
                                    channelFocusPosition = position;

                                }
                            });
                            rcvchannel.setSelectedPosition(channelPosition);
                            rcvchannel.scrollToPosition(channelPosition);

                            rcvCategory.setSelectedPosition(cateIndex);
                            rcvCategory.scrollToPosition(cateIndex);
                            rcvchannel.requestFocus();
                        } else {
                            rcvchannel.setVisibility(View.GONE);
                            rcvchannel1.setVisibility(View.VISIBLE);
                            rcvCategory.setVisibility(View.GONE);
                            rcvCategory1.setVisibility(View.VISIBLE);

                            rcvchannel1.setLayoutManager(new GridLayoutManager(LiveTvActivity.this, 1, RecyclerView.VERTICAL, false));
                            rcvchannel1.setAdapter(channelAdapter);

                            rcvCategory1.setLayoutManager(new LinearLayoutManager(LiveTvActivity.this));
                            rcvCategory1.setAdapter(categoryAdapter);

                            rcvCategory1.scrollToPosition(cateIndex);

                            rcvchannel1.requestFocus();
                            rcvchannel1.scrollToPosition(channelPosition);


                        }
                    }

                };

                myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }

        /**
         * Runs on the task's background thread; stream type "" means live channels in the store.
         */
        public void handleStreamResponse(String responseBody) {


            // When categoryMap is null, the stored channels keep their raw category ids with no
            // names.
            storeUserInfoIntoDB(responseBody, context, connectionInfo, "", tag, categoryMap);


        }
    }

    /**
     * Starts the two-step refresh: categories first, then streams from categoryCallback.onComplete.
     * Both requests go to player_api.php on the account's server.
     */
    public final void fetchLiveChannels(Account connectionInfo) {
        Log.e(tag, "fetchPortalLive: called");
        String serverUrl = connectionInfo.getServerUrl() + "/player_api.php";

        // The category task is kept in loaderTasks[0]; its callback starts the stream task in slot
        // 1.
        loaderTasks[0] = new ApiRequestTask(this, ApiRequestTask.REQUEST_POST, serverUrl, null, categoryCallback).execute();

        UiUtils.log(tag + "live_category", String.valueOf(serverUrl));
    }


}
