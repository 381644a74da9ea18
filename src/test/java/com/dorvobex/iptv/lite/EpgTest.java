/*
 * Robolectric tests that drive the programme guide screen and Live TV's programme strip in a
 * landscape 1280x720 configuration. Each test signs in, waits until the day's guide is stored,
 * then opens a screen from the main menu. Helpers find shown text views by prefix, walk up to the
 * clickable view around them to tap, and reach a channel's programme cells in the TV layout.
 * Expected titles are recomputed with show(), the same rotating schedule per channel. Settings
 * such as the layout flag, the last stream id, the player and the remote config are written before
 * openEpg, because the tests check what the screen reads as it is built.
 */
package com.dorvobex.iptv.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.iptv.lite.activity.EPGActivity;
import com.dorvobex.iptv.lite.activity.LiveTvActivity;
import com.dorvobex.iptv.lite.activity.MainActivity;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.iptv.lite.epg.EPGView;
import com.dorvobex.iptv.lite.guide.EpgAdapter;
import com.dorvobex.night.lite.R;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.model.ChannelWithEpg;
import app.model.EpgEvent;
import app.model.UpdateInfo;
import app.preferences.PreferenceStore;
import app.storage.FavoritesStore;

/** EPG guide and Live TV's EPG strip, against the stand-in server. */
@Config(qualifiers = "w1280dp-h720dp-land")
public class EpgTest extends AppTestSupport {

    /** The programme of a stand-in channel at a time: its show list repeats in slots aligned to the epoch. */
    private static String show(long streamId, int slotMinutes, long atMillis, String... shows) {
        // Counts the whole slots since the epoch; with 60-minute slots, atMillis 7,200,000 gives
        // 7200 s / 3600 = slot 2.
        long slot = atMillis / 1000 / (slotMinutes * 60L);
        // Offsetting by the stream id gives each channel its own rotation. For example, slot 2 of
        // stream 101 gives (2 + 101) % 3 = 1, so the title is "Business Hour".
        return shows[(int) ((slot + streamId) % shows.length)];
    }

    private static String cityNews(long atMillis) {
        // City News is stream 101 with hour-long slots cycling through three titles, so its
        // programme changes on every full hour.
        return show(101, 60, atMillis, "Morning Headlines", "Business Hour", "Weather Watch");
    }

    private static PreferenceStore settings() {
        return MyApplication.getInstance().getSettings();
    }

    /** Signs in and waits until the main screen has stored today's guide. */
    private MainActivity signInWithGuide() {
        MainActivity main = signIn("demo", "demo123");
        // A non-empty last-update date is what marks the guide as stored. The wait is asserted, so
        // a guide that never arrives fails here rather than in a later check.
        assertTrue(idleUntil(() -> !settings().getLastEpgUpdate().isEmpty()));
        return main;
    }

    /** Opens the main menu's entry at this position and returns the started screen. */
    private <T extends Activity> T openMenu(MainActivity main, int position, Class<T> type) {
        // The menu is checked for at least two rows before scrolling, so that the adapter has data
        // and the position exists.
        RecyclerView menu = main.findViewById(R.id.rv_dashboard);
        idleUntil(() -> menu.getChildCount() > 1);
        // Scrolling first matters because findViewHolderForAdapterPosition returns null for rows
        // that are not laid out.
        menu.scrollToPosition(position);
        idleUntil(() -> menu.findViewHolderForAdapterPosition(position) != null);
        menu.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click only records a started intent; the screen is built from that intent and
        // returned with the requested type.
        return launch(nextStarted(main), type);
    }

    private EPGActivity openEpg(MainActivity main) {
        // Position 2 is the guide entry of the main menu.
        EPGActivity epg = openMenu(main, 2, EPGActivity.class);
        // A non-null category adapter means the categories have loaded, which every caller relies
        // on before it looks for text.
        assertTrue(idleUntil(() -> epg.categoryAdapter != null));
        return epg;
    }

    /** The first shown text view whose text starts with this text, or null. */
    private static TextView find(View v, String text) {
        // Hidden subtrees are skipped entirely, so text inside gone or invisible layouts never
        // matches.
        if (!v.isShown()) {
            return null;
        }
        // The match is by prefix and depth-first in child order. "Sport" would therefore return
        // whichever of "Sports" or "Sport One" comes first.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the text, or the clickable view around it, as a tap does. */
    private static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull("no " + text, v);
        // Labels inside rows are usually not clickable themselves, so the climb goes up to the
        // nearest clickable ancestor, as a real tap would reach it.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** The guide row (TV layout) of a channel: its programme cells. */
    private static ViewGroup row(EPGActivity epg, String channel) {
        // In the TV layout the channel label's grandparent is the whole row, and epg_programs
        // inside it holds that channel's programme cells. Callers set the wanted layout to true
        // first.
        return ((View) find(epg.epgView.gridView, channel).getParent().getParent()).findViewById(R.id.epg_programs);
    }

    /** Clicks an item of the open popup. */
    private static void clickPopup(EPGActivity epg, String item) {
        // The popup has its own window, so its items are searched in its content view rather than
        // in the activity's decor view.
        View content = epg.popupWindow.getContentView();
        assertTrue(idleUntil(() -> find(content, item) != null));
        click(content, item);
    }

    @Test
    public void signingInStoresTodaysGuideFromThePanel() {
        signInWithGuide();
        // The stored date uses the dd-MMM-yyyy pattern in the US locale, so the comparison is with
        // today's date formatted the same way.
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date()), settings().getLastEpgUpdate());
        int account = AppDatabase.getInstance(MyApplication.getInstance()).getFavoriteDao().getActiveAccount().getId();
        // Reads the stored guide of the News category ("1") for the active account; its first
        // channel is City News.
        List<ChannelWithEpg> news = FavoritesStore.getInstance(MyApplication.getInstance()).getEpgChannels(account, "1");
        List<EpgEvent> guide = news.get(0).getEpgList();
        long now = System.currentTimeMillis();
        EpgEvent onAir = null;
        for (int i = 0; i < guide.size(); i++) {
            // Consecutive events must touch: each start equals the previous end, so the guide has
            // no gaps.
            assertTrue(i == 0 || guide.get(i - 1).getEndTime() == guide.get(i).getStartTime());
            // The interval is half-open, so a programme that ends exactly now is no longer on air.
            if (guide.get(i).getStartTime() <= now && now < guide.get(i).getEndTime()) {
                onAir = guide.get(i);
            }
        }
        assertEquals(cityNews(now), onAir.getTitle());
        // The stored guide must reach more than 12 hours past now.
        assertTrue(guide.get(guide.size() - 1).getEndTime() > now + 12 * 3600_000L);
        // The second News channel must also have programmes, not just the first.
        assertFalse(news.get(1).getEpgList().isEmpty());
    }

    @Test
    public void opensOnTheFirstCategoryAtFirstUseThenOnTheLastChannelsCategory() {
        MainActivity main = signInWithGuide();
        // An empty last stream id stands for first use.
        settings().setLastStreamId("");
        EPGActivity first = openEpg(main);
        View root = first.getWindow().getDecorView();
        // Covers the category tabs, the first category's channels and City News's current
        // programme.
        for (String text : new String[]{"All", "Favourites", "News", "Sports", "Kids", "City News", "Sport One", cityNews(System.currentTimeMillis())}) {
            assertTrue(text, idleUntil(() -> find(root, text) != null));
        }
        // Opening on the first category at first use records its first channel, 101, as the last
        // one.
        assertEquals("101", settings().getLastStreamId());
        first.finish();

        // Stream 202 belongs to Sports, so the guide should now open on that category. The TV
        // layout is set so that gridView holds the rows.
        settings().setLastStreamId("202");
        settings().setLastChannelName("Motor TV España");
        settings().setWantedLayout(true);
        EPGActivity epg = openEpg(main);
        assertTrue(idleUntil(() -> find(epg.epgView.gridView, "Motor TV España") != null));
        // City News is missing, which shows that Sports was chosen rather than All or News.
        assertNull(find(epg.epgView.gridView, "City News"));
        // Position 1 is Motor TV España, the second Sports channel, which is the one restored.
        assertEquals(1, epg.epgView.gridView.getSelectedPosition());
        assertTrue(((View) find(epg.categoryGrid, "Sports").getParent()).isSelected());
    }

    @Test
    public void choosingACategoryShowsItsChannelsAskingThePinWhenLocked() {
        MainActivity main = signInWithGuide();
        settings().setParentalControlPassword("1234");
        int account = AppDatabase.getInstance(main).getFavoriteDao().getActiveAccount().getId();
        // Locking 301 makes Kids, the category holding Kids Club, ask for the PIN.
        FavoritesStore.getInstance(main).setChannelLocked(account, "301", true);
        EPGActivity epg = openEpg(main);
        View root = epg.getWindow().getDecorView();
        click(root, "Sports");
        assertTrue(idleUntil(() -> find(root, "Sport One") != null && find(root, "City News") == null));
        // An empty category shows the no-data text.
        click(root, "Favourites");
        assertTrue(idleUntil(() -> epg.findViewById(R.id.txt_no_data_found).isShown()));
        // A locked one opens only with the right PIN.
        click(root, "Kids");
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.sp_et_password)).setText("0000");
        pin.findViewById(R.id.sp_btn_ok).performClick();
        // The result of this wait is ignored on purpose. It only gives the screen time to show the
        // channels wrongly, which the next asserts rule out.
        idleUntil(() -> find(root, "Kids Club") != null);
        assertTrue(pin.isShowing());
        assertNull(find(root, "Kids Club"));
        ((EditText) pin.findViewById(R.id.sp_et_password)).setText("1234");
        pin.findViewById(R.id.sp_btn_ok).performClick();
        assertTrue(idleUntil(() -> find(root, "Kids Club") != null));
        assertFalse(pin.isShowing());
    }

    @Test
    public void selectingAChannelPlaysItInThePreviewAndTheTapOpensLiveTv() {
        MainActivity main = signInWithGuide();
        settings().setWantedLayout(true);
        settings().setPlayerForEpg("VLC");
        EPGActivity epg = openEpg(main);
        assertTrue(idleUntil(() -> find(epg.epgView.gridView, "World Report") != null));
        // Tapping the first cell of a row selects that channel. The channel id and name are stored
        // at once, as the next lines show.
        row(epg, "World Report").getChildAt(0).performClick();
        assertEquals("102", settings().getLastStreamId());
        assertEquals("World Report", settings().getLastChannelName());
        // The VLC preview URL is built as /live/user/password/streamId.ts.
        assertTrue(idleUntil(() -> epg.vlcPlayer.getSource() != null
                && epg.vlcPlayer.getSource().toString().endsWith("/live/demo/demo123/102.ts")));
        // Tapping the preview opens full Live TV.
        epg.playerLayout.performClick();
        assertEquals(LiveTvActivity.class.getName(), nextStarted(epg).getComponent().getClassName());

        // Past the ad interval the VLC user's preview opens in ExoPlayer, the next channel asks for
        // the live ad, and the count starts again.
        UpdateInfo config = MyApplication.getConfig();
        // The config is serialised into the settings as the remote config, so the next guide
        // screen reads the ad settings.
        config.setAdsVastStatus(true);
        config.setVastLiveUrl(server.baseUrl() + "/vast/live.xml");
        config.setVastLiveDelay(2);
        settings().setRemoteConfig(new Gson().toJson(config));
        // A play count of 3 is already past the delay of 2, so the next channel is due an ad.
        settings().setPlayCount(3);
        EPGActivity due = openEpg(main);
        assertTrue(idleUntil(() -> find(due.epgView.gridView, "City News") != null));
        row(due, "City News").getChildAt(0).performClick();
        assertTrue(idleUntil(() -> due.exoPlayer.getCurrentMediaItem() != null));
        // The live ad tag is attached to the ExoPlayer media item.
        assertEquals(server.baseUrl() + "/vast/live.xml", due.exoPlayer.getCurrentMediaItem().playbackProperties.adsConfiguration.adTagUri.toString());
        // After the ad the count restarts, and this play counts as 1.
        assertEquals(1, settings().getPlayCount());
    }

    @Test
    public void popupPlaysOpensFullscreenTogglesTheFavouriteAndCloses() {
        MainActivity main = signInWithGuide();
        EPGActivity epg = openEpg(main);
        View root = epg.getWindow().getDecorView();
        assertTrue(idleUntil(() -> find(root, "World Report") != null));
        // Without the TV layout the guide uses the mobile rows (epg_mobile_programs). Tapping a
        // row's first programme opens the popup.
        Runnable tapProgramme = () -> ((ViewGroup) ((View) find(epg.epgView, "World Report").getParent())
                .findViewById(R.id.epg_mobile_programs)).getChildAt(0).performClick();
        // The popup is opened anew before each item is clicked.
        tapProgramme.run();
        clickPopup(epg, epg.getString(R.string.add_to_watchlist));
        assertTrue(idleUntil(() -> epg.getString(R.string.str_added_to_favourite).equals(ShadowToast.getTextOfLatestToast())));
        // Adding from the popup marks stream 102 as favourite in the database and shows a toast.
        assertTrue(AppDatabase.getInstance(epg).getFavoriteDao().getChannelByStreamId("102").isFavourite());
        tapProgramme.run();
        clickPopup(epg, epg.getString(R.string.remove_from_watchlist));
        assertTrue(idleUntil(() -> !AppDatabase.getInstance(epg).getFavoriteDao().getChannelByStreamId("102").isFavourite()));
        tapProgramme.run();
        clickPopup(epg, epg.getString(R.string.play));
        assertTrue(idleUntil(() -> epg.exoPlayer.getCurrentMediaItem() != null));
        // Play starts stream 102 in the ExoPlayer preview.
        assertTrue(epg.exoPlayer.getCurrentMediaItem().playbackProperties.uri.toString().endsWith("/102.ts"));
        tapProgramme.run();
        clickPopup(epg, epg.getString(R.string.popup_close));
        // Close hides the popup.
        assertFalse(epg.popupWindow.isShowing());
        tapProgramme.run();
        clickPopup(epg, epg.getString(R.string.fullscreen));
        assertEquals(LiveTvActivity.class.getName(), nextStarted(epg).getComponent().getClassName());
    }

    @Test
    public void theTvGuideMovesByAnHourAtItsEdgesAndMarksNow() {
        MainActivity main = signInWithGuide();
        settings().setWantedLayout(true);
        EPGActivity epg = openEpg(main);
        EPGView guide = epg.epgView;
        // Integer division floors now to the start of its hour; for example, 9,000,000 ms gives
        // hour = 2 × 3,600,000 = 7,200,000.
        long now = System.currentTimeMillis(), hour = now / 3600_000L * 3600_000L;
        assertEquals(hour, guide.baseTime);
        assertTrue(guide.currentTimeView.isShown());
        // The now marker sits after the channel column, at the hour's elapsed fraction times the
        // pixels per hour; 30 minutes past puts it half an hour's width in. The 3-pixel tolerance
        // allows for rounding to an int margin and for time passing.
        float expected = epg.getResources().getDimension(R.dimen._111sdp) + EpgAdapter.getPixelsPerHour(epg) * (now - hour) / 3600_000f;
        assertEquals(expected, ((ViewGroup.MarginLayoutParams) guide.currentTimeView.getLayoutParams()).leftMargin, 3);
        assertTrue(idleUntil(() -> find(guide.gridView, "City News") != null));
        ViewGroup cells = row(epg, "City News");
        // Pressing right from the last cell of a row moves the window forward an hour. Now then
        // falls before the window, so the marker hides.
        cells.getChildAt(cells.getChildCount() - 1).requestFocus();
        epg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(hour + 3600_000L, guide.baseTime);
        assertFalse(guide.currentTimeView.isShown());
        assertTrue(idleUntil(() -> find(guide.gridView, "City News") != null));
        // Pressing left from the first cell moves the window back an hour, and the marker shows
        // again.
        row(epg, "City News").getChildAt(0).requestFocus();
        epg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(hour, guide.baseTime);
        assertTrue(guide.currentTimeView.isShown());
        // Once the guide leaves the window, the marker's updates stop.
        assertTrue(guide.handler.hasCallbacks(guide.timeUpdater));
        ((ViewGroup) guide.getParent()).removeView(guide);
        // Detaching the guide from its parent must remove the pending time updater from its
        // handler.
        assertFalse(guide.handler.hasCallbacks(guide.timeUpdater));
    }

    @Test
    public void theGuideKeepsTheLayoutItWasBuiltWithWhenTheSettingChanges() {
        MainActivity main = signInWithGuide();
        settings().setWantedLayout(true);
        EPGActivity epg = openEpg(main);
        assertTrue(idleUntil(() -> find(epg.epgView.gridView, "City News") != null));
        // The layout setting is changed after the guide is built. A category change then still
        // renders into the TV gridView.
        settings().setWantedLayout(false);
        click(epg.categoryGrid, "Sports");
        assertTrue(idleUntil(() -> find(epg.epgView.gridView, "Sport One") != null));
        assertNull(find(epg.epgView.gridView, "City News"));
    }

    @Test
    public void backReturnsToTheCategoriesThenAsksToExit() {
        MainActivity main = signInWithGuide();
        settings().setWantedLayout(true);
        EPGActivity epg = openEpg(main);
        assertTrue(idleUntil(() -> find(epg.epgView.gridView, "City News") != null));
        row(epg, "City News").getChildAt(0).requestFocus();
        // The first back press moves focus from the grid to the categories instead of leaving the
        // screen.
        epg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(epg.categoryGrid.hasFocus());
        // The second back press, made with the categories focused, opens the exit confirmation.
        epg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(epg.getString(R.string.confirm_back), ((TextView) exit.findViewById(R.id.text_exit)).getText().toString());
        exit.findViewById(R.id.btn_yes).performClick();
        assertTrue(epg.isFinishing());
    }

    @Test
    public void liveTvStripShowsTheCurrentAndNextTwoProgrammes() {
        MainActivity main = signInWithGuide();
        // The hint is marked as already shown, so the first-visit menu hint is skipped.
        settings().setMenuHintShown(true);
        LiveTvActivity live = openMenu(main, 1, LiveTvActivity.class);
        TextView current = live.findViewById(R.id.live_classic_current_epg_name);
        // These waits are left unasserted; the click below fails if City News never shows.
        idleUntil(() -> live.channelAdapter != null);
        idleUntil(() -> find(live.getWindow().getDecorView(), "City News") != null);
        click(live.getWindow().getDecorView(), "City News");
        assertTrue(idleUntil(() -> current.getText().length() > 0));
        long now = System.currentTimeMillis();
        assertEquals(cityNews(now), current.getText().toString());
        // City News changes hourly, so the next two programmes are those of one and two hours
        // ahead.
        assertEquals(cityNews(now + 3600_000L), ((TextView) live.findViewById(R.id.live_classic_next_epg_name)).getText().toString());
        assertEquals(cityNews(now + 7200_000L), ((TextView) live.findViewById(R.id.live_classic_sec_next_epg_name)).getText().toString());
        ProgressBar progress = live.findViewById(R.id.live_classic_epg_progress);
        // The bar's maximum is the programme length in ms, 3,600,000 for an hour slot.
        assertEquals(3600_000, progress.getMax());
        // The comparison is in whole minutes, to tolerate the time spent in the test; for example,
        // 25 min 30 s into the hour gives 25 on both sides.
        assertEquals((now % 3600_000L) / 60_000, progress.getProgress() / 60_000);
        // Another channel's programmes replace the first channel's.
        click(live.getWindow().getDecorView(), "Sports");
        assertTrue(idleUntil(() -> find(live.getWindow().getDecorView(), "Sport One") != null));
        click(live.getWindow().getDecorView(), "Sport One");
        // Sport One is stream 201, with two titles in 120-minute slots.
        assertEquals(show(201, 120, now, "Live Football", "Match Review"), current.getText().toString());
        // A channel whose guide has nothing on air now shows no current programme, and its next.
        EpgEvent later = new EpgEvent();
        later.setStreamId("301");
        later.accountId = AppDatabase.getInstance(main).getFavoriteDao().getActiveAccount().getId();
        later.setTitle("Cartoon Hour");
        // Timestamps are epoch seconds as strings. This event runs from 30 to 90 minutes ahead, so
        // nothing of 301 is on air now.
        later.setStartTimestamp(String.valueOf(now / 1000 + 1800));
        later.setStopTimestamp(String.valueOf(now / 1000 + 5400));
        FavoritesStore.getInstance(main).saveEpg(later.accountId, List.of(later));
        click(live.getWindow().getDecorView(), "Kids");
        assertTrue(idleUntil(() -> find(live.getWindow().getDecorView(), "Kids Club") != null));
        click(live.getWindow().getDecorView(), "Kids Club");
        // With nothing on air the current title is empty, and the next one is the stored later
        // event.
        assertEquals("", current.getText().toString());
        assertEquals("Cartoon Hour", ((TextView) live.findViewById(R.id.live_classic_next_epg_name)).getText().toString());
    }
}
