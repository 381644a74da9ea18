/*
 * Runs the launch screen: it closes on emulators (Android 7.0 and up), gets the database, then
 * requests a remote config file whose body is decoded and merged into an UpdateInfo that is saved
 * to the app settings. The ApiCallback links these steps: onStart creates the config object,
 * onResponse fills and saves it, and onSuccess or onFailure start StartupTask, either at once or
 * after the intro video ends. StartupTask loads any saved account off the main thread and, one
 * second later, opens the device-choice, main or login screen and finishes this one. The steps
 * share state through activity fields, mainly appConfig and session.
 */
package com.dorvobex.iptv.lite.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import app.model.Account;
import app.model.UpdateInfo;
import app.ui.dialog.ApiRequestTask;
import app.util.AppHelper;
import app.util.UiUtils;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import okhttp3.RequestBody;

public class SplashActivity extends AppCompatActivity {

    public static int requestCode = 1102;
    /**
     * Set from the version.version_check boolean when the response carries it.
     */
    public boolean versionCheck;
    public String tag = getClass().getSimpleName();
    public Context context;
    public AppDatabase database;
    /**
     * Saved account loaded by StartupTask; when it is non-null, startup goes to MainActivity.
     */
    public Account session;
    /**
     * Config object that onResponse fills from the decoded response and onSuccess reads to choose
     * between the video and the image.
     */
    public UpdateInfo appConfig;
    public ImageView splashImage;
    public VideoView introVideo;

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slpash_activity);
        context = this;
        splashImage = findViewById(R.id.splash_image);
        introVideo = findViewById(R.id.splash_video);
        // checkDevice runs after the views are found because the config callback it leads to uses
        // splashImage and introVideo.
        checkDevice();
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onResume() {
        super.onResume();
    }

    public final void initDatabase() {
        // The database must be set before the config request, since StartupTask reads it; a null
        // database means no account is loaded and the user is sent to login.
        database = AppDatabase.getInstance(context);
        fetchRemoteConfig();
    }

    public final void checkDevice() {
        // The emulator check runs only on API 24 and up; older devices go straight to
        // initDatabase.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String deviceName = UiUtils.getDeviceName();
            boolean isEmulator = UiUtils.isEmulator(context);

            // On an emulator the activity closes before the database or config is touched, so no
            // next screen is opened.
            if (isEmulator) {
                finish();
                return;
            }
        }
        initDatabase();

    }

    /**
     * Loads the saved account on a worker thread, then routes to the next screen on the main
     * thread after a one-second pause.
     */
    public class StartupTask extends AsyncTask<String, String, String> {

        @Override
        public String doInBackground(String... strings) {
            // With no database or no stored account, session keeps its current value, which stays
            // null unless an earlier run set it.
            if (database != null && database.getFavoriteDao().getAccount() != null) {
                session = database.getFavoriteDao().getAccount();
            }
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            // The Handler is made in onPostExecute, which runs on the main thread, so the posted
            // runnable also runs there, 1000 ms later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {

                    Intent intent;

                    // An empty device type name goes to DeviceOptionActivity, but a null one falls
                    // through to the session check; for example "" opens the device choice, while
                    // null with a saved account opens MainActivity.
                    if (MyApplication.getInstance().getSettings().getDeviceTypeName() != null && MyApplication.getInstance().getSettings().getDeviceTypeName().isEmpty()) {
                        intent = new Intent(SplashActivity.this, DeviceOptionActivity.class);
                    } else if (session != null) {
                        intent = new Intent(SplashActivity.this, MainActivity.class);
                    } else {
                        intent = new Intent(SplashActivity.this, LoginActivity.class);
                    }
                    startActivity(intent);
                    // Finishing removes the splash screen from the back stack, so Back does not
                    // return here.
                    finish();
                }
            }, 1000);

        }
    }


    /**
     * Fetch Config From Remote
     */
    public final void fetchRemoteConfig() {

        String url = "https://config.example/users/default/app_config.txt";
        // A GET with no params; results arrive through callback, and the pool executor lets the
        // task run alongside other AsyncTasks.
        new ApiRequestTask(context, ApiRequestTask.REQUEST_GET, url, null, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    public ApiRequestTask.ApiCallback callback = new ApiRequestTask.ApiCallback() {
        @Override
        public void onSuccess() {
            // Navigation starts from here, whatever the intro_video flag holds.
            if (appConfig != null) {
                    // The flag must be exactly "true" (case-sensitive) and the API above 19;
                    // "True" or "#" shows the static image instead.
                    if ("true".equals(appConfig.getIntroVideo()) && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        introVideo.setVisibility(View.VISIBLE);
                        splashImage.setVisibility(View.GONE);
                        DisplayMetrics metrics = new DisplayMetrics();
                        // The video view is stretched to the full display size in pixels, with no
                        // left margin.
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) introVideo.getLayoutParams();
                        layoutParams.width = metrics.widthPixels;
                        layoutParams.height = metrics.heightPixels;
                        layoutParams.leftMargin = 0;
                        introVideo.setLayoutParams(layoutParams);
                        Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash_video);
                        introVideo.setVideoURI(video);
                        introVideo.start();
                        introVideo.setZOrderOnTop(true);
                        introVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // Navigation waits for playback to complete, so the whole clip
                                // plays before StartupTask starts.
                                new StartupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                    } else {
                        introVideo.setVisibility(View.GONE);
                        splashImage.setVisibility(View.VISIBLE);
                        new StartupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
            }
        }

        @Override
        public void onFailure(String error, int id) {
            // A message is shown on failure, and startup goes on with the saved config.
            UiUtils.showToast(context, error);
            // On failure StartupTask starts at once, with no intro video.
            new StartupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onResponse(String response) {
            if (response != null) {
                // The response is Base64-encoded four times
                String finalResult = response;
                // Passes 0 to 2 only decode; pass 3 decodes once more and then parses the JSON. If
                // a decode throws, the exception is caught, finalResult keeps the previous text
                // and the next pass retries on it.
                for (int i = 0; i < 4; i++) {
                    try {
                        byte[] decoded = Base64.decode(finalResult.getBytes(), Base64.DEFAULT);
                        finalResult = new String(decoded, "UTF-8");
                        if (i == 3) {
                            // Any JSON or parse error in this block is caught below and skips the
                            // rest of the parsing and the save to settings, since pass 3 is the
                            // last.
                            JSONObject jSONObject = new JSONObject(finalResult);
                            JSONObject app_conf = null;
                            if (jSONObject.has("app_conf")) {
                                app_conf = jSONObject.getJSONObject("app_conf");
                                Gson gson = new Gson();
                                // Gson replaces appConfig with the app_conf fields; the setters
                                // below then override single fields.
                                appConfig = gson.fromJson(app_conf.toString(), UpdateInfo.class);
                            }
                            if (jSONObject.has("app_mode")) {
                                appConfig.setAppMode(AppHelper.valueToString(jSONObject.getString("app_mode")));
                                Log.e(tag, "parseJson: "+appConfig.getAppMode());
                            }
                            if (app_conf != null && app_conf.has("p2p")) {
                                String p2p = app_conf.getString("p2p");
                                // "#" marks a value to leave as it is; the same rule holds for the
                                // keys below.
                                if (!p2p.equals("#"))
                                    appConfig.setP2p(p2p);
                            }
                            if (app_conf != null && app_conf.has("p2p_signal")) {
                                String p2pSignal = app_conf.getString("p2p_signal");
                                if (!p2pSignal.equals("#"))
                                    appConfig.setP2pSignal(p2pSignal);
                            }
                            if (app_conf != null && app_conf.has("p2p_setting_default")) {
                                String p2p = app_conf.getString("p2p_setting_default");
                                if (!p2p.equals("#")) {
                                    appConfig.setP2pSettingDefault(p2p);
                                    // The server default is applied only once: after the flag is
                                    // set, later launches no longer change the user's p2p setting.
                                    // For example "TRUE" on first run enables p2p, sets ExoPlayer
                                    // as default player and sets the flag; a later "false" only
                                    // updates appConfig.
                                    if(!MyApplication.getInstance().getSettings().isP2pSettingDefaultFromServer()) {
                                        MyApplication.getInstance().getSettings().setP2pEnable(p2p.equalsIgnoreCase("true"));
                                        if (!MyApplication.getInstance().getSettings().isPlayerOptionEnabled()) {
                                            MyApplication.getInstance().getSettings().setPlayerOptionEnabled(false);
                                        }
                                        if (p2p.equalsIgnoreCase("true")) {
                                            MyApplication.getInstance().getSettings().setDefaultPlayer("ExoPlayer");
                                        }
                                        MyApplication.getInstance().getSettings().setP2pSettingDefaultFromServer(true);
                                    }
                                }
                            } else {
                                // A missing key, or a missing app_conf, turns p2p off in settings
                                // on every launch; a "#" value does not reach this branch.
                                MyApplication.getInstance().getSettings().setP2pEnable(false);
                            }
                            if (app_conf != null && app_conf.has("intro_video")) {
                                String introVideoFlag = app_conf.getString("intro_video");
                                if (!introVideoFlag.equals("#"))
                                    appConfig.setIntroVideo(introVideoFlag);
                            }

                            if (jSONObject.has("version")) {
                                UiUtils.log("version123_version_code", "version");
                                JSONObject version = jSONObject.getJSONObject("version");

                                if (version.has("version_check")) {
                                    // org.json getBoolean accepts a boolean or the strings
                                    // "true"/"false" and throws on anything else.
                                    versionCheck = version.getBoolean("version_check");
                                }
                                if (version.has("version_code")) {
                                    String strVersionCode = version.getString("version_code");
                                    UiUtils.log("version123_version_code", String.valueOf(strVersionCode));
                                    if (!strVersionCode.equals("#"))
                                        appConfig.setVersionCode(Long.parseLong(strVersionCode));
                                }
                                if (version.has("version_name")) {
                                    String strVersionName = version.getString("version_name");
                                    if (!strVersionName.equals("#"))
                                        appConfig.setVersionName(strVersionName);
                                }
                                if (version.has("version_download_url")) {
                                    String strVersionDownloadUrl = version.getString("version_download_url");
                                    if (!strVersionDownloadUrl.equals("#"))
                                        appConfig.setVersionDownloadUrl(strVersionDownloadUrl);
                                }
                                if (version.has("version_download_url_apk")) {
                                    String strVersionDownloadApk = version.getString("version_download_url_apk");
                                    if (!strVersionDownloadApk.equals("#"))
                                        appConfig.setVersionDownloadUrlApk(strVersionDownloadApk);
                                }
                                if (version.has("version_update_msg")) {
                                    String strUpdateMsg = version.getString("version_update_msg");
                                    if (!strUpdateMsg.equals("#"))
                                        appConfig.setVersionUpdateMsg(strUpdateMsg);
                                }
                                // Unlike the string fields, force update has no "#" check; any
                                // boolean is applied.
                                if (version.has("version_force_update")) {
                                    boolean isForceUpdate = version.getBoolean("version_force_update");
                                    appConfig.setVersionForceUpdate(isForceUpdate);
                                }

                            }
                            if (jSONObject.has("ads")) {
                                JSONObject ads = jSONObject.getJSONObject("ads");
                                if (ads.has("ads_vast_status")) {
                                    appConfig.setAdsVastStatus(ads.getBoolean("ads_vast_status"));
                                }
                                if (ads.has("ads_vast")) {
                                    JSONObject vast = ads.getJSONObject("ads_vast");
                                    if (vast.has("vast_live_url")) {
                                        appConfig.setVastLiveUrl(AppHelper.valueToString(vast.get("vast_live_url")));
                                    }
                                    if (vast.has("vast_live_delay")) {
                                        // Delays are stored as the integers given; getInt throws
                                        // if the value is not numeric.
                                        appConfig.setVastLiveDelay(vast.getInt("vast_live_delay"));
                                    }
                                    if (vast.has("vast_movie_url")) {
                                        appConfig.setVastMovieUrl(AppHelper.valueToString(vast.get("vast_movie_url")));
                                    }
                                    if (vast.has("vast_movie_delay")) {
                                        appConfig.setVastMovieDelay(vast.getInt("vast_movie_delay"));
                                    }
                                    if (vast.has("vast_shows_url")) {
                                        appConfig.setVastShowsUrl(AppHelper.valueToString(vast.get("vast_shows_url")));
                                    }
                                    if (vast.has("vast_shows_delay")) {
                                        appConfig.setVastShowsDelay(vast.getInt("vast_shows_delay"));
                                    }
                                    if (vast.has("vast_others_url")) {
                                        appConfig.setVastOthersUrl(AppHelper.valueToString(vast.get("vast_others_url")));
                                    }
                                    if (vast.has("vast_others_delay")) {
                                        appConfig.setVastOthersDelay(vast.getInt("vast_others_delay"));
                                    }
                                }
                            }
                            // The whole appConfig is serialized, including fields the response
                            // left at their defaults, and stored as the remote config in settings.
                            String appConfigToString = new Gson().toJson(appConfig);
                            MyApplication.getInstance().getSettings().setRemoteConfig(appConfigToString);

                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

        }

        @Override
        public void onStart() {

            // A fresh UpdateInfo replaces any earlier config; onResponse writes into it unless the
            // app_conf parse replaces it.
            appConfig = new UpdateInfo();
        }

        @Override
        public HashMap<String, String> getParams() {

            // No query parameters are sent with the config request.
            return null;
        }

        @Override
        public RequestBody getRequestBody() {

            // No request body, in line with the GET used for this request.
            return null;
        }
    };
}
