/*
 * Holder for the remote app config, filled through setters and read through getters, many of which
 * are aliases of one field. p2pStatus is exposed as getP2pEnabled, getCdnEnabled, getCdnSwitch and
 * getP2pStatus. The live ad tag is exposed as getAdTag and getAdTagUrl. The live interval is
 * exposed as getAdInterval and getAdLimit. Gson stores the public fields under their Java names,
 * so renaming a field stops JSON saved earlier from filling it back in.
 */
package app.model;

import java.util.ArrayList;

/**
 * The remote app config (app_conf, version, ads and DNS parts), kept as Gson JSON in the settings.
 * The P2P flag (app_conf "p2p") is also the CDN switch the player and the application read.
 */
public class UpdateInfo {
    public String appMode;
    /**
     * Kept as text rather than a boolean, so readers compare the string and null means the flag
     * was never set.
     */
    public String p2pStatus;
    public String p2pSignal;
    public String p2pSettingDefault;
    public String introVideo;
    /**
     * A long, so it holds version codes past the int range without overflow.
     */
    public long versionCode;
    public String versionName;
    public String versionDownloadUrl;
    public String versionDownloadUrlApk;
    public String versionUpdateMsg;
    /**
     * Stays false unless setVersionForceUpdate sets it.
     */
    public boolean versionForceUpdate;
    public boolean adsVastStatus;
    public String vastLiveUrl;
    public int vastLiveDelay;
    public String vastMovieUrl;
    public int vastMovieDelay;
    public String vastShowsUrl;
    public int vastShowsDelay;
    public String vastOthersUrl;
    public int vastOthersDelay;
    /**
     * Gson rebuilds the DnsServer elements from this field's declared generic type. Without that
     * type information the list would come back as generic maps. It is null if the key was absent.
     */
    public ArrayList<DnsServer> dnsList;

    public String getAppMode() {
        return appMode;
    }

    public void setAppMode(String appMode) {
        this.appMode = appMode;
    }

    /**
     * The setter for p2pStatus is named setP2p, not setP2pStatus.
     */
    public void setP2p(String p2pStatus) {
        this.p2pStatus = p2pStatus;
    }

    public String getP2pEnabled() {
        return p2pStatus;
    }

    /**
     * Same field as getP2pEnabled. The CDN getters and the P2P getters always agree.
     */
    public String getCdnEnabled() {
        return p2pStatus;
    }

    public String getCdnSwitch() {
        return p2pStatus;
    }

    public String getP2pStatus() {
        return p2pStatus;
    }

    public void setP2pSignal(String p2pSignal) {
        this.p2pSignal = p2pSignal;
    }

    /**
     * The signal URL is the stored p2pSignal value.
     */
    public String getSignalUrl() {
        return p2pSignal;
    }

    public void setP2pSettingDefault(String p2pSettingDefault) {
        this.p2pSettingDefault = p2pSettingDefault;
    }

    public String getIntroVideo() {
        return introVideo;
    }

    public void setIntroVideo(String introVideo) {
        this.introVideo = introVideo;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * Returns versionDownloadUrl, while getApkUrl returns the separate versionDownloadUrlApk.
     */
    public String getStoreUrl() {
        return versionDownloadUrl;
    }

    public void setVersionDownloadUrl(String versionDownloadUrl) {
        this.versionDownloadUrl = versionDownloadUrl;
    }

    public String getApkUrl() {
        return versionDownloadUrlApk;
    }

    public void setVersionDownloadUrlApk(String versionDownloadUrlApk) {
        this.versionDownloadUrlApk = versionDownloadUrlApk;
    }

    public void setVersionUpdateMsg(String versionUpdateMsg) {
        this.versionUpdateMsg = versionUpdateMsg;
    }

    public void setVersionForceUpdate(boolean versionForceUpdate) {
        this.versionForceUpdate = versionForceUpdate;
    }

    public boolean isAdsEnabled() {
        return adsVastStatus;
    }

    /**
     * Same flag as isAdsEnabled.
     */
    public boolean isAdEnabled() {
        return adsVastStatus;
    }

    public void setAdsVastStatus(boolean adsVastStatus) {
        this.adsVastStatus = adsVastStatus;
    }

    // The live ad tag and its interval (in plays) under the names the players use.
    public String getAdTag() {
        return vastLiveUrl;
    }

    public String getAdTagUrl() {
        return vastLiveUrl;
    }

    public void setVastLiveUrl(String vastLiveUrl) {
        this.vastLiveUrl = vastLiveUrl;
    }

    public int getAdInterval() {
        return vastLiveDelay;
    }

    public int getAdLimit() {
        return vastLiveDelay;
    }

    public void setVastLiveDelay(int vastLiveDelay) {
        this.vastLiveDelay = vastLiveDelay;
    }

    public void setVastMovieUrl(String vastMovieUrl) {
        this.vastMovieUrl = vastMovieUrl;
    }

    public void setVastMovieDelay(int vastMovieDelay) {
        this.vastMovieDelay = vastMovieDelay;
    }

    public void setVastShowsUrl(String vastShowsUrl) {
        this.vastShowsUrl = vastShowsUrl;
    }

    public void setVastShowsDelay(int vastShowsDelay) {
        this.vastShowsDelay = vastShowsDelay;
    }

    // The movie and series ad tags and intervals under the names PlayerActivity uses.
    public String getMovieAdTag() {
        return vastMovieUrl;
    }

    /**
     * An int, so an absent value reads as 0 rather than null.
     */
    public int getMovieAdInterval() {
        return vastMovieDelay;
    }

    public String getSeriesAdTag() {
        return vastShowsUrl;
    }

    public int getSeriesAdInterval() {
        return vastShowsDelay;
    }

    public void setVastOthersUrl(String vastOthersUrl) {
        this.vastOthersUrl = vastOthersUrl;
    }

    public void setVastOthersDelay(int vastOthersDelay) {
        this.vastOthersDelay = vastOthersDelay;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to that list show here.
     */
    public void setDnsList(ArrayList<DnsServer> dnsList) {
        this.dnsList = dnsList;
    }
}
