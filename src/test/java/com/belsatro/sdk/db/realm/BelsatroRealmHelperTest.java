/*
 * Tests the database helper's transaction and read wrappers on app and screen records. One test
 * writes the same app key twice and checks that the second payload replaces the first and that a
 * single row remains. It also checks that copyFromRealm gives a detached object whose changes
 * leave the stored list alone. The other test checks that a transaction throwing after a write
 * reports false and keeps nothing, and that async result listeners run on the main looper's
 * thread.
 */
package com.belsatro.sdk.db.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.google.gson.stream.JsonReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BelsatroRealmHelperTest {

    /**
     * The format slot takes the title, so each parse yields the same key with a different title;
     * the Z suffix marks the updated time as UTC for the check on getUpdated.
     */
    private static final String APP_JSON = "{\"key\":\"app-one\",\"title\":\"%s\",\"updated\":\"2026-01-02T03:04:05Z\","
            + "\"screens\":[{\"key\":\"home\"},{\"key\":\"news\"}],"
            + "\"default_nav_item\":{\"screen_key\":\"home\",\"internal_url\":\"belsatro://screen/home\"},"
            + "\"custom_data\":{\"theme\":\"dark\"}}";

    @Before
    public void setUp() {
        RealmTestSupport.start();
    }

    private static BelsatroAppData parse(String title) {
        return BelsatroAppData.readAppData(new JsonReader(new StringReader(String.format(APP_JSON, title))));
    }

    @Test
    public void appDataPayloadIsStoredOncePerKeyAndReadBackDetached() throws Exception {
        // Both writes use copyToRealmOrUpdate on one key, so the second updates the stored row
        // instead of adding a row; the count of 1 below relies on this.
        BelsatroRealmHelper.transaction(realm -> realm.copyToRealmOrUpdate(parse("First"))).runTransactionSync();
        BelsatroRealmHelper.transaction(realm -> realm.copyToRealmOrUpdate(parse("Second"))).runTransactionSync();

        // copyFromRealm returns an unmanaged copy, which stays readable after the read has ended
        // and is not tied to the stored row.
        BelsatroAppData copy = BelsatroRealmHelper.read(realm -> realm.copyFromRealm(BelsatroAppData.getAppData(realm, "app-one")))
                .runTransactionSync();
        assertEquals("Second", copy.getTitle());
        assertEquals(2, copy.getScreens().size());
        assertEquals("news", copy.getScreens().get(1).getKey());
        assertEquals("home", copy.getDefaultNavItem().getScreenKey());
        assertEquals("dark", copy.getCustomData().getString("theme"));
        // The updated string is read as UTC and returned as epoch milliseconds.
        assertEquals(1767323045000L, copy.getUpdated().getTime());
        assertFalse(copy.isManaged());

        long count = BelsatroRealmHelper.read(realm -> realm.where(BelsatroAppData.class).equalTo("key", "app-one").count())
                .runTransactionSync();
        assertEquals(1, count);
        // Clearing the detached copy's list must not reach the database: the read below still
        // finds both screens.
        copy.getScreens().clear();
        int stored = BelsatroRealmHelper.read(realm -> BelsatroAppData.getAppData(realm, "app-one").getScreens().size())
                .runTransactionSync();
        assertEquals(2, stored);
    }

    @Test
    public void asyncListenersRunOnTheUiThreadAndAFailedTransactionRollsBack() throws Exception {
        List<Object> calls = new ArrayList<>();
        // The write comes before the throw, so the null lookup further down shows that the whole
        // transaction is rolled back and the write is not kept.
        BelsatroRealmHelper.transaction(realm -> {
                    realm.copyToRealmOrUpdate(BelsatroRealm.getGsonParser().fromJson("{\"key\":\"rolled-back\"}", BelsatroScreenData.class));
                    throw new IllegalStateException("fails after a write");
                })
                .onSuccess(() -> calls.add("success"))
                .onAfterTransaction(success -> calls.add(success))
                .runTransactionAsync();
        RealmTestSupport.idleUntil(() -> !calls.isEmpty());
        // A single false: onSuccess is not called for a failed transaction, while
        // onAfterTransaction receives the outcome flag.
        assertEquals(List.of(false), calls);
        assertNull(BelsatroRealmHelper.read(realm -> realm.where(BelsatroScreenData.class)
                .equalTo("key", "rolled-back").findFirst()).runTransactionSync());

        List<Thread> threads = new ArrayList<>();
        BelsatroRealmHelper.transaction(realm -> realm.copyToRealmOrUpdate(parse("Async")).getTitle())
                .onResult(title -> {
                    calls.add(title);
                    threads.add(Thread.currentThread());
                })
                .runTransactionAsync();
        // calls already holds the false from the first part, so the title makes the size two.
        RealmTestSupport.idleUntil(() -> calls.size() == 2);
        assertEquals("Async", calls.get(1));
        // Although the transaction ran async, onResult ran on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
        assertTrue(BelsatroRealmHelper.read(realm -> BelsatroAppData.getAppData(realm, "app-one") != null).runTransactionSync());
    }
}
