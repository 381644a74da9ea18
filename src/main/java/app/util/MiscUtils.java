package app.util;

import android.app.Activity;

import app.model.Account;

public class MiscUtils {

    /** Called once the catch-up screen has loaded the account's live lists. */
    public static void refreshDatabase(Activity activity, Account account) {
        AccountStateUpdater.update(activity, account);
    }
}
