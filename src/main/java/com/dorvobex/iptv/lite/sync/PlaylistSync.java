package com.dorvobex.iptv.lite.sync;

import android.content.Context;

import app.model.Account;
import app.util.AccountStateUpdater;

/**
 * Runs after the first fetch of an account's live lists.
 */
public class PlaylistSync {

    public static void sync(Context context, Account account) {
        AccountStateUpdater.update(context, account);
    }
}
