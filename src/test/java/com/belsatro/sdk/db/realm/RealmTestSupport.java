package com.belsatro.sdk.db.realm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.BelsatroSdkHelper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app's database: the application (StudioApplication) sets it up through BelsatroSDK.init in
 * its onCreate; BelsatroRealm opens once per test JVM, so tests use their own keys.
 */
public final class RealmTestSupport {

    private RealmTestSupport() {
    }

    /**
     * Makes sure the database is set up (the application's onCreate has done it already), and
     * starts the loaders without fetches in progress, as a new process does: a fetch that an
     * earlier test left running posts its end to that test's main looper, which Robolectric resets
     * at the test's end, so the loads of this test that joined it would wait forever.
     */
    public static void start() {
        BelsatroSDK.init(RuntimeEnvironment.getApplication());
        try {
            Field ongoingFetches = BelsatroSdkHelper.class.getDeclaredField("ongoingFetches");
            ongoingFetches.setAccessible(true);
            ((Map<?, ?>) ongoingFetches.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A server date (as JSON string literal) offsetMs from now, e.g. for a contest's start or end. */
    public static String at(long offsetMs) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return "\"" + format.format(new java.util.Date(System.currentTimeMillis() + offsetMs)) + "\"";
    }

    /** Lets posted UI work run until done says so, or a few seconds pass. */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
