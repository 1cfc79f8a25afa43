/*
 * Checks that the SDK's loaders fetch the seed content from the backend that BackendTestSupport
 * starts before each test, hand it to onData, and keep it stored. Because it is stored, a new
 * loader for the same key returns it from getData() at once. The load helper forces a fetch and
 * blocks until onData or onError answers. The second test posts through PostSUP between two feed
 * loads, so the reloaded feed should show the post first.
 */
package com.belsatro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.RealmTestSupport;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedData;
import com.belsatro.sdk.db.realm.model.sup.BelsatroSUPData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.sup.PostSUP;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BelsatroSDKLoadersTest {

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.start();
    }

    /** Loads with a fetch (interval 0) and returns what onData delivered. */
    private static <T> T load(BelsatroSdkHelper<T> loader) throws InterruptedException {
        // The reference stays null until a callback runs, so a null payload is stored as the
        // string "null" and an error as "error <code>"; either one ends the wait below. Since T is
        // erased, such a string only fails later, as a ClassCastException, where the caller
        // assigns the result to its model type.
        AtomicReference<Object> result = new AtomicReference<>();
        loader.setUpdateInterval(0)
                .onData(data -> result.set(data == null ? "null" : data))
                .onError((code, message) -> result.set("error " + code))
                .load();
        RealmTestSupport.idleUntil(() -> result.get() != null);
        @SuppressWarnings("unchecked")
        T data = (T) result.get();
        return data;
    }

    @Test
    public void appScreenAndArticleLoadersFetchAndStoreTheSeedContent() throws Exception {
        BelsatroAppData app = load(BelsatroSDK.getBelsatroAppData("belsatro-studio"));
        assertEquals("Belsatro Studio", app.getTitle());
        // After the app load, the settings config holds the same provider key the backend was
        // started with.
        assertEquals(BackendTestSupport.PROVIDER, BelsatroSettings.config().getProviderKey());
        // A fresh loader answers getData() from storage without a load, which shows the fetched
        // app was saved.
        assertEquals("Belsatro Studio", BelsatroSDK.getBelsatroAppData("belsatro-studio").getData().getTitle());

        BelsatroScreenData screen = load(BelsatroSDK.getScreenData("screen-home"));
        assertEquals("belsatro://feed/feed-news", screen.getDefaultNavItem().getInternalUrl());
        assertNotNull(BelsatroSDK.getScreenData("screen-home").getData());

        BelsatroArticleData article = load(BelsatroSDK.getArticle("article-welcome"));
        assertEquals("Welcome to Belsatro Studio", article.getContent().get(1).getText());
        assertEquals("article-welcome", BelsatroSDK.getArticle("article-welcome").getData().getKey());
    }

    @Test
    public void aFeedBringsItsUserPostSetupAndAPostGoesFirstInThatFeed() throws Exception {
        BackendTestSupport.loginAnonymous();
        load(BelsatroSDK.getFeed("feed-news"));
        // copyFromRealm detaches the object, so its getters still work after the read transaction
        // has closed.
        BelsatroSUPData sup = BelsatroRealmHelper.read(realm ->
                realm.copyFromRealm(BelsatroSUPData.getSupForFeed(realm, "feed-news"))).runTransactionSync();
        assertEquals("article-sup-template", sup.getArticleKey());

        JsonObject article = new JsonObject();
        article.addProperty("title", "My first post");
        assertTrue(BackendTestSupport.run(new PostSUP(sup.getKey(), article, false, null, null)));
        BelsatroFeedData feed = load(BelsatroSDK.getFeed("feed-news"));
        // A post's article key starts with "article-sup-", and index 0 of the page content shows
        // it was put first.
        assertTrue(feed.getPage().getContent().get(0).getKey().startsWith("article-sup-"));
    }
}
