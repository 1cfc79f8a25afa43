/*
 * Shows how request failures and token expiry appear to callers, using the test backend started
 * before each test. HTTP errors from a missing article and a missing map must reach the loader's
 * onError and a request's error listener with the status code. An access token issued with a
 * one-second lifetime must be renewed without a visible error while the user key stays the same.
 */
package com.belsatro.sdk.service.web.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.belsatro.backend.BackendServer;
import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.RealmTestSupport;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.map.FetchMap;
import com.belsatro.sdk.service.web.request.user.FetchMyProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestErrorsTest {

    /**
     * Kept so that a test can change how long the server's access tokens last.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendTestSupport.start();
    }

    @Test
    public void httpErrorsReachTheLoadersOnErrorAndTheRequestsErrorListenerWithTheStatus() throws Exception {
        // Both data and error codes go into one list, so the single value 404 also shows that
        // onData never fired.
        List<Object> calls = new ArrayList<>();
        BelsatroSDK.getArticle("no-such-article").setUpdateInterval(0)
                .onData(data -> calls.add(data))
                .onError((code, message) -> calls.add(code))
                .load();
        RealmTestSupport.idleUntil(() -> !calls.isEmpty());
        assertEquals(List.of(404), calls);

        calls.clear();
        FetchMap request = new FetchMap("no-such-map", null);
        request.setOnErrorListener(calls::add);
        // run returns false for a failed request, and the error listener receives the HTTP status.
        assertFalse(BackendTestSupport.run(request));
        assertEquals(List.of(404), calls);
    }

    @Test
    public void anExpiredAccessTokenIsRenewedAndTheRequestSentAgain() throws Exception {
        // Only the login below gets a one-second token. The finally block restores 3600 seconds
        // even if the login throws, so later logins get normal tokens.
        server.setAccessTokenSeconds(1);
        try {
            BackendTestSupport.loginAnonymous();
        } finally {
            server.setAccessTokenSeconds(3600);
        }
        String key = BelsatroSettings.user().getMyUserKey();
        String expired = BelsatroSettings.user().getAccessToken();
        // Waits past the one-second lifetime so that the stored access token has expired.
        Thread.sleep(2100);

        List<Integer> errors = new ArrayList<>();
        FetchMyProfile request = new FetchMyProfile();
        request.setOnErrorListener(errors::add);
        // The request succeeds and no error reaches the listener, so the renewal and the second
        // send happen inside the request.
        assertTrue(BackendTestSupport.run(request));
        assertTrue(errors.isEmpty());
        // The renewed session belongs to the same user but carries a different token, and the user
        // is still logged in.
        assertEquals(key, BelsatroSettings.user().getMyUserKey());
        assertNotEquals(expired, BelsatroSettings.user().getAccessToken());
        assertTrue(BelsatroSettings.user().isLoggedIn());
    }
}
