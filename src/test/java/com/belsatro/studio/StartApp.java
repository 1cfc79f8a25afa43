package com.belsatro.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.belsatro.backend.BackendServer;
import com.belsatro.sdk.activity.BelsatroIntentKeys;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The start command: {@code mvn -B test -Dtest=StartApp -Dstart=true [-Durl=belsatro://type/key]}.
 * Starts the backend stand-in, launches SplashActivity from the launcher, accepts the start consent
 * with its yes button, shows the start screen, prints its visible views and texts and saves it as
 * target/start/start-screen.png; with -Durl it then opens that content the same way
 * (target/start/content.png). Not part of the normal test run (skipped without -Dstart or -Durl).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp", shadows = {StartApp.PlayServicesOnThisDevice.class, PdfRendererOnThisDevice.class,
        PdfRendererOnThisDevice.Page.class})
public class StartApp {

    /**
     * The device's side of Google Play services: Robolectric's device has none, a phone that runs
     * the app has them. Says they are present, so the map screen loads (on the Maps stand-in).
     */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesOnThisDevice {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * The device's Play Store, which Robolectric's device lacks: app updates are looked up in Play
     * Core's own FakeAppUpdateManager. It reports none unless a test sets updateAvailable. Every
     * test's device has it (src/test/resources/robolectric.properties).
     */
    @Implements(AppUpdateManagerFactory.class)
    public static class PlayStoreOnThisDevice {
        public static boolean updateAvailable;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            FakeAppUpdateManager store = new FakeAppUpdateManager(context);
            if (updateAvailable) store.setUpdateAvailable(2);
            return store;
        }
    }

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url", "");
        Assume.assumeTrue("start with -Dstart=true or -Durl=belsatro://type/key", Boolean.getBoolean("start") || !url.isEmpty());

        AppStart.loadNativeGraphics();

        BackendServer server = new BackendServer().start(BackendServer.DEFAULT_PORT);
        try {
            List<Intent> started = AppStart.start(AppStart.launchIntent(null));
            if (started.isEmpty()) throw new AssertionError("the splash opened no screen");
            show(started.get(0), "start-screen");

            if (!url.isEmpty()) {
                // Opened as a navigation item with this internal URL opens it, query parameters included.
                Intent content = new OnBelsatroContentClick().setInternalUrl(url).makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
                if (content == null) throw new AssertionError("nothing to open for " + url);
                show(content, "content");
            }
        } finally {
            server.stop();
        }
    }

    /** Shows the screen of the intent until its views settle, prints it and saves it as a PNG. */
    private static void show(Intent intent, String name) throws Exception {
        Activity activity = Robolectric.buildActivity(intentClass(intent), intent).setup().get();
        View root = activity.getWindow().getDecorView();
        String[] last = {""};
        int[] sameFor = {0};
        AppStart.idleUntil(() -> {
            String now = describe(root);
            sameFor[0] = now.equals(last[0]) ? sameFor[0] + 1 : 0;
            last[0] = now;
            return sameFor[0] >= 40;
        }, 20_000);
        Intent opened = activity.isFinishing() ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() : null;
        if (opened != null) {
            // A screen that only opens others (a link's loader) is followed to the screen it opened on top.
            show(opened, name);
            return;
        }

        System.out.println("\n==== " + name + ": " + activity.getClass().getSimpleName() + " "
                + intent.getStringExtra(BelsatroIntentKeys.BELSATRO_CONTENT_TYPE) + " " + intent.getExtras());
        System.out.println("---- texts: " + AppStart.shownTexts(root));
        System.out.println("---- views:\n" + describe(root));

        File png = new File("target/start/" + name + ".png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- saved " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> intentClass(Intent intent) throws ClassNotFoundException {
        return intent.getComponent() == null ? BelsatroScreenActivity.class
                : (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** The shown views under root, one a line, indented by depth: type, id, bounds and text. */
    private static String describe(View root) {
        StringBuilder out = new StringBuilder();
        describe(root, 0, out);
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) return;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if ((view.getId() & 0xff000000) != 0) { // a resource id
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException ignored) {
                // not in the app's resources
            }
        }
        out.append(" [").append(at[0]).append(',').append(at[1]).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText().toString().replace('\n', ' ')).append('"');
        }
        out.append('\n');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), depth + 1, out);
        }
    }
}
