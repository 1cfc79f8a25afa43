package com.belsatro.sdk.db.realm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belsatro.sdk.BelsatroSDK;

import org.robolectric.RuntimeEnvironment;

/**
 * The app's database: the application (StudioApplication) sets it up through BelsatroSDK.init in
 * its onCreate; BelsatroRealm opens once per test JVM, so tests use their own keys.
 */
public final class RealmTestSupport {

    private RealmTestSupport() {
    }

    /** Makes sure the database is set up (the application's onCreate has done it already). */
    public static void start() {
        BelsatroSDK.init(RuntimeEnvironment.getApplication());
    }

    /** Lets posted UI work run until done says so, or a few seconds pass. */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
