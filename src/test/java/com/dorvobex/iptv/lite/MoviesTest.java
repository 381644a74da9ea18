package com.dorvobex.iptv.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvobex.iptv.lite.activity.MainActivity;
import com.dorvobex.iptv.lite.activity.VodListActivity;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.model.Account;
import app.model.MovieItem2;
import app.storage.FavoritesStore;

/** Issue 9: the movie catalogue, a movie's details, favourites, locks, play and trailer. */
public class MoviesTest extends AppTestSupport {

    @Test
    public void catalogueIsFetchedOnceADayAndKeepsFavouritesByName() {
        VodListActivity movies = openMovies(signIn("demo", "demo123"));
        String today = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date());
        assertEquals(today, MyApplication.getInstance().getSettings().getLastVodUpdateDate());
        assertTrue(texts(movies).containsAll(List.of("Harbour Run", "Night Signal", "The Wrong Wedding")));
        swipe(movies, 50, 450);
        assertTrue(texts(movies).toString(), texts(movies).containsAll(List.of("All  (3) ", "Favourites  (0) ", "Action  (2) ", "Comedy  (1) ")));

        // A favourite survives the next day's refresh, which replaces the stored rows.
        Account account = AppDatabase.getInstance(movies).getFavoriteDao().getPlaylistDao();
        store().setFavorite(account.getId(), "2101", true);
        MyApplication.getInstance().getSettings().setLastVodUpdateDate("01-Jan-2000");
        movies.finish();
        movies = openMovies(signedInMain());
        assertEquals(today, MyApplication.getInstance().getSettings().getLastVodUpdateDate());
        assertTrue(store().getMovie(account.getId(), "2101").isFavorite());
        assertEquals(1, store().getStreams(account.getId(), FavoritesStore.FAVOURITES).size());
    }

    // ---- helpers ----

    private static FavoritesStore store() {
        return FavoritesStore.getInstance(RuntimeEnvironment.getApplication());
    }

    private MainActivity signedInMain() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), MainActivity.class);
    }

    /** Opens Movies from the main menu and waits for its grid. */
    private VodListActivity openMovies(MainActivity main) {
        main.dashboardRecycler.scrollToPosition(3);
        idleUntil(() -> find(main.getWindow().getDecorView(), "Movies") != null);
        click(main.getWindow().getDecorView(), "Movies");
        Intent next = nextStarted(main);
        assertEquals(VodListActivity.class.getName(), next.getComponent().getClassName());
        VodListActivity movies = launch(next, VodListActivity.class);
        assertTrue(idleUntil(() -> movies.streamAdapter != null && noDialogShown()));
        return movies;
    }

    static void swipe(android.app.Activity screen, float fromX, float toX) {
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean noDialogShown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                return false;
            }
        }
        return true;
    }

    /** The shown TextView with this text under root, or null. */
    static TextView find(View root, String text) {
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
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    static void longClick(View root, String text) {
        View v = find(root, text);
        assertNotNull("no \"" + text + "\" shown", v);
        while (!v.isLongClickable()) {
            v = (View) v.getParent();
        }
        v.performLongClick();
    }
}
