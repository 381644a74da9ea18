/*
 * Keeps the app's settings in four private SharedPreferences files (default, online, custom and
 * settings) behind typed getters and setters, one key per setting, so screens never handle raw key
 * strings. The constructor opens each file once and keeps one Editor per file. Every setter writes
 * through that shared editor; most commit synchronously, while the last-played category and stream
 * id use apply. Saved logins are one Gson JSON array under a single key in the default file,
 * loaded into a list, changed and written back whole. Alias methods near the end map other names
 * onto the same keys, and clearCaches wipes only the custom and settings files.
 */
package app.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.google.gson.Gson;
import com.dorvobex.night.lite.R;

import java.util.ArrayList;
import java.util.Arrays;

import app.model.LoginDetails;
import app.util.AppStrings;

public class PreferenceStore {
    /**
     * Read only by the constructor, so changing it after construction does not affect files
     * already opened.
     */
    public int                         mode                = Activity.MODE_PRIVATE;
    public Context      context;
    public SharedPreferences          defaultPrefs;
    public SharedPreferences          onlinePrefs;
    public SharedPreferences          customPrefs;
    public SharedPreferences          settingsPrefs;
    /**
     * One editor per file, created once and reused by every setter for that file; a put stays
     * pending in the editor until commit or apply is called on it.
     */
    public SharedPreferences.Editor   defaultEditor;

    public SharedPreferences.Editor    settingsEditor;

    public SharedPreferences.Editor    onlineEditor;
    public SharedPreferences.Editor    customEditor;

    /**
     * The context is kept beyond construction because getRecordingStoragePath reads a string
     * resource from it for its default path.
     */
    public PreferenceStore(Context context){
        this.context = context;
        this.defaultPrefs = context.getSharedPreferences("com.dorvobex.iptv.lite_default", mode);
        this.onlinePrefs = context.getSharedPreferences("com.dorvobex.iptv.lite_online", mode);
        this.customPrefs = context.getSharedPreferences("com.dorvobex.iptv.lite_custom", mode);
        this.settingsPrefs = context.getSharedPreferences("com.dorvobex.iptv.lite_settings", mode);

        // Each editor is taken from the file it belongs to, so a setter's commit writes only that
        // file.
        this.defaultEditor = defaultPrefs.edit();
        this.settingsEditor = settingsPrefs.edit();
        this.onlineEditor = onlinePrefs.edit();
        this.customEditor = customPrefs.edit();

    }


    /**
     * Stored in the default file; the getter returns an empty string until it is set.
     */
    public void setDeviceTypeName(String deviceTypeName){
        defaultEditor.putString("KEY_DEVICE_TYPE_NAME", deviceTypeName);
        defaultEditor.commit();
    }
    public String getDeviceTypeName(){
        return defaultPrefs.getString("KEY_DEVICE_TYPE_NAME", "");
    }
    /**
     * Defaults to false; isTvLayout, isTvMode and isLargeScreen below all return this same flag.
     */
    public void setWantedLayout(boolean wantedLayout){
        defaultEditor.putBoolean("wanted_layout",wantedLayout);
        defaultEditor.commit();
    }
    public boolean isWantedLayout(){
        return defaultPrefs.getBoolean("wanted_layout",false);
    }

    /**
     * Kept as one raw string exactly as given; empty string when never set.
     */
    public void setRemoteConfig(String remoteConfig){
        defaultEditor.putString("KREMOTECONFIG", remoteConfig);
        defaultEditor.commit();
    }
    public String getRemoteConfig(){
        return defaultPrefs.getString("KREMOTECONFIG", "");
    }
    public void addLoginDetail(Context context, LoginDetails detail) {
        ArrayList<LoginDetails> prevLogins = getLoginDetails();
        // Null means the key was never written; starting from an empty list lets the first login
        // create the key.
        if (prevLogins==null) {
            prevLogins = new ArrayList<>();
        }
        if (!updateLoginDetail(detail))
        {
            prevLogins.add(detail);
            saveLoginDetails(prevLogins);
        }
    }
    /**
     * A non-empty URL removes only the first stored entry whose URL contains it. An empty URL
     * clears every saved login instead and stores an empty JSON array, so the key stays present
     * and getLoginDetails then returns an empty list rather than null.
     */
    public void removeLoginDetail(Context context, LoginDetails detail) {
        ArrayList<LoginDetails> prevLogins = getLoginDetails();
        // No key saved yet, so there is nothing to remove or write.
        if (prevLogins == null)
            return ;

        if (!detail.getUrl().isEmpty()) {
            boolean found = false;
            for (int i = 0; i < prevLogins.size(); i++) {
                LoginDetails myDetail = prevLogins.get(i);
                if (myDetail.getUrl().contains(detail.getUrl())) {
                    // Breaking right after removing by index stops the loop before the shifted
                    // list could make it skip an element.
                    prevLogins.remove(i);
                    found = true;
                    break;
                }
            }
            // nothing is saved when no stored entry matches
            if (!found)
                return;
        } else {
            prevLogins.clear();
        }
        saveLoginDetails(prevLogins);
    }

    public boolean updateLoginDetail(LoginDetails detail){
        ArrayList<LoginDetails> prevLogins = getLoginDetails();
        if (prevLogins != null && !prevLogins.isEmpty()){
            for (int i =0 ; i < prevLogins.size() ; i++){
                LoginDetails myDetail = prevLogins.get(i);
                if (myDetail.getUrl().contains(detail.getUrl())){
                    myDetail.setName(detail.getName());
                    myDetail.setUrl(detail.getUrl());
                    myDetail.setPassword(detail.getPassword());
                    myDetail.setUsername(detail.getUsername());
                    saveLoginDetails(prevLogins);
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Replaces the stored array with the full list passed in, so callers must pass every login,
     * not just the changed one.
     */
    public void saveLoginDetails(ArrayList<LoginDetails> details) {
        Gson gson = new Gson();
        String json=gson.toJson(details);
        defaultEditor.putString("KEY_LOGINDETAL", json);
        defaultEditor.commit();
    }
    /**
     * Returns null only when the key was never written. Otherwise it returns a new ArrayList
     * copied from the parsed array, so callers can add to it and remove from it, which the
     * fixed-size list from Arrays.asList would not allow.
     */
    public ArrayList<LoginDetails> getLoginDetails() {
        if (defaultPrefs.contains("KEY_LOGINDETAL")) {
            String json=defaultPrefs.getString("KEY_LOGINDETAL",null);
            Gson gson = new Gson();
            LoginDetails[] details=gson.fromJson(json,LoginDetails[].class);
            return new ArrayList<>(Arrays.asList(details));
        } else {
            return null;
        }
    }

    /**
     * Time settings live in the settings file, so clearCaches returns them to their AppStrings
     * defaults.
     */
    public void setTimeFormat(String timeFormat){
        settingsEditor.putString("time_format",timeFormat);
        settingsEditor.commit();
    }
    public String getTimeFormat(){
        return settingsPrefs.getString("time_format", AppStrings.clockFormat24);
    }
    public void setTimeZone(String timeZone){
        settingsEditor.putString("KEY_SETTINGS_TIME_ZONE",timeZone);
        settingsEditor.commit();
    }
    public String getTimeZone(){
        return settingsPrefs.getString("KEY_SETTINGS_TIME_ZONE", AppStrings.defaultTimeZoneId);
    }

    /**
     * The three first-fetch flags are false until set, and clearCaches resets them to false.
     * isLiveTvSet, isLiveStreamsLoaded and their setters below read and write this live one.
     */
    public void setFirstFetchLiveTv(boolean firstfetch) {
        settingsEditor.putBoolean("firstfetchlivetv", firstfetch);
        settingsEditor.commit();
    }

    public boolean isFirstFetchLiveTv() {
        return settingsPrefs.getBoolean("firstfetchlivetv", false);
    }
    public void setFirstFetchSeries(boolean firstfetch) {
        settingsEditor.putBoolean("firstfetchseries", firstfetch);
        settingsEditor.commit();
    }

    public boolean isFirstFetchSeries() {
        return settingsPrefs.getBoolean("firstfetchseries", false);
    }
    /**
     * The VOD flag is the one behind isMoviesSet and setMoviesSet below.
     */
    public void setFirstFetchVod(boolean firstfetch) {
        settingsEditor.putBoolean("firstfetchvod", firstfetch);
        settingsEditor.commit();
    }

    public boolean isFirstFetchVod() {
        return settingsPrefs.getBoolean("firstfetchvod", false);
    }

    /**
     * First-time flags sit in the online file, which clearCaches does not wipe, so they survive
     * it.
     */
    public void setFirstTimeLiveTv(boolean firstfetch) {
        onlineEditor.putBoolean("KEY_FIRST_TIME_LIVE_TV", firstfetch);
        onlineEditor.commit();
    }

    public boolean isFirstTimeLiveTv() {
        return onlinePrefs.getBoolean("KEY_FIRST_TIME_LIVE_TV", false);
    }
    public void setFirstTimeSeries(boolean firstfetch) {
        onlineEditor.putBoolean("KEY_FIRST_TIME_SERIES", firstfetch);
        onlineEditor.commit();
    }

    public boolean isFirstTimeSeries() {
        return onlinePrefs.getBoolean("KEY_FIRST_TIME_SERIES", false);
    }


    public void setFirstTimeMovies(boolean firsttime) {
        onlineEditor.putBoolean("KEY_FIRST_TIME_MOVIES", firsttime);
        onlineEditor.commit();
    }

    public boolean isFirstTimeMovies() {
        return onlinePrefs.getBoolean("KEY_FIRST_TIME_MOVIES", false);
    }


    /**
     * The getter falls back to "ts"; getSelectedExtension and getLastStreamExtension both read
     * through it.
     */
    public void setStreamFormat(String streamFormat){
        settingsEditor.putString("stream_format",streamFormat);
        settingsEditor.commit();
    }

    /**
     * Stored as a long, so large byte totals do not overflow an int. The getter and the two P2P
     * totals below read 0 when unset.
     */
    public void setTotalHttpDownload(long totalHttpDownload){
        settingsEditor.putLong("KEY_TOTALHTTPDOWNLOAD", totalHttpDownload);
        settingsEditor.commit();
    }
    public long getTotalHttpDownload(){
        return settingsPrefs.getLong("KEY_TOTALHTTPDOWNLOAD",0);
    }
    public long getTotalP2pDownload(){
        return settingsPrefs.getLong("KEY_TOTALP2PDOWNLOAD",0);
    }
    public long getTotalP2pUpload(){
        return settingsPrefs.getLong("KEY_TOTALP2PUPLOAD",0);
    }
    public String getStreamFormat(){
        return settingsPrefs.getString("stream_format", "ts");
    }

    /**
     * Empty string when unset; clearCaches wipes it along with the rest of the settings file.
     */
    public void setParentalControlPassword(String password){
        settingsEditor.putString("parental_control_password", password);
        settingsEditor.commit();
    }
    public String getParentalControlPassword(){
        return settingsPrefs.getString("parental_control_password", "");
    }

    /**
     * One player key per section, each with the same default string; setDefaultPlayer writes all
     * five at once.
     */
    public void setPlayerForMovie(String player){
        settingsEditor.putString("player_for_movie", player);
        settingsEditor.commit();
    }
    public String getPlayerForMovie(){
        return settingsPrefs.getString("player_for_movie", "ExoPlayer");
    }

    public void setPlayerForSeries(String player){
        settingsEditor.putString("player_for_series", player);
        settingsEditor.commit();
    }
    public String getPlayerForSeries(){
        return settingsPrefs.getString("player_for_series", "ExoPlayer");
    }
    /**
     * The catchup player is what getSelectedPlayer and getPlayerPreference return.
     */
    public void setPlayerForCatchup(String player){
        settingsEditor.putString("player_for_catchup", player);
        settingsEditor.commit();
    }
    public String getPlayerForCatchup(){
        return settingsPrefs.getString("player_for_catchup", "ExoPlayer");
    }

    public void setPlayerForLiveTv(String player){
        settingsEditor.putString("player_for_livetv", player);
        settingsEditor.commit();
    }
    public String getPlayerForLiveTv(){
        return settingsPrefs.getString("player_for_livetv", "ExoPlayer");
    }
    public void setPlayerForEpg(String player){
        settingsEditor.putString("player_for_epg", player);
        settingsEditor.commit();
    }
    public String getPlayerForEpg(){
        return settingsPrefs.getString("player_for_epg", "ExoPlayer");
    }
    /**
     * Each section's ad delay defaults to 1 when unset; getAdsLimit returns the "other" one.
     */
    public void setLiveAdsDelay(int delay){
        settingsEditor.putInt("KEY_LIVE_ADS_DELAY", delay);
        settingsEditor.commit();
    }
    public int getLiveAdsDelay(){
        return settingsPrefs.getInt("KEY_LIVE_ADS_DELAY", 1);
    }
    public void setMovieAdsDelay(int delay){
        settingsEditor.putInt("KEY_MOVIE_ADS_DELAY", delay);
        settingsEditor.commit();
    }
    public int getMovieAdsDelay(){
        return settingsPrefs.getInt("KEY_MOVIE_ADS_DELAY", 1);
    }

    public void setSeriesAdsDelay(int delay){
        settingsEditor.putInt("KEY_SERIES_ADS_DELAY", delay);
        settingsEditor.commit();
    }
    public int getSeriesAdsDelay(){
        return settingsPrefs.getInt("KEY_SERIES_ADS_DELAY", 1);
    }

    public void setOtherAdsDelay(int delay){
        settingsEditor.putInt("KEY_OTHER_ADS_DELAY", delay);
        settingsEditor.commit();
    }
    public int getOtherAdsDelay(){
        return settingsPrefs.getInt("KEY_OTHER_ADS_DELAY", 1);
    }
    /**
     * Stored in the online file with "en" as default. getLanguage and getSelectedCategory both
     * return this value.
     */
    public void setLanguageCode(String languageCode){
        onlineEditor.putString("key_language_code", languageCode);
        onlineEditor.commit();
    }
    public String getLanguageCode(){
        return onlinePrefs.getString("key_language_code","en");
    }

    /**
     * Update dates are opaque strings in the custom file, stored as given and never parsed here;
     * each reads empty until set.
     */
    public void setLastEpgUpdateDate(String lastepgupdatedate){
        customEditor.putString("lastepgupdatedates", lastepgupdatedate);
        customEditor.commit();
    }
    public String getLastEpgUpdateDate(){
        return customPrefs.getString("lastepgupdatedates", "");
    }
    public void setLastMoviesUpdateDate(String lastMoviesupdatedate){
        customEditor.putString("lastMoviesupdatedate", lastMoviesupdatedate);
        customEditor.commit();
    }
    public String getLastMoviesUpdateDate(){
        return customPrefs.getString("lastMoviesupdatedate", "");
    }

    public void setLastShowsUpdateDate(String lastShowsupdatedate){
        customEditor.putString("lastShowsupdatedate", lastShowsupdatedate);
        customEditor.commit();
    }
    public String getLastShowsUpdateDate(){
        return customPrefs.getString("lastShowsupdatedate", "");
    }

    /**
     * The channel date is also written by setLastUpdateDate and setLiveTvDate, and read by
     * getLastUpdateDate.
     */
    public void setLastChannelUpdateDate(String lastupdatedate){
        customEditor.putString("lastchannelupdatedate", lastupdatedate);
        customEditor.commit();
    }
    public String getLastChannelUpdateDate(){
        return customPrefs.getString("lastchannelupdatedate", "");
    }

    /**
     * When unset, the default joins the external storage root, a slash and a resource path. It is
     * rebuilt on each call and never saved.
     */
    public String getRecordingStoragePath(){
        return customPrefs.getString("key_recording_storage_path", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.defaultrecordpath));
    }
    /**
     * The only getter here whose default is null, so callers must handle a missing value.
     */
    public String getExternalStorageUri(){
        return customPrefs.getString("key_external_storage_uri", null);
    }
    public void setLastPlayedChannel(String lastplayedchannel){
        customEditor.putString("lastplayedchannel", lastplayedchannel);
        customEditor.commit();
    }
    public String getLastPlayedChannel(){
        return customPrefs.getString("lastplayedchannel", "");
    }

    /**
     * apply updates the in-memory value at once and writes to disk in the background, so an
     * immediate get sees the new category. Only this setter and setLastPlayedStreamId use apply.
     */
    public void setLastPlayedCat(String lastplayedcat){
        customEditor.putString("lastplayedcat", lastplayedcat);
        customEditor.apply();
    }
    public String getLastPlayedCat(){
        return customPrefs.getString("lastplayedcat", "");
    }

    public void setLastPlayedStreamId(String lastplayedstreamid){
        customEditor.putString("KEY_LASTPLAYEDSTREAMID", lastplayedstreamid);
        customEditor.apply();
    }
    public String getLastPlayedStreamId(){
        return customPrefs.getString("KEY_LASTPLAYEDSTREAMID", "");
    }

    /**
     * A flag the user sets; isP2pEnabled and isCdnEnabled both return it.
     */
    public void setP2pEnable(boolean isp2penable ){
        settingsEditor.putBoolean("keyp2penable",isp2penable);
        settingsEditor.commit();
    }

    public boolean isP2pEnable(){
        return settingsPrefs.getBoolean("keyp2penable",false);
    }

    /**
     * Kept apart from the user flag above so a server-supplied value can be recorded separately.
     */
    public void setP2pEnableFromServerOnce(boolean isp2penable ){
        settingsEditor.putBoolean("keyp2penablefromserveronce", isp2penable);
        settingsEditor.commit();
    }

    public boolean isP2pEnableFromServerOnce(){
        return settingsPrefs.getBoolean("keyp2penablefromserveronce", false);
    }

    public void setP2pSettingDefault(boolean value){
        settingsEditor.putBoolean("KEY_P2PSETTING_DEFAULT",value);
        settingsEditor.commit();
    }

    public boolean isP2pSettingDefaultFromServer(){
        return settingsPrefs.getBoolean("KEY_P2PSETTING_DEFAULT_fromServer",false);
    }

    /**
     * Writes the key that isP2pSettingDefaultFromServer reads; false until set.
     */
    public void setP2pSettingDefaultFromServer(boolean value){
        settingsEditor.putBoolean("KEY_P2PSETTING_DEFAULT_fromServer",value);
        settingsEditor.commit();
    }

    /**
     * Read-only here with default true; isTimeshiftPhpFormat returns the same flag.
     */
    public boolean isCatchupUrlOption(){
        return settingsPrefs.getBoolean("catchupurloption",true);
    }

    /**
     * Wipes the custom and settings files: last-played state, update dates, storage paths,
     * players, ad delays, play counts and first-fetch flags fall back to their defaults. Logins,
     * layout, remote config, language and the first-time flags live in the default and online
     * files and are kept.
     */
    public void clearCaches() {

        customEditor.clear().commit();
        settingsEditor.clear().commit();

    }

    // ---- Names the screens call for the settings above: each reads and writes the same key ----

    public boolean isTvLayout() {
        // The layout aliases cannot disagree, because all three return the one flag.
        return isWantedLayout();
    }

    public boolean isTvMode() {
        return isWantedLayout();
    }

    public boolean isLargeScreen() {
        return isWantedLayout();
    }

    public String getLastStreamId() {
        return getLastPlayedStreamId();
    }

    public void setLastStreamId(String streamId) {
        setLastPlayedStreamId(streamId);
    }

    public String getLastChannelName() {
        return getLastPlayedChannel();
    }

    /**
     * The two channel-name getters return the same stored value.
     */
    public String getLastPlayedChannelName() {
        return getLastPlayedChannel();
    }

    public void setLastChannelName(String channelName) {
        setLastPlayedChannel(channelName);
    }

    public void setLastGroupName(String groupName) {
        setLastPlayedCat(groupName);
    }

    public String getLastEpgUpdate() {
        return getLastEpgUpdateDate();
    }

    public String getLastUpdateDate() {
        return getLastChannelUpdateDate();
    }

    public void setLastUpdateDate(String date) {
        setLastChannelUpdateDate(date);
    }

    /**
     * Writes the channel update date, the same key setLastUpdateDate writes.
     */
    public void setLiveTvDate(String date) {
        setLastChannelUpdateDate(date);
    }

    public String getLastVodUpdateDate() {
        return getLastMoviesUpdateDate();
    }

    public void setLastVodUpdateDate(String date) {
        setLastMoviesUpdateDate(date);
    }

    /**
     * Writes the same movies key as setLastVodUpdateDate.
     */
    public void setMovieDate(String date) {
        setLastMoviesUpdateDate(date);
    }

    public String getSeriesFetchDate() {
        return getLastShowsUpdateDate();
    }

    public void setSeriesFetchDate(String date) {
        setLastShowsUpdateDate(date);
    }

    /**
     * Same shows key as setSeriesFetchDate.
     */
    public void setSeriesDate(String date) {
        setLastShowsUpdateDate(date);
    }

    public boolean isLiveTvSet() {
        return isFirstFetchLiveTv();
    }

    public void setLiveTvSet(boolean value) {
        setFirstFetchLiveTv(value);
    }

    public boolean isLiveStreamsLoaded() {
        return isFirstFetchLiveTv();
    }

    /**
     * Shares the live first-fetch key with setLiveTvSet, so setting either changes what both
     * getters report.
     */
    public void setLiveStreamsLoaded(boolean value) {
        setFirstFetchLiveTv(value);
    }

    public boolean isMoviesSet() {
        return isFirstFetchVod();
    }

    public void setMoviesSet(boolean value) {
        setFirstFetchVod(value);
    }

    public boolean isSeriesSet() {
        return isFirstFetchSeries();
    }

    public void setSeriesSet(boolean value) {
        setFirstFetchSeries(value);
    }

    public void clear() {
        clearCaches();
    }

    public String getTimeZoneId() {
        return getTimeZone();
    }

    public void setTimeZoneId(String timeZone) {
        setTimeZone(timeZone);
    }

    public boolean isP2pEnabled() {
        return isP2pEnable();
    }

    /**
     * Returns the P2P flag, so it always equals isP2pEnabled.
     */
    public boolean isCdnEnabled() {
        return isP2pEnable();
    }

    public String getSelectedExtension() {
        return getStreamFormat();
    }

    public String getLanguage() {
        return getLanguageCode();
    }

    /**
     * Returns the language code, the same value as getLanguage.
     */
    public String getSelectedCategory() {
        return getLanguageCode();
    }

    public boolean isTimeshiftPhpFormat() {
        return isCatchupUrlOption();
    }

    public String getPlayerType() {
        return getPlayerForLiveTv();
    }

    /**
     * Reads the EPG player, while getPlayerType reads the live TV one.
     */
    public String getPlayerName() {
        return getPlayerForEpg();
    }

    public String getSelectedPlayer() {
        return getPlayerForCatchup();
    }

    public String getPlayerPreference() {
        return getPlayerForCatchup();
    }

    public String getMoviePlayer() {
        return getPlayerForMovie();
    }

    public String getSeriesPlayer() {
        return getPlayerForSeries();
    }

    /** Makes the given player the choice of every section. */
    public void setDefaultPlayer(String player) {
        // Five separate commits, one per key; each is on disk before the next starts, so an
        // interruption partway leaves earlier sections changed and later ones not.
        setPlayerForLiveTv(player);
        setPlayerForMovie(player);
        setPlayerForSeries(player);
        setPlayerForEpg(player);
        setPlayerForCatchup(player);
    }

    /**
     * Returns the "other" ad delay, default 1.
     */
    public int getAdsLimit() {
        return getOtherAdsDelay();
    }

    // ---- Settings with no earlier accessor ----

    /** Live plays since the last ad. */
    public void setPlayCount(int count) {
        // Kept in the settings file, so clearCaches resets it to 0; the movie and series counts
        // below work the same way.
        settingsEditor.putInt("KEY_PLAY_COUNT", count);
        settingsEditor.commit();
    }

    public int getPlayCount() {
        return settingsPrefs.getInt("KEY_PLAY_COUNT", 0);
    }

    public void setMoviePlayCount(int count) {
        settingsEditor.putInt("KEY_MOVIE_PLAY_COUNT", count);
        settingsEditor.commit();
    }

    public int getMoviePlayCount() {
        return settingsPrefs.getInt("KEY_MOVIE_PLAY_COUNT", 0);
    }

    public void setSeriesPlayCount(int count) {
        settingsEditor.putInt("KEY_SERIES_PLAY_COUNT", count);
        settingsEditor.commit();
    }

    public int getSeriesPlayCount() {
        return settingsPrefs.getInt("KEY_SERIES_PLAY_COUNT", 0);
    }

    /**
     * In the online file, so the hint stays marked as shown after clearCaches.
     */
    public void setMenuHintShown(boolean shown) {
        onlineEditor.putBoolean("KEY_MENU_HINT_SHOWN", shown);
        onlineEditor.commit();
    }

    public boolean isMenuHintShown() {
        return onlinePrefs.getBoolean("KEY_MENU_HINT_SHOWN", false);
    }

    public void setLastStreamExtension(String extension) {
        customEditor.putString("KEY_LASTSTREAMEXTENSION", extension);
        customEditor.commit();
    }

    /** Unset, the chosen stream format. */
    public String getLastStreamExtension() {
        // The fallback is evaluated on every call, even when the key exists. With neither key set
        // this returns "ts".
        return customPrefs.getString("KEY_LASTSTREAMEXTENSION", getStreamFormat());
    }

    public void setPlayerOptionEnabled(boolean enabled) {
        // False until set; cleared with the rest of the settings file.
        settingsEditor.putBoolean("KEY_PLAYER_OPTION_ENABLED", enabled);
        settingsEditor.commit();
    }

    public boolean isPlayerOptionEnabled() {
        return settingsPrefs.getBoolean("KEY_PLAYER_OPTION_ENABLED", false);
    }

    public void setP2pSettingChanged(boolean changed) {
        // Stored in the settings file, so clearCaches resets it.
        settingsEditor.putBoolean("KEY_P2PSETTING_CHANGED", changed);
        settingsEditor.commit();
    }

    /** Nothing in the app grants premium, so this stays false. */
    public boolean isPremiumUser() {
        return defaultPrefs.getBoolean("KEY_PREMIUM_USER", false);
    }

    /** SharedPreferences reads are always current, so there is nothing to reload. */
    public void refresh() {
    }

    }
