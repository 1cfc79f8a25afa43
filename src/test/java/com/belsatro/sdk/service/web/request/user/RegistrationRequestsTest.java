/*
 * Runs the login paths against the test backend and checks the user settings and the stored
 * profile after each. An anonymous login through the SDK must log in with a user key, a three-part
 * access token and a stored profile. A code registration must replace an anonymous session with
 * the seeded user, while a refused code reports both an HTTP status and a provider error and
 * leaves the user unchanged. Deleting the account must make later profile fetches fail.
 */
package com.belsatro.sdk.service.web.request.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.RealmTestSupport;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.BelsatroProviderRegisterListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.settings.BelsatroUserSettings;
import com.belsatro.sdk.service.web.request.ProviderError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegistrationRequestsTest {

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.start();
    }

    /**
     * Returns the stored full name for the profile key, or null when no profile is stored.
     */
    private static String storedProfileName(String key) {
        return BelsatroRealmHelper.read(realm -> {
            BelsatroMyProfile profile = realm.where(BelsatroMyProfile.class).equalTo("key", key).findFirst();
            return profile != null ? profile.getFullName() : null;
        }).runTransactionSync();
    }

    @Test
    public void anonymousLoginIssuesTokensAndAUserKeyThatAuthorisedRequestsUse() throws Exception {
        BelsatroUserSettings user = BelsatroSettings.user();
        // Logging out first and setting the provider key make the anonymous login start from no
        // session.
        user.logout();
        BelsatroSettings.config().setProviderKey(BackendTestSupport.PROVIDER);
        List<Object> outcome = new ArrayList<>();
        // The success callback records true and the failure callback records the provider error,
        // so one value in the list shows which callback ran.
        BelsatroSDK.loginProviderAnonymous(new BelsatroProviderRegisterListener() {
            @Override
            public void onRegisterSuccess(int providerType) {
                outcome.add(true);
            }

            @Override
            public void onRegisterFail(int providerType, ProviderError providerError) {
                outcome.add(providerError);
            }
        });
        RealmTestSupport.idleUntil(() -> !outcome.isEmpty());

        assertEquals(List.of(true), outcome);
        assertTrue(user.isLoggedIn());
        assertTrue(user.isAnonymous());
        String key = user.getMyUserKey();
        // An anonymous profile is stored with the user key as its full name.
        assertEquals(key, storedProfileName(key));
        String token = user.getAccessToken();
        assertEquals(3, token.split("\\.").length);

        // An authorised request made with a fresh token keeps both the user key and the token
        // unchanged.
        assertTrue(BackendTestSupport.run(new FetchMyProfile()));
        assertEquals(key, user.getMyUserKey());
        assertEquals(token, user.getAccessToken());
    }

    @Test
    public void codeRegistrationLogsInTheSeededUserAndARefusedCodeIsReadAsProviderError() throws Exception {
        BelsatroUserSettings user = BelsatroSettings.user();
        // Starting from an anonymous session shows that the code registration replaces it with a
        // different user.
        BackendTestSupport.loginAnonymous();
        String anonymous = user.getMyUserKey();

        // The seeded code logs in user-demo as a non-anonymous user, and its full name reaches
        // both the settings and the stored profile.
        assertTrue(BackendTestSupport.run(new ProviderCodeRegistrationRequest(BackendTestSupport.PROVIDER, "246810")));
        assertEquals("user-demo", user.getMyUserKey());
        assertNotEquals(anonymous, user.getMyUserKey());
        assertFalse(user.isAnonymous());
        assertEquals("Demo User", user.getFullName());
        assertEquals("Demo User", storedProfileName("user-demo"));

        List<Object> errors = new ArrayList<>();
        // Overriding handleRegisterErrors captures the provider error, while the error listener
        // captures the HTTP status; both go into one list.
        ProviderCodeRegistrationRequest refused = new ProviderCodeRegistrationRequest(BackendTestSupport.PROVIDER, "000000") {
            @Override
            public void handleRegisterErrors(int resultCode, ProviderError errorResult) {
                errors.add(errorResult);
            }
        };
        refused.setOnErrorListener(errors::add);
        assertFalse(BackendTestSupport.run(refused));
        // The two reports may come in either order, so the test waits until both have arrived.
        RealmTestSupport.idleUntil(() -> errors.size() == 2);
        // The refusal comes as status 400, with a provider error whose code is 460.
        assertTrue(errors.contains(400));
        ProviderError error = (ProviderError) errors.stream().filter(e -> e instanceof ProviderError).findFirst().orElse(null);
        assertNotNull(error);
        assertEquals(460, error.getCode());
        // A refused code leaves the session of the user already logged in.
        assertEquals("user-demo", user.getMyUserKey());
    }

    @Test
    public void deletingTheAccountRemovesItOnTheServer() throws Exception {
        // Logs in anonymously and confirms the profile can be fetched before the delete, so the
        // failure afterwards comes from the deletion.
        BackendTestSupport.loginAnonymous();
        assertTrue(BackendTestSupport.run(new FetchMyProfile()));
        assertTrue(BackendTestSupport.run(new DeleteUser()));
        assertFalse(BackendTestSupport.run(new FetchMyProfile()));
    }
}
