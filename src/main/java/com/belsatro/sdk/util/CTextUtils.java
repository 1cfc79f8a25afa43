package com.belsatro.sdk.util;

/**
 * Plain Java text checks, usable off the UI thread and outside Android.
 */
public class CTextUtils {

    /**
     * True for null or a zero-length value. A blank value such as " " is not empty; see
     * {@link #isWhitespaceString(String)}.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Null-safe equality: two nulls are the same, a null and a value are not.
     */
    public static boolean isSame(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    /**
     * True when the value holds nothing but whitespace, e.g. " \t\n" or a no-break space. Null and
     * "" hold no visible character either, so they also give true.
     */
    public static boolean isWhitespaceString(String str) {
        if (str == null) {
            return true;
        }

        for (int i = 0; i < str.length(); ) {
            int codePoint = str.codePointAt(i);
            if (!Character.isWhitespace(codePoint) && !Character.isSpaceChar(codePoint)) {
                return false;
            }
            i += Character.charCount(codePoint);
        }
        return true;
    }
}
