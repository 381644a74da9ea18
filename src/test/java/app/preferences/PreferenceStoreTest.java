package app.preferences;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dorvobex.iptv.lite.app.MyApplication;

import app.model.LoginDetails;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void theSavedRemoteConfigIsWhatTheAppReads() {
        PreferenceStore store = MyApplication.getInstance().getSettings();
        store.setRemoteConfig("{\"appMode\":\"tv\",\"versionName\":\"2.0\"}");
        assertEquals("tv", MyApplication.getConfig().getAppMode());
        assertEquals("2.0", MyApplication.getConfig().getVersionName());
    }

    @Test
    public void savedLoginsAreKeptOnceAndRemoved() {
        PreferenceStore store = MyApplication.getInstance().getSettings();
        LoginDetails login = new LoginDetails("Server 1", "demo", "secret", "http://panel.example");
        store.addLoginDetail(MyApplication.getAppContext(), login);
        store.addLoginDetail(MyApplication.getAppContext(), login);
        assertEquals(1, store.getLoginDetails().size());
        assertEquals("demo", store.getLoginDetails().get(0).getUsername());
        store.removeLoginDetail(MyApplication.getAppContext(), login);
        assertEquals(0, store.getLoginDetails().size());
    }
}
