package com.belsatro.sdk.util;

/**
 * The toolbar's up button does what the back button does: a screen that handles back (closing a
 * sheet, popping an inner page, blocking back) handles up the same way, and only when it does not
 * does the activity navigate up.
 */
public final class UpClickHelper {

    private UpClickHelper() {
    }

    /**
     * @return the listener's back handling: true when up was handled there
     */
    public static boolean handleUpClick(OnBackListener listener) {
        return listener != null && listener.onBackPressed();
    }

    /**
     * Same as {@link #handleUpClick(OnBackListener)}.
     */
    public static boolean onUpClick(OnBackListener listener) {
        return handleUpClick(listener);
    }

    /**
     * Same as {@link #handleUpClick(OnBackListener)}.
     */
    public static boolean defaultOnUpClick(OnBackListener listener) {
        return handleUpClick(listener);
    }
}
