package com.dorvobex.iptv.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dorvobex.iptv.lite.activity.MovieInfoActivity;
import com.dorvobex.iptv.lite.activity.PlayerActivity;
import com.dorvobex.iptv.lite.activity.VodListActivity;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.night.lite.R;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import app.model.UpdateInfo;

/** PlayerActivity's controls and ads, reached through a movie's Play button. */
public class PlayerTest extends AppTestSupport {

    @Test
    public void controlsShowPlayPauseSeekResizeAndBackAsks() {
        Intent play = playIntent();
        PlayerActivity screen = launch(play, PlayerActivity.class);
        assertTrue(idleUntil(() -> screen.player.getPlaybackState() == Player.STATE_READY && screen.player.isPlaying()));
        assertEquals(View.GONE, screen.controlsFrame.getVisibility());

        // A tap shows the controls with the seek bar; pause and play by button and by media key.
        tap(screen.dummyView);
        assertEquals(View.VISIBLE, screen.controlsFrame.getVisibility());
        idle(1);
        assertEquals("00:08", screen.seekDurationText.getText().toString());
        assertEquals(8000, screen.seeker.getMax());
        assertTrue(screen.seeker.getProgress() > 0);
        screen.playPauseButton.performClick();
        assertFalse(screen.player.getPlayWhenReady());
        // Unused for 7 s the controls hide; a D-pad key shows them again.
        idle(7);
        assertEquals(View.GONE, screen.controlsFrame.getVisibility());
        key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, screen.controlsFrame.getVisibility());
        key(screen, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(idleUntil(() -> screen.player.isPlaying()));

        // The aspect button steps through fit, fill and zoom, naming each for 2 s.
        Map<String, Integer> modes = new HashMap<>();
        for (int i = 0; i < 3; i++) {
            screen.aspectButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            modes.put(screen.textAspectExo.getText().toString(), screen.playerView.getResizeMode());
        }
        assertEquals(Map.of("FIT", AspectRatioFrameLayout.RESIZE_MODE_FIT, "FILL", AspectRatioFrameLayout.RESIZE_MODE_FILL,
                "ZOOM", AspectRatioFrameLayout.RESIZE_MODE_ZOOM), modes);
        idle(2);
        assertEquals(View.GONE, screen.textAspectExo.getVisibility());

        // The movie has no subtitle tracks, so the subtitle button opens nothing.
        screen.subtitleButton.performClick();
        assertFalse(screen.subtitleDialogShowing);

        // A drag on the seek bar seeks; the 10 s jumps back stop at the start.
        screen.seeker.setPressed(true);
        shadowOf(screen.seeker).getOnSeekBarChangeListener().onProgressChanged(screen.seeker, 5000, true);
        assertTrue(idleUntil(() -> Math.abs(screen.player.getCurrentPosition() - 5000) < 500));
        screen.rewindButton.performClick();
        assertTrue(screen.player.getCurrentPosition() < 500);
        shadowOf(screen.seeker).getOnSeekBarChangeListener().onProgressChanged(screen.seeker, 5000, true);
        key(screen, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertTrue(screen.player.getCurrentPosition() < 500);

        // Back hides the controls first, then asks; "No" stays, "Yes" leaves.
        screen.onBackPressed();
        assertEquals(View.GONE, screen.controlsFrame.getVisibility());
        screen.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit the player?", ((TextView) exit.findViewById(R.id.text_exit)).getText().toString());
        exit.findViewById(R.id.btn_no).performClick();
        assertFalse(screen.isFinishing());

        // A 10 s jump forward stops at the end of the 8 s movie, and its end closes the player.
        screen.fastForwardButton.performClick();
        assertTrue(screen.player.getCurrentPosition() > 7500);
        assertTrue(idleUntil(screen::isFinishing));
        PlayerActivity again = launch(play, PlayerActivity.class);
        assertTrue(idleUntil(() -> again.player.isPlaying()));
        key(again, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertTrue(idleUntil(again::isFinishing));
    }

    @Test
    public void aDueAdIsAskedForAndTheContentPlaysWhenNoneIsServed() {
        Intent play = playIntent();
        UpdateInfo config = MyApplication.getConfig();
        config.setAdsVastStatus(true);
        config.setVastMovieUrl(server.baseUrl() + "/vast/movie.xml");
        config.setVastMovieDelay(2);
        MyApplication.getInstance().getSettings().setRemoteConfig(new Gson().toJson(config));
        String adTag = server.baseUrl() + "/vast/movie.xml";

        // Not due yet: the movie plays without an ad and the count advances.
        MyApplication.getInstance().getSettings().setMoviePlayCount(2);
        PlayerActivity first = launch(play, PlayerActivity.class);
        assertTrue(idleUntil(() -> first.player.isPlaying()));
        assertNull(first.player.getCurrentMediaItem().playbackProperties.adsConfiguration);
        assertEquals(3, MyApplication.getInstance().getSettings().getMoviePlayCount());
        first.finish();

        // Due: the ad tag goes to the IMA loader, which serves nothing, and the movie plays.
        PlayerActivity second = launch(play, PlayerActivity.class);
        assertTrue(idleUntil(() -> second.player.isPlaying()));
        MediaItem.AdsConfiguration ads = second.player.getCurrentMediaItem().playbackProperties.adsConfiguration;
        assertEquals(adTag, ads.adTagUri.toString());
        assertFalse(second.player.isPlayingAd());
        assertEquals(3, MyApplication.getInstance().getSettings().getMoviePlayCount());
        second.finish();

        // With VLC chosen, plays count too; a due ad still goes through ExoPlayer, whose controls work.
        MyApplication.getInstance().getSettings().setPlayerForMovie("VLC Player");
        MyApplication.getInstance().getSettings().setMoviePlayCount(1);
        PlayerActivity vlc = launch(play, PlayerActivity.class);
        assertTrue(idleUntil(() -> vlc.vlcPlayer.isPlaying()));
        assertEquals(2, MyApplication.getInstance().getSettings().getMoviePlayCount());
        vlc.finish();
        MyApplication.getInstance().getSettings().setMoviePlayCount(3);
        PlayerActivity due = launch(play, PlayerActivity.class);
        assertTrue(idleUntil(() -> due.player != null && due.player.isPlaying()));
        assertEquals(adTag, due.player.getCurrentMediaItem().playbackProperties.adsConfiguration.adTagUri.toString());
        assertEquals(View.VISIBLE, due.playerView.getVisibility());
        key(due, KeyEvent.KEYCODE_DPAD_CENTER);
        due.aspectButton.performClick();
        assertEquals(View.VISIBLE, due.textAspectExo.getVisibility());
    }

    /** Signs in, opens Movies and the first movie, and returns the intent its Play button starts. */
    private Intent playIntent() {
        VodListActivity movies = MoviesTest.openMovies(signIn("demo", "demo123"));
        MoviesTest.click(movies.getWindow().getDecorView(), "Harbour Run");
        MovieInfoActivity info = MoviesTest.openInfo(movies);
        info.playButton.performClick();
        return nextStarted(info);
    }

    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void key(PlayerActivity screen, int keyCode) {
        screen.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
