package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.analytics.BelsatroAnalyticsData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import com.google.gson.stream.JsonReader;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * RealmObject model for one screen: its style and toolbar, its navigation (bottom bar, menu,
 * top-right button, default item), its ads and analytics.
 */
public class BelsatroScreenData extends RealmObject {

    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    /**
     * Null when the screen has no toolbar.
     */
    @Expose
    @SerializedName("toolbar")
    private BelsatroToolbarData toolbar;

    @Expose
    @SerializedName("bottom_nav")
    private BelsatroNavigationBlockData bottomNav;

    @Expose
    @SerializedName("menu_nav")
    private BelsatroNavigationBlockData menuNav;

    @Expose
    @SerializedName("top_right_button")
    private BelsatroNavigationData topRightButton;

    /**
     * The item opened first. Without one, the first bottom navigation item is opened.
     */
    @Expose
    @SerializedName("default_nav_item")
    private BelsatroNavigationData defaultNavItem;

    @Expose
    @SerializedName("analytics")
    private BelsatroAnalyticsData analytics;

    @Expose
    @SerializedName("ad_top")
    private AdData adTop;

    @Expose
    @SerializedName("ad_bottom")
    private AdData adBottom;

    @Expose
    @SerializedName("ad_over")
    private AdData adOver;

    /**
     * A primitive, so an unset flag reads as false.
     */
    @Expose
    @SerializedName("is_swipe_to_close")
    private boolean isSwipeToClose;

    /**
     * Parse one screen from {@link JsonReader}. The realm is not used.
     *
     * @param realm Realm instance of the running transaction
     * @param reader {@link JsonReader} positioned at the screen object
     * @return the unmanaged screen, or null for an empty payload
     */
    public static BelsatroScreenData readScreenData(Realm realm, JsonReader reader) {
        return BelsatroRealm.getGsonParser().fromJson(reader, BelsatroScreenData.class);
    }

    public String getKey() {
        return key;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public BelsatroToolbarData getToolbar() {
        return toolbar;
    }

    public BelsatroNavigationBlockData getBottomNav() {
        return bottomNav;
    }

    public BelsatroNavigationBlockData getMenuNav() {
        return menuNav;
    }

    public BelsatroNavigationData getTopRightButton() {
        return topRightButton;
    }

    public BelsatroNavigationData getDefaultNavItem() {
        return defaultNavItem;
    }

    public BelsatroAnalyticsData getAnalytics() {
        return analytics;
    }

    public AdData getAdTop() {
        return adTop;
    }

    public AdData getAdBottom() {
        return adBottom;
    }

    public AdData getAdOver() {
        return adOver;
    }

    public boolean isSwipeToClose() {
        return isSwipeToClose;
    }

    /**
     * The setter drops the "is" prefix that the field and getter keep.
     */
    public void setSwipeToClose(boolean swipeToClose) {
        isSwipeToClose = swipeToClose;
    }
}
