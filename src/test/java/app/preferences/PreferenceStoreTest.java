/*
 * Checks that a JSON remote config saved through PreferenceStore is what MyApplication.getConfig
 * returns.
 */
package app.preferences;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dorvobex.iptv.lite.app.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void theSavedRemoteConfigIsWhatTheAppReads() {
        PreferenceStore store = MyApplication.getInstance().getSettings();
        store.setRemoteConfig("{\"appMode\":\"tv\",\"versionName\":\"2.0\"}");
        // Both fields of the saved string come back, so the stored text is parsed on read.
        assertEquals("tv", MyApplication.getConfig().getAppMode());
        assertEquals("2.0", MyApplication.getConfig().getVersionName());
    }
}
