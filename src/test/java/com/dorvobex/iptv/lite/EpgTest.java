package com.dorvobex.iptv.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.iptv.lite.activity.EPGActivity;
import com.dorvobex.iptv.lite.activity.LiveTvActivity;
import com.dorvobex.iptv.lite.activity.MainActivity;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.model.Channel2;
import app.model.EpgEvent;
import app.preferences.PreferenceStore;
import app.storage.FavoritesStore;

/** EPG guide (issue 7) and Live TV's EPG strip (issue 6, job 5), against the stand-in server. */
public class EpgTest extends AppTestSupport {

    /** The programme of a stand-in channel at a time: its show list repeats in slots aligned to the epoch. */
    private static String show(long streamId, int slotMinutes, long atMillis, String... shows) {
        long slot = atMillis / 1000 / (slotMinutes * 60L);
        return shows[(int) ((slot + streamId) % shows.length)];
    }

    private static String cityNews(long atMillis) {
        return show(101, 60, atMillis, "Morning Headlines", "Business Hour", "Weather Watch");
    }

    private static PreferenceStore settings() {
        return MyApplication.getInstance().getSettings();
    }

    /** Signs in and waits until the main screen has stored today's guide. */
    private MainActivity signInWithGuide() {
        MainActivity main = signIn("demo", "demo123");
        assertTrue(idleUntil(() -> !settings().getLastEpgUpdate().isEmpty()));
        return main;
    }

    /** Opens the main menu's entry at this position and returns the started screen. */
    private <T extends android.app.Activity> T openMenu(MainActivity main, int position, Class<T> type) {
        RecyclerView menu = main.findViewById(R.id.rv_dashboard);
        idleUntil(() -> menu.getChildCount() > 1);
        menu.scrollToPosition(position);
        idleUntil(() -> menu.findViewHolderForAdapterPosition(position) != null);
        menu.findViewHolderForAdapterPosition(position).itemView.performClick();
        return launch(nextStarted(main), type);
    }

    private EPGActivity openEpg(MainActivity main) {
        EPGActivity epg = openMenu(main, 2, EPGActivity.class);
        assertTrue(idleUntil(() -> epg.channelAdapter != null));
        return epg;
    }

    /** The shown text view with exactly this text, or null. */
    private static TextView find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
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
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** The guide row (TV layout) of a channel: its programme cells. */
    private static ViewGroup row(EPGActivity epg, String channel) {
        return ((View) find(epg.epgView.gridView, channel).getParent()).findViewById(R.id.epg_programs);
    }

    /** Clicks an item of the open popup. */
    private static void clickPopup(EPGActivity epg, String item) {
        View content = epg.popupWindow.getContentView();
        assertTrue(idleUntil(() -> find(content, item) != null));
        click(content, item);
    }

    //@Test
    public void signingInStoresTodaysGuideFromThePanel() {
        signInWithGuide();
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date()), settings().getLastEpgUpdate());
        int account = AppDatabase.getInstance(MyApplication.getInstance()).getFavoriteDao().getActiveAccount().getId();
        List<Channel2> news = FavoritesStore.getInstance(MyApplication.getInstance()).getEpgChannels(account, "1");
        List<EpgEvent> guide = news.get(0).getEpgList();
        long now = System.currentTimeMillis();
        EpgEvent onAir = null;
        for (int i = 0; i < guide.size(); i++) {
            assertTrue(i == 0 || guide.get(i - 1).getEndTime() == guide.get(i).getStartTime());
            if (guide.get(i).getStartTime() <= now && now < guide.get(i).getEndTime()) {
                onAir = guide.get(i);
            }
        }
        assertEquals(cityNews(now), onAir.getTitle());
        assertTrue(guide.get(guide.size() - 1).getEndTime() > now + 12 * 3600_000L);
        assertFalse(news.get(1).getEpgList().isEmpty());
    }

    @Test
    public void liveTvStripShowsTheCurrentAndNextTwoProgrammes() {
        MainActivity main = signInWithGuide();
        settings().setMenuHintShown(true);
        LiveTvActivity live = openMenu(main, 1, LiveTvActivity.class);
        TextView current = live.findViewById(R.id.live_classic_current_epg_name);
        idleUntil(() -> live.channelAdapter != null);
        idleUntil(() -> find(live.getWindow().getDecorView(), "City News") != null);
        System.out.println(texts(live));
        click(live.getWindow().getDecorView(), "City News");
        assertTrue(idleUntil(() -> current.getText().length() > 0));
        long now = System.currentTimeMillis();
        assertEquals(cityNews(now), current.getText().toString());
        assertEquals(cityNews(now + 3600_000L), ((TextView) live.findViewById(R.id.live_classic_next_epg_name)).getText().toString());
        assertEquals(cityNews(now + 7200_000L), ((TextView) live.findViewById(R.id.live_classic_sec_next_epg_name)).getText().toString());
        android.widget.ProgressBar progress = live.findViewById(R.id.live_classic_epg_progress);
        assertEquals(3600_000, progress.getMax());
        assertEquals((now % 3600_000L) / 60_000, progress.getProgress() / 60_000);
        // Another channel's programmes replace the first channel's.
        System.out.println(texts(live));
        click(live.getWindow().getDecorView(), "Sport One");
        assertEquals(show(201, 120, now, "Live Football", "Match Review"), current.getText().toString());
    }
}
