/*
 * Drives the series screens under Robolectric against the test server. It covers the catalogue
 * fetch and its once-a-day date, categories and PIN-locked ones, details with seasons, episode
 * lists with their watched marks, playing and the next episode, the trailer and favourites. The
 * static helpers at the end are shared with SearchTest. store() and account() read the app's
 * favourites store and current account, openSeries and openInfo walk the UI from the dashboard and
 * wait for loading, and click and longClick climb from a shown text to the nearest view that
 * handles the gesture.
 */
package com.dorvobex.iptv.lite;

import static com.dorvobex.iptv.lite.MoviesTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.iptv.lite.activity.MainActivity;
import com.dorvobex.iptv.lite.activity.PlayerActivity;
import com.dorvobex.iptv.lite.activity.SeriesEpisodeActivity;
import com.dorvobex.iptv.lite.activity.SeriesInfoActivity;
import com.dorvobex.iptv.lite.activity.SeriesListActivity;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.model.Account;
import app.model.Series;
import app.model.SeriesItem;
import app.model.YoutubeSeriesItem;
import app.storage.FavoritesStore;
import app.ui.dialog.ApiRequestTask;

/** The series catalogue, details, seasons, episodes, play, next episode, trailer and favourites. */
public class SeriesTest extends AppTestSupport {

    @Test
    public void catalogueIsFetchedOnceADayAndABadValueKeepsTheStore() {
        SeriesListActivity list = openSeries(signIn("demo", "demo123"));
        // The same pattern as the stored fetch date, in US English, so "01-Jan-2000" below is a
        // date in that format.
        String today = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date());
        assertEquals(today, MyApplication.getInstance().getSettings().getSeriesFetchDate());
        assertTrue(texts(list).toString(), texts(list).containsAll(List.of("Coastline", "Wild Rivers", "Long Summer")));
        // "Long Summer" comes with the rating "n/a": it and the others are stored all the same.
        int account = account().getId();
        // All three series are stored, although "Long Summer" has the rating "n/a".
        assertEquals(3, store().getSeriesByCategory(account, FavoritesStore.ALL).size());
        assertEquals(server.baseUrl() + "/images/series-501.png", store().getSeriesForAccount(account, "501").getImageUrl());
        // The image URL is built on the test server's base URL, and the rating is kept as the text
        // "4".
        assertEquals("4", store().getSeriesForAccount(account, "501").rating5Based);
        swipeRight(list);
        // Category labels carry two spaces and a trailing space around the count. All's 3 is
        // Drama's 1 plus Documentary's 2, and Favourites starts at 0.
        assertTrue(texts(list).toString(), texts(list).containsAll(List.of("All  (3) ", "Favourites  (0) ", "Drama  (1) ", "Documentary  (2) ")));

        // The same day the store is shown as it is; another day the panel's lists replace it.
        store().deleteAllSeries();
        list.finish();
        SeriesListActivity again = openSeries(main());
        assertEquals(View.VISIBLE, again.emptyView.getVisibility());
        // An old fetch date makes the next opening fetch again. That moves the date to today and
        // refills the adapter with the 3 series.
        MyApplication.getInstance().getSettings().setSeriesFetchDate("01-Jan-2000");
        again.finish();
        list = openSeries(main());
        assertEquals(today, MyApplication.getInstance().getSettings().getSeriesFetchDate());
        assertEquals(3, list.seriesAdapter.getItemCount());
    }

    @Test
    public void aSeriesListThatDoesNotParseSaysSoAndIsAskedForAgainNextTime() {
        SeriesListActivity list = openSeries(signIn("demo", "demo123"));
        // Set to a past date first, so the check below shows that a failed parse leaves the date
        // where it was.
        MyApplication.getInstance().getSettings().setSeriesFetchDate("01-Jan-2000");
        // The panel answers the series request with a page that is not a series list.
        new ApiRequestTask(list, ApiRequestTask.REQUEST_POST, server.baseUrl() + "/vast/series.xml", null, list.seriesCallback).execute();
        assertTrue(idleUntil(() -> "An unknown error occurred".equals(ShadowToast.getTextOfLatestToast())));
        // The date is not moved to today, so the next opening requests the list again.
        assertEquals("01-Jan-2000", MyApplication.getInstance().getSettings().getSeriesFetchDate());
        // The stored series are still shown after the error toast.
        assertTrue(idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && texts(list).contains("Coastline")));
    }

    @Test
    public void aCategoryShowsItsSeriesAndALockedOneAsksForThePin() {
        SeriesListActivity list = openSeries(signIn("demo", "demo123"));
        swipeRight(list);
        click(list, "Drama  (1) ");
        // Drama holds one series, so the adapter shrinks to a single item.
        idleUntil(() -> list.seriesAdapter.getItemCount() == 1);
        assertEquals("Coastline", list.seriesAdapter.getItems().get(0).getName());

        int account = account().getId();
        // Locks two series ids in the store for the current account.
        for (String id : new String[]{"601", "701"}) {
            store().setSeriesLocked(account, id, true);
        }
        MyApplication.getInstance().getSettings().setParentalControlPassword("1234");
        list.finish();
        SeriesListActivity locked = openSeries(main());
        swipeRight(locked);
        click(locked, "Documentary  (2) ");
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        // While the PIN dialog shows, the adapter still holds all 3 series. The Documentary filter
        // applies only after OK.
        assertEquals(3, locked.seriesAdapter.getItemCount());
        ((EditText) pin.findViewById(R.id.sp_et_password)).setText("1234");
        pin.findViewById(R.id.sp_btn_ok).performClick();
        // After the right PIN, the Documentary category's 2 series are shown and its name becomes
        // the title.
        assertTrue(idleUntil(() -> locked.seriesAdapter.getItemCount() == 2));
        assertEquals("Documentary", locked.titleView.getText().toString());
    }

    @Test
    public void detailsShowTheSeriesAndItsSeasons() {
        SeriesInfoActivity info = openInfo(openSeries(signIn("demo", "demo123")), "Coastline");
        assertEquals("501", info.seriesId);
        assertTrue(texts(info).toString(), texts(info).containsAll(List.of("Coastline", "A fishing town keeps its secrets.",
                "Ruth Dale, Ian Moss", "Kim Lowe", "2019-09-01", "Drama")));
        // The cover and the backdrop list are built on the test server's base URL.
        assertEquals(server.baseUrl() + "/images/series-501.png", info.coverUrl);
        assertEquals(List.of(server.baseUrl() + "/images/series-501-backdrop.png"), info.seriesInfo.getBackdropList());
        click(info, "Seasons");
        assertEquals(View.VISIBLE, info.seasonRecycler.getVisibility());
        assertTrue(texts(info).containsAll(List.of("Season 1", "Season 2")));
        // Five episodes over both seasons. Season 2 has the 2 listed in the next test, which
        // leaves 3 in Season 1.
        assertEquals(5, info.episodeList.size());
    }

    @Test
    public void aSeriesWithoutSeasonsShowsWhatItHas() {
        SeriesInfoActivity info = openInfo(openSeries(signIn("demo", "demo123")), "Long Summer");
        assertTrue(texts(info).toString(), texts(info).containsAll(List.of("Long Summer", "A season is on its way.", "Ola Berg")));
        click(info, "Seasons");
        // A series without seasons answers the Seasons button with a toast. Its Episodes screen
        // shows the no-data layout.
        assertEquals("No seasons found", ShadowToast.getTextOfLatestToast());
        click(info, "Episodes");
        SeriesEpisodeActivity episodes = launch(nextStarted(info), SeriesEpisodeActivity.class);
        assertEquals(View.VISIBLE, episodes.noDataLayout.getVisibility());

        // A reply with episodes keyed by season and no seasons key gets a season for each key.
        info.apiCallback.onPreRequest();
        // Season keys "1" and "2" become two seasons named "Season 1" and "Season 2", with one
        // episode each.
        info.apiCallback.onResponse("{\"info\": {}, \"episodes\": {\"1\": [{\"id\": \"70101\"}], \"2\": [{\"id\": \"70201\"}]}}");
        assertEquals(2, info.seasonList.size());
        assertEquals("Season 2", info.seasonList.get(1).getName());
        assertEquals(2, info.episodeList.size());
    }

    @Test
    public void aSeasonListsItsEpisodesAndPlayingOneMarksItWatched() {
        SeriesListActivity list = openSeries(signIn("demo", "demo123"));
        SeriesInfoActivity info = openInfo(list, "Coastline");
        click(info, "Seasons");
        click(info, "Season 2");
        SeriesEpisodeActivity season = launch(nextStarted(info), SeriesEpisodeActivity.class);
        assertEquals("Coastline - Season 2", season.titleView.getText().toString());
        // Each name is "<series> - SxxEyy - <title>".
        assertEquals(List.of("Coastline - S02E01 - New Season", "Coastline - S02E02 - The Lighthouse"), names(season));

        // Playing an episode marks it watched and starts the player on the account's episode URL.
        item(season.recyclerView, 1).performClick();
        Intent play = nextStarted(season);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("Series", play.getStringExtra("REQ_FOR_"));
        PlayerActivity player = launch(play, PlayerActivity.class);
        assertTrue(idleUntil(() -> !player.currentUrl.isEmpty()));
        assertEquals(server.baseUrl() + "/series/demo/demo123/501202.mp4", player.currentUrl);

        // Episodes (all of them) shows the mark, also after the details are opened again.
        SeriesInfoActivity again = openInfo(list, "Coastline");
        click(again, "Episodes");
        SeriesEpisodeActivity all = launch(nextStarted(again), SeriesEpisodeActivity.class);
        assertEquals(5, all.adapter.getItemCount());
        // Of the five episodes only position 4, the last one, shows the watched mark.
        for (int i = 0; i < 5; i++) {
            assertEquals("episode " + i, i == 4 ? View.VISIBLE : View.GONE, watchedMark(all, i));
        }
    }

    @Test
    public void theNextEpisodePlaysWhenOneEnds() {
        SeriesInfoActivity info = openInfo(openSeries(signIn("demo", "demo123")), "Coastline");
        click(info, "Seasons");
        click(info, "Season 1");
        ActivityController<SeriesEpisodeActivity> season =
                Robolectric.buildActivity(SeriesEpisodeActivity.class, nextStarted(info)).setup();
        item(season.get().recyclerView, 0).performClick();
        Intent play = nextStarted(season.get());
        // Stopped before the player starts, as the system stops a screen the user has left.
        season.pause().stop();
        PlayerActivity player = launch(play, PlayerActivity.class);
        assertTrue(idleUntil(() -> !player.currentUrl.isEmpty()));

        // The state passed here makes the player finish and start itself again on the season's
        // next episode, 501102, still with "Series" as REQ_FOR_.
        player.onPlayerStateChanged(false, 4);
        Intent next = nextStarted(player);
        assertTrue(player.isFinishing());
        Series second = next.getParcelableExtra("playerDetail");
        assertEquals("501102", second.getStreamId());
        assertEquals("Series", next.getStringExtra("REQ_FOR_"));
        PlayerActivity nextPlayer = launch(next, PlayerActivity.class);
        assertTrue(idleUntil(() -> !nextPlayer.currentUrl.isEmpty()));
        assertEquals(server.baseUrl() + "/series/demo/demo123/501102.mp4", nextPlayer.currentUrl);

        // The episode list hears of it when the user comes back to it.
        season.restart().resume();
        assertTrue(idleUntil(() -> watchedMark(season.get(), 1) == View.VISIBLE));
        assertEquals(View.VISIBLE, watchedMark(season.get(), 0));
        assertEquals(View.GONE, watchedMark(season.get(), 2));
    }

    @Test
    public void trailerAndFavourite() {
        SeriesListActivity list = openSeries(signIn("demo", "demo123"));
        SeriesInfoActivity info = openInfo(list, "Coastline");
        // The trailer opens PlayerActivity with a YoutubeSeriesItem, whose video id becomes a
        // YouTube watch URL.
        click(info, "Trailer");
        Intent trailer = nextStarted(info);
        assertEquals(PlayerActivity.class.getName(), trailer.getComponent().getClassName());
        YoutubeSeriesItem item = trailer.getParcelableExtra("playerDetail");
        assertEquals("trailer501", item.getVideoId());
        PlayerActivity player = launch(trailer, PlayerActivity.class);
        assertTrue(idleUntil(() -> !player.currentUrl.isEmpty()));
        assertEquals("https://www.youtube.com/watch?v=trailer501", player.currentUrl);

        // The favourite button stores the flag and the list hears of it.
        click(info, "Add to watchlist");
        assertTrue(idleUntil(() -> texts(info).contains("Remove from watchlist")));
        assertTrue(store().getSeriesForAccount(account().getId(), "501").isFavorite());
        assertTrue(list.seriesList.get(0).isFavorite());
        assertEquals(1, ((SeriesItem) list.categoryList.get(1)).getCount());

        // A long press in the list takes it off again.
        longClick(list, "Coastline");
        assertTrue(idleUntil(() -> !store().getSeriesForAccount(account().getId(), "501").isFavorite()));
    }

    // ---- helpers ----

    static FavoritesStore store() {
        return FavoritesStore.getInstance(RuntimeEnvironment.getApplication());
    }

    static Account account() {
        // The account that the stored series, channels and movies are looked up by.
        return AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getFavoriteDao().getCurrentAccount();
    }

    static MainActivity main() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), MainActivity.class);
    }

    /** Opens Series from the main menu and waits until its grid or its empty view shows. */
    static SeriesListActivity openSeries(MainActivity main) {
        // Scrolls the dashboard so the Series tile is bound before it is looked up.
        main.dashboardRecycler.scrollToPosition(4);
        idleUntil(() -> find(main.getWindow().getDecorView(), "Series") != null);
        click(main, "Series");
        Intent next = nextStarted(main);
        assertEquals(SeriesListActivity.class.getName(), next.getComponent().getClassName());
        SeriesListActivity list = launch(next, SeriesListActivity.class);
        // Loading has ended once either the grid's adapter is set or the empty view shows, and the
        // latest dialog is closed.
        assertTrue(idleUntil(() -> (list.seriesAdapter != null || list.emptyView.getVisibility() == View.VISIBLE)
                && !ShadowDialog.getLatestDialog().isShowing()));
        return list;
    }

    /** Clicks a series tile and opens its details once they have loaded. */
    static SeriesInfoActivity openInfo(SeriesListActivity list, String name) {
        click(list, name);
        Intent next = nextStarted(list);
        assertEquals(SeriesInfoActivity.class.getName(), next.getComponent().getClassName());
        SeriesInfoActivity info = launch(next, SeriesInfoActivity.class);
        // The details layout becomes visible only after the series info has loaded.
        assertTrue(idleUntil(() -> info.infoLayout.getVisibility() == View.VISIBLE));
        return info;
    }

    /** A right swipe over the screen, as a user opens the category menu. */
    static void swipeRight(Activity screen) {
        // Down at x 20 and up at x 400 on the same row, 100 ms later: a rightward swipe of 380
        // pixels.
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400, 300, 0));
        idleUntil(() -> true);
    }

    static View item(RecyclerView recycler, int position) {
        // The recycler binds rows during layout, so the wait ends once the row at this position
        // has a holder.
        idleUntil(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static int watchedMark(SeriesEpisodeActivity screen, int position) {
        // The iv_view icon inside an episode row is the watched mark, and its visibility is what
        // is returned.
        return item(screen.recyclerView, position).findViewById(R.id.iv_view).getVisibility();
    }

    static List<String> names(SeriesEpisodeActivity screen) {
        List<String> names = new java.util.ArrayList<>();
        // Reads filteredEpisodes, so only the episodes of the shown season are listed, in their
        // order.
        for (Series s : screen.filteredEpisodes) {
            names.add(s.getName());
        }
        return names;
    }

    /** Clicks the text as a user does: the nearest view around it that takes clicks. */
    static void click(Activity screen, String text) {
        // The found view is often a label inside a tile, so the loop climbs parents until one has
        // a click listener.
        View v = find(screen.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" shown in " + texts(screen), v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // The result is ignored: the always-true condition only lets the click's follow-up work
        // run.
        idleUntil(() -> true);
    }

    static void longClick(Activity screen, String text) {
        View v = find(screen.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" shown in " + texts(screen), v);
        // Climbs to the nearest long-clickable parent. Unlike click, this does not idle
        // afterwards, so callers wait for the outcome themselves.
        while (!v.isLongClickable()) {
            v = (View) v.getParent();
        }
        v.performLongClick();
    }
}
