package com.belsatro.sdk.service.analytics;

/**
 * Entry point of analytics events:
 * <pre>
 * BelsatroAnalytic.event("contest").setAction("open", "close").addData("key", key)
 *         .startObservingLifecycle(fragment);
 * BelsatroAnalytic.event("web").setAction("open").addData("url", url).log();
 * </pre>
 */
public final class BelsatroAnalytic {

    private BelsatroAnalytic() {
    }

    /**
     * A new event named name (e.g. "app", "article", "contest", "shop", "video").
     */
    public static CABuilder event(String name) {
        return new CABuilder(name);
    }
}
