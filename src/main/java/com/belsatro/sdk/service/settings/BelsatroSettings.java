package com.belsatro.sdk.service.settings;

import android.content.Context;

import androidx.annotation.StringRes;

/**
 * The SDK's settings: the application context with its resources, and the stored preferences.
 * {@link #init(Context)} must run first, when the application starts.
 */
public class BelsatroSettings {

    private static Context context;
    private static BelsatroPreferences preferences;

    private BelsatroSettings() {
    }

    /**
     * Keeps the application context of the given context, so no activity is held.
     */
    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        BelsatroSettings.context = appContext != null ? appContext : context;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The string resource, formatted with formatArgs when any are given; without them the text is
     * returned as it is, format specifiers included.
     */
    public static String getString(@StringRes int resId, Object... formatArgs) {
        if (formatArgs == null || formatArgs.length == 0) return context.getString(resId);
        return context.getString(resId, formatArgs);
    }

    /**
     * Picks the singular string when quantity is 1 and the plural one otherwise, then formats it
     * as {@link #getString(int, Object...)} does, e.g. (minute "%d minute", minutes "%d minutes",
     * 5, 5) gives "5 minutes".
     */
    public static String getQuantityString(@StringRes int singularResId, @StringRes int pluralResId, int quantity, Object... formatArgs) {
        return getString(quantity == 1 ? singularResId : pluralResId, formatArgs);
    }

    /**
     * The app's stored key-value settings, created on first use.
     */
    public static synchronized BelsatroPreferences preferences() {
        if (preferences == null) preferences = new BelsatroPreferences(context);
        return preferences;
    }
}
