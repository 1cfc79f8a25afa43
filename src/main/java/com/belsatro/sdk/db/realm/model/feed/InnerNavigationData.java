package com.belsatro.sdk.db.realm.model.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationBlockData;

import io.realm.RealmObject;

/**
 * Realm model for a feed's inner navigation: a row of tabs shown with the feed. It is passed on to
 * InnerNavigationFragment as JSON, read with a Gson that needs @Expose.
 */
public class InnerNavigationData extends RealmObject {

    /**
     * Where the tabs go: "top" or "bottom" give a tabbed pager of their own; any other value shows
     * the tabs as a row inside the feed.
     */
    @Expose
    @SerializedName("location")
    private String location;

    @Expose
    @SerializedName("navigation_block")
    private BelsatroNavigationBlockData navigationBlock;

    /**
     * Whether the row stays pinned at the top of the feed while scrolling.
     */
    @Expose
    @SerializedName("is_sticky")
    private boolean sticky;

    /**
     * Whether the tabbed pager can be swiped.
     */
    @Expose
    @SerializedName("is_swipe_enabled")
    private boolean swipeEnabled;

    public InnerNavigationData() {
    }

    public String getLocation() {
        return location;
    }

    public BelsatroNavigationBlockData getNavigationBlock() {
        return navigationBlock;
    }

    public boolean isSticky() {
        return sticky;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }
}
