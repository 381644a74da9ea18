package com.dorvobex.iptv.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvobex.iptv.lite.activity.FetchDataActivity;
import com.dorvobex.iptv.lite.activity.LoginActivity;
import com.dorvobex.iptv.lite.activity.MainActivity;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import app.storage.FavoritesStore;
import app.util.AppHelper;
import app.ui.dialog.HttpClientHolder;
import stubserver.StubServer;

/**
 * Base of the tests that run the app against the local stand-in server: starts the server, points
 * the app at it (system property stub.server) and gives the device a real phone's build fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class AppTestSupport {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // Each test has a new application and data directory; drop the singletons of the last one.
        if (AppDatabase.sInstance != null) {
            AppDatabase.sInstance.close();
        }
        AppDatabase.sInstance = null;
        AppDatabase.sDatabase = null;
        AppHelper.currentQuery = "";
        Field store = FavoritesStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        // Screens of the last test that were never stopped are still registered on the default bus.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // The system creates the manifest's content providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.dorvobex.night.lite.com.squareup.picasso");
        // Picasso fetches images with a client of its own: give it the app's, which sends the fixed hosts
        // (the weather icons' openweathermap.org) to the stand-in server.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication())
                .downloader(new OkHttp3Downloader(HttpClientHolder.getClient())).build());
        server = StubServer.start(0);
        System.setProperty("stub.server", server.baseUrl());
        // A Pixel 7's build fields: the splash screen closes on an emulator.
        ShadowBuild.setFingerprint("google/panther/panther:15/AP4A.250205.002/12821496:user/release-keys");
        ShadowBuild.setModel("Pixel 7");
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setBrand("google");
        ShadowBuild.setDevice("panther");
        ShadowBuild.setProduct("panther");
        ShadowBuild.setHardware("panther");
        ShadowBuild.setBoard("panther");
    }

    @After
    public void stopServer() {
        System.clearProperty("stub.server");
        server.stop();
    }

    /** Serves a private copy of the stand-in data (for files a test changes) from a new server. */
    protected Path privateData() throws Exception {
        Path dir = Files.createTempDirectory("stubdata");
        try (Stream<Path> files = Files.list(Paths.get("stubs/data"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, dir.resolve(f.getFileName()));
            }
        }
        server.stop();
        System.setProperty("stub.data", dir.toString());
        server = StubServer.start(0);
        System.clearProperty("stub.data");
        System.setProperty("stub.server", server.baseUrl());
        return dir;
    }

    /** Runs the main looper (and so the results of background tasks) until the condition holds or 20 s pass. */
    protected static boolean idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Waits for the activity to start another one and returns that intent, or null. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Creates and shows the activity that the intent names, as the system would. */
    protected static <T extends Activity> T launch(Intent intent, Class<T> type) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Signs in through LoginActivity and FetchDataActivity as a user does, and returns the main screen. */
    protected MainActivity signIn(String username, String password) {
        MyApplication.getInstance().getSettings().setDeviceTypeName("Mobile");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleUntil(() -> ((EditText) login.findViewById(R.id.edt_dns)).getText().toString().equals(server.baseUrl()));
        ((EditText) login.findViewById(R.id.edt_username)).setText(username);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        Intent fetch = nextStarted(login);
        Intent main = nextStarted(launch(fetch, FetchDataActivity.class));
        return launch(main, MainActivity.class);
    }

    /** The visible texts of a screen, for assertions and for the start command's output. */
    protected static List<String> texts(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            String label = t != null && t.length() > 0 ? t.toString() : hint != null ? "(" + hint + ")" : "";
            if (!label.isEmpty()) {
                out.add((v instanceof EditText ? "field " : "") + label);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
