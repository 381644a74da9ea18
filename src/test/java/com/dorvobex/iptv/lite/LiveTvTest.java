/*
 * Robolectric tests that drive the Live TV screen opened from the main menu: the side menu of
 * categories, the channel list, playback, favourites, the parental PIN, the daily channel refresh
 * and the exit dialog. Helpers locate list rows by label prefix and swipe the side menu open again
 * when it has hidden by itself. They read the playing URL from ExoPlayer when it has a media item,
 * or else from VLC. Settings are written before the screen opens. Several tests finish the screen
 * and open it again, to check what it restored from the stored settings and the database.
 */
package com.dorvobex.iptv.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.iptv.lite.activity.LiveTvActivity;
import com.dorvobex.iptv.lite.activity.MainActivity;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.iptv.lite.watchlist.WatchlistDao;
import com.dorvobex.night.lite.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.event.WatchlistChangedEvent;
import app.model.Account;
import app.preferences.PreferenceStore;
import app.storage.FavoritesStore;

/** Live TV, opened from the main menu against the stand-in server. */
public class LiveTvTest extends AppTestSupport {

    private static PreferenceStore settings() {
        return MyApplication.getInstance().getSettings();
    }

    private static WatchlistDao dao() {
        return AppDatabase.getInstance(MyApplication.getInstance()).getFavoriteDao();
    }

    /** Taps "Live TV" in the main menu and shows the screen it starts. */
    private static LiveTvActivity openLiveTv(MainActivity main) {
        // Item 1 of the dashboard is Live TV. getChildAt works only once that row is laid out,
        // hence the wait.
        RecyclerView menu = main.findViewById(R.id.rv_dashboard);
        idleUntil(() -> menu.getChildCount() > 1);
        menu.getChildAt(1).performClick();
        return launch(nextStarted(main), LiveTvActivity.class);
    }

    private static LiveTvActivity openLoaded(MainActivity main) {
        LiveTvActivity live = openLiveTv(main);
        // A non-null channel adapter means the channel list has loaded.
        assertTrue(idleUntil(() -> live.channelAdapter != null));
        return live;
    }

    private static void swipe(LiveTvActivity live, float dx) {
        long t = SystemClock.uptimeMillis();
        // A horizontal drag from (400, 300) over 80 ms. Positive dx opens the side menu and
        // negative dx hides it, as the menu test shows.
        live.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        live.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 400 + dx, 300, 0));
        // Idling runs the work the gesture posted, so the visibility can be checked straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The row of a list (channels: channel_name, categories: textViewName) whose label starts with
     * the name; swipes the menu open again when it has hidden by itself meanwhile.
     */
    private static View row(LiveTvActivity live, int listId, String name) {
        RecyclerView list = live.findViewById(listId);
        idleUntil(() -> {
            // The menu hides itself after a while, so each retry swipes it open again before it
            // looks for the row.
            if (live.sideLayout.getVisibility() != View.VISIBLE) {
                swipe(live, 400);
            }
            return find(list, name) != null;
        });
        assertNotNull(name, find(list, name));
        return find(list, name);
    }

    private static View find(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Channel rows and category rows keep their labels under different ids.
            TextView label = v.findViewById(list.getId() == R.id.rcy_livetvList ? R.id.channel_name : R.id.textViewName);
            if (label.getText().toString().startsWith(name)) {
                return v;
            }
        }
        return null;
    }

    private static View category(LiveTvActivity live, String name) {
        // Category labels read as "Name  (count) ". Matching on "Name  (" keeps one name from
        // matching a longer label that starts with it.
        return row(live, R.id.side_recyclerView, name + "  (");
    }

    private static View channel(LiveTvActivity live, String name) {
        return row(live, R.id.rcy_livetvList, name);
    }

    private static String label(LiveTvActivity live, String category) {
        return ((TextView) category(live, category).findViewById(R.id.textViewName)).getText().toString();
    }

    /** The channels the list holds. */
    private static List<String> channels(LiveTvActivity live) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's data rather than its views, so rows that are not bound count too.
        for (int i = 0; i < live.channelAdapter.getItemCount(); i++) {
            names.add(live.channelAdapter.channels.get(i).getChannel().getName());
        }
        return names;
    }

    private static void choose(LiveTvActivity live, String category, String... channels) {
        category(live, category).performClick();
        assertTrue(category, idleUntil(() -> channels(live).equals(List.of(channels))));
    }

    private static String playing(LiveTvActivity live) {
        // String.valueOf turns a missing source into "null", so a comparison fails instead of
        // throwing.
        return live.exoPlayer != null && live.exoPlayer.getCurrentMediaItem() != null
                ? String.valueOf(live.exoPlayer.getCurrentMediaItem().playbackProperties.uri)
                : String.valueOf(live.vlcPlayer.getSource());
    }

    private void waitPlaying(LiveTvActivity live, String path) {
        String url = server.baseUrl() + path;
        // The wait, followed by the assert, reports the actual URL when playback never reaches the
        // expected one.
        idleUntil(() -> playing(live).equals(url));
        assertEquals(url, playing(live));
    }

    /** Types the PIN into the open parental dialog and confirms; returns the dialog. */
    private static Dialog enterPin(String pin) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.sp_et_password)).setText(pin);
        dialog.findViewById(R.id.sp_btn_ok).performClick();
        // Idling lets the dialog's PIN check run before the caller checks whether it still shows.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String today() {
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date());
    }

    @Test
    public void opensWithTheCategoriesAndRestoresTheLastChannel() {
        MainActivity main = signIn("demo", "demo123");
        LiveTvActivity live = openLoaded(main);
        swipe(live, 400);
        // Each label carries its channel count: five channels in all, with no favourites yet.
        assertTrue(texts(live).containsAll(List.of("All  (5) ", "Favourites  (0) ", "News  (2) ", "Sports  (2) ", "Kids  (1) ")));
        // The first category with channels, News, is shown at first open.
        assertEquals(List.of("City News", "World Report"), channels(live));
        choose(live, "Sports", "Sport One", "Motor TV España");
        channel(live, "Motor TV España").performClick();
        waitPlaying(live, "/live/demo/demo123/202.ts");
        // The screen is finished and opened again, so the restored selection can be checked.
        live.finish();

        LiveTvActivity again = openLoaded(main);
        // The menu shows the last category selected and its channels, the last channel marked and playing.
        assertTrue(category(again, "Sports").isSelected());
        assertTrue(channel(again, "Motor TV España").isSelected());
        assertEquals(View.VISIBLE, channel(again, "Motor TV España").findViewById(R.id.play_iv_icon).getVisibility());
        waitPlaying(again, "/live/demo/demo123/202.ts");
    }

    @Test
    public void dailyRefreshReplacesTheChannelsAndKeepsFavourites() {
        MainActivity main = signIn("demo", "demo123");
        FavoritesStore.getInstance(main).setFavourite("201", true);
        int oldRow = dao().getChannelByName("Sport One").uid;
        // A past date makes the refresh due on the next open.
        settings().setLastChannelUpdateDate("01-Jan-2020");

        LiveTvActivity live = openLoaded(main);
        assertEquals(today(), settings().getLastChannelUpdateDate());
        // A different row id shows that the channels were deleted and inserted again.
        assertNotEquals(oldRow, dao().getChannelByName("Sport One").uid);
        // The favourite flag of stream 201 carries over to its new row.
        assertTrue(dao().getChannelByName("Sport One").isFavourite());
        assertNotNull(dao().getChannelByName("Motor TV España"));
        assertEquals(5, dao().getAllChannels(dao().getCurrentAccount().getId()).size());
        assertEquals("Favourites  (1) ", label(live, "Favourites"));
    }

    @Test
    public void refreshErrorKeepsTheStoredChannelsAndShowsAMessage() {
        MainActivity main = signIn("demo", "demo123");
        Account account = dao().getCurrentAccount();
        // The stored password no longer matches the server, so the refresh request fails.
        account.setPassword("changed-on-the-panel");
        dao().insertAccount(account);
        int oldRow = dao().getChannelByName("Sport One").uid;
        settings().setLastChannelUpdateDate("01-Jan-2020");
        ShadowToast.reset();

        String message = main.getString(R.string.str_error_no_internet_connection);
        openLiveTv(main);
        assertTrue(idleUntil(() -> message.equals(ShadowToast.getTextOfLatestToast())));
        // The old rows and the old date stay, so the refresh is due again on the next open.
        assertEquals(oldRow, dao().getChannelByName("Sport One").uid);
        assertEquals(5, dao().getAllChannels(account.getId()).size());
        assertEquals("01-Jan-2020", settings().getLastChannelUpdateDate());
    }

    @Test
    public void anEmptyStoreAtFirstOpenIsFilledFromThePanel() {
        MainActivity main = signIn("demo", "demo123");
        int accountId = dao().getCurrentAccount().getId();
        // No channels, no refresh date and no last channel: the state at first open.
        FavoritesStore.getInstance(main).deleteChannels(accountId);
        settings().setLastChannelUpdateDate("");
        settings().setLastPlayedChannel("");

        LiveTvActivity live = openLoaded(main);
        assertEquals(5, dao().getAllChannels(accountId).size());
        assertEquals(List.of("City News", "World Report"), channels(live));
        assertEquals(today(), settings().getLastChannelUpdateDate());
    }

    @Test
    public void aStreamsReplyThatIsNotTheChannelListFailsTheRefresh() {
        MainActivity main = signIn("demo", "demo123");
        LiveTvActivity live = openLoaded(main);
        settings().setLastChannelUpdateDate("01-Jan-2020");
        ShadowToast.reset();
        // An address that answers with a page of another kind, not the list of streams.
        live.new FetchLiveStreamsTask(new HashMap<>()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, server.baseUrl() + "/users/demo/app.txt");
        String message = main.getString(R.string.str_error_internal_server_error);
        assertTrue(idleUntil(() -> message.equals(ShadowToast.getTextOfLatestToast())));
        // A failed refresh leaves the date unchanged.
        assertEquals("01-Jan-2020", settings().getLastChannelUpdateDate());
    }

    @Test
    public void choosesACategoryAndALockedOneOnlyWithTheRightPin() {
        MainActivity main = signIn("demo", "demo123");
        settings().setParentalControlPassword("1234");
        int accountId = dao().getCurrentAccount().getId();
        // With both of its channels locked, Sports asks for the PIN.
        FavoritesStore.getInstance(main).setChannelLocked(accountId, "201", true);
        FavoritesStore.getInstance(main).setChannelLocked(accountId, "202", true);
        LiveTvActivity live = openLoaded(main);
        swipe(live, 400);
        choose(live, "Kids", "Kids Club");

        category(live, "Sports").performClick();
        // A wrong PIN keeps the dialog open. Cancelling it leaves the Kids list in place.
        Dialog pin = enterPin("0000");
        assertTrue(pin.isShowing());
        pin.findViewById(R.id.sp_btn_cancel).performClick();
        assertEquals(List.of("Kids Club"), channels(live));

        category(live, "Sports").performClick();
        assertFalse(enterPin("1234").isShowing());
        assertTrue(idleUntil(() -> channels(live).equals(List.of("Sport One", "Motor TV España"))));
    }

    @Test
    public void playsTheClickedChannelWithTheChosenPlayerAndFormat() {
        MainActivity main = signIn("demo", "demo123");
        LiveTvActivity live = openLoaded(main);
        swipe(live, 400);
        // The first channel of the first category starts by itself.
        waitPlaying(live, "/live/demo/demo123/101.ts");
        channel(live, "World Report").performClick();
        waitPlaying(live, "/live/demo/demo123/102.ts");
        assertEquals(View.VISIBLE, channel(live, "World Report").findViewById(R.id.play_iv_icon).getVisibility());
        // The other screens (main preview, EPG) read the last channel from the settings.
        assertEquals("World Report", settings().getLastPlayedChannel());
        assertEquals("102", settings().getLastStreamId());
    }

    @Test
    public void playsALockedChannelOnlyWithTheRightPin() {
        MainActivity main = signIn("demo", "demo123");
        settings().setParentalControlPassword("1234");
        settings().setPlayerForLiveTv(main.getString(R.string.vlc_player));
        // VLC with the m3u8 format changes the URL's extension, and no ExoPlayer is created.
        settings().setStreamFormat("m3u8");
        FavoritesStore.getInstance(main).setChannelLocked(dao().getCurrentAccount().getId(), "102", true);
        LiveTvActivity live = openLoaded(main);
        swipe(live, 400);
        waitPlaying(live, "/live/demo/demo123/101.m3u8");
        assertEquals(null, live.exoPlayer);

        channel(live, "World Report").performClick();
        // A wrong PIN leaves the previous channel playing.
        assertTrue(enterPin("9999").isShowing());
        waitPlaying(live, "/live/demo/demo123/101.m3u8");
        ShadowDialog.getLatestDialog().dismiss();

        channel(live, "World Report").performClick();
        enterPin("1234");
        waitPlaying(live, "/live/demo/demo123/102.m3u8");
    }

    @Test
    public void vlcPlaysAgainWhenTheScreenComesBack() {
        MainActivity main = signIn("demo", "demo123");
        settings().setPlayerForLiveTv(main.getString(R.string.vlc_player));
        RecyclerView menu = main.findViewById(R.id.rv_dashboard);
        idleUntil(() -> menu.getChildCount() > 1);
        menu.getChildAt(1).performClick();
        // The controller is built directly, so the test can drive pause, stop, restart and resume.
        ActivityController<LiveTvActivity> screen = Robolectric.buildActivity(LiveTvActivity.class, nextStarted(main)).setup();
        LiveTvActivity live = screen.get();
        waitPlaying(live, "/live/demo/demo123/101.ts");
        assertTrue(live.vlcPlayer.isPlaying());
        screen.pause().stop();
        // Stopping the screen must stop VLC.
        assertFalse(live.vlcPlayer.isPlaying());
        screen.restart().resume();
        // Coming back resumes the same stream.
        assertTrue(idleUntil(() -> live.vlcPlayer.isPlaying()));
        assertEquals(server.baseUrl() + "/live/demo/demo123/101.ts", playing(live));
    }

    /** Records what other screens hear. */
    public static class Listener {
        /**
         * Events are kept in the order they arrive.
         */
        public final List<WatchlistChangedEvent> events = new ArrayList<>();

        @Subscribe
        public void onEvent(WatchlistChangedEvent event) {
            events.add(event);
        }
    }

    @Test
    public void longPressAddsAndRemovesFavourites() {
        MainActivity main = signIn("demo", "demo123");
        Listener other = new Listener();
        // The listener is registered on the default bus and removed in finally, so it cannot
        // outlive this test.
        EventBus.getDefault().register(other);
        try {
            LiveTvActivity live = openLoaded(main);
            swipe(live, 400);
            channel(live, "World Report").performLongClick();
            // A long press on a channel toggles its favourite flag. The Favourites count updates,
            // and the row's favourite icon shows.
            assertTrue(idleUntil(() -> label(live, "Favourites").equals("Favourites  (1) ")));
            assertTrue(dao().getChannelByName("World Report").isFavourite());
            assertEquals(View.VISIBLE, channel(live, "World Report").findViewById(R.id.fav_iv).getVisibility());

            choose(live, "Favourites", "World Report");
            channel(live, "World Report").performLongClick();
            assertTrue(idleUntil(() -> label(live, "Favourites").equals("Favourites  (0) ")));
            // Removing the only favourite while Favourites is open empties the list.
            assertEquals(List.of(), channels(live));
            assertFalse(dao().getChannelByName("World Report").isFavourite());
            // The bus carries one event per toggle: the add, then the removal.
            assertEquals(2, other.events.size());
            assertTrue(other.events.get(0).isAdded());
            assertFalse(other.events.get(1).isAdded());
        } finally {
            EventBus.getDefault().unregister(other);
        }
    }

    @Test
    public void sideMenuOpensByKeysAndSwipesAndHidesByItself() {
        MainActivity main = signIn("demo", "demo123");
        LiveTvActivity live = openLoaded(main);
        // First visit on a phone: the menu is hidden and the hint shows, once.
        assertEquals(View.GONE, live.sideLayout.getVisibility());
        assertEquals(View.VISIBLE, live.menuHintImage.getVisibility());
        assertTrue(settings().isMenuHintShown());

        swipe(live, 400);
        assertEquals(View.VISIBLE, live.sideLayout.getVisibility());
        swipe(live, -400);
        assertEquals(View.GONE, live.sideLayout.getVisibility());
        // Right on the d-pad also opens the menu.
        live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(View.VISIBLE, live.sideLayout.getVisibility());
        channel(live, "World Report").performClick();
        // Eleven idle seconds after a selection, the menu has hidden by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.GONE, live.sideLayout.getVisibility());
        live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(View.VISIBLE, live.sideLayout.getVisibility());
        live.finish();

        LiveTvActivity again = openLoaded(main);
        // From the second visit on, the menu opens shown and the hint stays hidden.
        assertEquals(View.VISIBLE, again.sideLayout.getVisibility());
        assertEquals(View.GONE, again.menuHintImage.getVisibility());
    }

    @Test
    public void exitAsksThenClosesTheScreen() {
        MainActivity main = signIn("demo", "demo123");
        LiveTvActivity live = openLoaded(main);
        swipe(live, 400);
        // Back (the arrow) first hides the menu; with the menu hidden it asks.
        live.findViewById(R.id.image_backArrow).performClick();
        assertEquals(View.GONE, live.sideLayout.getVisibility());
        live.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.btn_no).performClick();
        // "No" closes the dialog and keeps the screen open.
        assertFalse(ask.isShowing() || live.isFinishing());

        live.onBackPressed();
        ask = ShadowDialog.getLatestDialog();
        // The dialog shows the confirm_back text, and "Yes" finishes the screen.
        assertEquals(main.getString(R.string.confirm_back), ((TextView) ask.findViewById(R.id.text_exit)).getText().toString());
        ask.findViewById(R.id.btn_yes).performClick();
        assertTrue(live.isFinishing());
    }
}
