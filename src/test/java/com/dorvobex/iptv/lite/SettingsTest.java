/*
 * Drives each settings tile end to end under Robolectric. openSettings signs in as demo, clicks
 * the dashboard entry at adapter position 6 and launches the settings activity that click starts.
 * Each test then clicks a tile by its localized title and works the dialog or panel it opens. The
 * click and find helpers locate a view by its exact text anywhere in a view tree, scrolling a
 * RecyclerView row by row until the text is bound, then climb to the nearest ancestor with a click
 * listener. Results are read back from the PreferenceStore, the app database, toasts, the latest
 * dialog and fields the activity and fragments expose.
 */
package com.dorvobex.iptv.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.iptv.lite.activity.LiveTvActivity;
import com.dorvobex.iptv.lite.activity.LoginActivity;
import com.dorvobex.iptv.lite.activity.MainActivity;
import com.dorvobex.iptv.lite.activity.SettingsActivityNew;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.catchup.ui.ParentalControlFragment;
import app.catchup.ui.RefreshNowFragment;
import app.catchup.ui.TimeZoneFragment;
import app.catchup.ui.UpdateFragment;
import app.model.Channel;
import app.preferences.PreferenceStore;
import app.storage.FavoritesStore;
import app.ui.dialog.ApiRequestTask;

/** Settings: each tile of SettingsActivityNew, opened from the main menu, against the stand-in server. */
public class SettingsTest extends AppTestSupport {
    /**
     * Set by openSettings and read later by tests that return to the main screen for its clock,
     * dashboard or as a launch context, so openSettings must run before those reads.
     */
    private MainActivity main;

    /**
     * Waits for the dashboard to lay out rows, scrolls position 6 into view and waits for its view
     * holder before clicking, since findViewHolderForAdapterPosition returns null for an unbound
     * row. The intent the main activity then starts is handed to launch, so the returned activity
     * is the one the click asked for.
     */
    private SettingsActivityNew openSettings() {
        main = signIn("demo", "demo123");
        RecyclerView menu = main.findViewById(R.id.rv_dashboard);
        idleUntil(() -> menu.getChildCount() > 0);
        menu.scrollToPosition(6);
        idleUntil(() -> menu.findViewHolderForAdapterPosition(6) != null);
        menu.findViewHolderForAdapterPosition(6).itemView.performClick();
        return launch(nextStarted(main), SettingsActivityNew.class);
    }

    /**
     * Reads settings through the application singleton, so each assertion sees what the screens
     * under test stored.
     */
    private static PreferenceStore prefs() {
        return MyApplication.getInstance().getSettings();
    }

    /** Clicks the row of a list whose text is the given one (a settings tile, a radio, a city, a zone). */
    private static void click(ViewGroup list, String text) {
        // Waits for at least one child first, since find on an unfilled list returns null.
        idleUntil(() -> list.getChildCount() > 0);
        // Only a RecyclerView is scrolled, because it binds only rows near its visible window; a
        // plain ViewGroup already holds every child. The loop scrolls to positions 0, 1, 2 and so
        // on until find sees the text or the adapter's count is reached. For example, a row at
        // position 12 of 30 is found at the latest after the scroll to 12 binds it.
        for (int i = 0; list instanceof RecyclerView && find(list, text) == null && i < ((RecyclerView) list).getAdapter().getItemCount(); i++) {
            ((RecyclerView) list).scrollToPosition(i);
            // Calls idleUntil with a condition that holds at once after each scroll, before find
            // looks again.
            idleUntil(() -> true);
        }
        // Also covers rows that arrive only after a load, such as search results.
        idleUntil(() -> find(list, text) != null);
        View v = find(list, text);
        // The matched view is often a TextView inside a row whose listener sits on the row or an
        // ancestor. Climbing stops at the first view with a listener, or at the top View if none
        // has one, and that view is clicked either way.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        idleUntil(() -> true);
    }

    /**
     * Depth-first search in child order. Returns the first TextView, including subclasses such as
     * RadioButton, CheckBox and EditText, whose whole text equals the given string, so partial
     * matches never count. Returns null when none matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Resolves the title from the activity's resources, so the lookup follows the current locale.
     */
    private static void tile(SettingsActivityNew settings, int title) {
        click(settings.findViewById(R.id.rcy_settings), settings.getString(title));
    }

    /** Opens the Refresh panel and returns it once its view is built. */
    private static RefreshNowFragment openRefresh(SettingsActivityNew settings) {
        tile(settings, R.string.str_refresh);
        // Waits until currentFragment is a RefreshNowFragment with a built view, so the cast below
        // and later field reads do not hit null.
        assertTrue(idleUntil(() -> settings.currentFragment instanceof RefreshNowFragment && settings.currentFragment.getView() != null));
        return (RefreshNowFragment) settings.currentFragment;
    }

    private static Dialog dialog() {
        // Robolectric's most recently shown dialog. Tests call this right after the click that
        // opens a dialog, before any other dialog appears.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A missing id yields null and the click throws, which fails the test.
     */
    private static void clickIn(Dialog d, int id) {
        d.findViewById(id).performClick();
        idleUntil(() -> true);
    }

    /**
     * Returns null while no toast has been shown since the last ShadowToast.reset.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Account info shows the stored demo values. Logout, confirmed with yes, starts login and
     * removes both the account row and its stored live channels.
     */
    @Test
    public void accountInfoShowsTheAccountAndLogoutOpensLogin() {
        SettingsActivityNew settings = openSettings();
        tile(settings, R.string.str_account_info);
        Dialog info = dialog();
        TextView user = info.findViewById(R.id.txt_username);
        // The username is filled after a load, so it is polled; the status and connection count
        // are then read directly.
        assertTrue(idleUntil(() -> user.getText().toString().equals("demo")));
        assertEquals("Active", ((TextView) info.findViewById(R.id.txt_account_status)).getText().toString());
        assertEquals("2", ((TextView) info.findViewById(R.id.txt_max_connection)).getText().toString());
        // The uid is read before logout because afterwards getAccount returns null, and the
        // channel check below still needs the old uid.
        int uid = AppDatabase.getInstance(settings).getFavoriteDao().getAccount().getUid();
        clickIn(info, R.id.btn_logout);
        // Logout opens a confirmation dialog, which is now the latest one.
        clickIn(dialog(), R.id.btn_yes);
        Intent next = nextStarted(settings);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(AppDatabase.getInstance(settings).getFavoriteDao().getAccount());
        assertTrue(FavoritesStore.getInstance(settings).getLiveChannels(uid, false, "live").isEmpty());
    }

    /**
     * Choosing .m3u8 and pressing OK stores the extension without its dot, and live TV then builds
     * a play URL ending with it.
     */
    @Test
    public void streamFormatOkStoresTheChosenFormatForLiveStreams() {
        SettingsActivityNew settings = openSettings();
        tile(settings, R.string.stream_format);
        Dialog d = dialog();
        click(d.findViewById(R.id.rcy_stream_format), ".m3u8");
        // The button that keeps the chosen row says OK; the one that only closes says Close.
        assertEquals("OK", ((TextView) d.findViewById(R.id.sp_btn_ok)).getText().toString());
        assertEquals("Close", ((TextView) d.findViewById(R.id.btn_submit)).getText().toString());
        clickIn(d, R.id.sp_btn_ok);
        assertEquals("m3u8", prefs().getStreamFormat());
        // Live TV builds its stream URLs with the stored format.
        RecyclerView menu = main.findViewById(R.id.rv_dashboard);
        // Child 1 of the dashboard opens live TV; openSettings already waited for the dashboard's
        // rows.
        menu.getChildAt(1).performClick();
        LiveTvActivity live = launch(nextStarted(main), LiveTvActivity.class);
        // playUrl is set only after a load, so it is polled; the assertion message shows the URL
        // on failure.
        assertTrue(idleUntil(() -> live.playUrl != null && !live.playUrl.isEmpty()));
        assertTrue(live.playUrl, live.playUrl.endsWith(".m3u8"));
    }

    @Test
    public void streamFormatOkBeforeTheListLoadsClosesAndNoAccountRowLoadsAnEmptyList() {
        SettingsActivityNew settings = openSettings();
        // OK at once, before the background load has built the list.
        settings.showStreamFormatDialog();
        Dialog d = dialog();
        clickIn(d, R.id.sp_btn_ok);
        assertFalse(d.isShowing());
        // The adapter appears only once the background load finishes.
        assertTrue(idleUntil(() -> settings.streamFormatAdapter != null));
        // With no account row stored, the load still finishes and builds the (empty) list.
        RecyclerView.Adapter<?> first = settings.streamFormatAdapter;
        // With every account row deleted, reopening the tile must build a new adapter, detected by
        // reference inequality with the first one, and that adapter holds no rows.
        AppDatabase.getInstance(settings).getFavoriteDao().deleteAccounts();
        tile(settings, R.string.stream_format);
        assertTrue(idleUntil(() -> settings.streamFormatAdapter != first));
        assertEquals(0, settings.streamFormatAdapter.getItemCount());
    }

    /**
     * Each section's player is chosen from a popup list and stored per section. The live choice
     * also changes the player type, series keeps the default, and reset restores the default for
     * live and movies.
     */
    @Test
    public void playerPerSectionIsStoredAndResetToExoPlayer() {
        SettingsActivityNew settings = openSettings();
        tile(settings, R.string.player_selection);
        Dialog d = dialog();
        TextView live = d.findViewById(R.id.txt_livetv);
        live.performClick();
        // The choices live in the application's latest popup window, not in the dialog, so its
        // content view is searched.
        click((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "VLC Player");
        assertEquals("VLC Player", live.getText().toString());
        assertFalse(prefs().getPlayerForLiveTv().contains("ExoPlayer"));
        assertFalse(prefs().getPlayerType().contains("ExoPlayer")); // the main screen's preview follows Live TV
        d.findViewById(R.id.txt_movies).performClick();
        click((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "VLC Player");
        assertFalse(prefs().getPlayerForMovie().contains("ExoPlayer"));
        // Series was never changed, so it still holds the default.
        assertTrue(prefs().getPlayerForSeries().contains("ExoPlayer"));
        clickIn(d, R.id.btn_player_selection_reset);
        assertEquals("ExoPlayer", prefs().getPlayerForLiveTv());
        assertEquals("ExoPlayer", prefs().getPlayerForMovie());
    }

    /**
     * Choosing 12 hours reformats the main clock once a time-tick broadcast arrives. The pattern
     * accepts either case of the marker, for example 09:41 PM or 09:41 pm.
     */
    @Test
    public void timeFormatSwitchesTheMainClockTo12Hours() {
        SettingsActivityNew settings = openSettings();
        tile(settings, R.string.time_format);
        Dialog d = dialog();
        clickIn(d, R.id.txt_12_hours);
        clickIn(d, R.id.btn_ok);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        TextView clock = main.findViewById(R.id.time_tv);
        assertTrue(clock.getText().toString(), idleUntil(() -> clock.getText().toString().matches("\\d\\d:\\d\\d (AM|PM|am|pm)")));
    }

    @Test
    public void languageCancelKeepsTheOldOneAndOkRestartsInTheNewOne() {
        SettingsActivityNew settings = openSettings();
        tile(settings, R.string.change_language);
        Dialog d = dialog();
        ViewGroup list = d.findViewById(R.id.recycler_sf);
        // The list fills after the dialog opens, so it is polled before English is checked as the
        // selected radio.
        idleUntil(() -> find(list, "English") != null);
        // The cast holds because find returns the RadioButton itself when its text matches.
        assertTrue(((RadioButton) find(list, "English")).isChecked());
        click(list, "German");
        // Cancel after picking German must leave the stored code at en.
        clickIn(d, R.id.sp_btn_cancel);
        assertEquals("en", prefs().getLanguageCode());

        tile(settings, R.string.change_language);
        d = dialog();
        click(d.findViewById(R.id.recycler_sf), "French");
        clickIn(d, R.id.sp_btn_ok);
        // OK opens a restart confirmation; yes stores fr and starts a new activity.
        clickIn(dialog(), R.id.btn_yes);
        assertEquals("fr", prefs().getLanguageCode());
        Intent restart = nextStarted(settings);
        assertNotNull(restart);
        assertEquals("fr", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // After the restart the screens read the French strings.
        SettingsActivityNew again = launch(new Intent(main, SettingsActivityNew.class), SettingsActivityNew.class);
        assertTrue(idleUntil(() -> find(again.findViewById(R.id.rcy_settings), "Contrôle parental") != null));
    }

    /**
     * The P2P box mirrors the stored flag, and a click flips the stored flag at once. The HTTP
     * download total is shown as formatSpeed of the stored byte count.
     */
    @Test
    public void p2pCheckboxShowsAndStoresTheChoiceWithTheByteTotals() {
        SettingsActivityNew settings = openSettings();
        // Set before the tile opens, so the dialog shows 2048 bytes as it builds.
        prefs().setTotalHttpDownload(2048);
        boolean before = prefs().isP2pEnable();
        tile(settings, R.string.p2p_settings);
        Dialog d = dialog();
        CheckBox box = d.findViewById(R.id.p2p_textview);
        assertEquals(before, box.isChecked());
        box.performClick();
        assertEquals(!before, prefs().isP2pEnable());
        assertEquals(settings.formatSpeed(2048), ((TextView) d.findViewById(R.id.txt_http_download)).getText().toString());
    }

    /**
     * A mismatched pair shows a toast and leaves the PIN as an empty string. A matching pair
     * stores 1234 and closes the dialog.
     */
    @Test
    public void parentalPinIsCreatedOnlyFromTwoMatchingNumbers() {
        SettingsActivityNew settings = openSettings();
        tile(settings, R.string.parental_control);
        Dialog add = dialog();
        ((EditText) add.findViewById(R.id.sp_et_password)).setText("1234");
        ((EditText) add.findViewById(R.id.sp_et_confirm_password)).setText("4321");
        clickIn(add, R.id.sp_btn_ok);
        assertEquals(settings.getString(R.string.login_confirm_password_same), toast());
        assertEquals("", prefs().getParentalControlPassword());
        ((EditText) add.findViewById(R.id.sp_et_confirm_password)).setText("1234");
        clickIn(add, R.id.sp_btn_ok);
        assertEquals("1234", prefs().getParentalControlPassword());
        assertFalse(add.isShowing());
    }

    @Test
    public void parentalPinIsCheckedThenChangedOrOpensTheListsWhereAClickLocks() {
        // A stored PIN makes the tile ask for it instead of offering to create one.
        prefs().setParentalControlPassword("1234");
        SettingsActivityNew settings = openSettings();
        tile(settings, R.string.parental_control);
        Dialog ask = dialog();
        EditText pin = ask.findViewById(R.id.sp_et_password);
        pin.setText("9999");
        clickIn(ask, R.id.sp_btn_ok);
        // A wrong PIN is reported as the field's error, not as a toast.
        assertEquals(settings.getString(R.string.str_error_incorrect_parental_password), pin.getError().toString());
        pin.setText("1234");
        clickIn(ask, R.id.sp_btn_ok);

        // Change the PIN: the old one is checked.
        clickIn(dialog(), R.id.txt_changepass);
        Dialog change = dialog();
        ((EditText) change.findViewById(R.id.et_oldpass)).setText("1111");
        ((EditText) change.findViewById(R.id.sp_et_password)).setText("5678");
        ((EditText) change.findViewById(R.id.sp_et_confirm_password)).setText("5678");
        // A wrong old PIN shows a toast and keeps 1234; the same dialog is then submitted again
        // with the correct old PIN.
        clickIn(change, R.id.sp_btn_ok);
        assertEquals(settings.getString(R.string.parental_invalid_old_password), toast());
        ((EditText) change.findViewById(R.id.et_oldpass)).setText("1234");
        clickIn(change, R.id.sp_btn_ok);
        assertEquals("5678", prefs().getParentalControlPassword());

        // Open the lists and lock the first live entry.
        tile(settings, R.string.parental_control);
        ask = dialog();
        ((EditText) ask.findViewById(R.id.sp_et_password)).setText("5678");
        clickIn(ask, R.id.sp_btn_ok);
        // After a correct PIN, the menu dialog offers the category lists.
        clickIn(dialog(), R.id.txt_gotocat);
        assertTrue(idleUntil(() -> settings.currentFragment instanceof ParentalControlFragment
                && ((ParentalControlFragment) settings.currentFragment).liveAdapter != null));
        ParentalControlFragment parental = (ParentalControlFragment) settings.currentFragment;
        // Items in the live list are channels, so the first one is cast to read its name.
        Channel first = (Channel) parental.liveItems.get(0);
        click(parental.liveGrid, first.getName());
        int uid = AppDatabase.getInstance(settings).getFavoriteDao().getAccount().getUid();
        // The lock is checked in the store, matching the channel by name.
        assertTrue(idleUntil(() -> FavoritesStore.getInstance(settings).getLiveChannels(uid, false, "live").stream()
                .anyMatch(c -> c.getName().equals(first.getName()) && c.isLocked())));
    }

    /**
     * A search for Tokyo lists the zone. Yes stores its id, and no resets the stored zone to the
     * JVM's default zone id.
     */
    @Test
    public void timeZoneSearchPickYesStoresNoGoesBackToTheDeviceZone() {
        SettingsActivityNew settings = openSettings();
        tile(settings, R.string.change_time_zone);
        assertTrue(idleUntil(() -> settings.currentFragment instanceof TimeZoneFragment && settings.currentFragment.getView() != null));
        View root = settings.currentFragment.getView();
        EditText search = root.findViewById(R.id.et_search);
        search.setText("Tokyo");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Row text is the zone id, two spaces and the short non-daylight name in parentheses, so
        // the expected text is built from the JVM's own zone data.
        click(root.findViewById(R.id.rcy_city), "Asia/Tokyo  (" + TimeZone.getTimeZone("Asia/Tokyo").getDisplayName(false, TimeZone.SHORT) + ")");
        // Yes and no are buttons in the fragment's view, not in a dialog.
        root.findViewById(R.id.btn_yes).performClick();
        assertEquals("Asia/Tokyo", prefs().getTimeZone());
        root.findViewById(R.id.btn_no).performClick();
        assertEquals(TimeZone.getDefault().getID(), prefs().getTimeZone());
    }

    /**
     * The device option radios store the layout flag at once, without an OK: rd_tv sets it and
     * rd_mobile clears it.
     */
    @Test
    public void deviceOptionIsStoredAtOnce() {
        SettingsActivityNew settings = openSettings();
        assertFalse(prefs().isWantedLayout());
        tile(settings, R.string.device_options);
        Dialog options = dialog();
        clickIn(options, R.id.rd_tv);
        assertTrue(prefs().isWantedLayout());
        // The menu built at start stays the one shown when a panel is left with back.
        tile(settings, R.string.change_time_zone);
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rcy_settings).getVisibility());
        // The same dialog object is clicked again after the time zone panel was left.
        clickIn(options, R.id.rd_mobile);
        assertFalse(prefs().isWantedLayout());
    }

    @Test
    public void weatherCitySearchListsCitiesAndAClickMovesTheMainWeather() {
        SettingsActivityNew settings = openSettings();
        tile(settings, R.string.str_change_weather_location);
        assertTrue(idleUntil(() -> settings.currentFragment != null && settings.currentFragment.getView() != null));
        View root = settings.currentFragment.getView();
        EditText search = root.findViewById(R.id.et_search);
        search.setText("Pari");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ViewGroup cities = root.findViewById(R.id.vg_city);
        // The row may read with or without a country code, so both forms are accepted.
        assertTrue(idleUntil(() -> find(cities, "Paris, FR") != null || find(cities, "Paris") != null));
        // texts covers the whole settings activity, so the weather description from the reply must
        // appear somewhere on screen.
        List<String> shown = texts(settings);
        assertTrue(shown.toString(), shown.contains("Clear sky"));
        click(cities, find(cities, "Paris, FR") != null ? "Paris, FR" : "Paris");
        // The choice is written to the default shared preferences under cityId, not to
        // PreferenceStore.
        assertEquals("2988507", PreferenceManager.getDefaultSharedPreferences(settings).getString("cityId", ""));
        // A freshly launched main activity must show the chosen city.
        MainActivity again = launch(new Intent(settings, MainActivity.class), MainActivity.class);
        TextView city = again.findViewById(R.id.temp_city_name);
        assertTrue(idleUntil(() -> city.getText().toString().contains("Paris")));
    }

    @Test
    public void refreshReplacesTheStoreKeepingFavouritesAndAllRunsEachStep() {
        SettingsActivityNew settings = openSettings();
        int uid = AppDatabase.getInstance(settings).getFavoriteDao().getAccount().getUid();
        FavoritesStore store = FavoritesStore.getInstance(settings);
        // The first stored live channel is marked as a favourite before the refresh.
        Channel fav = store.getLiveChannels(uid, false, "live").get(0);
        store.setFavourite(fav.getStreamId(), true);
        RefreshNowFragment refresh = openRefresh(settings);
        ViewGroup tiles = refresh.refreshGrid;
        click(tiles, settings.getString(R.string.refres_livetv));
        assertTrue(idleUntil(() -> refresh.liveTvSuccessAnim.getVisibility() == View.VISIBLE));
        // The favourite flag survives the live refresh; channels are matched by name.
        assertTrue(store.getLiveChannels(uid, false, "live").stream().anyMatch(c -> c.getName().equals(fav.getName()) && c.isFavorite()));
        // A channel name from the server's reply proves the store was refilled.
        assertTrue(store.getLiveChannels(uid, false, "live").stream().anyMatch(c -> c.getName().equals("Motor TV España")));
        // Cleared so that the EPG step's write shows as a non-empty date.
        prefs().setLastEpgUpdateDate("");
        click(tiles, settings.getString(R.string.refres_epg));
        assertTrue(idleUntil(() -> !prefs().getLastEpgUpdateDate().isEmpty()));
        click(tiles, settings.getString(R.string.refres_all));
        assertTrue(idleUntil(() -> refresh.allSuccessAnim.getVisibility() == View.VISIBLE));
        // Refresh all also fills movies and series.
        assertFalse(store.getMovies(uid, false).isEmpty());
        assertFalse(store.getSeries(uid, false).isEmpty());
        // A later live TV refresh runs alone: the all-in-one steps do not follow it.
        click(tiles, settings.getString(R.string.refres_livetv));
        assertTrue(idleUntil(() -> refresh.liveTvSuccessAnim.getVisibility() == View.VISIBLE));
        // Neither all-in-one animation shows after the lone live refresh.
        assertNotEquals(View.VISIBLE, refresh.allAnim.getVisibility());
        assertNotEquals(View.VISIBLE, refresh.allSuccessAnim.getVisibility());
    }

    @Test
    public void anUnreadableReplyIsReportedAsAnErrorAndTheNextRefreshFetchesAgain() {
        SettingsActivityNew settings = openSettings();
        RefreshNowFragment refresh = openRefresh(settings);
        // Waits for the fragment's account, since the tasks started below run only after it is
        // loaded.
        assertTrue(idleUntil(() -> refresh.account != null));
        // A reply with status 200 whose body is not JSON (an XML page).
        String unreadable = server.baseUrl() + "/vast/page.xml";
        String failed = settings.getString(R.string.str_error_internal_server_error);

        // The live task, the movie listener and the series category listener are each pointed at
        // the XML page, and each must toast the internal server error text.
        refresh.new LiveStreamTask(new HashMap<>()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, unreadable);
        assertTrue(idleUntil(() -> failed.equals(toast())));
        // Reset so the next wait sees a new toast, not the earlier one.
        ShadowToast.reset();
        new ApiRequestTask(settings, ApiRequestTask.REQUEST_POST, unreadable, null, refresh.movieStreamListener).execute();
        assertTrue(idleUntil(() -> failed.equals(toast())));

        ShadowToast.reset();
        new ApiRequestTask(settings, ApiRequestTask.REQUEST_POST, unreadable, null, refresh.seriesCategoryListener).execute();
        assertTrue(idleUntil(() -> failed.equals(toast())));
        // After the series failure, the series tile still fetches again and reports success.
        click(refresh.refreshGrid, settings.getString(R.string.refres_series));
        assertTrue(idleUntil(() -> settings.getString(R.string.str_series_successfully_refreshed).equals(toast())));
    }

    @Test
    public void aFailedRefreshStopsTheAnimationAndSaysSo() {
        SettingsActivityNew settings = openSettings();
        RefreshNowFragment refresh = openRefresh(settings);
        // With the server stopped, the movie refresh fails. The wait passes once some toast exists
        // and the movie animation is no longer visible.
        server.stop();
        click(refresh.refreshGrid, settings.getString(R.string.refres_movie));
        assertTrue(idleUntil(() -> toast() != null && refresh.movieAnim.getVisibility() != View.VISIBLE));
    }

    @Test
    public void updateComparesVersionsAndDownloadsTheApkFromTheConfigUrl() {
        SettingsActivityNew settings = openSettings();
        tile(settings, R.string.str_check_updates);
        assertTrue(idleUntil(() -> settings.currentFragment instanceof UpdateFragment && settings.currentFragment.getView() != null));
        View root = settings.currentFragment.getView();
        // With no newer version, the panel says the latest version is installed.
        assertEquals(settings.getString(R.string.update_latest_version_available), ((TextView) root.findViewById(R.id.text_msg)).getText().toString());
        root.findViewById(R.id.txt_updateviadirect).performClick();
        Dialog by = dialog();
        clickIn(by, R.id.ll_by_apk);
        // Choosing the APK route and pressing update must enqueue exactly one download.
        clickIn(by, R.id.btn_update);
        DownloadManager dm = (DownloadManager) settings.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // Request ids are probed upward from 0 until one exists; with the count already asserted
        // to be 1, the first hit is that request.
        long id = 0;
        while (shadowOf(dm).getRequest(id) == null) {
            id++;
        }
        assertEquals(MyApplication.getConfig().getApkUrl(), shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
    }

    @Test
    public void backLeavesAPanelAndUpFromTheFirstZoneGoesToTheSearchField() {
        SettingsActivityNew settings = openSettings();
        tile(settings, R.string.change_time_zone);
        assertTrue(idleUntil(() -> settings.currentFragment instanceof TimeZoneFragment && settings.currentFragment.getView() != null));
        TimeZoneFragment zones = (TimeZoneFragment) settings.currentFragment;
        RecyclerView list = zones.getView().findViewById(R.id.rcy_city);
        idleUntil(() -> list.getChildCount() > 0);
        // Made focusable in touch mode, because in touch mode requestFocus succeeds only on such
        // views.
        list.getChildAt(0).setFocusableInTouchMode(true);
        list.getChildAt(0).requestFocus();
        // Up on the first row is handled by the activity and moves focus to the search field.
        assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertTrue(zones.searchView.hasFocus());
        // The first back closes the panel, clears currentFragment and restores the settings title
        // without finishing; the second back finishes the activity.
        assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(settings.currentFragment);
        assertEquals(settings.getString(R.string.settings), ((TextView) settings.findViewById(R.id.title_tv)).getText().toString());
        assertFalse(settings.isFinishing());
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(settings.isFinishing());
    }
}
