package app.util;

import android.content.Context;

import com.dorvobex.iptv.lite.database.AppDatabase;

import app.model.Account;

/**
 * Called with the account whose lists were just loaded or refreshed.
 */
public class AccountStateUpdater {

    /** Stores now as the time the account's lists were last updated. */
    public static void update(Context context, Account account) {
        if (account == null) {
            return;
        }
        AppDatabase.getInstance(context).getFavoriteDao().setLastUpdated(System.currentTimeMillis(), account.getId());
    }
}
