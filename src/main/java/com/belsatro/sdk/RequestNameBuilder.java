package com.belsatro.sdk;

/**
 * Builds request names from a prefix, a key and a suffix, e.g. "FetchMap[", "abc", "]" gives
 * "FetchMap[abc]". Requests with the same name count as the same ongoing request, so the key
 * keeps requests for different keys apart.
 */
public class RequestNameBuilder {

    /**
     * A null key is written as "null", so it still gives one stable name.
     */
    public static String build(String prefix, String key, String suffix) {
        return new StringBuilder()
                .append(prefix)
                .append(key)
                .append(suffix)
                .toString();
    }

    /**
     * Same as {@link #build(String, String, String)}.
     */
    public static String buildName(String prefix, String key, String suffix) {
        return build(prefix, key, suffix);
    }
}
