/*
 * Application subclass that stores itself as a process-wide singleton in onCreate, runs TLS and
 * security-provider setup, and initialises locale handling. Static helpers read settings through
 * the lazily created PreferenceStore. getConfig parses the stored remote-configuration JSON with
 * Gson on every call. initCdnByte uses that config to start the peer-to-peer engine, guarded by
 * cdnConnected so it can succeed at most once per process. Device checks combine the build-model
 * prefix with total RAM read from /proc/meminfo to decide whether a device counts as low-memory.
 * Every static helper that reaches sInstance depends on onCreate having run first.
 */
package com.dorvobex.iptv.lite.app;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.dorvobex.night.lite.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import app.model.UpdateInfo;
import com.dorvobex.iptv.lite.network.TlsHelper;
import app.preferences.PreferenceStore;
import app.util.LocaleHelper;
import app.util.AppHelper;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import net.p2p.core.engine.P2pEngineConfig;
import p2p.proxy.core.config.P2pListener;
import p2p.util.log.LogLevel;
import proxy.mp4.P2pEngine;

public class MyApplication extends androidx.multidex.MultiDexApplication {
    /**
     * Set in onCreate and null until then, so no static helper that dereferences it may run
     * earlier.
     */
    public static MyApplication sInstance;
    public PreferenceStore settings;

    /**
     * Starts the engine only when cdnConnected is still false and the remote config's cdnEnabled
     * equals "true", ignoring case. On the first enabled run it also turns the P2P setting on. A
     * stored once-flag stops later runs from setting it again.
     */
    public static void initCdnByte() {
            if (cdnConnected) {
                Log.e("MyApplication", "Initcdnbyte: already connected to cdn byte now returing");
            } else {
                Log.e("MyApplication", "Initcdnbyte: not connected to cdn byte now connecting ");
                if (getConfig().getCdnEnabled() != null && getConfig().getCdnEnabled().equalsIgnoreCase("true")) {
                    if (!MyApplication.getInstance().getSettings().isP2pEnableFromServerOnce()) {
                        MyApplication.getInstance().getSettings().setP2pEnableFromServerOnce(true);
                        MyApplication.getInstance().getSettings().setP2pEnable(true);
                    }
                    // Set before the engine is initialised, so any later call returns early even
                    // if the code below throws.
                    cdnConnected = true;

                    Map<String, String> httpHeaders = new HashMap<>();
                    httpHeaders.put("referer", "Android");
                    httpHeaders.put("User-Agent", "SampleP2P");
                    final P2pEngineConfig config;
                    // The configured signal URL is used only when it is non-empty and contains a
                    // slash. Otherwise the fixed default address in the else branch is used.
                    if (getConfig().getSignalUrl() != null && !getConfig().getSignalUrl().equals("") && getConfig().getSignalUrl().contains("/")) {
                        // Peer sharing is enabled in the config only if canUseCdn holds at this
                        // moment. The tag is read from a string resource.
                        config = new P2pEngineConfig.Builder()
                                .logEnabled(true)
                                .logLevel(LogLevel.DEBUG)
                                .signalAddress(getConfig().getSignalUrl())
                                .channelIdPrefix("cdnbye")
                                .p2pEnabled(canUseCdn())
                                .tag(MyApplication.getAppContext().getString(R.string.app_name_firebase))
                                .httpHeaders(httpHeaders)
                                .build();

                    } else {
                        config = new P2pEngineConfig.Builder()
                                .logEnabled(true)
                                .logLevel(LogLevel.DEBUG)
                                .signalAddress("wss://signal.cdnbye.com")
                                .channelIdPrefix("cdnbye")
                                .p2pEnabled(canUseCdn())
                                .tag(MyApplication.getAppContext().getString(R.string.app_name_firebase))
                                .httpHeaders(httpHeaders)
                                .build();
                    }
                    P2pEngine.init(MyApplication.getAppContext(), "YOUR_P2P_TOKEN", config);

                    // The listener only logs connection state, peer entries and HTTP byte counts.
                    // It changes no app state.
                    P2pEngine.getInstance().setListener(new P2pListener() {
                        @Override
                        public void onServerConnected(boolean connected) {
                            Log.e("MyApplication", "onServerConnected: called:" + connected);
                        }

                        @Override
                        public void onPeers(List<String> peers) {
                            if (!peers.isEmpty()) {
                                for (String s : peers)
                                    Log.e("MyApplication", "onPeers: s:" + s);
                            }
                        }

                        @Override
                        public void onHttpDownloaded(long bytes) {
                            Log.e("MyApplication", "onHttpDownloaded:called " + bytes);

                        }
                    });
                    Log.e("MyApplication", "Initcdnbyte: called :is connected?:" + P2pEngine.getInstance().isConnected());

                }

            }

    }

    /**
     * Prefers the application context and falls back to the instance itself when that is null.
     * Throws NullPointerException if called before onCreate assigns sInstance.
     */
    public static Context getAppContext() {
        return sInstance.getApplicationContext() != null ? sInstance.getApplicationContext() : sInstance;
    }

    public static File getExternalStorageDir() {
        return Environment.getExternalStorageDirectory();
    }


    public static synchronized MyApplication getInstance() {
        return sInstance;
    }

    /**
     * Reads only the first line of /proc/meminfo, keeps the last run of digits on it and divides
     * by 1024 to turn kB into MB. For "MemTotal: 2048000 kB" the last match is 2048000, which
     * gives 2000.0. An IOException is printed and 0 is returned.
     */
    public static double getTotalRam() {

        RandomAccessFile reader = null;
        String load = null;
        DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
        double totRam = 0;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();

            // Get the Number value from the string
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value = "";
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();

            totRam = Double.parseDouble(value);
            totRam = totRam / 1024;

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        Log.e("MyApplication", "getTotalRAM: " + totRam);
        return totRam;
    }


    /**
     * Parses the stored JSON again on each call. Code that calls it several times in one
     * expression, such as initCdnByte, parses once per call.
     */
    public static UpdateInfo getConfig() {
        return new Gson().fromJson(MyApplication.getInstance().getSettings().getRemoteConfig(), UpdateInfo.class);
    }


    /**
     * initCdnByte also uses this result for the engine's p2pEnabled flag.
     */
    public static boolean canUseCdn() {
        // Models starting with "AFT" are excluded. Premium status is also required.
        return !Build.MODEL.startsWith("AFT") && AppHelper.isPremiumUser(getAppContext());
    }

    /**
     * A failure in either step is printed and ignored, so startup continues. The provider install
     * is given the application context.
     */
    public static void initLibraries(Context context) {
        try {
            TlsHelper.setup();
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }


        try {
            ProviderInstaller.installIfNeeded(context.getApplicationContext());
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }


    }

    /**
     * True for any model beginning with "AFT". A null model or any exception gives false.
     */
    public static boolean isAftDevice() {
        try {
            String model = Build.MODEL;
            return model != null && (model.startsWith("AFT") || model.equals("AFTB") || model.equals("AFTS")
                    || model.equals("AFTM") || model.equals("AFTT"));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Matching devices count as low-memory whatever their RAM. Otherwise the RAM in MB is
     * truncated to int and compared with minRamMb: 2000.0 becomes 2000, which is not below 1024,
     * so the result is false. A RAM read that failed and returned 0 counts as low-memory.
     */
    public static boolean isLowMemoryDevice() {
        try {
            if (isAftDevice()) {
                return true;
            }else
                return (int) getTotalRam() < minRamMb;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Process-wide flag that this class sets only to true.
     */
    public static boolean cdnConnected = false;

    /**
     * Threshold in MB used by isLowMemoryDevice.
     */
    public static int minRamMb = 1024;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that static helpers called during the following steps find the
        // instance.
        sInstance = this;
        initLibraries(this);
        LocaleHelper.init(this);

    }


    /**
     * Creates the store on first use and reuses it afterwards. The check is not synchronized.
     */
    public PreferenceStore getSettings() {
        if (settings == null) {
            settings = new PreferenceStore(this);
        }
        return settings;
    }


}
