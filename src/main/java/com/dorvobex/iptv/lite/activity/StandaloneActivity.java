/*
 * Plays one stream URL from the launching intent, either in ExoPlayer or in a VLC view, chosen in
 * initViews from the app config, the stored play count and the selected player setting. When an ad
 * is due, ExoPlayer is built first with an IMA ads loader supplied through the media source
 * factory. The loader's error and event callbacks then release ExoPlayer and move to VLC when VLC
 * is the selected player. The play count in the app settings is shared state: playMedia raises it
 * on plays without an ad while ads are enabled, and the end of an ad resets it to 1.
 */
package com.dorvobex.iptv.lite.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import app.base.BaseActivity;
import app.util.AppHelper;
import app.util.UiUtils;

import com.fof.android.vlcplayer.VLCPlayer;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.night.lite.R;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;

public class StandaloneActivity extends BaseActivity {

    public ProgressBar progressBar;
    public Context context;
    /**
     * Starts empty, but readIntentData sets it to null when the extra is missing, so
     * setupExoPlayer and playInVlc check for both null and empty before playing.
     */
    public String channelUrl = "";
    public StyledPlayerView playerView;
    public DefaultTrackSelector trackSelector;
    public SimpleExoPlayer player;
    public DataSource.Factory dataSourceFactory;
    public MediaSourceFactory mediaSourceFactory;
    public DefaultTrackSelector.Parameters trackSelectorParameters;
    public VLCPlayer vlcPlayer;
    public ImaAdsLoader imaAdsLoader;
    public PowerManager.WakeLock wakeLock;
    /**
     * Set true by any ad event and false on an ad error or when an ad ends; while it is true,
     * onBackPressed ignores the back press.
     */
    public boolean adPlaying = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = StandaloneActivity.this;
        // Runs before initViews so that channelUrl is already set when the chosen player starts.
        readIntentData();
        setContentView(R.layout.activity_standalone);
        initViews();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // resumePlayer prepares ExoPlayer again because onStop stopped it, and a stopped ExoPlayer
        // must be prepared before it can play.
        resumePlayer();
        // VLC is restarted only when no ExoPlayer exists, which holds when VLC was picked in
        // initViews or after an ad callback released ExoPlayer.
        if (vlcPlayer != null && player == null)
            vlcPlayer.start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops both players when hidden; onRestart starts the one in use again.
        if (player != null) {
            player.stop();
        }
        if (vlcPlayer!=null){
            vlcPlayer.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown order: VLC, then the wake lock, then ExoPlayer (releasePlayer also detaches it
        // from the ads loader), and the loader last.
        if (vlcPlayer != null) {
            vlcPlayer.release();
            vlcPlayer = null;
        }
        // The wake lock is only created on the ExoPlayer path, so it is null when VLC was chosen
        // directly.
        if ((wakeLock != null)) {
            wakeLock.release();
        }
        releasePlayer();
        if (imaAdsLoader != null) {
            imaAdsLoader.release();
        }
    }

    @Override
    public void onBackPressed() {
        // While an ad is playing the back press does nothing; otherwise VLC is released first, so
        // onDestroy later finds it null.
        if (!adPlaying) {
            if (vlcPlayer != null) {
                vlcPlayer.release();
                vlcPlayer = null;
            }
            super.onBackPressed();
        }
    }

    public final void readIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the intent has no "channel_url" extra.
            channelUrl = intent.getStringExtra("channel_url");
        }else {
            Log.e("StandaloneActivity", "getIntentdata: ");
        }
    }

    private void initViews() {
        vlcPlayer = findViewById(R.id.vlc_player);
        playerView = findViewById(R.id.playerView);
        progressBar = findViewById(R.id.progress_for_player);

        // ExoPlayer is used whenever an ad is due, even if VLC is the selected player, because the
        // ad needs it; the ad callbacks in getAdsLoader then hand playback to VLC.
        // This check is the one playMedia makes, so ExoPlayer is used for VLC only with an ad.
        if ((MyApplication.getConfig() != null && MyApplication.getConfig().isAdsEnabled() && MyApplication.getConfig().getAdTag() != null && MyApplication.getConfig().getAdInterval() != 0 && MyApplication.getConfig().getAdInterval() < MyApplication.getInstance().getSettings().getPlayCount() && !MyApplication.getConfig().getAdTag().isEmpty()) || MyApplication.getInstance().getSettings().getSelectedPlayer().equals("ExoPlayer")) {
            // The progress bar stays up until playerListener sees the ExoPlayer READY state with
            // play-when-ready set.
            progressBar.setVisibility(View.VISIBLE);
            setupExoPlayer();
        }else {
            // On the VLC path the bar is hidden at once, because only the ExoPlayer listener ever
            // hides it again.
            progressBar.setVisibility(View.GONE);
            vlcPlayer.initPlayer(vlcPlayer, null);
            vlcPlayer.setLiveContent(true);
            playInVlc();
        }
    }

    public void setupExoPlayer() {
        playerView.setVisibility(View.VISIBLE);
        vlcPlayer.setVisibility(View.GONE);
        // The player is built only when none exists; otherwise the existing one is reused and just
        // given the URL again.
        if (player == null) {
            playerView.setBackgroundColor(Color.BLACK);
            trackSelector = new DefaultTrackSelector(context);
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(context).build();
            trackSelector.setParameters(trackSelectorParameters);
            RenderersFactory renderersFactory = AppHelper.createPlayer(context, true);
            dataSourceFactory = AppHelper.getDataSourceFactory(context, null);
            DefaultMediaSourceFactory defaultMediaSourceFactory;
            if (MyApplication.getConfig() != null) {
                // The ads loader provider is attached only when ads are enabled, and playMedia
                // also sets an ad tag only in that case, so the two conditions agree.
                if (MyApplication.getConfig().isAdsEnabled()) {
                    defaultMediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
                    defaultMediaSourceFactory.setAdsLoaderProvider(this::getAdsLoader);
                } else {
                    defaultMediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
                }
            } else {
                defaultMediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
            }
            // Set in every branch so IMA can draw its ad overlay on playerView.
            defaultMediaSourceFactory.setAdViewProvider(playerView);
            mediaSourceFactory = defaultMediaSourceFactory;
            SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(context, renderersFactory);
            playerBuilder.setMediaSourceFactory(mediaSourceFactory);
            playerBuilder.setTrackSelector(trackSelector);
            player = playerBuilder.build();
            playerView.setPlayer(player);
            playerView.hideController();

        }

        acquireWakeLock();
        // Keep the screen awake
        wakeScreen();
        if (channelUrl != null && !channelUrl.isEmpty()) {
            playMedia(channelUrl);
        }
    }

    public final void acquireWakeLock() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My :Tag");
                // Not reference counted, so one release undoes any number of acquire calls.
                wakeLock.setReferenceCounted(false);
                // 60 * 1000L is 60000 ms, so the lock also lapses by itself after one minute.
                wakeLock.acquire(60 * 1000L);
            }
        } catch (Exception ignored) {
        }
    }


    public final void playMedia(String url) {
        if (player != null) {
            player.setPlayWhenReady(true);
            Uri uri = Uri.parse(url);
            // inferContentType guesses the type from the URI, and
            // getAdaptiveMimeTypeForContentType gives a MIME type only for DASH, HLS or
            // SmoothStreaming; otherwise it is null and the factory detects the format itself.
            String mimeType = Util.getAdaptiveMimeTypeForContentType(Util.inferContentType(uri, null));
            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
            // Attach the ad tag once the play count has passed the ad interval
            if (MyApplication.getConfig() != null && MyApplication.getConfig().getAdTag() != null && MyApplication.getConfig().isAdsEnabled() && MyApplication.getConfig().getAdInterval() != 0 && MyApplication.getConfig().getAdInterval() < MyApplication.getInstance().getSettings().getPlayCount() && !MyApplication.getConfig().getAdTag().isEmpty()) {
                mediaItemBuilder.setUri(uri);
                // The config ad tag is passed through UiUtils.buildAdTagUrl before it is given to
                // the media item.
                Uri uri1 = Uri.parse(UiUtils.buildAdTagUrl(context, MyApplication.getConfig().getAdTag()));
                mediaItemBuilder.setAdTagUri(uri1);
                MediaMetadata.Builder mediaMetadataBuilder = new MediaMetadata.Builder();
                mediaMetadataBuilder.setTitle("com.dorvobex.iptv.lite");
                mediaItemBuilder.setMediaMetadata(mediaMetadataBuilder.build());
                mediaItemBuilder.setMimeType(mimeType);
            } else {
                mediaItemBuilder.setUri(uri);
                MediaMetadata.Builder mediaMetadataBuilder = new MediaMetadata.Builder();
                mediaMetadataBuilder.setTitle("com.dorvobex.iptv.lite");
                mediaItemBuilder.setMediaMetadata(mediaMetadataBuilder.build());
                mediaItemBuilder.setMimeType(mimeType);
                // Example: with interval 3 and count 3, the check 3 < 3 fails, so no ad is
                // attached and the count becomes 4; on the next play 3 < 4 holds, the ad tag is
                // attached and the count is left unchanged until an ad event resets it to 1.
                if (MyApplication.getConfig() != null && MyApplication.getConfig().isAdsEnabled()) {
                    MyApplication.getInstance().getSettings().setPlayCount(MyApplication.getInstance().getSettings().getPlayCount() + 1);
                }
            }
            player.setMediaItem(mediaItemBuilder.build(), true);
            player.prepare();
            player.addListener(playerListener);
            playerView.hideController();
        } else {
            Log.e("StandaloneActivity", "buildMediaSource");
        }
    }

    /**
     * Called by the media source factory for each media item that has an ad tag. The loader is
     * built once and then reused, but it is pointed at the current player on every call.
     */
    public final AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {
        if (imaAdsLoader == null) {
            ImaAdsLoader.Builder imaBuilder = new ImaAdsLoader.Builder(context);
            imaBuilder.setAdErrorListener(error -> {
                adPlaying = false;
                // On an ad error with VLC selected, ExoPlayer is torn down and the stream starts
                // in VLC; with ExoPlayer selected nothing more is done here.
                if (!MyApplication.getInstance().getSettings().getSelectedPlayer().equals("ExoPlayer")) {
                    playerView.setVisibility(View.GONE);
                    releasePlayer();
                    progressBar.setVisibility(View.GONE);
                    vlcPlayer.initPlayer(vlcPlayer, null);
                    vlcPlayer.setLiveContent(true);
                    playInVlc();
                }
            });
            imaBuilder.setAdEventListener(event -> {
                // Any event type, including ones sent before the ad is shown, marks an ad as
                // playing.
                adPlaying = true;
                // A skip, the end of all ads, or the ad becoming skippable each count as the ad
                // being over, so with VLC selected the switch to VLC already happens once the ad
                // can be skipped.
                if (event.getType().equals(AdEvent.AdEventType.SKIPPED) || event.getType().equals(AdEvent.AdEventType.ALL_ADS_COMPLETED) || event.getType().equals(AdEvent.AdEventType.SKIPPABLE_STATE_CHANGED)) {
                    // Resetting to 1 starts the interval count again, so the next ad comes only
                    // once the count has passed the interval again.
                    MyApplication.getInstance().getSettings().setPlayCount(1);
                    adPlaying = false;
                    if (!MyApplication.getInstance().getSettings().getSelectedPlayer().equals("ExoPlayer")) {
                        playerView.setVisibility(View.GONE);
                        releasePlayer();
                        progressBar.setVisibility(View.GONE);
                        vlcPlayer.initPlayer(vlcPlayer, null);
                        vlcPlayer.setLiveContent(true);
                        playInVlc();
                    }

                }
            });
            imaAdsLoader = imaBuilder.build();
        }
        // Needed on each call because releasePlayer detaches the loader from the released player.
        imaAdsLoader.setPlayer(player);
        return imaAdsLoader;
    }

    public Player.EventListener playerListener = new Player.EventListener() {


        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
        }


        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // The controller is hidden on every state change, so the player view shows no playback
            // controls.
            playerView.hideController();
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case Player.STATE_READY:
                    if (player != null) {
                        if (playWhenReady) {
                            // In READY while paused the bar stays visible; only READY with
                            // play-when-ready hides it.
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.e("StandaloneActivity", "onPlayerError: " + error.getMessage());
            // For a stream that fell behind the live window or an HTTP failure, only
            // play-when-ready is set again; all other errors are only logged.
            if (error.getCause() instanceof BehindLiveWindowException) {
                player.setPlayWhenReady(true);
            }
            if (error.getCause() instanceof HttpDataSource.HttpDataSourceException) {
                player.setPlayWhenReady(true);
            }
            if (error.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                player.setPlayWhenReady(true);
            }
            playerView.hideController();
        }


    };

    public final void wakeScreen() {
        try {
            // From API 27 the activity method and the keep-screen-on flag are used; older versions
            // use window flags that also show the window over the lock screen and dismiss the
            // keyguard. Any exception is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setTurnScreenOn(true);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
        }
    }

    public final void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        }
    }

    public void playInVlc() {
        playerView.setVisibility(View.GONE);
        vlcPlayer.setVisibility(View.VISIBLE);
        if (channelUrl != null && !channelUrl.isEmpty()) {
            Log.e("StandaloneActivity", "playMedia in VLC player: " + channelUrl);
            if (vlcPlayer != null) {
                // runOnUiThread runs the call at once when already on the UI thread and posts it
                // otherwise, so the VLC source is set on the UI thread even when this runs from an
                // ad callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vlcPlayer.setSource(Uri.parse(channelUrl), null, null);
                    }
                });
            }

        }
    }

    public final void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // The loader keeps no reference to the released player; getAdsLoader attaches the next
            // one.
            if (this.imaAdsLoader != null) {
                this.imaAdsLoader.setPlayer(null);
            }
        }
    }

    public final void resumePlayer() {
        if (player != null) {
            // prepare comes before play because onStop stopped the player; when onPause only
            // paused it, play-when-ready alone resumes it.
            player.prepare();
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        }
    }
}
