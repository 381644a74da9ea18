/*
 * Exercises the main screen after sign-in: the dashboard menu targets, the clock and its format
 * setting, the weather panel driven by a stored city id, the rotating announcement banner, the
 * live preview's player choice, logout confirmation and the back-to-exit dialog. Each test signs
 * in with signIn, then acts on views, advances the main looper or waits with idleUntil. It checks
 * the started intents, dialogs, view texts and DAO rows. Some tests build a new MainActivity after
 * changing the settings or the files under privateData, so the new screen starts from the changed
 * state.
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
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.iptv.lite.activity.CatchupActivity;
import com.dorvobex.iptv.lite.activity.EPGActivity;
import com.dorvobex.iptv.lite.activity.LiveTvActivity;
import com.dorvobex.iptv.lite.activity.LoginActivity;
import com.dorvobex.iptv.lite.activity.MainActivity;
import com.dorvobex.iptv.lite.activity.SearchActivity;
import com.dorvobex.iptv.lite.activity.SeriesListActivity;
import com.dorvobex.iptv.lite.activity.SettingsActivityNew;
import com.dorvobex.iptv.lite.activity.VodListActivity;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;
import com.google.android.exoplayer2.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import app.model.FavoriteEntity;
import app.model.MovieItem2;
import app.model.SeriesItem;
import app.model.WatchHistory;
import com.dorvobex.iptv.lite.watchlist.WatchlistDao;

/** The main screen's menu, clock, weather, announcements, live preview, logout and exit. */
public class MainScreenTest extends AppTestSupport {

    @Test
    public void menuEntriesOpenTheirScreens() {
        MainActivity main = signIn("demo", "demo123");
        RecyclerView menu = main.findViewById(R.id.rv_dashboard);
        Class<?>[] screens = {SearchActivity.class, LiveTvActivity.class, EPGActivity.class, VodListActivity.class,
                SeriesListActivity.class, CatchupActivity.class, SettingsActivityNew.class};
        // The adapter must hold exactly the seven listed screens, so an added or removed entry
        // fails here before the loop runs.
        assertEquals(screens.length, menu.getAdapter().getItemCount());
        for (int i = 0; i < screens.length; i++) {
            // Each pass scrolls to the entry and forces a measure and a layout 4000 pixels wide,
            // so the view holder for that position is bound in the headless window before it is
            // clicked.
            menu.scrollToPosition(i);
            menu.measure(0, 0);
            menu.layout(0, 0, 4000, 300);
            menu.findViewHolderForAdapterPosition(i).itemView.performClick();
            // getNextStartedActivity removes the intent it returns, so each pass checks only the
            // intent from its own click.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void clockFollowsTheDeviceClockAndTheChosenFormat() {
        MainActivity main = signIn("demo", "demo123");
        TextView time = main.findViewById(R.id.time_tv);
        // shownNow accepts the current minute or the one before, so a minute change during the
        // test does not fail it.
        assertTrue(time.getText().toString(), shownNow(time, "HH:mm"));
        assertTrue(shownNow(main.findViewById(R.id.date_tv), "EEE, dd MMM yyyy"));
        // The user picks the 12-hour clock; the next minute tick shows it.
        MyApplication.getInstance().getSettings().setTimeFormat(main.getString(R.string._12_hour));
        // The looper is advanced a minute and TIME_TICK is broadcast, so the screen redraws the
        // time with the newly chosen 12-hour pattern.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        main.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(time.getText().toString(), shownNow(time, "hh:mm a"));
    }

    @Test
    public void weatherShowsTheChosenCity() throws Exception {
        // cityId is stored with commit(), which writes synchronously, before sign-in, so
        // MainActivity finds it when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("cityId", "2643743").commit();
        MainActivity main = signIn("demo", "demo123");
        TextView temp = main.findViewById(R.id.text_temp);
        ImageView icon = main.findViewById(R.id.icon_temp);
        assertTrue(idleUntil(() -> icon.getDrawable() != null && temp.getText().length() > 0));
        // The same weather JSON is fetched from the server in imperial units and converted to
        // Celsius. For example, 59 °F gives (59 − 32) × 5 / 9 = 15 °C. The 1.0 tolerance covers
        // the screen's whole-degree display.
        JSONObject served = new JSONObject(get("/data/2.5/weather?id=2643743&appid=k&units=imperial"));
        double celsius = (served.getJSONObject("main").getDouble("temp") - 32) * 5 / 9;
        assertEquals(View.VISIBLE, main.findViewById(R.id.weather_item).getVisibility());
        assertEquals("London", ((TextView) main.findViewById(R.id.temp_city_name)).getText().toString());
        // The pattern accepts an optional minus sign, digits, a space, the ℃ sign and trailing
        // whitespace.
        assertTrue(temp.getText().toString(), temp.getText().toString().matches("-?\\d+ ℃\\s*"));
        assertEquals(celsius, Integer.parseInt(temp.getText().toString().split(" ")[0]), 1.0);
    }

    @Test
    public void weatherWithoutCityOrWithAFailedRequestShowsNoReading() {
        MainActivity main = signIn("demo", "demo123");
        // Without a stored city the weather panel stays GONE and no weather task is ever created.
        assertEquals(View.GONE, main.findViewById(R.id.weather_item).getVisibility());
        assertNull("no weather request without a city", main.loaderTasks[0]);
        // A city the weather API does not know: the request fails and no made-up reading shows.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("cityId", "999").commit();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The task slot is filled only after the screen starts, so the wait checks for it before
        // reading its status. The idle afterwards lets its result reach the views.
        idleUntil(() -> again.loaderTasks[0] != null && again.loaderTasks[0].getStatus() == android.os.AsyncTask.Status.FINISHED);
        shadowOf(Looper.getMainLooper()).idle();
        // A failed request leaves both the temperature and the city name empty.
        assertEquals("", ((TextView) again.findViewById(R.id.text_temp)).getText().toString());
        assertEquals("", ((TextView) again.findViewById(R.id.temp_city_name)).getText().toString());
    }

    @Test
    public void bannerRotatesTheAnnouncementsAndOpensTheLink() {
        MainActivity main = signIn("demo", "demo123");
        TextView title = main.findViewById(R.id.announce_title);
        TextView description = main.findViewById(R.id.announce_des);
        ImageView image = main.findViewById(R.id.banner_image);
        // The first announcement counts as shown only once its image has loaded as well.
        assertTrue(idleUntil(() -> "Welcome".contentEquals(title.getText()) && image.getDrawable() != null));
        assertEquals("Live TV, movies and series in one place.", description.getText().toString());
        // Clicking the banner image starts an ACTION_VIEW for the announcement's link, the
        // server's base URL with a trailing slash.
        image.performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(server.baseUrl() + "/", link.getDataString());
        // The banner moves on to the second announcement and then wraps back to the first.
        assertTrue(idleUntil(() -> "Catch-up is here".contentEquals(title.getText())));
        assertEquals("Watch the last three days of news again.", description.getText().toString());
        assertTrue(idleUntil(() -> "Welcome".contentEquals(title.getText())));
    }

    @Test
    public void reloadedAnnouncementsStartAtTheFirstAndStopWithTheScreen() throws Exception {
        Path announcements = privateData().resolve("announcements.json");
        // Three announcements are written before sign-in, so the first main screen and the one
        // built next both load them.
        Files.write(announcements, announcementsJson("A1", "A2", "A3"));
        signIn("demo", "demo123");
        // This screen is built through its controller, so the test can destroy it later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        TextView title = main.findViewById(R.id.announce_title);
        assertTrue(idleUntil(() -> "A1".contentEquals(title.getText())));
        // Two turns of the banner (A1 again, then A2), 10 s apart, and not the third at 30 s: the
        // third announcement is next. The timer starts a few ms after the title shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals("A2", title.getText().toString());
        // The announcements load again and there are only two now.
        Files.write(announcements, announcementsJson("B1", "B2"));
        // Reloaded with two items, the banner must start again at B1 rather than keep its old
        // position.
        main.fetchAnnouncements();
        assertTrue(idleUntil(() -> "B1".contentEquals(title.getText())));
        // Once the screen is closed, no banner timer turns it any more.
        screen.pause().stop().destroy();
        // Clearing the title makes any later write by a banner timer visible.
        title.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("", title.getText().toString());
    }

    /**
     * Builds an app_announce array with one object per title, each with an empty description and
     * date and the same image path, which contains the literal {base}. The objects are joined with
     * ", ".
     */
    private static byte[] announcementsJson(String... titles) {
        return ("{\"app_announce\": [" + Stream.of(titles).map(t -> "{\"title\": \"" + t
                + "\", \"short_description\": \"\", \"image\": \"{base}/images/a.png\", \"insert_date\": \"\"}")
                .collect(Collectors.joining(", ")) + "]}").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void previewPlaysTheLastChannelInTheChosenPlayer() {
        MainActivity main = signIn("demo", "demo123");
        // Live stream URLs are the base URL plus /live/username/password/, then the stream id and
        // .ts.
        String live = server.baseUrl() + "/live/demo/demo123/";
        // First run: the first stored channel, in ExoPlayer (the default).
        assertTrue(idleUntil(() -> main.player != null && main.player.getCurrentMediaItem() != null));
        assertEquals(live + "101.ts", main.player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.simple_exoplayer).getVisibility());
        // The stand-in's stream file opens: the player gets ready to play it.
        assertTrue(idleUntil(() -> main.player.getPlaybackState() == Player.STATE_READY));
        main.findViewById(R.id.player_layout).performClick();
        assertEquals(LiveTvActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // No remote config stored (its fetch failed): the preview still plays in ExoPlayer.
        MyApplication.getInstance().getSettings().setRemoteConfig("");
        MainActivity noConfig = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(idleUntil(() -> noConfig.player != null && noConfig.player.getCurrentMediaItem() != null));
        assertEquals(live + "101.ts", noConfig.player.getCurrentMediaItem().playbackProperties.uri.toString());
        // The last played channel, with VLC chosen in the settings.
        MyApplication.getInstance().getSettings().setPlayerForLiveTv(main.getString(R.string.vlc_player));
        MyApplication.getInstance().getSettings().setLastStreamId("202");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(idleUntil(() -> again.vlcPlayer.getSource() != null));
        assertEquals(live + "202.ts", again.vlcPlayer.getSource().toString());
        assertEquals(View.VISIBLE, again.vlcPlayer.getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.simple_exoplayer).getVisibility());
    }

    @Test
    public void logoutClearsTheDataAfterYesAndKeepsItAfterNo() {
        MainActivity main = signIn("demo", "demo123");
        WatchlistDao dao = AppDatabase.getInstance(main).getFavoriteDao();
        // One movie, one series, a favourite episode and a watch history row are seeded, so
        // logout's clearing can be checked for each table.
        int account = dao.getActiveAccount().getId();
        MovieItem2 movie = new MovieItem2();
        movie.setAccountId(account);
        movie.setStreamId("1");
        dao.insertMovies(List.of(movie));
        SeriesItem series = new SeriesItem();
        series.setAccountId(account);
        series.setSeriesId("1");
        dao.insertSeries(List.of(series));
        FavoriteEntity favorite = new FavoriteEntity();
        favorite.setEpisodeId("1");
        dao.insert(favorite);
        WatchHistory history = new WatchHistory();
        history.setStreamId("101");
        dao.insertWatchHistory(history);

        main.findViewById(R.id.logout_iv).performClick();
        // "No" must start nothing and leave the active account and its channels in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNotNull(dao.getActiveAccount());
        assertFalse(dao.getAllChannels(account).isEmpty());

        main.findViewById(R.id.logout_iv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // "Yes" must open login with FLAG_ACTIVITY_CLEAR_TASK set and empty every seeded table.
        Intent login = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(dao.getActiveAccount());
        assertTrue(dao.getAllChannels(account).isEmpty());
        assertTrue(dao.getAllMovies(account).isEmpty());
        assertTrue(dao.getAllSeries(account).isEmpty());
        assertTrue(dao.preloadFavorites().isEmpty());
        assertNull(dao.getWatchHistory("101"));
    }

    @Test
    public void backAsksAndYesClosesTheApp() {
        MainActivity main = signIn("demo", "demo123");
        // Back must open a confirmation dialog instead of finishing; only "Yes" finishes the
        // activity.
        main.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(main.isFinishing());
        ask.findViewById(R.id.btn_yes).performClick();
        assertTrue(main.isFinishing());
    }

    /** Whether the view shows the device's time now (or a minute ago) in the pattern. */
    private static boolean shownNow(TextView view, String pattern) {
        // Takes a single timestamp and checks it and the minute before. For example, text set at
        // 10:59:59.9 and checked at 11:00:00.1 still matches.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        long now = System.currentTimeMillis();
        String shown = view.getText().toString();
        return shown.equals(format.format(new Date(now))) || shown.equals(format.format(new Date(now - 60_000)));
    }

    private String get(String path) throws Exception {
        // Try-with-resources closes the stream; the whole body is read as UTF-8.
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
