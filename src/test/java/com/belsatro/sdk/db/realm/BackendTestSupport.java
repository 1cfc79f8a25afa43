package com.belsatro.sdk.db.realm;

import static org.junit.Assert.assertTrue;

import com.belsatro.backend.BackendServer;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.user.ProviderAnonymousRegistrationRequest;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Starts the database (RealmTestSupport) and, once per test JVM, the backend stand-in on the port
 * of the app's domains; runs requests to their end.
 */
public final class BackendTestSupport {

    /** The login provider of the seeded app (stubs/server/data/apps.json). */
    public static final String PROVIDER = "prov-belsatro-studio";

    private static BackendServer server;

    private BackendTestSupport() {
    }

    public static synchronized BackendServer start() throws IOException {
        RealmTestSupport.start();
        if (server == null) server = new BackendServer().start(BackendServer.DEFAULT_PORT);
        return server;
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
}
