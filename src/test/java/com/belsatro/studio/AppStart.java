package com.belsatro.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsatro.sdk.activity.BelsatroIntentKeys;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.studio.android.R;
import com.belsatro.studio.splash.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Starts the app as a user does, under Robolectric: SplashActivity from the launcher (or a VIEW
 * intent), the start consent accepted with its yes button, until the splash opens its screens.
 */
public final class AppStart {

    private AppStart() {
    }

    /** A condition waited for; it may do UI work itself. */
    public interface Check {
        boolean done() throws Exception;
    }

    /** The launcher intent of the app, or a VIEW intent for the given belsatro:// URL. */
    public static Intent launchIntent(String url) {
        Intent intent = url == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
    }

    /**
     * Launches the splash and runs it (and the consent screen it opens, if any) until it has
     * finished; returns the screens it started.
     */
    public static List<Intent> start(Intent launchIntent) throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launchIntent).setup();
        List<Intent> started = new ArrayList<>();
        idleUntil(() -> {
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if ("consent".equals(next.getStringExtra(BelsatroIntentKeys.BELSATRO_CONTENT_TYPE))) {
                    acceptConsent(splash.get(), next);
                } else {
                    started.add(next);
                }
            }
            return splash.get().isFinishing();
        }, 30_000);
        splash.pause().stop().destroy();
        return started;
    }

    /** Opens the consent screen, taps its yes button and hands its result back to the splash. */
    private static void acceptConsent(SplashActivity splash, Intent consentIntent) throws Exception {
        ActivityController<BelsatroScreenActivity> consent = Robolectric.buildActivity(BelsatroScreenActivity.class, consentIntent).setup();
        idleUntil(() -> {
            View yes = consent.get().findViewById(R.id.consent_fragment_yes_button);
            return yes != null && yes.isShown() && yes.isEnabled() && ((TextView) yes).getText().length() > 0;
        }, 10_000);
        consent.get().findViewById(R.id.consent_fragment_yes_button).performClick();
        idleUntil(() -> consent.get().isFinishing(), 10_000);
        shadowOf(splash).receiveResult(consentIntent, shadowOf(consent.get()).getResultCode(), shadowOf(consent.get()).getResultIntent());
        consent.pause().stop().destroy();
    }

    /** Opens the screen that a navigation item with this internal URL opens. */
    public static BelsatroScreenActivity open(String url) {
        Intent intent = com.belsatro.sdk.activity.content.OnBelsatroContentClick.internalUrl(url)
                .makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
    }

    /** Waits until the activity shows the text; fails with the texts it shows when it does not. */
    public static void shows(Activity activity, String text) throws Exception {
        idleUntil(() -> shownTexts(activity.getWindow().getDecorView()).contains(text), 15_000);
        List<String> texts = shownTexts(activity.getWindow().getDecorView());
        if (!texts.contains(text)) throw new AssertionError(text + " not in " + texts);
    }

    /**
     * Runs the main looper, moving its clock on in small steps, while background threads (the
     * database, HTTP requests) work, until done says so or realMillis pass.
     */
    public static void idleUntil(Check done, long realMillis) throws Exception {
        long end = System.currentTimeMillis() + realMillis;
        while (!done.done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the texts shown under root have stayed the same for a second. */
    public static void settle(View root) throws Exception {
        String[] last = {""};
        int[] sameFor = {0};
        idleUntil(() -> {
            String now = shownTexts(root).toString();
            sameFor[0] = now.equals(last[0]) ? sameFor[0] + 1 : 0;
            last[0] = now;
            return sameFor[0] >= 20;
        }, 20_000);
    }

    /**
     * Under native graphics: loads Robolectric's native graphics and its JNI class table (through a
     * buffer copy) on this thread before the app's background threads decode bitmaps: when one of
     * them does it first, the lookup of java/nio/FloatBuffer can fail and abort the JVM.
     */
    public static void loadNativeGraphics() {
        Bitmap first = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        first.copyPixelsToBuffer(ByteBuffer.allocate(4));
        first.recycle();
    }

    /** Taps the shown text (the view around it that takes the tap), e.g. the toolbar's Done. */
    public static void tapText(Activity activity, String text) throws Exception {
        List<View> found = new ArrayList<>();
        idleUntil(() -> {
            walk(activity.getWindow().getDecorView(), view -> {
                if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) found.add(view);
            });
            return !found.isEmpty();
        }, 10_000);
        View view = found.get(0);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** Each view of the tree under root, depth first. */
    public static void walk(View root, Consumer<View> visitor) {
        visitor.accept(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i), visitor);
        }
    }

    /** The shown views with the id, in the order of the tree. */
    public static List<View> shownViews(Activity activity, int id) {
        List<View> found = new ArrayList<>();
        walk(activity.getWindow().getDecorView(), view -> {
            if (view.getId() == id && view.isShown()) found.add(view);
        });
        return found;
    }

    /** The texts of the shown TextViews under root. */
    public static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        walk(root, view -> {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        });
        return texts;
    }

    /** The first view of the given type under root, or null. */
    public static <V extends View> V find(View root, Class<V> type) {
        List<V> found = new ArrayList<>();
        walk(root, view -> {
            if (found.isEmpty() && type.isInstance(view)) found.add(type.cast(view));
        });
        return found.isEmpty() ? null : found.get(0);
    }
}
