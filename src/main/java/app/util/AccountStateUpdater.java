package app.util;

import android.content.Context;

import app.model.Account;

/**
 * Called with the account whose lists were just loaded or refreshed.
 */
public class AccountStateUpdater {

    /** Makes it the account that new watch-history rows belong to. */
    public static void update(Context context, Account account) {
        if (account != null) {
            AppHelper.connectionId = account.getId();
        }
    }
}
