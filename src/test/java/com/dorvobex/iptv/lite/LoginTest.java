/*
 * Drives the login flow through Robolectric: the device layout choice, the server picker built
 * from config.json and saved logins, sign-in validation and server errors, the remember-me
 * checkbox, and the first data fetch that leads to the main screen. Each test builds activities
 * directly and acts through their views. It then waits with idleUntil for background work and
 * checks the stored account, the settings or the next started intent. The helpers reach the
 * application's settings and the database's DAO singletons, so state written by one screen is
 * visible to the next screen in the same test.
 */
package com.dorvobex.iptv.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.iptv.lite.activity.DeviceOptionActivity;
import com.dorvobex.iptv.lite.activity.FetchDataActivity;
import com.dorvobex.iptv.lite.activity.LoginActivity;
import com.dorvobex.iptv.lite.activity.MainActivity;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.iptv.lite.watchlist.WatchlistDao;
import com.dorvobex.night.lite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.model.Account;
import app.model.Channel;
import app.model.LoginDetails;
import app.preferences.PreferenceStore;
import app.storage.FavoritesStore;

/** Device type, server list, sign-in with its errors, remember me and the first fetch. */
public class LoginTest extends AppTestSupport {
    /**
     * The application context resolves string resources for the expected messages and opens the
     * database singleton.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The settings are looked up on each call rather than kept in a field, so every check reads
     * them through the application instance as it stands at that moment.
     */
    private PreferenceStore settings() {
        return MyApplication.getInstance().getSettings();
    }

    private WatchlistDao dao() {
        return AppDatabase.getInstance(app).getFavoriteDao();
    }

    /** Opens the login screen and waits until it has fetched the server list. */
    private LoginActivity openLogin() {
        // setup() takes the activity through create, start and resume. The server list arrives
        // asynchronously, so the wait needs both a loaded list and a filled URL field before any
        // test types into the form.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleUntil(() -> !login.dnsList.isEmpty() && !text(login, R.id.edt_dns).isEmpty());
        return login;
    }

    /**
     * Works for EditText as well as plain TextView and returns a String, so an empty field
     * compares equal to "".
     */
    private static String text(LoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    /**
     * Fills all three fields in one call. Passing "" for one of them leaves it empty for the
     * validation checks.
     */
    private static void type(LoginActivity login, String url, String user, String pass) {
        ((EditText) login.findViewById(R.id.edt_dns)).setText(url);
        ((EditText) login.findViewById(R.id.edt_username)).setText(user);
        ((EditText) login.findViewById(R.id.edt_password)).setText(pass);
    }

    /** Clicks Sign in and waits for the toast it shows. */
    private void signInExpecting(LoginActivity login, int message) {
        // The reset keeps a toast from an earlier sign-in in the same test from satisfying the
        // wait below.
        ShadowToast.reset();
        login.findViewById(R.id.btn_login).performClick();
        String expected = app.getString(message);
        // The expected text doubles as the failure message. The assert fails if idleUntil gives up
        // before the latest toast matches.
        assertTrue(expected, idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void choosingTvStoresTheLayoutAndOpensLogin() {
        DeviceOptionActivity option = Robolectric.buildActivity(DeviceOptionActivity.class).setup().get();
        // Picking the TV radio button and then Next must both record the choice in the settings
        // and start the login screen.
        option.findViewById(R.id.rd_tv).performClick();
        option.findViewById(R.id.btn_next).performClick();
        Intent next = nextStarted(option);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings().isWantedLayout());
        assertEquals("TV", settings().getDeviceTypeName());
    }

    @Test
    public void serverListShowsEachServerOnceAndPickingOneFillsItsSavedLogin() throws Exception {
        Path data = privateData();
        String backup = "http://localhost:" + server.port();
        Path config = data.resolve("config.json");
        // Inserts a "Backup panel" entry at the front of config.json's app_dns array by replacing
        // the opening "\"app_dns\": [" text. The entry reaches the same server through localhost,
        // so its URL differs from the base URL. If that exact text is not in the file, the file is
        // written back unchanged.
        Files.write(config, new String(Files.readAllBytes(config), "UTF-8").replace("\"app_dns\": [",
                "\"app_dns\": [{\"name\": \"Backup panel\", \"dns\": \"" + backup + "\"}, ").getBytes("UTF-8"));
        // A saved login named "Local panel" for the server's base URL. It is expected to appear
        // once next to the config entry.
        settings().addLoginDetail(app, new LoginDetails("Local panel", "demo", "demo123", server.baseUrl()));
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = screen.get();
        idleUntil(() -> !text(login, R.id.edt_dns).isEmpty());
        // Two pause/resume cycles exercise whatever the screen does on resume. The name list
        // checked below must still hold each server only once.
        screen.pause().resume();
        screen.pause().resume();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits for the shared AsyncTask pool to go idle as well as for the label, so no pending
        // load can add entries after the list is read.
        idleUntil(() -> tasks.getActiveCount() == 0 && text(login, R.id.txt_server_list).equals("Backup panel"));
        List<String> names = new ArrayList<>();
        login.dnsList.forEach(d -> names.add(d.getName()));
        // The config entry comes first and the saved login second; a duplicate or a missing entry
        // fails this equality.
        assertEquals(List.of("Backup panel", "Local panel"), names);

        // Row 1 has a saved login, so picking it fills the URL, username and password.
        pickServer(login, 1);
        assertEquals("Local panel", text(login, R.id.txt_server_list));
        assertEquals(server.baseUrl(), text(login, R.id.edt_dns));
        assertEquals("demo", text(login, R.id.edt_username));
        assertEquals("demo123", text(login, R.id.edt_password));
        // Row 0 has no saved login, so picking it sets only its URL, clears the username and
        // leaves remember-me unchecked.
        pickServer(login, 0);
        assertEquals(backup, text(login, R.id.edt_dns));
        assertEquals("", text(login, R.id.edt_username));
        assertFalse(((CheckBox) login.findViewById(R.id.remember_btn)).isChecked());
    }

    /**
     * Opens the popup by clicking the server label and waits until exactly two rows are bound,
     * which matches the two-entry list above. It then clicks the row's dns_view; a pick must close
     * the popup.
     */
    private static void pickServer(LoginActivity login, int position) {
        login.findViewById(R.id.txt_server_list).performClick();
        RecyclerView rows = login.popupWindow.getContentView().findViewById(R.id.recycler_popup);
        idleUntil(() -> rows.getChildCount() == 2);
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.dns_view).performClick();
        assertFalse(login.popupWindow.isShowing());
    }

    @Test
    public void signInStoresTheAccountAndOpensTheFirstFetch() {
        LoginActivity login = openLogin();
        type(login, server.baseUrl(), "demo", "demo123");
        login.findViewById(R.id.btn_login).performClick();
        Intent next = nextStarted(login);
        assertEquals(FetchDataActivity.class.getName(), next.getComponent().getClassName());
        // The stored account keeps the server's answer as strings, including the allowed output
        // formats as their quoted comma-joined form, and it keeps the URL used to sign in.
        Account account = dao().getAccount();
        assertEquals("demo", account.getUsername());
        assertEquals("demo123", account.getPassword());
        assertEquals("Active", account.getStatus());
        assertEquals("4102444800", account.getExpDate());
        assertEquals("0", account.getIsTrial());
        assertEquals("1704067200", account.getCreatedAt());
        assertEquals("2", account.getMaxConnections());
        assertEquals("\"m3u8\",\"ts\"", account.getAllowedOutputFormats());
        assertEquals("Europe/London", account.timezone);
        assertEquals(server.baseUrl(), account.getBaseUrl());
    }

    @Test
    public void signInErrorsShowTheirMessageAndStoreNothing() {
        LoginActivity login = openLogin();
        // Empty fields are checked in turn: URL, then username, then password. Each one sets an
        // error on its own EditText rather than showing a toast.
        type(login, "", "demo", "demo123");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.str_login_url), ((EditText) login.findViewById(R.id.edt_dns)).getError());
        type(login, server.baseUrl(), "", "demo123");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.enter_username), ((EditText) login.findViewById(R.id.edt_username)).getError());
        type(login, server.baseUrl(), "demo", "");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.enter_pwd), ((EditText) login.findViewById(R.id.edt_password)).getError());

        // These three reach the network and fail differently: a wrong password, an unreachable
        // port 1 on loopback, and an expired account. Each must show its own toast.
        type(login, server.baseUrl(), "demo", "wrong");
        signInExpecting(login, R.string.str_username_password_validation);
        type(login, "http://127.0.0.1:1", "demo", "demo123");
        signInExpecting(login, R.string.str_error_invalid_url);
        type(login, server.baseUrl(), "expired", "expired123");
        signInExpecting(login, R.string.str_login_expired);

        // None of the failed attempts may store an account or start another screen.
        assertNull(dao().getAccount());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rememberMeKeepsTheLoginAndUncheckingRemovesIt() {
        LoginActivity login = openLogin();
        type(login, server.baseUrl(), "demo", "demo123");
        // The click checks the remember-me box before signing in.
        login.findViewById(R.id.remember_btn).performClick();
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(nextStarted(login) != null);

        // A fresh login screen must come back with the remembered credentials and the box checked.
        LoginActivity again = openLogin();
        assertEquals("demo", text(again, R.id.edt_username));
        assertEquals("demo123", text(again, R.id.edt_password));
        CheckBox remember = again.findViewById(R.id.remember_btn);
        assertTrue(remember.isChecked());
        // Unchecking removes the saved login at once, without another sign-in, so a third login
        // screen shows an empty username.
        remember.performClick();
        assertTrue(settings().getLoginDetails().isEmpty());
        assertEquals("", text(openLogin(), R.id.edt_username));
    }

    @Test
    public void firstFetchStoresLiveChannelsAndOpensMain() {
        LoginActivity login = openLogin();
        type(login, server.baseUrl(), "demo", "demo123");
        login.findViewById(R.id.btn_login).performClick();
        // The sign-in intent is launched as the fetch screen, and the fetch screen's own next
        // intent must open the main screen.
        Intent next = nextStarted(launch(nextStarted(login), FetchDataActivity.class));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Account account = dao().getAccount();
        // Live streams stored for the new account. Five are expected, and the first is "City News"
        // in "News".
        List<Channel> channels = dao().getLiveStreams(account.getId(), "live");
        assertEquals(5, channels.size());
        assertEquals("City News", channels.get(0).getName());
        assertEquals("News", channels.get(0).getCategoryName());
        List<String> categories = new ArrayList<>();
        // The categories loaded through FavoritesStore for "live" must include all three names;
        // containsAll allows extra entries such as a combined list.
        FavoritesStore.getInstance(app).loadChannels(account.getId(), true, "live").forEach(c -> categories.add(c.getName()));
        assertTrue(categories.toString(), categories.containsAll(List.of("News", "Sports", "Kids")));
        // A successful fetch stamps both the account's lastUpdated and the settings' last channel
        // update date.
        assertTrue(account.lastUpdated > 0);
        assertFalse(settings().getLastChannelUpdateDate().isEmpty());
    }

    @Test
    public void aPanelWithoutChannelsEndsInAMessage() throws Exception {
        Path data = privateData();
        // Replaces live.json with empty categories and streams, so the first fetch finds no
        // channels.
        Files.write(data.resolve("live.json"), "{\"categories\": [], \"streams\": []}".getBytes("UTF-8"));
        LoginActivity login = openLogin();
        type(login, server.baseUrl(), "demo", "demo123");
        login.findViewById(R.id.btn_login).performClick();
        FetchDataActivity fetch = launch(nextStarted(login), FetchDataActivity.class);
        String message = app.getString(R.string.str_something_went_wrong);
        // The fetch ends in the generic error toast and does not move on to the main screen.
        assertTrue(idleUntil(() -> message.equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(fetch).getNextStartedActivity());
    }
}
