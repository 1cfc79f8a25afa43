package com.belsatro.sdk.util.engine;

/**
 * Entry point to the SDK's helper engines.
 */
public class BelsatroUtil {

    private static final TimeUtilEngine time = new TimeUtilEngine();

    private BelsatroUtil() {
    }

    /**
     * Time display, parsing and elapsed-time checks; one shared, stateless instance.
     */
    public static TimeUtilEngine time() {
        return time;
    }
}
