package com.belsatro.sdk.db.realm;

import static org.junit.Assert.assertTrue;

import com.belsatro.backend.BackendServer;
import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.user.ProviderAnonymousRegistrationRequest;

import java.io.IOException;
import java.net.BindException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Starts the database (RealmTestSupport) and, once per Robolectric sandbox of the test JVM, the
 * backend stand-in on the port of the app's domains; runs requests to their end.
 */
public final class BackendTestSupport {

    /** The login provider of the seeded app (stubs/server/data/apps.json). */
    public static final String PROVIDER = "prov-belsatro-studio";

    private static BackendServer server;

    private BackendTestSupport() {
    }

    /**
     * The stand-in this sandbox started, or null when a test class with its own Robolectric
     * sandbox (its own @Config or graphics mode, so its own copy of this class) has it running.
     */
    public static synchronized BackendServer start() throws IOException {
        RealmTestSupport.start();
        if (server == null) {
            try {
                server = new BackendServer().start(BackendServer.DEFAULT_PORT);
            } catch (BindException e) {
                // the other sandbox's stand-in answers on the port
            }
        }
        return server;
    }

    /** For a test class with its own sandbox, after its tests: frees the port for the other sandboxes. */
    public static synchronized void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** Runs the request and waits until it is done; true when it succeeded. */
    public static boolean run(BaseBelsatroRequest<?, ?> request) throws InterruptedException {
        AtomicReference<Boolean> done = new AtomicReference<>();
        request.setOnAfterRequestListener(done::set);
        request.runRequest();
        RealmTestSupport.idleUntil(() -> done.get() != null);
        return Boolean.TRUE.equals(done.get());
    }

    /** Ends any session and logs in a new anonymous user. */
    public static void loginAnonymous() throws InterruptedException {
        BelsatroSettings.user().logout();
        assertTrue(run(new ProviderAnonymousRegistrationRequest(PROVIDER)));
    }

    /** The participant as the backend has it now, with the user's votes. */
    public static BelsatroParticipantData fetchedParticipant(String contestKey, String participantKey) throws InterruptedException {
        AtomicReference<List<BelsatroParticipantData>> result = new AtomicReference<>();
        BelsatroSDK.getContestParticipants(contestKey, null).setUpdateInterval(0).onData(result::set).load();
        RealmTestSupport.idleUntil(() -> result.get() != null);
        return result.get().stream().filter(p -> participantKey.equals(p.getKey())).findFirst().orElseThrow();
    }
}
