/*
 * Imports an account's live channels in three steps. A background task loads the saved account and
 * preloads favorites. Then ApiRequestTask posts get_live_categories and builds a map from category
 * id to name and position. Finally, LiveStreamTask posts get_live_streams, and
 * parseAndStoreStreams turns each stream into a Channel, saves them in batches through
 * FavoritesStore and reloads the live channels into the static liveStreams. If that list is
 * non-empty, the update date is saved and MainActivity opens. Otherwise the whole chain restarts
 * from loadFromDatabase, or a toast is shown. The account field must be loaded before the
 * callbacks and the task read it.
 */
package com.dorvobex.iptv.lite.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorvobex.iptv.lite.app.MyApplication;
import app.base.BaseActivity;
import com.dorvobex.iptv.lite.database.AppDatabase;
import app.model.Account;
import app.model.Channel;
import app.model.ListItem;
import app.model.StreamDto;
import app.ui.dialog.ApiRequestTask;
import app.ui.dialog.HttpClientHolder;
import app.storage.FavoritesStore;
import com.dorvobex.iptv.lite.sync.PlaylistSync;
import app.util.AppHelper;
import app.util.UiUtils;
import com.dorvobex.night.lite.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FetchDataActivity extends BaseActivity {
    public Context context;
    public String logTag = getClass().getSimpleName();
    public Calendar calendar;
    public ProgressDialog progressDialog;
    /**
     * Maps category_id to category_name plus "_" plus the category's position in the response.
     * onResponse rebuilds it on each response.
     */
    public HashMap<String, String> categoryNames;
    public Account account;
    /**
     * Counts restarts after a successful download that left no live channels. It is never reset,
     * so it spans every attempt made by this activity instance.
     */
    public int retryCount = 0;
    /**
     * Static so that the static parser can publish its result. onPostExecute reads it, and it is
     * null after a failed parse.
     */
    public static List<Channel> liveStreams;

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fetch_data_activity);
        context = this;
        loadFromDatabase();
    }

    /**
     * The request passes no params. Its form fields come from categoryCallback.buildBody, which
     * reads account, so account must already be loaded.
     */
    public final void fetchLiveCategories(Account account) {
        String url = account.getBaseUrl() + "/player_api.php";
        new ApiRequestTask(this, ApiRequestTask.REQUEST_POST, url, null, categoryCallback)
                .execute();
        UiUtils.log(logTag + "live_category", String.valueOf(url));
    }

    @SuppressLint("StaticFieldLeak")
    public final void loadFromDatabase() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                // Runs on a pool thread. AsyncTask delivers onPostExecute on the main thread only
                // after this assignment, so fetchLiveCategories sees the loaded account.
                account = AppDatabase.getInstance(context).getFavoriteDao().getAccount();
                AppDatabase.getInstance(context).getFavoriteDao().preloadFavorites();
                return null;
            }

            @Override
            public void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                // Each retry passes through here again, so the account is re-read and onStart
                // shows a new progress dialog.
                fetchLiveCategories(account);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    public class LiveStreamTask extends AsyncTask<String, String, Void> {
        /**
         * 1 means the body was read and handed to the parser, and 0 means an error whose text is
         * in errorMessage.
         */
        public int resultStatus = 0;
        public String errorMessage = "";
        public HashMap<String, String> categoryMap;
        public long bytesRead;

        public LiveStreamTask(HashMap<String, String> hashMap) {
            this.categoryMap = hashMap;
        }

        @Override
        public Void doInBackground(String... params) {
            // If the task is cancelled before it starts, it returns with status 0 and an empty
            // message, and AsyncTask calls onCancelled instead of onPostExecute.
            if (!isCancelled()) {
                // Any URL not containing "http", or a null one, ends with the invalid-URL message.
                if (params[0] != null && params[0].contains("http")) {
                    OkHttpClient client;
                    RequestBody formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("username", account.getUsername())
                            .addFormDataPart("password", account.getPassword())
                            .addFormDataPart("action", "get_live_streams")
                            .build();
                    Request request = new Request.Builder()
                            .url(params[0])
                            .post(formBody)
                            .build();
                    new OkHttpClient.Builder()
                            .connectTimeout(3, TimeUnit.MINUTES)
                            .readTimeout(3, TimeUnit.MINUTES)
                            .writeTimeout(3, TimeUnit.MINUTES);
                    // The request goes through the shared client from HttpClientHolder.
                    client = HttpClientHolder.getClient();
                    try {
                        Response response = client.newCall(request).execute();
                        // Any status other than 200 or 401 gives the no-internet message, while a
                        // 401 falls through and its body is read. A response with no network part
                        // fails the next check and gets the server-error message.
                        if (response.networkResponse() != null && (response.networkResponse().code() != 200) && (response.networkResponse().code() != 401)) {
                            resultStatus = 0;
                            errorMessage = getResources().getString(R.string.str_error_no_internet_connection);
                        } else {
                            if (response.networkResponse() != null && response.body() != null) {
                                InputStream is = response.body().byteStream();
                                long fileSize = response.body().contentLength();
                                byte[] buffer = new byte[1024];
                                long total = 0;
                                ByteArrayOutputStream output = new ByteArrayOutputStream();
                                while (true) {
                                    if (!((bytesRead = is.read(buffer)) != -1)) break;

                                    total += bytesRead;
                                    output.write(buffer, 0, (int) bytesRead);
                                    // Progress is published as a percentage, for example 512000 of
                                    // 1024000 bytes gives "50". An unknown length (-1) publishes
                                    // an empty string.
                                    if (fileSize != -1)
                                        publishProgress("" + (int) ((total * 100) / fileSize));
                                    else
                                        publishProgress("");
                                }
                                // The whole body is buffered in memory and decoded as UTF-8 only
                                // after the stream ends.
                                String data = output.toString("UTF-8");
                                // parseAndStoreStreams catches its own exceptions, so a bad body
                                // still sets status 1. It leaves liveStreams null, which
                                // onPostExecute then handles as the retry case.
                                processResponse(data);
                                is.close();
                                resultStatus = 1;
                            } else {
                                resultStatus = 0;
                                errorMessage = getResources().getString(R.string.str_error_internal_server_error);
                            }
                        }
                    } catch (Exception e) {
                        // Any I/O or other failure during the call or the read reports the
                        // internal-server-error message.
                        resultStatus = 0;
                        e.printStackTrace();
                        UiUtils.log(logTag + "fetch1231_eeeee", String.valueOf(e));
                        errorMessage = getResources().getString(R.string.str_error_internal_server_error);
                    }

                } else {
                    resultStatus = 0;
                    errorMessage = getResources().getString(R.string.str_error_invalid_url);
                }
            }
            return null;
        }

        @Override
        public void onCancelled(Void unused) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Runs for both outcomes before the result is checked.
            PlaylistSync.sync(context, account);
            if (resultStatus == 0) {
                UiUtils.showToast(context, errorMessage);
            } else {
                // If the fetch succeeded but no live channels were loaded, loadFromDatabase starts
                // another category and stream fetch, at most three times.
                if (liveStreams != null && liveStreams.size() > 0) {
                    saveUpdateDate();
                    Intent intent = new Intent(FetchDataActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else if (retryCount++ < 3) {
                    loadFromDatabase();
                } else {
                    UiUtils.showToast(context, getString(R.string.str_something_went_wrong));
                }
            }
        }

        public void processResponse(String response) {
            parseAndStoreStreams(response, context, account, "", logTag, categoryMap);
        }

    }

    /**
     * ApiRequestTask calls these hooks. onStart shows a non-cancellable dialog, which
     * LiveStreamTask, onError or a category parse failure dismisses.
     */
    public ApiRequestTask.ApiCallback categoryCallback = new ApiRequestTask.ApiCallback() {
        @Override
        public void onStart() {
            progressDialog = new ProgressDialog(context, R.style.MyPorgressDialogStyle);
            progressDialog.setMessage(getString(R.string.str_please_wait_live_tv));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public HashMap<String, String> getParams() {
            return null;
        }

        @Override
        public RequestBody buildBody() {
            MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
            requestBodyBuilder.setType(MultipartBody.FORM);

            requestBodyBuilder.addFormDataPart("username", account.getUsername());
            requestBodyBuilder.addFormDataPart("password", account.getPassword());
            requestBodyBuilder.addFormDataPart("action", "get_live_categories");

            return requestBodyBuilder.build();
        }

        @Override
        public void onSuccess() {
            String url = account.getBaseUrl() + "/player_api.php";
            UiUtils.log(logTag + "hashMap", String.valueOf(categoryNames));
            // execute() queues the task on AsyncTask's default serial executor. It passes
            // categoryNames as it stands when this runs.
            new LiveStreamTask(categoryNames).execute(url);
            UiUtils.log(logTag + "live_category_success", String.valueOf(url));
        }

        @Override
        public void onError(String message, int code) {
            // A failed category request dismisses the dialog and shows the message without
            // retrying.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            UiUtils.showToast(context, message);
        }


        @Override
        public void onResponse(String response) {
            categoryNames = new HashMap<>();
            try {
                JSONArray arrayList = new JSONArray(response);
                for (int i = 0; i < arrayList.length(); i++) {
                    JSONObject obj = arrayList.getJSONObject(i);
                    String categoryId = obj.getString("category_id");
                    // the category's position is kept after the last '_'
                    String categoryName = obj.getString("category_name") + "_" + i;
                    // For example, "Sports" at position 3 is stored as "Sports_3". The parser
                    // splits at the last '_', so a name such as "UK_News" at position 0 still
                    // comes back as "UK_News" and 0.
                    categoryNames.put(categoryId, categoryName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // On malformed JSON the map keeps the entries parsed before the error.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                UiUtils.log(logTag + "live_category_ee", String.valueOf(e));
            }
        }


    };

    /**
     * Stores the current day as a two-digit day, an English month abbreviation (Locale.US) and a
     * four-digit year. The Calendar is created once and reused.
     */
    public final void saveUpdateDate() {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        calendar.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        String date = sdf.format(calendar.getTime());
        Log.e(logTag, "onFinish: date:" + date);
        MyApplication.getInstance().getSettings().setLastChannelUpdateDate(date);
    }

    /**
     * A static buffer shared by every call. It is flushed at 5000 entries and at the end of a
     * parse, and emptied when a parse fails.
     */
    public static List<Channel> pendingStreams = new ArrayList<>();

    public static void parseAndStoreStreams(String json,
                                            Context context,
                                            Account account,
                                            String type,
                                            String logTag,
                                            HashMap<String, String> categoryNameMap) {
        try {
            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            ObjectMapper mapper = new ObjectMapper();
            // Jackson maps the body to a StreamDto array. A body that is not a JSON array throws,
            // and the catch handles it.
            StreamDto[] streams = mapper.readValue(data, StreamDto[].class);

            for (StreamDto dto : streams) {

                Channel c = new Channel();

                c.setPlaylistId(account.getId());
                // The stream id must be a JSON number. Any other value throws, which ends the
                // whole import in the catch.
                c.setStreamId(((Number) dto.getStreamId()).longValue());
                c.setName(AppHelper.valueToString(dto.getName()));
                if (AppHelper.valueToString(dto.getStreamType()) != null) {
                    // "created_live" is stored as "live", so those streams are included when live
                    // channels are reloaded.
                    c.setStreamType(AppHelper.valueToString(dto.getStreamType()).equals("created_live") ? "live" : AppHelper.valueToString(dto.getStreamType()));
                }
                c.setIcon(AppHelper.valueToString(dto.getStreamIcon()));
                c.setEpgId(AppHelper.valueToString(dto.getEpgChannelId()));
                c.setCategoryId(AppHelper.valueToString(dto.getCategoryId()));
                c.setTitle(AppHelper.valueToString(c.getTitle()));
                // A string category value is used as the name. A non-string value with empty text
                // becomes Uncategorised, and otherwise its text is used.
                if (dto.getCategoryIdValue() != null) {
                    Object categoryValue = dto.getCategoryIdValue();
                    String categoryText = String.valueOf(categoryValue);
                    if (categoryValue instanceof String) {
                        c.setCategoryName(AppHelper.valueToString(dto.getCategoryIdValue()));
                    } else {
                        if (categoryText.equals("")) {
                            markUncategorised(c);
                        } else {
                            c.setCategoryName(categoryText);
                        }
                    }

                    // The label and index come from the category map, keyed by the channel's
                    // category id. A non-string value with empty text was already marked
                    // Uncategorised and skips the lookup.
                    if (categoryNameMap != null && (categoryValue instanceof String || !categoryText.equals(""))) {
                        String nameAndIndex = categoryNameMap.get(c.getCategoryId());
                        if (nameAndIndex != null && nameAndIndex.contains("_")) {
                            String catName = nameAndIndex.substring(0, nameAndIndex.lastIndexOf("_"));
                            UiUtils.log("category123_category_name", catName);
                            // For "Sports_3" the label is "Sports" and the index is 3. An id that
                            // is missing from the map, or an entry without '_', falls to
                            // Uncategorised.
                            int catIndex = Integer.parseInt(nameAndIndex.substring(nameAndIndex.lastIndexOf("_") + 1));
                            UiUtils.log("category123_default_category_index", String.valueOf(catIndex));
                            c.setCategoryLabel(catName);
                            c.setCategoryIndex(catIndex);
                        } else {
                            markUncategorised(c);
                        }
                    }
                }
                if (dto.getRating() != null) {
                    c.setRating(AppHelper.valueToString(dto.getRating()));
                }
                if (dto.getDirectSource() != null) {
                    c.setDirectSource(AppHelper.valueToString(dto.getDirectSource()));
                }
                if (dto.getTvArchive() != null) {
                    c.setTvArchive(AppHelper.valueToString(dto.getTvArchive()));
                }
                if (dto.getArchiveDuration() != null) {
                    c.setArchiveDuration(AppHelper.valueToString(dto.getArchiveDuration()));
                }
                UiUtils.log("previouslyFavourite123_getName", String.valueOf(c.isFavorite()));

                // Every imported channel starts unfavorited, visible, unpinned and not recordable,
                // whatever the logged flag showed.
                c.setFavorite(false);
                c.setHidden(false);
                c.setRecordable(false);
                c.setPinned(false);

                pendingStreams.add(c);

                // store in batches
                if (pendingStreams.size() == 5000) {
                    FavoritesStore.getInstance(context)
                            .saveAll(pendingStreams);
                    pendingStreams.clear();
                }
            }

            // For example, 12345 streams save two batches of 5000 inside the loop and the
            // remaining 2345 here.
            if (pendingStreams != null && !pendingStreams.isEmpty()) {
                FavoritesStore.getInstance(context)
                        .saveAll(pendingStreams);
                pendingStreams.clear();
            }
            // The account's timestamp is updated only after all batches are saved.
            AppDatabase.getInstance(context).getFavoriteDao().updateTimestamp(System.currentTimeMillis(), account.getId());
            liveStreams = new ArrayList<>();
            // The reload keeps only this account's channels of type "live".
            liveStreams = FavoritesStore.getInstance(context)
                    .loadChannels(account.getId(), true, "live");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed parse leaves no channels to move on with and none held for the next import.
            pendingStreams.clear();
            liveStreams = null;
        }
    }

    /**
     * Only Channel items are changed: name and label become "Uncategorised" and the index becomes
     * 10000. Other ListItem types are left as they are.
     */
    public static void markUncategorised(ListItem c) {
        if (c instanceof Channel) {
            Channel ch = (Channel) c;
            ch.setCategoryName("Uncategorised");
            ch.setCategoryLabel("Uncategorised");
            ch.setCategoryIndex(10000);
        }
    }
}
