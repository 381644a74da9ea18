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

import java.util.List;

import n.g.a.a.a1;
import n.g.a.a.b1;
import n.g.a.a.h2.a.c;
import n.g.a.a.j1;
import n.g.a.a.l1;
import n.g.a.a.m1;
import n.g.a.a.m2.g0;
import n.g.a.a.m2.t_2;
import n.g.a.a.m2.v0;
import n.g.a.a.o2.f;
import n.g.a.a.o2.l_2;
import n.g.a.a.p0;
import n.g.a.a.q2.b0;
import n.g.a.a.q2.o_2;
import n.g.a.a.u1;
import n.g.a.a.w1;
import n.g.a.a.y1;

public class StandaloneActivity extends BaseActivity {

    public ProgressBar progressBar;
    public Context context;
    public String channelUrl = "";
    public StyledPlayerView playerView;
    public f adsLoader;
    public w1 player;
    public o_2.a dataSourceFactory;
    public g0 mediaSourceFactory;
    public f.d adViewProvider;
    public VLCPlayer vlcPlayer;
    public c imaAdsLoader;
    public PowerManager.WakeLock wakeLock;
    public boolean adPlaying = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = StandaloneActivity.this;
        readIntentData();
        setContentView(R.layout.activity_standalone);
        initViews();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        resumePlayer();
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
        // Stops both players when hidden; onRestart resumes only the ExoPlayer.
        if (player != null) {
            player.i0();
        }
        if (vlcPlayer!=null){
            vlcPlayer.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // VLC is released and nulled first so later calls see no player; the wake lock is released
        // only if one was created.
        if (vlcPlayer != null) {
            vlcPlayer.release();
            vlcPlayer = null;
        }
        if ((wakeLock != null)) {
            wakeLock.release();
        }
        releasePlayer();
        if (imaAdsLoader != null) {
            imaAdsLoader.p();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while an ad is showing, so the user can't leave mid-ad.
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
            // May leave channelUrl null if the extra is missing; setupExoPlayer and playInVlc
            // check for null and empty before playing.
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
        // ad needs it; the ad callbacks in createAdsMediaSourceFactory then hand playback to VLC.
        // This check omits the interval != 0 test that playMedia makes, so with interval 0 and a
        // positive play count ExoPlayer is used but no ad tag is attached.
        if ((MyApplication.getConfig() != null && MyApplication.getConfig().isAdsEnabled() && MyApplication.getConfig().getAdTag() != null && MyApplication.getConfig().getAdInterval() < MyApplication.getInstance().getSettings().getPlayCount() && !MyApplication.getConfig().getAdTag().isEmpty()) || MyApplication.getInstance().getSettings().getSelectedPlayer().equals("ExoPlayer")) {
            progressBar.setVisibility(View.VISIBLE);
            setupExoPlayer();
        }else {
            progressBar.setVisibility(View.GONE);
            vlcPlayer.initPlayer(vlcPlayer, null);
            vlcPlayer.setLiveContent(true);
            playInVlc();
        }
    }

    public void setupExoPlayer() {
        playerView.setVisibility(View.VISIBLE);
        vlcPlayer.setVisibility(View.GONE);
        // The player is built once; later calls reuse it and only replay the current URL.
        if (player == null) {
            playerView.setBackgroundColor(Color.BLACK);
            adsLoader = new f(context);
            adViewProvider = new f.e(context).a();
            adsLoader.J(adViewProvider);
            u1 renderersFactory = AppHelper.createPlayer(context, true);
            dataSourceFactory = AppHelper.getDataSourceFactory(context, null);
            t_2 defaultMediaSourceFactory;
            // The ads media source hook is attached only when a config exists and ads are enabled;
            // otherwise a plain factory is used.
            if (MyApplication.getConfig() != null) {
                if (MyApplication.getConfig().isAdsEnabled()) {
                    defaultMediaSourceFactory = new t_2(dataSourceFactory);
                    defaultMediaSourceFactory.g(this::createAdsMediaSourceFactory);
                } else {
                    defaultMediaSourceFactory = new t_2(dataSourceFactory);
                }
            } else {
                defaultMediaSourceFactory = new t_2(dataSourceFactory);
            }
            defaultMediaSourceFactory.f(playerView);
            mediaSourceFactory = defaultMediaSourceFactory;
            w1.b playerBuilder = new w1.b(context, renderersFactory);
            playerBuilder.x(mediaSourceFactory);
            playerBuilder.y(adsLoader);
            player = playerBuilder.w();
            playerView.setPlayer(player);
            playerView.w();

        }

        acquireWakeLock();
        // Keep the screen awake
        wakeScreen();
        // channelUrl is null when the intent lacks the extra, and then nothing is played.
        if (channelUrl != null && !channelUrl.isEmpty()) {
            playMedia(channelUrl);
        }
    }

    public final void acquireWakeLock() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // Partial wake lock, not reference-counted, so the single release in onDestroy
                // balances it; it also times out on its own after 60 * 1000 = 60000 ms.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My :Tag");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(60 * 1000L);
            }
        } catch (Exception ignored) {
        }
    }


    public final void playMedia(String url) {
        if (player != null) {
            player.E(true);
            Uri uri = Uri.parse(url);
            String extension = n.g.a.a.r2.p0.F(n.g.a.a.r2.p0.m0(uri, null));
            a1.c mediaItemBuilder = new a1.c();
            // Attach the ad tag once the play count has passed the ad interval
            if (MyApplication.getConfig().getAdTag() != null && MyApplication.getConfig().isAdsEnabled() && MyApplication.getConfig().getAdInterval() != 0 && MyApplication.getConfig().getAdInterval() < MyApplication.getInstance().getSettings().getPlayCount() && !MyApplication.getConfig().getAdTag().isEmpty()) {
                mediaItemBuilder.x(uri);
                Uri uri1 = Uri.parse(UiUtils.buildAdTagUrl(context, MyApplication.getConfig().getAdTag()));
                mediaItemBuilder.b(uri1);
                b1.b mediaMetadataBuilder = new b1.b();
                mediaMetadataBuilder.b("com.dorvobex.iptv.lite");
                mediaItemBuilder.s(mediaMetadataBuilder.a());
                mediaItemBuilder.t(extension);
            } else {
                mediaItemBuilder.x(uri);
                b1.b mediaMetadataBuilder = new b1.b();
                mediaMetadataBuilder.b("com.dorvobex.iptv.lite");
                mediaItemBuilder.s(mediaMetadataBuilder.a());
                mediaItemBuilder.t(extension);
                // Only ad-free plays advance the count, and only while ads are enabled.
                if (MyApplication.getConfig().isAdsEnabled()) {
                    MyApplication.getInstance().getSettings().setPlayCount(MyApplication.getInstance().getSettings().getPlayCount() + 1);
                }
            }
            player.h0(mediaItemBuilder.a(), true);
            player.f();
            player.v(playerListener);
            playerView.w();
        } else {
            Log.e("StandaloneActivity", "buildMediaSource");
        }
    }

    public final n.g.a.a.m2.x0.h_2 createAdsMediaSourceFactory(a1.b builder) {
        // The IMA loader is built once and reused; each call hands it the current player, and
        // releasePlayer passes null in its place.
        if (imaAdsLoader == null) {
            c.b imaBuilder = new c.b(context);
            // On an ad error the ad is dropped and, unless ExoPlayer is the selected player, the
            // ExoPlayer instance is released and the stream restarts in VLC.
            imaBuilder.b(error -> {
                adPlaying = false;
                if (!MyApplication.getInstance().getSettings().getSelectedPlayer().equals("ExoPlayer")) {
                    playerView.setVisibility(View.GONE);
                    releasePlayer();
                    progressBar.setVisibility(View.GONE);
                    vlcPlayer.initPlayer(vlcPlayer, null);
                    vlcPlayer.setLiveContent(true);
                    playInVlc();
                }
            });
            imaBuilder.c(event -> {
                // Any ad event marks the ad as playing, which makes onBackPressed ignore back
                // presses until the ad ends or fails.
                adPlaying = true;
                // Skipped, all-completed and skippable-state events all count as the ad being
                // over: the count goes back to 1 and back is allowed again.
                if (event.getType().equals(AdEvent.AdEventType.SKIPPED) || event.getType().equals(AdEvent.AdEventType.ALL_ADS_COMPLETED) || event.getType().equals(AdEvent.AdEventType.SKIPPABLE_STATE_CHANGED)) {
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
            imaAdsLoader = imaBuilder.a();
        }
        imaAdsLoader.t(player);
        return imaAdsLoader;
    }

    public l1.b playerListener = new l1.b() {
        @Override
        public void U(boolean b) {
            m1.b(this, b);
        }

        @Override
        public void E(boolean b) {
            m1.c(this, b);
        }

        @Override
        public void u(y1 timeline, int reason) {
        }

        @Override
        public void I(y1 timeline, Object manifest, int reason) {
            m1.t(this, timeline, manifest, reason);
        }

        @Override
        public void R(v0 trackGroups, l_2 trackSelections) {
            m1.u(this, trackGroups, trackSelections);
        }

        // Buffering shows the spinner; ready hides it only when playback is meant to run, so a
        // ready but paused player keeps it visible.
        @Override
        public void F(boolean playWhenReady, int playbackState) {
            playerView.w();
            switch (playbackState) {
                case 2: // buffering
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case 3: // ready
                    if (player != null) {
                        if (playWhenReady) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }

        @Override
        public void P(boolean playWhenReady, int reason) {
            m1.h(this, playWhenReady, reason);
        }

        @Override
        public void s() {
            m1.p(this);
        }

        @Override
        public void h(int i) {
            m1.n(this, i);
        }

        @Override
        public void q(boolean b) {
            m1.d(this, b);
        }

        @Override
        public void Z(boolean b) {
            m1.e(this, b);
        }

        @Override
        public void f(int i) {
            m1.k(this, i);
        }

        @Override
        public void C(l1 player, l1.c events) {
            m1.a(this, player, events);
        }

        @Override
        public void g(boolean b) {
            m1.f(this, b);
        }

        @Override
        public void J(a1 mediaItem, int reason) {
            m1.g(this, mediaItem, reason);
        }

        @Override
        public void l(List list) {
            m1.r(this, list);
        }

        @Override
        public void e(j1 playbackParameters) {
            m1.i(this, playbackParameters);
        }

        @Override
        public void n(p0 error) {
            Log.e("StandaloneActivity", "onPlayerError: " + error.getMessage());
            // For these three cause types the same call as in resumePlayer is made; any other
            // error is only logged.
            if (error.getCause() instanceof n.g.a.a.m2.l_2) {
                player.E(true);
            }
            if (error.getCause() instanceof b0.c) {
                player.E(true);
            }
            if (error.getCause() instanceof b0.e) {
                player.E(true);
            }
            playerView.w();
        }

        @Override
        public void w(int i) {
            m1.j(this, i);
        }

        @Override
        public void d(int t) {
            m1.o(this, t);
        }

        @Override
        public void B(boolean b) {
            m1.q(this, b);
        }
    };

    public final void wakeScreen() {
        try {
            // From API 27 the activity turns the screen on through setTurnScreenOn; older versions
            // need the window flags. Any exception is ignored.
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
            player.E(false);
            player.J();
        }
    }

    public void playInVlc() {
        playerView.setVisibility(View.GONE);
        vlcPlayer.setVisibility(View.VISIBLE);
        if (channelUrl != null && !channelUrl.isEmpty()) {
            Log.e("StandaloneActivity", "playMedia in VLC player: " + channelUrl);
            if (vlcPlayer != null) {
                // setSource is posted to the UI thread because playInVlc is also reached from ad
                // callbacks.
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
            player.S0();
            player = null;
            if (this.imaAdsLoader != null) {
                this.imaAdsLoader.t(null);
            }
        }
    }

    public final void resumePlayer() {
        if (player != null) {
            player.E(true);
            player.J();
        }
    }
}
