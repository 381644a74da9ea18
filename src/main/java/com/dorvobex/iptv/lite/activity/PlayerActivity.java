/*
 * Plays a movie, a series episode or a YouTube item full screen through either ExoPlayer or a
 * VLCPlayer view. The engine comes from the stored player setting for the request type and from
 * whether an IMA ad is due. onCreate picks the engine, then a background task loads the current
 * connection and builds currentUrl. From there, startPlayback and preparePlayback feed ExoPlayer,
 * or playInVlc feeds the VLC view; YouTube links are first resolved to a direct stream with
 * YouTubeExtractor. The custom overlay, the aspect label and the time labels run on three handlers
 * with 7 s, 2 s and 1 s timers. At end of media a series continues with the next entry of the
 * shared episode list by restarting the activity.
 */
package com.dorvobex.iptv.lite.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fof.android.vlcplayer.VLCPlayer;
import com.fof.android.vlcplayer.common.OnSwipeTouchListener;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;
import app.base.BaseActivity;
import app.base.SubtitleDialog;
import app.event.WatchlistChangedEvent;
import app.util.AppRestarter;
import app.model.Account;
import app.model.ListItem;
import app.model.Series;
import app.model.WatchHistory;
import app.model.YoutubeItem;
import app.model.YoutubeSeriesItem;
import app.model.MovieItem2;
import app.util.AppHelper;
import app.util.UiUtils;

public class PlayerActivity extends BaseActivity implements Player.EventListener, View.OnClickListener, PlaybackPreparer, MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener {

    public String TAG = getClass().getSimpleName();
    /**
     * Item to play, read from the "playerDetail" extra. onPostExecute in onCreate handles
     * MovieItem2, YoutubeItem, YoutubeSeriesItem and Series; null or any other type leaves
     * currentUrl empty, so the activity finishes.
     */
    public ListItem playerDetail;
    public PowerManager.WakeLock wakeLock;
    public Context context;
    public ProgressBar progressBar;
    public SimpleExoPlayer player;
    public DefaultTrackSelector trackSelector;
    public StyledPlayerView playerView;
    /**
     * Replaced in onCreate by the "REQ_FOR_" extra, which is compared with "Movie" and "Series" to
     * pick the player setting, ad tag, ad interval and play counter. The extra must be present
     * because onCreate dereferences it straight away.
     */
    public String requestType = "";
    /**
     * Static, so the position in aspectRatioModes is shared by every instance and carries over
     * when restartActivity opens the next episode; playerView's resize mode itself is only changed
     * when cycleAspectRatio runs.
     */
    public static int currentAspectIndex = 0;
    public TextView mediaNameText, textAspectExo;
    public TextView seekPositionText, seekDurationText;
    public FrameLayout controlsFrame;
    public ImageView backButton, playPauseButton, rewindButton, fastForwardButton;
    public ImageView aspectButton, subtitleButton, audioTrackButton;
    public SeekBar seeker;
    public DataSource.Factory dataSourceFactory;
    public StringBuilder formatBuilder;
    public Formatter formatter;
    public ArrayList<String> aspectRatioModes = new ArrayList<>(Arrays.asList("FIT", "FILL", "ZOOM"));
    public Account connection;
    /**
     * Stream address of the current item. Besides the first start, the ad listeners in
     * getAdsLoader reuse it to continue in VLC, and both end-of-media handlers overwrite it with
     * the next episode's address.
     */
    public String currentUrl = "";
    public boolean subtitleDialogShowing;
    public MediaSourceFactory mediaSourceFactory;
    public VLCPlayer vlcPlayer;
    /**
     * Set by switchToVlc. While true, onKeyDown forwards keys to vlcPlayer and onPostExecute
     * writes the title into the VLC view instead of mediaNameText.
     */
    public boolean vlcActive = false;
    /**
     * Touch overlay that carries swipeListener in ExoPlayer mode; switchToVlc hides it and drops
     * the listener so touches reach the VLC view.
     */
    public View dummyView;
    public DefaultTrackSelector.Parameters trackSelectorParameters;
    /**
     * Runs progressUpdater once a second; created with the activity on the main thread, so its
     * runnables run on the UI thread.
     */
    public final Handler controlsHandler = new Handler();

    /**
     * Read by onBackPressed; while false, back opens the exit dialog instead of closing the
     * player.
     */
    public boolean exitAllowed = false;
    public Handler hideTextHandler = new Handler();
    /**
     * Hides the aspect-ratio label; scheduleAspectTextHide posts it after each aspect change and
     * releasePlayer cancels it.
     */
    public Runnable hideTextRunnable = new Runnable() {
        @Override
        public void run() {
            textAspectExo.setVisibility(View.GONE);
        }
    };

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, which follows two lines
        // later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.player_activity);
        context = PlayerActivity.this;
        playerView = findViewById(R.id.playerView);
        vlcPlayer = findViewById(R.id.vlc_player);
        dummyView = findViewById(R.id.dummy_view);
        progressBar = findViewById(R.id.videoProgress);
        controlsFrame = findViewById(R.id.mControlsFrame);
        playerDetail = getIntent().getParcelableExtra("playerDetail");
        requestType = getIntent().getStringExtra("REQ_FOR_");
        // initPlayer runs after requestType is read because it uses requestType to decide whether
        // ExoPlayer gets an ads loader provider. It builds the ExoPlayer instance in all three
        // branches below, and the VLC branch releases it again.
        initPlayer();
        // Three outcomes: ExoPlayer is the chosen player for this request type; VLC is chosen but
        // an ad is due, so ExoPlayer plays the ad; or VLC directly. In the ad test, the ternary
        // applies the movie rule only to a Movie request whose player setting lacks "ExoPlayer".
        // Every other request falls to the series rule, which itself requires a Series request. An
        // ad is due when the interval is below the play count, e.g. interval 3 and count 4.
        if (requestType.equalsIgnoreCase("Series") && MyApplication.getInstance().getSettings().getSeriesPlayer().equalsIgnoreCase("ExoPlayer") ||
                requestType.equalsIgnoreCase("Movie") && MyApplication.getInstance().getSettings().getMoviePlayer().equalsIgnoreCase("ExoPlayer")) {
            vlcActive = false;
            vlcPlayer.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            dummyView.setVisibility(View.VISIBLE);
            // A single tap on the overlay calls toggleControls, which only shows the custom
            // controls.
            dummyView.setOnTouchListener(swipeListener);
            // The wake lock and the screen flags are set only on this ExoPlayer branch.
            acquireWakeLock();
            keepScreenOn();
            // The list is rebuilt to the same three modes, so cycleAspectRatio sees FIT, FILL,
            // ZOOM in this order.
            if (!aspectRatioModes.isEmpty())
                aspectRatioModes.clear();
            aspectRatioModes.add("FIT");
            aspectRatioModes.add("FILL");
            aspectRatioModes.add("ZOOM");

        } else if ((requestType.equalsIgnoreCase("Movie") && !MyApplication.getInstance().getSettings().getMoviePlayer().contains("ExoPlayer")) ?
                (MyApplication.getConfig() != null && MyApplication.getConfig().isAdsEnabled()
                        && MyApplication.getConfig().getMovieAdInterval() < MyApplication.getInstance().getSettings().getMoviePlayCount() && MyApplication.getConfig().getMovieAdTag() != null
                        && !MyApplication.getConfig().getMovieAdTag().isEmpty()) : (requestType.equalsIgnoreCase("Series") && !MyApplication.getInstance().getSettings().getSeriesPlayer().contains("ExoPlayer")
                && MyApplication.getConfig() != null && MyApplication.getConfig().isAdsEnabled() && MyApplication.getConfig().getSeriesAdInterval() < MyApplication.getInstance().getSettings().getSeriesPlayCount() &&
                MyApplication.getConfig().getSeriesAdTag() != null && !MyApplication.getConfig().getSeriesAdTag().isEmpty())) {
            // An ad is due: it is played through ExoPlayer
            vlcPlayer.setVisibility(View.GONE);
            // The visible playerView is what onPostExecute tests later to send currentUrl to
            // startPlayback; vlcActive stays false, so keys drive the ExoPlayer overlay until
            // getAdsLoader hands over.
            playerView.setVisibility(View.VISIBLE);
        } else {
            // Releasing the ExoPlayer built by initPlayer leaves player null, so the null checks
            // in rewind, fastForward and the play/pause button return early in VLC mode.
            releasePlayer();
            switchToVlc();
            // A VLC play counts towards the next ad as preparePlayback counts an ExoPlayer play.
            if (requestType.equals("Movie")) {
                MyApplication.getInstance().getSettings().setMoviePlayCount(MyApplication.getInstance().getSettings().getMoviePlayCount() + 1);
            } else {
                MyApplication.getInstance().getSettings().setSeriesPlayCount(MyApplication.getInstance().getSettings().getSeriesPlayCount() + 1);
            }
        }
        // The connection is read from the database off the main thread. onPostExecute runs on the
        // main thread only after onCreate returns, so the views looked up after this task, such as
        // mediaNameText, are assigned before it uses them.
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                connection = AppDatabase.getInstance(PlayerActivity.this).appDao().getCurrentConnection();
                return null;
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Each branch writes the title into the view of the active engine and sets
                // currentUrl.
                if (playerDetail instanceof MovieItem2) {
                    if (vlcActive) {
                        vlcPlayer.getMediaNameTextView().setText("" + ((MovieItem2) playerDetail).getName());
                    } else {
                        mediaNameText.setText("" + ((MovieItem2) playerDetail).getName());
                    }
                    // A stream id starting with "http" is used as the URL itself; any other id is
                    // built into a URL from the current connection.
                    if (((MovieItem2) playerDetail).getStreamId().startsWith("http")) {
                        currentUrl = ((MovieItem2) playerDetail).getStreamId();
                    } else {
                        currentUrl = AppRestarter.buildStreamUrl(context, connection, "movie", ((MovieItem2) playerDetail).getStreamId(), ((MovieItem2) playerDetail).getExtension());
                    }
                } else if (playerDetail instanceof YoutubeItem) {
                    if (vlcActive) {
                        vlcPlayer.getMediaNameTextView().setText("" + ((YoutubeItem) playerDetail).getName());
                    } else {
                        mediaNameText.setText("" + ((YoutubeItem) playerDetail).getName());
                    }
                    // YouTube items become a watch URL here; startPlayback or the VLC branch below
                    // turn it into a direct stream with YouTubeExtractor before anything plays.
                    currentUrl = "https://www.youtube.com/watch?v=" + ((YoutubeItem) playerDetail).getVideoId();
                } else if (playerDetail instanceof YoutubeSeriesItem) {
                    if (vlcActive) {
                        vlcPlayer.getMediaNameTextView().setText("" + ((YoutubeSeriesItem) playerDetail).getName());
                    } else {
                        mediaNameText.setText("" + ((YoutubeSeriesItem) playerDetail).getName());
                    }
                    Log.e(TAG, "from series : " + ((YoutubeSeriesItem) playerDetail).getVideoId());
                    currentUrl = "https://www.youtube.com/watch?v=" + ((YoutubeSeriesItem) playerDetail).getVideoId();
                } else if (playerDetail instanceof Series) {
                    if (vlcActive) {
                        vlcPlayer.getMediaNameTextView().setText("" + ((Series) playerDetail).getName());
                    } else {
                        mediaNameText.setText("" + ((Series) playerDetail).getName());
                    }
                    if (((Series) playerDetail).getStreamId().startsWith("http")) {
                        currentUrl = ((Series) playerDetail).getStreamId();
                    } else {
                        currentUrl = AppRestarter.buildStreamUrl(context, connection, "series", ((Series) playerDetail).getStreamId(), ((Series) playerDetail).getExtension());
                    }
                }
                // When no recognised item set a URL, currentUrl is still empty and the activity
                // closes.
                if (currentUrl.isEmpty()) {
                    finish();
                } else if (playerView.getVisibility() == View.VISIBLE) {
                    startPlayback(currentUrl);
                } else {
                    vlcPlayer.initPlayer(vlcPlayer, null);
                    if (currentUrl.contains("https://www.youtube.com/watch?v=")) {
                        // extract(currentUrl, true, true) works asynchronously; the callback below
                        // either shows an error and finishes or calls playInVlc.
                        new YouTubeExtractor(context) {
                            @Override
                            public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta vMeta) {
                                if (ytFiles == null) {
                                    UiUtils.showToast(context, getResources().getString(R.string.error_message_video_not_available));
                                    finish();
                                    return;
                                }
                                String url = "";
                                // SparseArray iterates keys in ascending order, so the entry with
                                // the highest itag and a non-empty getUrl() wins. A null map, or no
                                // usable entry, shows an error and closes the activity.
                                for (int i = 0; i < ytFiles.size(); i++) {
                                    int itag = ytFiles.keyAt(i);
                                    YtFile ytFile = ytFiles.get(itag);
                                    if (ytFile.getUrl() != null && !ytFile.getUrl().isEmpty()) url = ytFile.getUrl();
                                }
                                if (url.isEmpty()) {
                                    UiUtils.showToast(context, getResources().getString(R.string.error_message_video_not_available));
                                    finish();
                                } else playInVlc(url);
                            }
                        }.extract(currentUrl, true, true);
                    } else {
                        playInVlc(currentUrl);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // These buttons belong to the ExoPlayer overlay controlsFrame; in VLC mode onKeyDown and
        // the VLC view's own touch listener control playback instead.
        backButton = findViewById(R.id.btn_back_exo);
        backButton.setOnClickListener(this);
        playPauseButton = findViewById(R.id.btn_playPause_exo);
        playPauseButton.setOnClickListener(this);
        rewindButton = findViewById(R.id.btn_rewind_exo);
        rewindButton.setOnClickListener(this);
        fastForwardButton = findViewById(R.id.btn_fastForward_exo);
        fastForwardButton.setOnClickListener(this);
        textAspectExo = findViewById(R.id.text_aspect_exo);
        aspectButton = findViewById(R.id.btn_aspect_exo);
        aspectButton.setOnClickListener(this);
        subtitleButton = findViewById(R.id.btn_subtitle_track_exo);
        subtitleButton.setOnClickListener(this);
        audioTrackButton = findViewById(R.id.btn_audio_track_exo);
        audioTrackButton.setOnClickListener(this);
        seeker = findViewById(R.id.seeker_exo);
        // Seeking goes through seekListener and not through the activity's own SeekBar callbacks.
        seeker.setOnSeekBarChangeListener(seekListener);
        mediaNameText = findViewById(R.id.text_media_name_exo);
        seekPositionText = findViewById(R.id.seek_position_exo);
        seekDurationText = findViewById(R.id.seek_duration_exo);
        // The overlay starts hidden and appears on a tap, a D-pad key or ENTER.
        controlsFrame.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            //subtitles available
            subtitleButton.setVisibility(View.VISIBLE);

        } else {
            // no subtitle available
            subtitleButton.setVisibility(View.GONE);
        }
        clearTouchListener();
    }

    /**
     * Gesture handler for dummyView: only a single tap has an effect (showing the controls), while
     * double taps and swipes do nothing.
     */
    public final OnSwipeTouchListener swipeListener = new OnSwipeTouchListener(false) {
        @Override
        public void onClick(View view) {
            UiUtils.log("oooooo", "onClick");
            PlayerActivity.this.toggleControls();
        }

        @Override
        public void onDoubleTap(MotionEvent event) {

        }

        @Override
        public void onMove(OnSwipeTouchListener.Direction direction, float delta) {

        }

        @Override
        public void onBeforeMove(OnSwipeTouchListener.Direction direction) {

        }

        @Override
        public void onAfterMove() {

        }
    };
    /**
     * Refreshes the time labels and the seek bar each second. It reposts itself only while player
     * is non-null, so releasePlayer ends the loop. Position and duration are long milliseconds
     * cast to int.
     */
    public final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null && controlsHandler != null) {
                int progress = (int) player.getCurrentPosition();
                int duration = (int) player.getDuration();
                if (seeker != null) {
                    int buffered = player.getBufferedPercentage();
                    // Secondary progress is the buffered percentage times ten, e.g. 40 percent
                    // gives 400.
                    seeker.setSecondaryProgress(buffered * 10);
                }
                // formatTime needs formatBuilder and formatter; startPlayback creates them before
                // it first posts this runnable.
                seekDurationText.setText(formatTime(duration));
                seekPositionText.setText(formatTime(progress));
                seeker.setProgress(progress);
                seeker.setMax(duration);
                if (controlsHandler != null)
                    controlsHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Main-looper handler for the 7 s auto-hide of controlsFrame; scheduleControlsHide cancels and
     * reposts hideControlsRunnable, so each interaction restarts the countdown.
     */
    public Handler autoHideHandler = new Handler(Looper.getMainLooper());
    public Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControlsFrame();
        }
    };

    public SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Seek and update position text while dragging
            if (fromUser) {
                // Only drags by the user seek. The setProgress calls from progressUpdater arrive
                // with fromUser false and do not seek. progress is in milliseconds because setMax
                // receives the duration.
                player.seekTo(progress);
                if (seekPositionText != null) {
                    seekPositionText.setText(formatTime(progress));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public void onTimelineChanged(Timeline t, Object o, int i) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The built-in controller is hidden on every state change so that only the custom
        // controlsFrame appears. The spinner shows while buffering and is hidden when ready.
        playerView.hideController();
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                progressBar.setVisibility(View.VISIBLE);
                break;
            case Player.STATE_READY:
                progressBar.setVisibility(View.GONE);
                break;
            case Player.STATE_ENDED:
                // Playback ended: continue with the next episode, if any
                if (playerDetail instanceof Series && AppHelper.getEpisodeList() != null && AppHelper.getEpisodeList().size() > 0 &&
                        !((Series) playerDetail).getStreamId().equals(AppHelper.getEpisodeList().get(AppHelper.getEpisodeList().size() - 1).getStreamId())
                        && AppHelper.getEpisodeList().size() > 0) {
                    // Chaining needs a Series item, a non-empty shared episode list and a current
                    // stream id that differs from the last entry's. The last entry therefore never
                    // matches, so j stays below size - 1 and j + 1 is a valid index. Example: five
                    // episodes with the current one at j = 2 play index 3 next.
                    for (int j = 0; j < AppHelper.getEpisodeList().size(); j++) {
                        if (((Series) playerDetail).getStreamId().equals(AppHelper.getEpisodeList().get(j).getStreamId())) {
                            vlcPlayer.setLiveContent(true);
                            int index = j + 1;
                            Series historyItem = AppHelper.getEpisodeList().get(index);
                            mediaNameText.setText("" + historyItem.getName());
                            // Same URL rule as in onCreate: a stream id starting with http is used
                            // as is, anything else is built from the connection.
                            currentUrl = historyItem.getStreamId().startsWith("http") ? historyItem.getStreamId() : AppRestarter.buildStreamUrl(PlayerActivity.this, connection, "series", historyItem.getStreamId(), historyItem.getExtension());
                            preparePlayback(currentUrl);
                            // The entry is marked watched in the shared list before the restart,
                            // so later readers of AppHelper.getEpisodeList see the change.
                            historyItem.setWatched(true);
                            AppHelper.getEpisodeList().set(index, historyItem);
                            Series finalHistoryItem = historyItem;
                            // In the background, inserts a watched WatchHistory row for the next
                            // episode only if none exists for its stream id. Afterwards it posts a
                            // sticky WatchlistChangedEvent with the index, which subscribers that
                            // register later still receive.
                            new AsyncTask<Void, Void, Void>() {
                                WatchHistory watchHistory = null;

                                @Override
                                public Void doInBackground(Void... voids) {
                                    if (AppHelper.getEpisodeList().get(index) != null) {
                                        watchHistory = AppDatabase.getInstance(PlayerActivity.this).appDao().getWatchHistory(AppHelper.getEpisodeList().get(index).getStreamId());
                                    }
                                    if (watchHistory == null && AppHelper.getEpisodeList().get(index) != null) {
                                        WatchHistory wh = new WatchHistory();
                                        wh.setConnectionId(connection.getId());
                                        wh.setStreamId(finalHistoryItem.getStreamId());
                                        wh.setName(finalHistoryItem.getName());
                                        wh.setWatched(true);
                                        wh.setSeriesId(finalHistoryItem.getSeriesId());
                                        AppDatabase.getInstance(PlayerActivity.this).appDao().insertWatchHistory(wh);
                                    }
                                    return null;
                                }

                                @Override
                                public void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    EventBus.getDefault().postSticky(new WatchlistChangedEvent(true, index));
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            // restartActivity finishes this instance and starts a fresh one for
                            // the next episode, so onCreate runs again and chooses the engine and
                            // the ad anew.
                            restartActivity(historyItem);
                        } else {
                            finish();
                        }
                    }
                } else {
                    // A non-series item, a null or empty episode list or the last episode closes
                    // the player.
                    finish();
                }
                break;

        }
    }

    @Override
    public void onPositionDiscontinuity(int i) {
    }

    @Override
    public void onLoadingChanged(boolean b) {
        // The built-in controller is also hidden on every loading change.
        playerView.hideController();
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean b) {

    }

    /**
     * For the four listed cause types the handler only sets playWhenReady to true, with no further
     * recovery here; any other error just hides the controller.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (error instanceof ExoPlaybackException && error.getCause() instanceof BehindLiveWindowException) {
            player.setPlayWhenReady(true);
        }
        if (error instanceof ExoPlaybackException && error.getCause() instanceof HttpDataSource.HttpDataSourceException) {
            player.setPlayWhenReady(true);
        }
        if (error instanceof ExoPlaybackException && error.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
            player.setPlayWhenReady(true);
        }
        if (error instanceof ExoPlaybackException && error.getCause() instanceof DataSourceException) {
            player.setPlayWhenReady(true);
        }
        playerView.hideController();
    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    /**
     * Reached through the PlaybackPreparer that preparePlayback registers on playerView;
     * player.retry prepares the current media again after an error.
     */
    @Override
    public void preparePlayback() {
        player.retry();
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    /**
     * Shows the overlay if it is hidden and gives play/pause the focus, so a D-pad has a starting
     * point. It restarts the 7 s hide timer on every call, even when the overlay is already
     * visible.
     */
    public final void showControls(View v) {
        if (controlsFrame.getVisibility() == View.GONE || controlsFrame.getVisibility() == View.INVISIBLE) {
            controlsFrame.setVisibility(View.VISIBLE);
            playPauseButton.requestFocus();
        }
        scheduleControlsHide();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back_exo:
                showExitDialog();
                break;
            case R.id.btn_playPause_exo:
                // Taps are ignored while no ExoPlayer exists, as in VLC mode.
                if (player == null) {
                    return;
                }
                togglePlayPause();
                break;
            case R.id.btn_rewind_exo:
                rewind();
                break;
            case R.id.btn_fastForward_exo:
                fastForward();
                break;
            case R.id.btn_aspect_exo:
                cycleAspectRatio();
                break;
            case R.id.btn_subtitle_track_exo:
                // The dialog opens only when the track selector offers tracks and no dialog is
                // already showing, so repeated taps cannot stack dialogs.
                if (!subtitleDialogShowing && SubtitleDialog.hasTracks(trackSelector)) {
                    subtitleDialogShowing = true;
                    // The method reference clears subtitleDialogShowing on dismiss, letting the
                    // button open the dialog again.
                    SubtitleDialog.create(trackSelector, PlayerActivity.this::onSubtitleDialogDismissed)
                            .show(getSupportFragmentManager(), null);
                }
                scheduleControlsHide();
                break;


        }
    }


    private void onSubtitleDialogDismissed(DialogInterface dialog) {
        subtitleDialogShowing = false;
    }

    public void hideControlsFrame() {
        controlsFrame.setVisibility(View.GONE);
    }

    @SuppressLint("StaticFieldLeak")
    public void startPlayer() {
        UiUtils.log(TAG, "start");
        if (player == null) {
            return;
        }
        // isPlaying is read right after playWhenReady is set; the pause icon is set only when it
        // reports true.
        player.setPlayWhenReady(true);
        if (player.isPlaying())
            playPauseButton.setImageResource(R.drawable.ic_pause);
    }

    @SuppressLint("StaticFieldLeak")
    public void pause() {
        Log.e(TAG, "pause: ");
        if (player == null) {
            return;
        }
        // Only a player that reports playing is paused and given the play icon.
        if (player.isPlaying()) {
            player.setPlayWhenReady(false);
            playPauseButton.setImageResource(R.drawable.ic_play);
        }
    }

    public final void initPlayer() {
        // Builds the ExoPlayer once per instance from a track selector with default parameters,
        // renderers and a data source from AppHelper, and a media source factory. playerView
        // serves as the ad view provider, so ad UI is drawn over the video.
        if (player == null) {
            playerView.setBackgroundColor(Color.BLACK);
            trackSelector = new DefaultTrackSelector(this);
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(this).build();
            trackSelector.setParameters(trackSelectorParameters);
            RenderersFactory renderersFactory = AppHelper.buildRenderersFactory(this, true);
            dataSourceFactory = AppHelper.buildDataSourceFactory(this, null);
            DefaultMediaSourceFactory mediaSourceData;
            // The movie side needs ads enabled and a non-empty movie ad tag, while the series side
            // checks only for a non-empty series ad tag. Whether an item actually carries an ad is
            // decided later in preparePlayback.
            if ((MyApplication.getConfig() != null && MyApplication.getConfig().isAdsEnabled() && MyApplication.getConfig().getMovieAdTag() != null &&
                    requestType.equals("Movie") && !MyApplication.getConfig().getMovieAdTag().isEmpty())
                    || (MyApplication.getConfig() != null && MyApplication.getConfig().getSeriesAdTag() != null &&
                    requestType.equals("Series") && !MyApplication.getConfig().getSeriesAdTag().isEmpty())) {
                mediaSourceData = new DefaultMediaSourceFactory(dataSourceFactory);
                // The provider is asked for a loader when a MediaItem carries an ad tag;
                // getAdsLoader hands back the single shared ImaAdsLoader.
                mediaSourceData.setAdsLoaderProvider(adTagUri -> getAdsLoader(adTagUri));
            } else mediaSourceData = new DefaultMediaSourceFactory(dataSourceFactory);
            mediaSourceData.setAdViewProvider(playerView);
            mediaSourceFactory = mediaSourceData;
            SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(this, renderersFactory);
            builder.setMediaSourceFactory(mediaSourceFactory);
            builder.setTrackSelector(trackSelector);
            player = builder.build();
            playerView.setPlayer(player);

        }
    }

    public final void keepScreenOn() {
        try {
            // From API 27 only setTurnScreenOn and the keep-screen-on flag are used. Older
            // versions add flags that also show the window over the lock screen and dismiss the
            // keyguard. Any exception is swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setTurnScreenOn(true);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        } catch (Exception ignored) {
        }
    }

    public final void acquireWakeLock() {
        try {
            // Partial wake lock that is not reference counted, so the single release in onDestroy
            // frees it. The 60000 ms timeout also lets it lapse on its own after one minute.
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock =
                        powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My :Tag");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(60000);
            }
        } catch (Exception ignored) {
        }
    }

    public void rewind() {
        if (player == null) {
            return;
        }
        // Steps back 10 s and clamps at zero; e.g. at 4000 ms the target is -6000, so it seeks to
        // 0.
        long currentPosition = player.getCurrentPosition() - 10000;
        if (currentPosition <= 0) currentPosition = 0;
        player.seekTo(currentPosition);
        scheduleControlsHide();
    }

    public void fastForward() {
        if (player == null) {
            return;
        }
        // Steps forward 10 s but not past the duration; e.g. a duration of 60000 ms at position
        // 55000 gives 65000 > 60000, so it seeks to 60000.
        long position = player.getCurrentPosition();
        int maxPosition = (int) player.getDuration();
        if ((position + 10000) > maxPosition) position = maxPosition;
        else {
            position += 10000;
        }
        player.seekTo(position);
        scheduleControlsHide();
    }

    /**
     * Applies the resize mode on the UI thread through context, which onCreate sets to this
     * activity.
     */
    public void setAspectResizeMode(final int resizeMode) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "run: " + resizeMode);
                playerView.setResizeMode(resizeMode);
            }
        });
    }

    /**
     * Advances through aspectRatioModes and wraps around. With FIT, FILL, ZOOM at index 2, the
     * next press gives 3 > 2, so the index goes back to 0 and FIT is applied. The list starts
     * filled, also for an ad played through ExoPlayer for VLC users. The label stays visible for 2
     * seconds.
     */
    public void cycleAspectRatio() {
        // currentIndex holds the list size, not an index; the wrap test compares the incremented
        // index with size - 1.
        int currentIndex = aspectRatioModes.size();
        currentAspectIndex++;
        if (currentAspectIndex > currentIndex - 1) {
            currentAspectIndex = 0;
            String un = aspectRatioModes.get(0);
            textAspectExo.setText(un);
            textAspectExo.setVisibility(View.VISIBLE);
            scheduleAspectTextHide();
            Log.e(TAG, "autochnageaspectratio: 1:" + currentAspectIndex + " text -->" + un);
            switch (un) {
                case "FIT":
                    setAspectResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    break;
                case "FILL":
                    setAspectResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    break;
                case "ZOOM":
                    setAspectResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                    break;
            }
        } else {
            String us = aspectRatioModes.get(currentAspectIndex);
            textAspectExo.setText(us);
            textAspectExo.setVisibility(View.VISIBLE);
            scheduleAspectTextHide();
            Log.e(TAG, "autochnageaspectratio: 2:" + currentAspectIndex + " text -->" + us);

            switch (us) {
                case "FIT":
                    setAspectResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    break;
                case "FILL":
                    setAspectResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    break;
                case "ZOOM":
                    setAspectResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                    break;
            }
        }
        // Pressing the aspect button also keeps the overlay up for another 7 s.
        scheduleControlsHide();
    }

    /**
     * Only ExoPlayer is paused here; the VLC view is paused in onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        pausePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (player != null) {
            pausePlayer();
        }
        // A gone playerView marks VLC mode; the same test guards the VLC start in onResume and the
        // VLC release in onDestroy.
        if (vlcPlayer != null && playerView.getVisibility() == View.GONE) {
            vlcPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            resumePlayer();
        }
        if (vlcPlayer != null && playerView.getVisibility() == View.GONE) {
            vlcPlayer.start();
        }
    }

    /**
     * Pausing clears playWhenReady, so ExoPlayer keeps its media and position and resumePlayer
     * continues from there.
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

    /**
     * Cancels the pending aspect-label hide, releases ExoPlayer and sets player to null, which
     * also stops progressUpdater from reposting. The shared ads loader is detached but kept.
     */
    public final void releasePlayer() {
        if (player != null) {
            hideTextHandler.removeCallbacks(hideTextRunnable);
            player.release();
            player = null;
            if (adsLoader != null) {
                adsLoader.setPlayer(null);

            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases ExoPlayer and the ads loader when a player still exists, then the wake lock,
        // then the VLC view if VLC mode was in use.
        super.onDestroy();
        if (player != null) {
            releasePlayer();
            if (adsLoader != null) {
                adsLoader.release();
            }
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
        if (vlcPlayer != null && playerView.getVisibility() == View.GONE) {
            vlcPlayer.release();
        }
    }

    @Override
    public void onBackPressed() {
        // A back press while the overlay is visible only hides it.
        if (player != null && controlsFrame.getVisibility() == View.VISIBLE) {
            controlsFrame.setVisibility(View.GONE);
            return;
        }
        // Otherwise back closes directly only when exitAllowed is set; while it is false the exit
        // dialog asks first.
        if ((player != null && exitAllowed) || (vlcPlayer != null && exitAllowed)) {
            super.onBackPressed();
        } else {
            showExitDialog();
        }
    }

    public void showExitDialog() {
        // Full-screen confirmation dialog: Yes finishes the activity and No only dismisses the
        // dialog.
        final Dialog dialog = new Dialog(PlayerActivity.this, R.style.ThemeDialog);
        dialog.setContentView(R.layout.dialog_exit);
        TextView exitDialogTextExit = dialog.findViewById(R.id.text_exit);
        TextView exitDialogBtnYes = dialog.findViewById(R.id.btn_yes);
        TextView exitDialogBtnNo = dialog.findViewById(R.id.btn_no);
        exitDialogTextExit.setText(getResources().getString(R.string.dialog_are_you_sure_want_to_exit_player));
        exitDialogBtnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        exitDialogBtnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * Starts ExoPlayer playback. A YouTube watch URL is resolved asynchronously with the same
     * highest-itag choice as the VLC path in onCreate; a null result or no usable stream shows an
     * error and closes. Any other URL goes straight to preparePlayback.
     */
    public final void startPlayback(final String currentUrl) {
        if (currentUrl == null) return;
        if (currentUrl.contains("https://www.youtube.com/watch?v=")) {
            new YouTubeExtractor(this) {
                @Override
                public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta vMeta) {
                    if (ytFiles == null) {
                        UiUtils.showToast(context, getResources().getString(R.string.error_message_video_not_available));
                        finish();
                        return;
                    }
                    String finalUrl = "";
                    for (int i = 0, itag; i < ytFiles.size(); i++) {
                        itag = ytFiles.keyAt(i);
                        YtFile ytFile = ytFiles.get(itag);
                        if (ytFile.getUrl() != null && !ytFile.getUrl().isEmpty())
                            finalUrl = ytFile.getUrl();
                    }
                    if (finalUrl.isEmpty()) {
                        UiUtils.showToast(context, getResources().getString(R.string.error_message_video_not_available));
                        finish();
                    } else {
                        preparePlayback(finalUrl);
                    }
                }
            }.extract(currentUrl, true, true);
        } else {
            preparePlayback(currentUrl);
        }
        // Time label formatting and periodic progress updates
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        // The first progress update waits 1 s, so formatter already exists when it runs, even if
        // the YouTube callback prepares the player later.
        controlsHandler.postDelayed(progressUpdater, 1000);
        // Auto hide controls
        scheduleControlsHide();
    }

    /**
     * Builds one MediaItem for the URL, adds an ad tag when one is due and starts ExoPlayer.
     */
    public final void preparePlayback(String url) {
        try {
            Uri uri;
            uri = Uri.parse(url);
            // The content type inferred from the URI selects an adaptive MIME type for DASH, HLS
            // or SmoothStreaming. For other content it yields null, leaving the format to the
            // default factory.
            String mimeType = Util.getAdaptiveMimeTypeForContentType(Util.inferContentType(uri, null));
            MediaItem.Builder item = new MediaItem.Builder();
            // An ad is due when the interval is below the stored play count. The count grows only
            // on ad-free plays, and getAdsLoader resets it to 1 once an ad is over. With interval
            // 3, plays at counts 1, 2 and 3 run without ads and raise the count to 4, so the
            // fourth play gets the ad.
            if (MyApplication.getConfig() != null && MyApplication.getConfig().isAdsEnabled() &&
                    MyApplication.getConfig().getMovieAdInterval() < MyApplication.getInstance().getSettings().getMoviePlayCount() && MyApplication.getConfig().getMovieAdTag() != null &&
                    requestType.equals("Movie") && !MyApplication.getConfig().getMovieAdTag().isEmpty()) {
                Uri adTagUri = Uri.parse(UiUtils.buildAdTagUrl(context, MyApplication.getConfig().getMovieAdTag()));
                item.setUri(uri);
                item.setAdTagUri(adTagUri);
                MediaMetadata.Builder metadata = new MediaMetadata.Builder();
                metadata.setTitle("com.dorvobex.iptv.lite");
                item.setMediaMetadata(metadata.build());
            } else if (MyApplication.getConfig() != null && MyApplication.getConfig().isAdsEnabled()
                    && MyApplication.getConfig().getSeriesAdInterval() < MyApplication.getInstance().getSettings().getSeriesPlayCount() &&
                    MyApplication.getConfig().getSeriesAdTag() != null && requestType.equals("Series") && !MyApplication.getConfig().getSeriesAdTag().isEmpty()) {
                Uri adTagUri = Uri.parse(UiUtils.buildAdTagUrl(context, MyApplication.getConfig().getSeriesAdTag()));
                item.setUri(uri);
                item.setAdTagUri(adTagUri);
                MediaMetadata.Builder metadata = new MediaMetadata.Builder();
                metadata.setTitle("com.dorvobex.iptv.lite");
                item.setMediaMetadata(metadata.build());
            } else {
                // An ad-free play advances the counter; as in onCreate, any request type other
                // than exactly "Movie" counts as series.
                if (requestType.equals("Movie")) {
                    MyApplication.getInstance().getSettings().setMoviePlayCount(MyApplication.getInstance().getSettings().getMoviePlayCount() + 1);
                } else {
                    MyApplication.getInstance().getSettings().setSeriesPlayCount(MyApplication.getInstance().getSettings().getSeriesPlayCount() + 1);
                }
                item.setUri(uri);
                MediaMetadata.Builder metadata = new MediaMetadata.Builder();
                metadata.setTitle("com.dorvobex.iptv.lite");
                item.setMediaMetadata(metadata.build());
            }
            item.setMimeType(mimeType);
            // setMediaItem with resetPosition true starts at the beginning; prepare and
            // playWhenReady then begin loading and playback.
            player.setMediaItem(item.build(), true);
            player.prepare();
            // Registering the activity as PlaybackPreparer routes retry requests to
            // preparePlayback(), and the listener delivers state changes and errors to this
            // activity.
            playerView.setPlaybackPreparer(PlayerActivity.this);
            player.setPlayWhenReady(true);
            player.addListener(this);
            playerView.hideController();
        } catch (Exception e) {
            // An exception while building or preparing is only logged, and the player stays
            // unprepared.
            Log.e(TAG, "buildMediaSource: " + e.getMessage());
            e.printStackTrace();

        }
    }

    public final void scheduleAspectTextHide() {
        hideTextHandler.removeCallbacks(hideTextRunnable); // remove any previous callbacks
        hideTextHandler.postDelayed(hideTextRunnable, 2000); // hide after 2 seconds
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In VLC mode, navigation and media keys go to vlcPlayer and its result is returned. In
        // ExoPlayer mode, D-pad and ENTER show the overlay and media keys toggle, rewind or
        // fast-forward; the key then still reaches super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (vlcActive) {
                    return vlcPlayer.onKeyDown(keyCode, event);
                } else {
                    showControls(playPauseButton);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (vlcActive) {
                    return vlcPlayer.onKeyDown(keyCode, event);
                } else {
                    togglePlayPause();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (vlcActive) {
                    return vlcPlayer.onKeyDown(keyCode, event);
                } else {
                    rewind();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (vlcActive) {
                    return vlcPlayer.onKeyDown(keyCode, event);
                } else {
                    fastForward();
                }
                break;
            // BACK in VLC mode hides the VLC controls if they are shown, then falls through to
            // super, which still handles the back key.
            case KeyEvent.KEYCODE_BACK:
                if (vlcActive)
                    if (vlcPlayer.isControllerShown()) vlcPlayer.hideControl();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only shows the overlay; it is hidden again by the 7 s timer, the back key or the end of an
     * ad.
     */
    public void toggleControls() {
        if (controlsFrame.getVisibility() != View.VISIBLE) {
            showControls(playPauseButton);
        }
    }

    public final void scheduleControlsHide() {
        autoHideHandler.removeCallbacks(hideControlsRunnable);
        autoHideHandler.postDelayed(hideControlsRunnable, 7000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }


    public void clearTouchListener() {
        controlsFrame.setOnTouchListener(null);
    }

    public void togglePlayPause() {

        Log.e(TAG, "playpauseonclick: ");
        // player must be non-null here. isPlaying is false while buffering, so a press at that
        // moment goes to startPlayer and playback keeps waiting instead of pausing.
        if (player.isPlaying()) {
            pause();
        } else {
            startPlayer();
        }
        scheduleControlsHide();
    }

    /**
     * Formats milliseconds as h:mm:ss from one hour up and as mm:ss below; e.g. 3725000 gives
     * 1:02:05 and 65000 gives 01:05. formatBuilder is cleared first because formatter appends to
     * it.
     */
    public final String formatTime(int milliseconds) {
        int totalSeconds = milliseconds / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        formatBuilder.setLength(0);
        return hours > 0
                ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Starts a MediaPlayer as soon as it reports it is prepared.
        mediaPlayer.start();
    }

    /**
     * The seek bar is wired to seekListener, so these activity-level callbacks receive nothing
     * from it.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The new intent carries playerDetail and the series request type. finish runs before
     * startActivity, so the current instance is replaced.
     */
    public final void restartActivity(Series episode) {
        Intent intent = new Intent();
        // The new intent targets the same class as the running activity.
        intent.setClass(context, context.getClass());
        intent.putExtra("playerDetail", episode);
        intent.putExtra("REQ_FOR_", "Series");
        finish();
        startActivity(intent);
    }


    /**
     * Set true on every ad event, and back to false when an ad fails or is over.
     */
    public boolean adPlaying;
    /**
     * Single IMA loader, created on demand by getAdsLoader and shared by every MediaItem that
     * carries an ad tag.
     */
    public ImaAdsLoader adsLoader;

    /**
     * One ads loader is built and reused. Every call attaches it to the current player. When an ad
     * errors, ends, is skipped or becomes skippable and VLC is the preferred player, playback
     * switches to VLC and currentUrl is played there.
     * ExoPlayer is stopped first, so the content does not play on in the hidden view as well.
     */
    public final AdsLoader getAdsLoader(MediaItem.AdsConfiguration adTagUri) {
        if (adsLoader == null) {
            ImaAdsLoader.Builder builder = new ImaAdsLoader.Builder(this);
            builder.setAdErrorListener(new AdErrorEvent.AdErrorListener() {
                @Override
                public void onAdError(AdErrorEvent adErrorEvent) {
                    adPlaying = false;
                    // The VLC handover happens only when the setting for this request type is not
                    // ExoPlayer; otherwise nothing else happens here and the item stays in
                    // ExoPlayer.
                    if (requestType.equalsIgnoreCase("Movie") && !MyApplication.getInstance().getSettings().getMoviePlayer().equals("ExoPlayer") ||
                            requestType.equalsIgnoreCase("Series") && !MyApplication.getInstance().getSettings().getSeriesPlayer().equalsIgnoreCase("ExoPlayer")) {
                        player.stop();
                        switchToVlc();
                        playInVlc(currentUrl);
                    }
                }
            });
            builder.setAdEventListener(new AdEvent.AdEventListener() {
                @Override
                public void onAdEvent(AdEvent adEvent) {
                    adPlaying = true;
                    Log.e(TAG, "onAdEvent: " + adEvent.getType());
                    if (adEvent.getType().equals(AdEvent.AdEventType.SKIPPED) ||
                            adEvent.getType().equals(AdEvent.AdEventType.ALL_ADS_COMPLETED) ||
                            adEvent.getType().equals(AdEvent.AdEventType.SKIPPABLE_STATE_CHANGED)) { // ad is over or can be skipped
                        // The play counter restarts at 1, so preparePlayback attaches no ad again
                        // until the count exceeds the interval.
                        hideControlsFrame();
                        if (requestType.equals("Movie")) {
                            MyApplication.getInstance().getSettings().setMoviePlayCount(1);
                        } else {
                            MyApplication.getInstance().getSettings().setSeriesPlayCount(1);
                        }
                        adPlaying = false;
                        if (requestType.equalsIgnoreCase("Movie") && !MyApplication.getInstance().getSettings().getMoviePlayer().equals("ExoPlayer") ||
                                requestType.equalsIgnoreCase("Series") && !MyApplication.getInstance().getSettings().getSeriesPlayer().equalsIgnoreCase("ExoPlayer")) {
                            player.stop();
                            switchToVlc();
                            playInVlc(currentUrl);
                        }
                    }
                }
            });
            adsLoader = builder.build();
        }
        adsLoader.setPlayer(player);
        return adsLoader;
    }

    /**
     * Plays through VLC. At end of media it follows the same next-episode rules as STATE_ENDED in onPlayerStateChanged,
     * but it sets the VLC title and keeps playing in VLC.
     */
    @SuppressLint("StaticFieldLeak")
    public final void playInVlc(String url) {
        // Hides the ExoPlayer spinner; of the VLC events below, only end of media triggers any
        // action.
        progressBar.setVisibility(View.GONE);
        vlcPlayer.setSource(Uri.parse(url), null, new VLCPlayer.VlcEventchangerLisener() {
            @Override
            public void OnStarted() {
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void OnEndedReached() {
                vlcPlayer.hideControl();
                // Playback ended: continue with the next episode, if any
                if (playerDetail instanceof Series && AppHelper.getEpisodeList() != null && AppHelper.getEpisodeList().size() > 0 &&
                        !((Series) playerDetail).getStreamId().equals(AppHelper.getEpisodeList().get(AppHelper.getEpisodeList().size() - 1).getStreamId())
                        && AppHelper.getEpisodeList().size() > 0) {
                    // Same bounds reasoning as the ExoPlayer end handler: the current entry is
                    // never the last, so index stays inside the list.
                    for (int j = 0; j < AppHelper.getEpisodeList().size(); j++) {
                        if (((Series) playerDetail).getStreamId().equals(AppHelper.getEpisodeList().get(j).getStreamId())) {
                            vlcPlayer.setLiveContent(true);
                            int index = j + 1;
                            Series historyItem = AppHelper.getEpisodeList().get(index);
                            // The title goes into the VLC view's own text view.
                            vlcPlayer.getMediaNameTextView().setText("" + historyItem.getName());
                            currentUrl = historyItem.getStreamId().startsWith("http") ? historyItem.getStreamId() : AppRestarter.buildStreamUrl(PlayerActivity.this, connection, "series", historyItem.getStreamId(), historyItem.getExtension());
                            // The next episode starts in VLC at once, and restartActivity below
                            // also reopens the player with it.
                            playInVlc(currentUrl);
                            historyItem.setWatched(true);
                            AppHelper.getEpisodeList().set(index, historyItem);
                            Series finalHistoryItem = historyItem;
                            // Same watch-history insert and sticky WatchlistChangedEvent as in the
                            // ExoPlayer end handler.
                            new AsyncTask<Void, Void, Void>() {
                                WatchHistory watchHistory = null;

                                @Override
                                public Void doInBackground(Void... voids) {
                                    if (AppHelper.getEpisodeList().get(index) != null) {
                                        watchHistory = AppDatabase.getInstance(PlayerActivity.this).appDao().getWatchHistory(AppHelper.getEpisodeList().get(index).getStreamId());
                                    }
                                    if (watchHistory == null) {
                                        WatchHistory wh = new WatchHistory();
                                        wh.setConnectionId(connection.getId());
                                        wh.setStreamId(finalHistoryItem.getStreamId());
                                        wh.setName(finalHistoryItem.getName());
                                        wh.setWatched(true);
                                        wh.setSeriesId(finalHistoryItem.getSeriesId());
                                        AppDatabase.getInstance(PlayerActivity.this).appDao().insertWatchHistory(wh);
                                    }
                                    return null;
                                }

                                @Override
                                public void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    EventBus.getDefault().postSticky(new WatchlistChangedEvent(true, index));
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            restartActivity(historyItem);
                        } else {
                            finish();
                        }
                    }
                } else {
                    finish();
                }
            }

            @Override
            public void OnStopped() {

            }

            @Override
            public void OnVout() {

            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void switchToVlc() {
        // Makes VLC the visible engine. A gone playerView is the test onStop, onResume and
        // onDestroy use for VLC mode, and vlcActive routes keys to vlcPlayer.
        vlcPlayer.setVisibility(View.VISIBLE);
        playerView.setVisibility(View.GONE);
        vlcActive = true;
        // The swipe overlay is removed so taps reach the VLC view.
        dummyView.setVisibility(View.GONE);
        dummyView.setOnTouchListener(null);
        vlcPlayer.initPlayer(vlcPlayer, null);
        // Starts with live content off; both end-of-media handlers turn it on before moving to the
        // next episode.
        vlcPlayer.setLiveContent(false);
        // Any touch on the VLC view toggles its controls and is consumed by returning true.
        vlcPlayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                vlcPlayer.toggleControls();

                return true;
            }
        });
    }

}
