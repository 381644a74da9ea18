/*
 * Drives the catch-up screen end to end under Robolectric against the local StubServer. open signs
 * in once per test, opens CatchupActivity from the main menu and launches it, and every wait goes
 * through idleUntil so that background loads can post their results. The helpers find visible
 * views by text and click the nearest clickable ancestor. The tests cover the once-a-day refresh
 * of archive groups and its failures, PIN-locked groups, one tab per day of a channel's archive,
 * an empty archive, timeshift playback in both URL forms and both players, and key handling.
 */
package com.dorvobex.iptv.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvobex.iptv.lite.activity.CatchupActivity;
import com.dorvobex.iptv.lite.activity.MainActivity;
import com.dorvobex.iptv.lite.activity.StandaloneActivity;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;
import com.google.android.exoplayer2.Player;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.catchup.ui.CatchupPagerFragment;
import app.model.Account;
import app.model.Channel;
import app.storage.FavoritesStore;

/** Catch-up: archive groups, a channel's programmes per day, and timeshift playback. */
public class CatchupTest extends AppTestSupport {
    /**
     * Pattern of the stored last update date; today() formats with it so the test can compare
     * against what the app writes.
     */
    private static final String TODAY_FORMAT = "dd-MMM-yyyy";

    /**
     * JUnit makes a new instance per test, so this starts null and the first open signs in; later
     * opens in the same test reuse the screen.
     */
    private MainActivity main;

    private CatchupActivity open() {
        if (main == null) {
            main = signIn("demo", "demo123");
        }
        main.onItemClick(5); // the menu's Catch-up entry
        // A wrong menu index fails here, with the class names, rather than later.
        Intent next = nextStarted(main);
        assertEquals(CatchupActivity.class.getName(), next.getComponent().getClassName());
        return launch(next, CatchupActivity.class);
    }

    /**
     * Compares whole trimmed texts, so "Sports ( 1 )" must match exactly; EditText entries carry a
     * "field " prefix and never match a plain label.
     */
    private static boolean shows(CatchupActivity screen, String text) {
        return texts(screen).stream().anyMatch(t -> t.trim().equals(text));
    }

    private static String today() {
        // Locale.US keeps the month abbreviation in English whatever the device locale.
        return new SimpleDateFormat(TODAY_FORMAT, Locale.US).format(new Date());
    }

    /** Clicks the visible row of a list whose text starts with the label. */
    private static void click(View root, String label) {
        View row = find(root, label);
        assertNotNull("no row " + label, row);
        // The matched TextView usually has no listener itself, so the climb reaches the row's view
        // that does.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /**
     * Depth-first in child order, skipping hidden subtrees; the first view whose trimmed text
     * starts with the label wins, so "Sports" finds "Sports ( 1 )".
     */
    private static View find(View v, String label) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().startsWith(label)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads only the RecyclerView's laid-out children, not the whole adapter; a child without
     * txt_channel_name adds "".
     */
    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txt_channel_name);
            names.add(name != null ? name.getText().toString() : "");
        }
        return names;
    }

    private CatchupPagerFragment openArchive(CatchupActivity catchup, String channel) {
        idleUntil(() -> find(catchup.channelRecyclerView, channel) != null);
        click(catchup.channelRecyclerView, channel);
        // The null checks come first because the fragment's views are set during its creation; a
        // gone progress bar then marks the archive load as finished.
        idleUntil(() -> catchup.currentFragment instanceof CatchupPagerFragment
                && ((CatchupPagerFragment) catchup.currentFragment).progressBar != null
                && ((CatchupPagerFragment) catchup.currentFragment).showsByDate != null
                && ((CatchupPagerFragment) catchup.currentFragment).progressBar.getVisibility() == View.GONE);
        return (CatchupPagerFragment) catchup.currentFragment;
    }

    @Test
    public void openRefreshesTheArchiveGroupsOncePerDay() {
        main = signIn("demo", "demo123");
        Account account = AppDatabase.getInstance(main).getFavoriteDao().getCurrentAccount();
        // Locks stream 202 and makes the stored date stale, so open must refresh from the panel.
        FavoritesStore.getInstance(main).setChannelLocked(account.getUid(), "202", true);
        MyApplication.getInstance().getSettings().setLastUpdateDate("01-Jan-2020");
        CatchupActivity catchup = open();
        // Each group label is its name and channel count.
        assertTrue(idleUntil(() -> shows(catchup, "News ( 2 )")));
        // The refreshed rows keep the parental lock by name, and only it.
        for (Channel channel : FavoritesStore.getInstance(main).getLiveChannels(account.getUid(), false, "live")) {
            // Each channel's lock equals whether its stream id is 202; the channel name is the
            // failure message.
            assertEquals(channel.getName(), "202".equals(channel.getStreamId()), channel.isLocked());
        }
        // The accented name comes through the refresh intact.
        assertTrue(FavoritesStore.getInstance(main).getLiveChannels(account.getUid(), false, "live").stream().anyMatch(c -> c.getName().equals("Motor TV España")));
        // Only the groups of channels with an archive: Kids has none.
        assertTrue(texts(catchup).toString(), shows(catchup, "Sports ( 1 )"));
        assertFalse(texts(catchup).toString().contains("Kids"));
        // The first group's channels load in the background after the groups show.
        assertTrue(idleUntil(() -> texts(catchup).contains("City News")));
        // A successful refresh stores today's date in dd-MMM-yyyy.
        assertEquals(today(), MyApplication.getInstance().getSettings().getLastUpdateDate());

        // Today's data is used as stored: the panel is not asked again.
        server.stop();
        CatchupActivity again = open();
        assertTrue(idleUntil(() -> shows(again, "Sports ( 1 )")));
        assertFalse(again.isFinishing());

        // A stale date refreshes; with the panel unreachable the screen says so and closes.
        MyApplication.getInstance().getSettings().setLastUpdateDate("01-Jan-2020");
        CatchupActivity failed = open();
        assertTrue(idleUntil(failed::isFinishing));
        // Only the toast's presence is checked, not its wording.
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGroupShowsItsChannelsAndALockedGroupAsksForThePin() {
        CatchupActivity catchup = open();
        idleUntil(() -> shows(catchup, "Sports ( 1 )"));
        click(catchup.categoryRecyclerView, "Sports");
        // The list holds exactly the Sports channel once the group is chosen.
        assertTrue(idleUntil(() -> rows(catchup.channelRecyclerView).equals(List.of("Motor TV España"))));

        // Parental control locks the group's only channel: the group now asks for the PIN.
        MyApplication.getInstance().getSettings().setParentalControlPassword("1234");
        Account account = AppDatabase.getInstance(catchup).getFavoriteDao().getCurrentAccount();
        FavoritesStore.getInstance(catchup).setChannelLocked(account.getUid(), "202", true);
        CatchupActivity locked = open();
        idleUntil(() -> shows(locked, "Sports ( 1 )"));
        // The default group's three rows must show first, so the later single-row check proves the
        // list changed after the PIN.
        idleUntil(() -> rows(locked.channelRecyclerView).size() == 3);
        click(locked.categoryRecyclerView, "Sports");
        // The click opens a PIN dialog instead of the channel list.
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin != null && pin.isShowing());
        ((EditText) pin.findViewById(R.id.sp_et_password)).setText("1234");
        pin.findViewById(R.id.sp_btn_ok).performClick();
        assertTrue(idleUntil(() -> rows(locked.channelRecyclerView).equals(List.of("Motor TV España"))));
    }

    @Test
    public void aChannelsArchiveShowsOneTabPerDay() {
        CatchupActivity catchup = open();
        CatchupPagerFragment pager = openArchive(catchup, "City News");
        // City News keeps 3 days with hourly programmes: every finished one in that window, by day.
        long now = System.currentTimeMillis() / 1000, from = (now - 3 * 86400) / 3600 * 3600;
        List<String> days = new ArrayList<>();
        for (long start = from < now - 3 * 86400 ? from + 3600 : from; start + 3600 <= now; start += 3600) {
            // Tabs are labelled in the default locale, so the expected labels use it too.
            String day = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()).format(new Date(start * 1000));
            if (!days.contains(day)) {
                days.add(day);
            }
        }
        TabLayout tabs = pager.tabLayout;
        assertEquals(days.size(), tabs.getTabCount());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            labels.add(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_text)).getText().toString());
        }
        // Tabs follow the days in order, one per day that has a finished programme.
        assertEquals(days, labels);
        // The first page lists that day's programmes with their decoded titles.
        idleUntil(() -> find(pager.viewPager, "Morning Headlines") != null || find(pager.viewPager, "Business Hour") != null);
        List<String> titles = new ArrayList<>();
        // showsByDate is keyed by the same day labels as the tabs.
        for (app.model.EpgEvent e : pager.showsByDate.get(days.get(0))) {
            titles.add(e.getTitle());
            assertEquals("101", e.getStreamId());
        }
        // containsAll runs this way round: every title on the first day is one of the three, but
        // not all three need to appear.
        assertTrue(titles.toString(), List.of("Morning Headlines", "Business Hour", "Weather Watch").containsAll(titles));
        // A full description ending in "." shows the text was decoded whole.
        assertTrue(pager.showsByDate.get(days.get(0)).get(0).getDescription().endsWith("."));
    }

    @Test
    public void aChannelWithNoArchivedProgrammesSaysSo() {
        CatchupActivity first = open();
        idleUntil(() -> shows(first, "Sports ( 1 )"));
        // The panel lists Sport One with an archive, but its table has no archived programme.
        Account account = AppDatabase.getInstance(first).getFavoriteDao().getCurrentAccount();
        Channel sportOne = AppDatabase.getInstance(first).getFavoriteDao().getChannelOfAccount(account.getUid(), "201");
        // The flag and the re-insert put Sport One in the catch-up list.
        sportOne.setTvArchive("1");
        FavoritesStore.getInstance(first).insertChannels(List.of(sportOne));
        CatchupActivity catchup = open();
        CatchupPagerFragment pager = openArchive(catchup, "Sport One");
        // No archived programme gives no tabs and a visible no-data text.
        assertEquals(0, pager.tabLayout.getTabCount());
        assertEquals(View.VISIBLE, pager.noDataText.getVisibility());
        assertTrue(pager.noDataText.isShown());
        // Up over the empty archive has no programme list to leave.
        assertFalse(catchup.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
    }

    @Test
    public void aProgrammePlaysItsTimeshiftUrlAndBackReturnsToTheList() throws Exception {
        CatchupActivity catchup = open();
        CatchupPagerFragment pager = openArchive(catchup, "World Report");
        idleUntil(() -> find(pager.viewPager, "World Report") != null || find(pager.viewPager, "In Depth") != null);
        // Picks whichever title row loaded, then climbs to its clickable parent as click does.
        View row = find(pager.viewPager, "World Report") != null ? find(pager.viewPager, "World Report") : find(pager.viewPager, "In Depth");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        // The default form: timeshift.php, played with ExoPlayer (the default catch-up player).
        row.performClick();
        Intent play = nextStarted(catchup);
        String url = play.getStringExtra("channel_url");
        // The query form carries the account, stream 102, a start and the duration.
        assertTrue(url, url.startsWith(server.baseUrl() + "/streaming/timeshift.php?username=demo&password=demo123&stream=102&start="));
        assertTrue(url, url.endsWith("&duration=30"));
        // The server must answer the URL with MPEG-TS, so the test checks it is playable, not only
        // its shape.
        assertMedia(url);
        ActivityController<StandaloneActivity> screen = Robolectric.buildActivity(StandaloneActivity.class, play).setup();
        StandaloneActivity player = screen.get();
        assertNotNull(player.player);
        // ExoPlayer was given exactly the URL from the intent.
        assertEquals(Uri.parse(url), player.player.getCurrentMediaItem().playbackProperties.uri);
        // Leaving the player and coming back plays the programme again.
        screen.pause().stop();
        // Stopping the screen leaves the player idle; restarting prepares it again and resumes
        // playback.
        assertEquals(Player.STATE_IDLE, player.player.getPlaybackState());
        screen.restart().resume();
        assertNotEquals(Player.STATE_IDLE, player.player.getPlaybackState());
        assertTrue(player.player.getPlayWhenReady());
        // With no remote config stored, the programme plays all the same.
        MyApplication.getInstance().getSettings().setRemoteConfig("");
        assertEquals(Uri.parse(url), launch(play, StandaloneActivity.class).player.getCurrentMediaItem().playbackProperties.uri);
        player.onBackPressed();
        assertTrue(player.isFinishing());
        // Back closes only the player; the archive list is still shown underneath.
        assertTrue(catchup.fragmentContainer.isShown());

        // The path form, played with VLC.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dorvobex.iptv.lite_settings", Context.MODE_PRIVATE)
                .edit().putBoolean("catchupurloption", false).commit();
        MyApplication.getInstance().getSettings().setPlayerForCatchup("VLC Player");
        row.performClick();
        play = nextStarted(catchup);
        url = play.getStringExtra("channel_url");
        // \Q and \E quote the base URL; the path is account, duration 30, start as
        // yyyy-MM-dd:HH-mm, then 102.ts.
        assertTrue(url, url.matches("\\Q" + server.baseUrl() + "\\E/timeshift/demo/demo123/30/\\d{4}-\\d\\d-\\d\\d:\\d\\d-\\d\\d/102\\.ts"));
        assertMedia(url);
        ActivityController<StandaloneActivity> vlcScreen = Robolectric.buildActivity(StandaloneActivity.class, play).setup();
        StandaloneActivity vlc = vlcScreen.get();
        // With VLC chosen, no ExoPlayer is created and the VLC view plays instead.
        assertEquals(null, vlc.player);
        assertEquals(View.VISIBLE, vlc.vlcPlayer.getVisibility());
        assertTrue(vlc.vlcPlayer.isPlaying());
        // VLC also stops with the screen and plays again after restart.
        vlcScreen.pause().stop();
        assertFalse(vlc.vlcPlayer.isPlaying());
        vlcScreen.restart().resume();
        assertTrue(vlc.vlcPlayer.isPlaying());
    }

    @Test
    public void aStreamsReplyThatIsNotTheChannelListFailsTheRefresh() {
        CatchupActivity catchup = open();
        idleUntil(() -> shows(catchup, "Sports ( 1 )"));
        MyApplication.getInstance().getSettings().setLastUpdateDate("01-Jan-2020");
        // An address that answers with a page of another kind, not the list of streams.
        catchup.new LiveStreamFetchTask(new HashMap<>()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, server.baseUrl() + "/users/demo/app.txt");
        assertTrue(idleUntil(catchup::isFinishing));
        // The refresh fails with the internal server error text and leaves the stale date in
        // place, so the next open tries again.
        assertEquals(catchup.getString(R.string.str_error_internal_server_error), ShadowToast.getTextOfLatestToast());
        assertEquals("01-Jan-2020", MyApplication.getInstance().getSettings().getLastUpdateDate());
    }

    private static void assertMedia(String url) throws Exception {
        // A plain GET against the stub server.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals("video/mp2t", c.getContentType());
        c.disconnect();
    }

    @Test
    public void backAndUpDoWhatTheKeyHandlerSays() {
        main = signIn("demo", "demo123");
        MyApplication.getInstance().getSettings().setWantedLayout(true); // the TV layout, driven by keys
        CatchupActivity catchup = open();
        // The TV layout uses grid views, which must be filled before keys are sent.
        assertTrue(idleUntil(() -> catchup.categoryGridView.getChildCount() > 0 && catchup.channelGridView.getChildCount() > 0));
        // Up on the first group moves the focus to the back arrow.
        catchup.categoryGridView.requestFocus();
        // categoryIndex 0 means the first group holds the focus.
        idleUntil(() -> catchup.categoryIndex == 0);
        shadowOf(catchup).setCurrentFocus(catchup.categoryGridView.findFocus()); // Robolectric keeps its own focus record
        // true means the activity consumed the key.
        assertTrue(catchup.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertTrue(catchup.backArrow.isFocused());
        // Back over a channel's archive returns to the lists; back again leaves the screen.
        click(catchup.channelGridView, "City News");
        idleUntil(() -> catchup.fragmentContainer.isShown());
        // Clears the recorded grid focus so the back key below is handled with nothing focused.
        shadowOf(catchup).setCurrentFocus(null);
        catchup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back hides the archive container and shows the lists again without finishing.
        assertTrue(catchup.catchupLayout.isShown());
        assertFalse(catchup.fragmentContainer.isShown());
        assertFalse(catchup.isFinishing());
        catchup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The second back, with the lists showing, finishes the screen.
        assertTrue(catchup.isFinishing());
    }
}
