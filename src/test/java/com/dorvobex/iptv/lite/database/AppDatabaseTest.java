/*
 * Inserts two accounts and checks that the stored account is the later one with all its fields.
 * getAccount and getCurrentAccount on the watchlist DAO, and the account DAO's getCurrentAccount,
 * must all refer to that same row.
 */
package com.dorvobex.iptv.lite.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.Account;
import com.dorvobex.iptv.lite.watchlist.WatchlistDao;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    @Test
    public void theLastInsertedAccountIsTheStoredAccountUnderEveryName() {
        WatchlistDao dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getFavoriteDao();
        Account first = new Account();
        first.setUsername("first");
        dao.insertAccount(first);
        Account account = new Account();
        account.setUsername("demo");
        account.setPassword("secret");
        account.setBaseUrl("http://panel.example");
        account.setExpDate("1893456000");
        dao.insertAccount(account);

        // Although first was inserted earlier, getAccount returns the later row.
        Account stored = dao.getAccount();
        assertEquals("demo", stored.getUsername());
        assertEquals("secret", stored.getPassword());
        // The value set with setBaseUrl reads back through getServerUrl.
        assertEquals("http://panel.example", stored.getServerUrl());
        assertEquals("1893456000", stored.getExpDate());
        assertEquals(stored.getId(), dao.getCurrentAccount().getId());
        // The account DAO's uid must match the id the watchlist DAO reports for the same row.
        assertEquals(stored.getId(), AppDatabase.getInstance(RuntimeEnvironment.getApplication()).accountDao().getCurrentAccount().getUid());
    }
}
