// Stand-in for android-browser-helper's TwaLauncher (com.google.androidbrowserhelper is not
// served). No Trusted Web Activity provider is ever bound here, so every launch takes the fallback,
// as the library does on a device without a TWA-capable browser: the given fallback strategy, or by
// default a Custom Tab of the URL (an ACTION_VIEW intent), after which completionCallback runs.
package com.google.androidbrowserhelper.trusted;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.splashscreens.SplashScreenStrategy;

public class TwaLauncher {

    /** Opens the page some other way when no TWA provider is available. */
    public interface FallbackStrategy {
        void launch(@NonNull Context context, @NonNull TrustedWebActivityIntentBuilder twaBuilder,
                    @Nullable String providerPackage, @Nullable Runnable completionCallback);
    }

    private final Context context;

    public TwaLauncher(@NonNull Context context) {
        this.context = context;
    }

    /**
     * The callback and the splash screen strategy serve a TWA session, which never starts here.
     */
    public void launch(@NonNull TrustedWebActivityIntentBuilder twaBuilder,
                       @NonNull CustomTabsCallback customTabsCallback,
                       @Nullable SplashScreenStrategy splashScreenStrategy,
                       @Nullable Runnable completionCallback,
                       @Nullable FallbackStrategy fallbackStrategy) {
        if (fallbackStrategy != null) {
            fallbackStrategy.launch(context, twaBuilder, null, completionCallback);
            return;
        }
        CustomTabsIntent customTabsIntent = twaBuilder.buildCustomTabsIntent();
        customTabsIntent.launchUrl(context, twaBuilder.getUri());
        if (completionCallback != null) {
            completionCallback.run();
        }
    }
}
