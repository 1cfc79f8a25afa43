/*
 * Tests user, start and dictionary settings against the database. An auth response with a signed
 * token signs a user in, and checkAccessToken keeps a token that has an hour left. With no refresh
 * token set, it signs out on a token that has thirty seconds left. The starting screen is read for
 * each mix of chosen screen, alternative app and alternative screen, and checkStartScreen drops an
 * unknown start key. A stored translation then replaces the resource text that timeAgo uses.
 */
package com.belsatro.sdk.service.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.RealmTestSupport;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.translations.BelsatroTranslationData;
import com.belsatro.sdk.service.web.request.user.JwtTokenHelper;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.stream.JsonReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    @Before
    public void setUp() {
        RealmTestSupport.start();
    }

    /**
     * Builds an HS256 token whose exp claim is now plus the given seconds, in epoch seconds as JWT
     * uses.
     */
    private static String token(long expiresInSeconds) {
        JwtTokenHelper jwt = new JwtTokenHelper("server-secret");
        jwt.editHeader("alg", "HS256");
        jwt.editPayload("exp", System.currentTimeMillis() / 1000 + expiresInSeconds);
        return jwt.getToken();
    }

    private static void signIn(String accessToken) {
        // Hands the auth JSON straight to the user settings, so no request is made; the user key
        // and name come from this body.
        BelsatroSettings.user().handleAuthApiResponseSync(new JsonReader(new StringReader(
                "{\"access_token\":\"" + accessToken + "\",\"key\":\"user-1\",\"name\":\"Ann\",\"is_anonymous\":false}")));
    }

    @Test
    public void authResponseSignsInAndAnExpiredTokenWithoutRefreshSignsOut() {
        BelsatroUserSettings user = BelsatroSettings.user();
        // With no refresh token, the short-lived token below can't be renewed and must lead to
        // sign-out.
        user.setRefreshToken(null);
        signIn(token(3600));
        assertTrue(user.isLoggedIn());
        assertFalse(user.isAnonymous());
        assertEquals("user-1", user.getMyUserKey());
        assertEquals("Ann", BelsatroRealmHelper.read(realm -> user.getMyProfile(realm).getFullName()).runTransactionSync());

        user.checkAccessToken();
        assertTrue(user.isLoggedIn());

        // checkAccessToken treats a token that expires in thirty seconds as no longer valid, so it
        // allows a margin before exp.
        signIn(token(30));
        user.checkAccessToken();
        assertFalse(user.isLoggedIn());
        assertNull(user.getMyUserKey());
    }

    private static String startingScreen() throws InterruptedException {
        // pending marks that no answer has come yet, since null is itself a possible result, as
        // the last check shows.
        AtomicReference<String> screen = new AtomicReference<>("pending");
        BelsatroSettings.start().getStartingScreen(screen::set);
        RealmTestSupport.idleUntil(() -> !"pending".equals(screen.get()));
        return screen.get();
    }

    @Test
    public void startScreenPrefersTheChosenScreenThenTheChosenAppAndDropsAnUnknownKey() throws Exception {
        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(BelsatroAppData.readAppData(new JsonReader(new StringReader(
                    "{\"key\":\"other-app\",\"default_nav_item\":{\"screen_key\":\"other-home\"}}"))));
            realm.copyToRealmOrUpdate(BelsatroRealm.getGsonParser().fromJson("{\"key\":\"home\"}", BelsatroScreenData.class));
        }).runTransactionSync();
        BelsatroStartSettings start = BelsatroSettings.start();
        start.setAltStartingApp(null);
        start.setStartScreenKey("home");
        // The chosen screen home with no alternative app gives home.
        assertEquals("home", startingScreen());
        start.setAltStartingApp("other-app");
        // An alternative app switches to that app's default screen.
        assertEquals("other-home", startingScreen());
        start.setAltStartingScreen("picked");
        // An alternative screen wins over both the chosen screen and the app.
        assertEquals("picked", startingScreen());
        // Setting the alternative app back to this app's own key returns to the chosen screen.
        start.setAltStartingApp(start.getAppKey());
        assertEquals("home", startingScreen());

        start.setStartScreenKey("missing");
        BelsatroSettings.config().checkStartScreen();
        // The check finishes through posted work, so this waits until the stored start key reads
        // as null.
        RealmTestSupport.idleUntil(() -> BelsatroSettings.preferences().loadString("belsatro_start_screen_key", "x") == null);
        // With the unknown key dropped, no starting screen is given at all.
        assertNull(startingScreen());
    }

    @Test
    public void storedTranslationsReplaceTheResourceTexts() throws Exception {
        String before = BelsatroUtil.time().timeAgo(new Date(), true);
        // The resource text is checked first, so the change below can only come from the stored
        // translation.
        assertEquals("just now", before);
        BelsatroRealmHelper.transaction(realm -> realm.copyToRealmOrUpdate(BelsatroRealm.getGsonParser().fromJson(
                "{\"id\":\"t1\",\"key\":\"belsatro_just_now\",\"language\":\"en\",\"value\":\"right now\"}",
                BelsatroTranslationData.class))).runTransactionSync();
        // The dictionary is reloaded from the database; the new text shows only after posted work
        // runs, hence the wait.
        BelsatroSettings.updateDictionary();
        RealmTestSupport.idleUntil(() -> "right now".equals(BelsatroUtil.time().timeAgo(new Date(), true)));
        assertEquals("right now", BelsatroUtil.time().timeAgo(new Date(), true));
        // Half a second past five minutes still reads as five minutes.
        assertEquals("5 min ago", BelsatroUtil.time().timeAgo(new Date(System.currentTimeMillis() - 5 * 60_000L - 500), false));
    }
}
