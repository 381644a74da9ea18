/*
 * Covers the movie section reached from the main menu. This includes the once-a-day catalogue
 * refresh and favourites surviving it, a stream answer that does not parse, category filtering
 * with parental PIN locks, the details screen, favourites from the details and by long press,
 * player choice and trailer. It also covers the sliding category menu with its hint and back
 * dialog. The helpers find views by their shown text and click the nearest ancestor that takes
 * clicks, as a user taps. Swipes are a dispatched down and up touch pair. Stored state is read and
 * changed through the FavoritesStore singleton and the DAO, and settings are changed between
 * openings of the list to reach each branch.
 */
package com.dorvobex.iptv.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvobex.iptv.lite.activity.MainActivity;
import com.dorvobex.iptv.lite.activity.MovieInfoActivity;
import com.dorvobex.iptv.lite.activity.PlayerActivity;
import com.dorvobex.iptv.lite.activity.VodListActivity;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.model.Account;
import app.model.MovieItem2;
import app.storage.FavoritesStore;
import app.ui.dialog.ApiRequestTask;
import app.util.AppHelper;

/** The movie catalogue, a movie's details, favourites, locks, play and trailer. */
public class MoviesTest extends AppTestSupport {

    @Test
    public void catalogueIsFetchedOnceADayAndKeepsFavouritesByName() {
        VodListActivity movies = openMovies(signIn("demo", "demo123"));
        // The date is formatted in the same dd-MMM-yyyy US-locale form the settings store, so
        // equality shows the catalogue was fetched today.
        String today = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date());
        assertEquals(today, MyApplication.getInstance().getSettings().getLastVodUpdateDate());
        assertTrue(texts(movies).containsAll(List.of("Harbour Run", "Night Signal", "The Wrong Wedding")));
        // A swipe from x 50 to x 450 opens the category menu. The labels carry their counts with
        // two spaces before and one after the brackets.
        swipe(movies, 50, 450);
        assertTrue(texts(movies).toString(), texts(movies).containsAll(List.of("All  (3) ", "Favourites  (0) ", "Action  (2) ", "Comedy  (1) ")));

        // A favourite survives the next day's refresh, which replaces the stored rows.
        Account account = AppDatabase.getInstance(movies).getFavoriteDao().getCurrentAccount();
        // A favourite is marked and the date is set to a past day, so the next opening refreshes
        // the catalogue.
        store().setFavorite(account.getId(), "2101", true);
        MyApplication.getInstance().getSettings().setLastVodUpdateDate("01-Jan-2000");
        movies.finish();
        movies = openMovies(signedInMain());
        assertEquals(today, MyApplication.getInstance().getSettings().getLastVodUpdateDate());
        // After the refresh, 2101 is still a favourite, it is the only one, and 2002 has the
        // refreshed rating.
        assertTrue(store().getMovie(account.getId(), "2101").isFavorite());
        assertEquals(1, store().getStreams(account.getId(), FavoritesStore.FAVOURITES).size());
        assertEquals("3", store().getMovie(account.getId(), "2002").rating5Based);

        // On TV the posters sit in a six-column grid beside the open category menu.
        MyApplication.getInstance().getSettings().setWantedLayout(true);
        movies.finish();
        VodListActivity tv = openMovies(signedInMain());
        assertEquals(View.VISIBLE, tv.movieGrid.getVisibility());
        assertEquals(3, tv.movieGrid.getAdapter().getItemCount());
        assertTrue(texts(tv).containsAll(List.of("Action  (2) ", "Harbour Run", "The Wrong Wedding")));
    }

    @Test
    public void aStreamListThatDoesNotParseSaysSoAndIsAskedForAgainNextTime() {
        VodListActivity movies = openMovies(signIn("demo", "demo123"));
        // The date is set stale first, so the assert below can show that the failed request did
        // not advance it.
        MyApplication.getInstance().getSettings().setLastVodUpdateDate("01-Jan-2000");
        // The panel answers the stream request with a page that is not a stream list.
        new ApiRequestTask(movies, ApiRequestTask.REQUEST_POST, server.baseUrl() + "/vast/movie.xml", null, movies.streamListener).execute();
        assertTrue(idleUntil(() -> "An unknown error occurred".equals(ShadowToast.getTextOfLatestToast())));
        // The stale date is kept, so the next opening asks for the list again.
        assertEquals("01-Jan-2000", MyApplication.getInstance().getSettings().getLastVodUpdateDate());
        // The previously stored movies stay listed, and no loading dialog is left open.
        assertTrue(idleUntil(() -> noDialogShown() && texts(movies).contains("Harbour Run")));
    }

    @Test
    public void aCategoryShowsItsMoviesAndALockedOneAsksForThePin() {
        MainActivity main = signIn("demo", "demo123");
        // The first opening loads the catalogue, so the locks below apply to stored rows.
        openMovies(main).finish();
        // Locked in the parental settings: every movie of Action.
        int account = AppDatabase.getInstance(main).getFavoriteDao().getCurrentAccount().getId();
        store().setMovieLocked(account, "2001", true);
        store().setMovieLocked(account, "2002", true);
        MyApplication.getInstance().getSettings().setParentalControlPassword("1234");

        VodListActivity movies = openMovies(main);
        swipe(movies, 50, 450);
        // Comedy has no locked movie, so it filters at once without a PIN dialog.
        click(movies.getWindow().getDecorView(), "Comedy  (1) ");
        idleUntil(() -> !texts(movies).contains("Harbour Run"));
        assertTrue(texts(movies).containsAll(List.of("Comedy", "The Wrong Wedding")));

        click(movies.getWindow().getDecorView(), "Action  (2) ");
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        ((EditText) pin.findViewById(R.id.sp_et_password)).setText("9999");
        pin.findViewById(R.id.sp_btn_ok).performClick();
        assertTrue(pin.isShowing());
        ((EditText) pin.findViewById(R.id.sp_et_password)).setText("1234");
        pin.findViewById(R.id.sp_btn_ok).performClick();
        assertFalse(pin.isShowing());
        assertTrue(idleUntil(() -> texts(movies).containsAll(List.of("Harbour Run", "Night Signal"))));
        assertFalse(texts(movies).contains("The Wrong Wedding"));
    }

    @Test
    public void aTileOpensTheMovieDetailsAndALockedTileAsksForThePin() {
        MainActivity main = signIn("demo", "demo123");
        VodListActivity movies = openMovies(main);
        click(movies.getWindow().getDecorView(), "Night Signal");
        MovieInfoActivity info = openInfo(movies);
        // The details intent carries the stream id under AppHelper.vodStreamIdKey.
        assertEquals("2002", info.getIntent().getStringExtra(AppHelper.vodStreamIdKey));
        assertTrue(texts(info).toString(), texts(info).containsAll(List.of("Night Signal",
                "A radio operator picks up a message from the future.", "Sara Obi", "Action", "Lee Park",
                "2019-10-02", "01h 47m 00s")));
        assertNotNull(info.posterView.getDrawable());

        // A locked movie opens once the PIN is confirmed.
        movies.finish();
        int account = AppDatabase.getInstance(main).getFavoriteDao().getCurrentAccount().getId();
        store().setMovieLocked(account, "2001", true);
        MyApplication.getInstance().getSettings().setParentalControlPassword("1234");
        VodListActivity again = openMovies(main);
        click(again.getWindow().getDecorView(), "Harbour Run");
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        // peekNextStartedActivity does not consume the intent; nothing may start while the PIN is
        // pending.
        assertNull(shadowOf(again).peekNextStartedActivity());
        ((EditText) pin.findViewById(R.id.sp_et_password)).setText("1234");
        pin.findViewById(R.id.sp_btn_ok).performClick();
        assertTrue(texts(openInfo(again)).contains("A courier races the tide to deliver one last parcel."));
    }

    @Test
    public void aMovieThePanelNoLongerKnowsShowsNoDetails() {
        MainActivity main = signIn("demo", "demo123");
        openMovies(main).finish();
        // Stored at the last refresh, since removed from the panel.
        MovieItem2 gone = new MovieItem2();
        gone.setStreamId("9999");
        gone.setName("Lost Reel");
        gone.setCategoryId("11");
        gone.setCategoryName("Comedy");
        gone.setContainerExtension("mp4");
        int account = AppDatabase.getInstance(main).getFavoriteDao().getCurrentAccount().getId();
        gone.setConnectionId(account);
        store().insertStreams(new ArrayList<>(List.of(gone)), account);

        VodListActivity movies = openMovies(main);
        click(movies.getWindow().getDecorView(), "Lost Reel");
        MovieInfoActivity info = openInfo(movies);
        assertEquals("", info.titleView.getText().toString());
        assertFalse(texts(info).contains("Not available"));
        info.trailerButton.performClick();
        assertEquals("Trailer not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouritesFromTheDetailsAndByLongPressReachTheList() {
        MainActivity main = signIn("demo", "demo123");
        main.dashboardRecycler.scrollToPosition(3);
        idleUntil(() -> find(main.getWindow().getDecorView(), "Movies") != null);
        click(main.getWindow().getDecorView(), "Movies");
        // Movies is opened by hand here rather than through openMovies, so the controller is kept
        // for the stop and restart below.
        ActivityController<VodListActivity> list = Robolectric.buildActivity(VodListActivity.class, nextStarted(main)).setup();
        VodListActivity movies = list.get();
        assertTrue(idleUntil(() -> movies.streamAdapter != null && noDialogShown()));
        int account = AppDatabase.getInstance(main).getFavoriteDao().getCurrentAccount().getId();

        // The details screen's button, while the list waits behind it.
        click(movies.getWindow().getDecorView(), "The Wrong Wedding");
        Intent next = nextStarted(movies);
        // The list is paused and stopped, as when the details screen covers it.
        list.pause().stop();
        MovieInfoActivity info = launch(next, MovieInfoActivity.class);
        idleUntil(() -> info.infoLayout.getVisibility() == View.VISIBLE);
        info.favButton.performClick();
        assertTrue(idleUntil(() -> "Remove from watchlist".contentEquals(info.favButton.getText())));
        assertTrue(store().getMovie(account, "2101").isFavorite());
        info.finish();
        // After restart and resume, the idle lets the list refresh its counts before the menu is
        // read.
        list.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        swipe(movies, 50, 450);
        assertTrue(texts(movies).toString(), texts(movies).contains("Favourites  (1) "));
        // The tile at adapter position 2 must now show its favourite badge.
        assertEquals(View.VISIBLE, favBadge(movies, 2).getVisibility());

        // A long press on a tile adds another, and a second one takes it away again.
        longClick(movies.getWindow().getDecorView(), "Harbour Run");
        assertTrue(idleUntil(() -> texts(movies).contains("Favourites  (2) ")));
        assertTrue(store().getMovie(account, "2001").isFavorite());
        assertEquals(View.VISIBLE, favBadge(movies, 0).getVisibility());
        longClick(movies.getWindow().getDecorView(), "Harbour Run");
        assertTrue(idleUntil(() -> texts(movies).contains("Favourites  (1) ")));
        assertFalse(store().getMovie(account, "2001").isFavorite());
        assertEquals(View.GONE, favBadge(movies, 0).getVisibility());
    }

    @Test
    public void playUsesTheMoviePlayerOfTheSettingsAndTheTrailerPlaysFromTheExtractor() {
        VodListActivity movies = openMovies(signIn("demo", "demo123"));
        click(movies.getWindow().getDecorView(), "Harbour Run");
        MovieInfoActivity info = openInfo(movies);
        // Movie URLs are the base URL plus /movie/username/password/, then the stream id and the
        // container extension.
        String url = server.baseUrl() + "/movie/demo/demo123/2001.mp4";

        info.playButton.performClick();
        Intent play = nextStarted(info);
        // The play intent marks the request as "Movie" under "REQ_FOR_".
        assertEquals("Movie", play.getStringExtra("REQ_FOR_"));
        PlayerActivity exo = launch(play, PlayerActivity.class);
        assertTrue(idleUntil(() -> exo.player != null && exo.player.getCurrentMediaItem() != null));
        assertEquals(url, exo.player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(View.VISIBLE, exo.playerView.getVisibility());
        exo.finish();

        MyApplication.getInstance().getSettings().setPlayerForMovie("VLC Player");
        // The same play intent is launched again after switching the movie player to VLC. It must
        // play the same URL with the ExoPlayer view GONE.
        PlayerActivity vlc = launch(play, PlayerActivity.class);
        assertTrue(idleUntil(() -> vlc.vlcPlayer.getSource() != null));
        assertEquals(url, vlc.vlcPlayer.getSource().toString());
        assertTrue(vlc.vlcPlayer.isPlaying());
        assertEquals(View.GONE, vlc.playerView.getVisibility());
        vlc.finish();

        info.trailerButton.performClick();
        // The trailer opens in the player and plays in VLC from the server's /youtube path for
        // this movie.
        PlayerActivity trailer = launch(nextStarted(info), PlayerActivity.class);
        assertTrue(idleUntil(() -> trailer.vlcPlayer.getSource() != null));
        assertEquals(server.baseUrl() + "/youtube/trailer2001.mp4", trailer.vlcPlayer.getSource().toString());
    }

    @Test
    public void menuSlidesHintShowsOnceAndBackAsksBeforeLeaving() {
        MainActivity main = signIn("demo", "demo123");
        VodListActivity movies = openMovies(main);
        // The hint flag is already set during the first opening, while the hint is showing and the
        // menu is hidden.
        assertTrue(MyApplication.getInstance().getSettings().isMenuHintShown());
        assertEquals(View.VISIBLE, movies.menuHintView.getVisibility());
        assertEquals(View.GONE, movies.menuBar.getVisibility());
        swipe(movies, 50, 450);
        assertEquals(View.VISIBLE, movies.menuBar.getVisibility());
        assertEquals(View.GONE, movies.menuHintView.getVisibility());
        swipe(movies, 450, 50);
        assertEquals(View.GONE, movies.menuBar.getVisibility());
        // A 70-pixel swipe is below the distance needed to open the menu.
        swipe(movies, 50, 120); // too short to count
        assertEquals(View.GONE, movies.menuBar.getVisibility());

        // Back closes an open menu first, then asks; "No" stays and "Yes" leaves.
        swipe(movies, 50, 450);
        // With the menu open, back only closes it. The next back asks, "No" stays, and "Yes"
        // finishes.
        movies.onBackPressed();
        assertEquals(View.GONE, movies.menuBar.getVisibility());
        assertFalse(movies.isFinishing());
        movies.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to go back?", ((TextView) exit.findViewById(R.id.text_exit)).getText().toString());
        exit.findViewById(R.id.btn_no).performClick();
        assertFalse(movies.isFinishing());
        movies.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(movies.isFinishing());

        // The hint is shown once; the open menu then stays open.
        VodListActivity again = openMovies(main);
        // On a later opening the hint stays hidden and the menu starts open.
        assertEquals(View.GONE, again.menuHintView.getVisibility());
        assertEquals(View.VISIBLE, again.menuBar.getVisibility());

        // On TV the keys move the menu: right closes it, left from the first column opens it.
        MyApplication.getInstance().getSettings().setWantedLayout(true);
        again.finish();
        VodListActivity tv = openMovies(signedInMain());
        tv.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(View.GONE, tv.menuBar.getVisibility());
        // Selecting the first column and idling lets the selection settle, so DPAD_LEFT is seen
        // from column 0 and opens the menu.
        tv.movieGrid.setSelectedPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        tv.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(View.VISIBLE, tv.menuBar.getVisibility());
    }

    // ---- helpers ----

    private static FavoritesStore store() {
        return FavoritesStore.getInstance(RuntimeEnvironment.getApplication());
    }

    private MainActivity signedInMain() {
        // Launches the main screen from an explicit intent, without going through login, using the
        // account already stored.
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), MainActivity.class);
    }

    static MovieInfoActivity openInfo(VodListActivity movies) {
        Intent next = nextStarted(movies);
        assertEquals(MovieInfoActivity.class.getName(), next.getComponent().getClassName());
        MovieInfoActivity info = launch(next, MovieInfoActivity.class);
        // The details screen counts as ready once its progress bar is GONE.
        assertTrue(idleUntil(() -> info.progressBar.getVisibility() == View.GONE));
        return info;
    }

    private static View favBadge(VodListActivity movies, int position) {
        // The view holder at that position must already be bound.
        return movies.streamRecycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.fav_iv);
    }

    /** Opens Movies from the main menu and waits for its grid. */
    static VodListActivity openMovies(MainActivity main) {
        // The TV layout uses the dashboard grid and the phone layout the recycler. Scrolling to
        // position 3 brings the Movies entry on screen before it is searched for by text.
        if (MyApplication.getInstance().getSettings().isTvLayout()) {
            main.dashboardGrid.scrollToPosition(3);
        } else {
            main.dashboardRecycler.scrollToPosition(3);
        }
        idleUntil(() -> find(main.getWindow().getDecorView(), "Movies") != null);
        click(main.getWindow().getDecorView(), "Movies");
        Intent next = nextStarted(main);
        assertEquals(VodListActivity.class.getName(), next.getComponent().getClassName());
        VodListActivity movies = launch(next, VodListActivity.class);
        // The list is ready once its adapter exists and no dialog, such as a loading one, is still
        // showing.
        assertTrue(idleUntil(() -> movies.streamAdapter != null && noDialogShown()));
        return movies;
    }

    static void swipe(android.app.Activity screen, float fromX, float toX) {
        // Down at 0 ms and up at 50 ms, both at y 300, so only the x distance decides the gesture.
        // The idle lets posted handlers run.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean noDialogShown() {
        // ShadowDialog lists the dialogs shown during the test, so each one is checked for still
        // showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                return false;
            }
        }
        return true;
    }

    /** The shown TextView with this text under root, or null. */
    static TextView find(View root, String text) {
        // Searches depth-first in child order and skips any subtree that is not shown.
        // contentEquals compares the text whatever CharSequence type holds it.
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the text as a user does: the nearest view around it that takes clicks. */
    static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull("no \"" + text + "\" shown", v);
        // Climbs from the text to the first ancestor with a click listener, since a tile's label
        // view usually has none.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    static void longClick(View root, String text) {
        View v = find(root, text);
        assertNotNull("no \"" + text + "\" shown", v);
        // Climbs in the same way to the first long-clickable ancestor before performing the long
        // press.
        while (!v.isLongClickable()) {
            v = (View) v.getParent();
        }
        v.performLongClick();
    }
}
