/*
 * Runs SplashActivity under Robolectric and follows the intents it starts. The first test walks
 * screen after screen, pressing next on the device-option screen and stopping at any other, and
 * prints each screen's texts and latest toast. The other tests assert only the first intent the
 * splash starts: with a stored account, with a config lacking intro_video, and with an unreachable
 * config server. Each precondition is set through the application settings, the database, the
 * served config file or the stub.server property before the splash is built.
 */
package com.dorvobex.iptv.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dorvobex.iptv.lite.activity.DeviceOptionActivity;
import com.dorvobex.iptv.lite.activity.LoginActivity;
import com.dorvobex.iptv.lite.activity.MainActivity;
import com.dorvobex.iptv.lite.activity.SplashActivity;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import app.model.Account;

/**
 * The start command (mvn -B test -Dtest=StartAppTest#freshInstallReachesLogin) launches the app as
 * a device does against the local stand-in server and prints each screen it reaches; the other
 * tests check where the splash screen leads.
 */
public class StartAppTest extends AppTestSupport {

    @Test
    public void freshInstallReachesLogin() throws Exception {
        System.out.println("Application " + RuntimeEnvironment.getApplication().getClass().getName()
                + ", stand-in server " + server.baseUrl());
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(screen);
        Intent next;
        // Each started intent is launched as the class it names; the loop ends when a screen
        // starts nothing.
        while ((next = nextStarted(screen)) != null) {
            screen = launch(next, Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class));
            // An effectively final copy, so the lambda below can read it.
            Activity shown = screen;
            // Login is polled until its texts include the server URL field; any other screen
            // passes at once.
            idleUntil(() -> shown instanceof LoginActivity ? texts(shown).contains("field " + server.baseUrl()) : true);
            print(screen);
            if (screen instanceof DeviceOptionActivity) {
                screen.findViewById(R.id.btn_next).performClick(); // keep the proposed device type
            } else {
                break;
            }
        }
        assertTrue("reached " + screen.getClass().getSimpleName(), screen instanceof LoginActivity);
        // The remote config was fetched and stored, and the login screen offers its server.
        assertEquals("Xtream", MyApplication.getConfig().getAppMode());
        assertTrue(texts(screen).contains("field " + server.baseUrl()));
    }

    @Test
    public void splashOpensMainWithAStoredAccount() {
        // A stored device type plus an account row sends the splash straight to main.
        MyApplication.getInstance().getSettings().setDeviceTypeName("Mobile");
        Account account = new Account();
        account.setUsername("demo");
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getFavoriteDao().insertAccount(account);
        Intent next = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashOpensLoginOnceTheDeviceTypeIsChosen() throws Exception {
        // Served here: a config without an intro_video value.
        Path dir = privateData();
        Path config = dir.resolve("config.json");
        // Rewrites the served config in place, removing the intro_video pair together with its
        // leading comma so the JSON stays valid.
        Files.write(config, new String(Files.readAllBytes(config), "UTF-8")
                .replaceAll(",\\s*\"intro_video\": \"[^\"]*\"", "").getBytes("UTF-8"));
        MyApplication.getInstance().getSettings().setDeviceTypeName("TV");
        Intent next = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashGoesOnWhenTheConfigCannotBeFetched() {
        MyApplication.getInstance().getSettings().setDeviceTypeName("TV");
        // The config fetch fails here, yet login must still follow.
        System.setProperty("stub.server", "http://127.0.0.1:1"); // nothing listens there
        Intent next = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void print(Activity screen) {
        // A toast is appended only when one has been shown.
        System.out.println("Screen " + screen.getClass().getSimpleName() + ": " + texts(screen)
                + (ShadowToast.getTextOfLatestToast() == null ? "" : " toast: " + ShadowToast.getTextOfLatestToast()));
    }
}
