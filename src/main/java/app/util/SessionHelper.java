package app.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.dorvobex.iptv.lite.app.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.model.Account;
import app.model.Channel;
import app.model.EpgEvent;
import app.storage.FavoritesStore;
import app.ui.dialog.HttpClientHolder;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Per-session state of the main screen and the first load of the programme guide.
 */
public class SessionHelper {

    /** Set to keep the main screen's preview off the P2P engine for this session. */
    public static boolean p2pDisabled;
    public static boolean sessionActive;

    /**
     * Fetches the programme guide of each of the account's live channels from its panel
     * (player_api.php, action get_simple_data_table) and stores it in place of the account's old
     * guide, where FavoritesStore hands it out with the channels. Once every channel's guide has
     * arrived, today's date ("dd-MMM-yyyy", US) is stored as the last EPG update, which
     * MainActivity checks before calling this again; after a failed request the stored guide and
     * date stay as they were.
     */
    public static void loadEpg(Context context, Account account) {
        if (account == null) {
            return;
        }
        final FavoritesStore store = FavoritesStore.getInstance(context);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                List<Channel> channels = store.getChannels(account.getId(), false, FavoritesStore.LIVE);
                List<EpgEvent> guide = new ArrayList<>();
                try {
                    for (Channel channel : channels) {
                        guide.addAll(fetchGuide(account, channel.getStreamId()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                store.saveEpg(account.getId(), guide);
                return !channels.isEmpty();
            }

            @Override
            protected void onPostExecute(Boolean loaded) {
                if (loaded) {
                    String today = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date());
                    MyApplication.getInstance().getSettings().setLastEpgUpdateDate(today);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * One channel's programmes as the panel lists them under epg_listings (title and description
     * Base64), decoded into rows of the account's guide.
     */
    private static List<EpgEvent> fetchGuide(Account account, String streamId) throws Exception {
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("username", account.getUsername())
                .addFormDataPart("password", account.getPassword())
                .addFormDataPart("action", "get_simple_data_table")
                .addFormDataPart("stream_id", streamId)
                .build();
        Request request = new Request.Builder().url(account.getServerUrl() + "/player_api.php").post(body).build();
        List<EpgEvent> events = new ArrayList<>();
        try (Response response = HttpClientHolder.getClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("guide of stream " + streamId + ": HTTP " + response.code());
            }
            JSONArray listings = new JSONObject(response.body().string()).getJSONArray("epg_listings");
            for (int i = 0; i < listings.length(); i++) {
                JSONObject show = listings.getJSONObject(i);
                EpgEvent event = new EpgEvent();
                event.accountId = account.getId();
                event.setStreamId(streamId);
                event.setId(show.optString("id"));
                event.setEpgId(show.optString("epg_id"));
                event.setTitle(decode(show.optString("title")));
                event.setDescription(decode(show.optString("description")));
                event.setLang(show.optString("lang"));
                event.setChannelId(show.optString("channel_id"));
                event.setStart(show.optString("start"));
                event.setEnd(show.optString("end"));
                event.setStartTimestamp(show.optString("start_timestamp"));
                event.setStopTimestamp(show.optString("stop_timestamp"));
                event.setNowPlaying(show.optInt("now_playing"));
                event.setHasArchive(show.optInt("has_archive"));
                events.add(event);
            }
        }
        return events;
    }

    private static String decode(String base64) {
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
