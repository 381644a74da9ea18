package app.util;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvobex.iptv.lite.app.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.model.Account;
import app.ui.dialog.ApiRequestTask;

/**
 * Per-session state of the main screen and the first load of the programme guide.
 */
public class SessionHelper {

    /** Set to keep the main screen's preview off the P2P engine for this session. */
    public static boolean p2pDisabled;
    public static boolean sessionActive;

    /**
     * Fetches the account's programme guide (XMLTV) from its panel. Once it has arrived, today's
     * date ("dd-MMM-yyyy", US) is stored as the last EPG update, which MainActivity checks before
     * calling this again.
     */
    public static void loadEpg(Context context, Account account) {
        if (account == null) {
            return;
        }
        String url = account.getServerUrl() + "/xmltv.php?username=" + account.getUsername()
                + "&password=" + account.getPassword();
        new ApiRequestTask(context, ApiRequestTask.REQUEST_GET, url, null, new ApiRequestTask.ApiCallback() {
            @Override
            public void onSuccess() {
                String today = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date());
                MyApplication.getInstance().getSettings().setLastEpgUpdateDate(today);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
