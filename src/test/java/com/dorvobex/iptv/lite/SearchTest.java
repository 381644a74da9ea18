/*
 * Drives the search screen under Robolectric. Each test first signs in through filledMain, which
 * visits Movies and Series so the store holds them, then opens search from the dashboard and types
 * queries. It checks which of the three result sections (live, movies, series) are visible, which
 * names they list, and what a tap or long press on a tile starts or changes. Clicking, the store
 * and the current account come from SeriesTest and MoviesTest; signIn, launch, nextStarted, texts
 * and idleUntil are inherited. Heard collects posts on the default EventBus, and each test that
 * registers it unregisters it before ending.
 */
package com.dorvobex.iptv.lite;

import static com.dorvobex.iptv.lite.SeriesTest.account;
import static com.dorvobex.iptv.lite.SeriesTest.click;
import static com.dorvobex.iptv.lite.MoviesTest.find;
import static com.dorvobex.iptv.lite.SeriesTest.longClick;
import static com.dorvobex.iptv.lite.SeriesTest.main;
import static com.dorvobex.iptv.lite.SeriesTest.openSeries;
import static com.dorvobex.iptv.lite.SeriesTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.dorvobex.iptv.lite.activity.LiveTvActivity;
import com.dorvobex.iptv.lite.activity.MainActivity;
import com.dorvobex.iptv.lite.activity.MovieInfoActivity;
import com.dorvobex.iptv.lite.activity.SearchActivity;
import com.dorvobex.iptv.lite.activity.SeriesInfoActivity;
import com.dorvobex.iptv.lite.activity.SeriesListActivity;
import com.dorvobex.iptv.lite.activity.VodListActivity;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.night.lite.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.event.WatchlistChangedEvent;
import app.model.SeriesItem;

/** Search over the stored channels, movies and series, and what its results open. */
public class SearchTest extends AppTestSupport {

    @Test
    public void resultsShowInTheirSectionsAndCancelClears() {
        // "on" occurs in one channel, one movie and one series name, so all three sections show,
        // while "Coastline" has no "on" and must be absent.
        SearchActivity search = openSearch();
        type(search, "on");
        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.VISIBLE), sections(search));
        assertTrue(texts(search).toString(), texts(search).containsAll(List.of("Sport One", "The Wrong Wedding", "Long Summer")));
        assertFalse(texts(search).contains("Coastline"));

        // Only series: the movie section goes, the live one says it found nothing.
        type(search, "ri");
        // sections() lists live, movies, series in that order, so here movies is hidden while live
        // stays visible only to hold its not-found text.
        assertEquals(List.of(View.VISIBLE, View.GONE, View.VISIBLE), sections(search));
        assertEquals(View.VISIBLE, search.liveNotFoundText.getVisibility());
        assertTrue(texts(search).contains("Wild Rivers"));

        // tap idles after the click, so the cleared field and the three hidden sections can be
        // checked at once.
        tap(search.cancelButton);
        assertEquals("", search.searchEditText.getText().toString());
        assertEquals(List.of(View.GONE, View.GONE, View.GONE), sections(search));
    }

    @Test
    public void aShortQuerySearchesNothingAndNoResultShowsNoSection() {
        // "on" first makes all sections visible, so the GONE states that follow come from the
        // later queries and not from the screen's first state.
        SearchActivity search = openSearch();
        type(search, "on");
        type(search, "zzz");
        assertEquals(List.of(View.GONE, View.GONE, View.GONE), sections(search));
        type(search, "on");
        // A single letter, which per the test's name starts no search and leaves every section
        // hidden.
        type(search, "o");
        assertEquals(List.of(View.GONE, View.GONE, View.GONE), sections(search));
    }

    @Test
    public void aChannelOpensLiveTvOnItsCategoryAndALockedOneAsksForThePin() {
        SearchActivity search = openSearch();
        // Clicking a channel result stores its category and name as the last played ones before
        // LiveTvActivity starts. The launched screen then selects that channel, as the following
        // checks show.
        type(search, "sport");
        click(search, "Sport One");
        Intent live = nextStarted(search);
        assertEquals(LiveTvActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("Sports", MyApplication.getInstance().getSettings().getLastPlayedCat());
        assertEquals("Sport One", MyApplication.getInstance().getSettings().getLastPlayedChannel());
        LiveTvActivity tv = launch(live, LiveTvActivity.class);
        assertTrue(idleUntil(() -> tv.currentChannel != null));
        assertEquals("Sport One", tv.selectedChannel.getName());
        assertEquals("Sports", tv.selectedChannel.getCategoryName());

        // With the channel locked and a parental password set, the next channel click shows the
        // PIN dialog instead of starting at once. Typing the same password and pressing OK lets
        // LiveTvActivity start and the last played channel and category be stored.
        store().setChannelLocked(account().getId(), "102", true);
        MyApplication.getInstance().getSettings().setParentalControlPassword("1234");
        // A new main screen and a new search screen, opened after the lock and the password are in
        // place.
        search = openSearch(main());
        type(search, "report");
        click(search, "World Report");
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        ((EditText) pin.findViewById(R.id.sp_et_password)).setText("1234");
        pin.findViewById(R.id.sp_btn_ok).performClick();
        assertEquals(LiveTvActivity.class.getName(), nextStarted(search).getComponent().getClassName());
        assertEquals("World Report", MyApplication.getInstance().getSettings().getLastPlayedChannel());
        assertEquals("News", MyApplication.getInstance().getSettings().getLastPlayedCat());
    }

    @Test
    public void aMovieOrASeriesOpensItsDetails() {
        // A movie result hands its stream id to MovieInfoActivity as VOD_MODEL_STREAM_ID. A series
        // result hands its id to SeriesInfoActivity as SERIES_STREAM_ID.
        SearchActivity search = openSearch();
        type(search, "on");
        click(search, "The Wrong Wedding");
        Intent movie = nextStarted(search);
        assertEquals(MovieInfoActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals("2101", movie.getStringExtra("VOD_MODEL_STREAM_ID"));
        click(search, "Long Summer");
        Intent series = nextStarted(search);
        assertEquals(SeriesInfoActivity.class.getName(), series.getComponent().getClassName());
        assertEquals("701", series.getStringExtra("SERIES_STREAM_ID"));
    }

    @Test
    public void aLongPressAddsOrRemovesAFavourite() {
        SearchActivity search = openSearch();
        type(search, "on");
        // Registered before the first long press, so every favourite change posted after it is
        // counted in order.
        Heard heard = new Heard();
        EventBus.getDefault().register(heard);
        // longClick does not idle, so the count of heard events is what shows the toggle has
        // finished. Its store flag is checked only after that.
        longClick(search, "Long Summer");
        assertTrue(idleUntil(() -> heard.events.size() == 1));
        assertTrue(store().getSeriesForAccount(account().getId(), "701").isFavorite());
        WatchlistChangedEvent event = heard.events.get(0);
        assertTrue(event.isFavourite());
        assertEquals("Long Summer", ((SeriesItem) event.getItem()).getName());
        // A second long press on the same series toggles the flag back, and posts a second event.
        longClick(search, "Long Summer");
        assertTrue(idleUntil(() -> heard.events.size() == 2));
        assertFalse(store().getSeriesForAccount(account().getId(), "701").isFavorite());

        // A movie posts through the same event, the third one, which is index 2.
        longClick(search, "The Wrong Wedding");
        assertTrue(idleUntil(() -> heard.events.size() == 3));
        assertTrue(store().getMovie(account().getId(), "2101").isFavorite());
        assertTrue(heard.events.get(2).isFavourite());
        EventBus.getDefault().unregister(heard);
    }

    @Test
    public void searchesTypedQuicklyEachCloseTheirSpinnerAndTheLastOneShows() throws InterruptedException {
        // Built through an ActivityController rather than launch, so the test can later pause,
        // stop, restart, resume and destroy the same screen.
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class, searchIntent(filledMain())).setup();
        SearchActivity search = screen.get();
        type(search, "on");
        // A tile tapped while the next letter's search runs still opens what it shows.
        search.searchEditText.setText("ong");
        click(search, "Long Summer");
        assertEquals("701", nextStarted(search).getStringExtra("SERIES_STREAM_ID"));

        // Two queries in a row without waiting. The first one's dialog is kept so the test can
        // check that it closes too, not only the latest one.
        search.searchEditText.setText("on");
        Dialog first = search.progressDialog;
        search.searchEditText.setText("ri");
        assertTrue(idleUntil(() -> !first.isShowing() && !search.progressDialog.isShowing()));
        assertEquals(List.of(View.VISIBLE, View.GONE, View.VISIBLE), sections(search));
        assertEquals(List.of("Wild Rivers"), seriesNames(search));

        // A search shows its own results, also when the next one's lookup has already run.
        search.searchEditText.setText("on");
        Dialog on = search.progressDialog;
        search.searchEditText.setText("ri");
        // SERIAL_EXECUTOR runs its tasks in order, so this latch counts down only after the
        // lookups queued for "on" and "ri" have finished.
        CountDownLatch lookupsDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(lookupsDone::countDown);
        assertTrue(lookupsDone.await(10, TimeUnit.SECONDS));
        // Runs queued main-thread tasks one at a time until the "on" dialog closes. The results of
        // "on" are thus shown while those of "ri" are still queued: all three sections visible, as
        // asserted next.
        while (on.isShowing() && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.VISIBLE), sections(search));
        // Once the rest of the queue runs, the "ri" results replace them and leave only "Wild
        // Rivers".
        assertTrue(idleUntil(() -> !search.progressDialog.isShowing()));
        assertEquals(List.of("Wild Rivers"), seriesNames(search));

        // A favourite set in one search is not applied again to the next one's results.
        type(search, "er");
        // "er" matches two series, listed in this order.
        assertEquals(List.of("Wild Rivers", "Long Summer"), seriesNames(search));
        longClick(search, "Long Summer");
        assertTrue(idleUntil(() -> store().getSeriesForAccount(account().getId(), "701").isFavorite()));
        // Another query after the favourite. The restart below then replays the screen's
        // listeners, and Heard.errors must stay empty, meaning no subscriber threw.
        type(search, "in");
        Heard heard = new Heard();
        EventBus.getDefault().register(heard);
        screen.pause().stop().restart().resume();
        // The result is ignored: with a condition that is always true, the call only lets pending
        // work run.
        idleUntil(() -> true);
        assertEquals(List.of(), heard.errors);
        EventBus.getDefault().unregister(heard);

        screen.pause().stop().destroy();
        // Destroying the screen must dispose the debounce subscription on the typed text.
        assertTrue(search.debounceDisposable.isDisposed());
    }

    @Test
    public void downFromTheFieldMovesToTheResults() {
        MainActivity main = filledMain();
        // Set before the search screen opens, the layout that the down-key focus check is made
        // against.
        MyApplication.getInstance().getSettings().setWantedLayout(true);
        SearchActivity search = openSearch(main);
        type(search, "on");
        search.searchEditText.requestFocus();
        search.searchEditText.setSelection(2); // the cursor stays after what was typed
        // A full down press, ACTION_DOWN then ACTION_UP, moves focus from the field into the movie
        // grid. The assertion message prints whichever view holds focus if it does not.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(String.valueOf(search.getWindow().getDecorView().findFocus()), search.movieGrid.hasFocus());
    }

    // ---- helpers ----

    /** Signs in and visits Movies and Series once, as a user does before the store holds them. */
    private MainActivity filledMain() {
        MainActivity main = signIn("demo", "demo123");
        // Scrolls the dashboard so the Movies tile is bound, and waits until its text can be found
        // before clicking it.
        main.dashboardRecycler.scrollToPosition(3);
        idleUntil(() -> find(main.getWindow().getDecorView(), "Movies") != null);
        click(main, "Movies");
        VodListActivity movies = launch(nextStarted(main), VodListActivity.class);
        // Movies have loaded once the adapter is set and the latest dialog has closed.
        assertTrue(idleUntil(() -> movies.streamAdapter != null && !ShadowDialog.getLatestDialog().isShowing()));
        movies.finish();
        SeriesListActivity series = openSeries(main);
        series.finish();
        // Stopped, as the system stops a screen once it is left: neither listens on the bus any more.
        EventBus.getDefault().unregister(movies);
        EventBus.getDefault().unregister(series);
        return main;
    }

    private SearchActivity openSearch() {
        // Each call signs in and fills the store anew through filledMain.
        return openSearch(filledMain());
    }

    private static SearchActivity openSearch(MainActivity main) {
        return launch(searchIntent(main), SearchActivity.class);
    }

    private static Intent searchIntent(MainActivity main) {
        // Scrolls back to the first dashboard tile so "Search" is bound before it is clicked.
        main.dashboardRecycler.scrollToPosition(0);
        idleUntil(() -> find(main.getWindow().getDecorView(), "Search") != null);
        click(main, "Search");
        Intent next = nextStarted(main);
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Types the text into the search field and waits for the search it starts. */
    private static void type(SearchActivity search, String text) {
        search.searchEditText.setText(text);
        // A null dialog counts as done, so the wait also ends when no search has created one yet.
        idleUntil(() -> search.progressDialog == null || !search.progressDialog.isShowing());
    }

    private static void tap(View v) {
        v.performClick();
        // The result is ignored: the always-true condition only lets the click's follow-up work
        // run.
        idleUntil(() -> true);
    }

    private static List<String> seriesNames(SearchActivity search) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's items rather than the shown views, so it gives the order of the
        // series results.
        for (SeriesItem item : search.seriesAdapter.getItems()) {
            names.add(item.getName());
        }
        return names;
    }

    private static List<Integer> sections(SearchActivity search) {
        // The order live, movies, series that every section assertion in this class relies on.
        return List.of(search.liveLayout.getVisibility(), search.moviesLayout.getVisibility(), search.seriesLayout.getVisibility());
    }

    /** Another screen that listens for favourite changes. */
    public static class Heard {
        final List<WatchlistChangedEvent> events = new ArrayList<>();
        final List<Throwable> errors = new ArrayList<>();

        @Subscribe
        public void onEvent(WatchlistChangedEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onError(SubscriberExceptionEvent event) {
            // EventBus posts a SubscriberExceptionEvent when another subscriber's method throws.
            // Collecting them lets a test assert that none did.
            errors.add(event.throwable);
        }
    }
}
