package com.belsatro.sdk.db.realm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belsatro.sdk.service.settings.BelsatroSettings;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app's database as the application does (settings, then BelsatroRealm); BelsatroRealm
 * opens once per test JVM, so tests use their own keys.
 */
public final class RealmTestSupport {

    private RealmTestSupport() {
    }

    public static void start() {
        BelsatroSettings.init(RuntimeEnvironment.getApplication());
        try {
            BelsatroRealm.getInstance();
        } catch (IllegalStateException notYetOpened) {
            BelsatroRealm.init(RuntimeEnvironment.getApplication());
        }
    }

    /** Lets posted UI work run until done says so, or a few seconds pass. */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
