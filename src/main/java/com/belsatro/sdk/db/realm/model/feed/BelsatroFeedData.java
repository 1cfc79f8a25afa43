package com.belsatro.sdk.db.realm.model.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.analytics.BelsatroAnalyticsData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.sup.BelsatroSUPData;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm model for a feed: its first page of articles, an optional header and footer article, ads,
 * inner navigation and style.
 */
public class BelsatroFeedData extends RealmObject {

    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    /**
     * Space between the feed's articles, in dp.
     */
    @Expose
    @SerializedName("divider_height")
    private int dividerHeight;

    @Expose
    @SerializedName("header")
    private BelsatroArticleData header;

    @Expose
    @SerializedName("footer")
    private BelsatroArticleData footer;

    @Expose
    @SerializedName("ad")
    private AdData ad;

    @Expose
    @SerializedName("inner_navigation")
    private InnerNavigationData innerNavigation;

    /**
     * The first page of articles.
     */
    @Expose
    @SerializedName("page")
    private BelsatroFeedPageData page;

    @Expose
    @SerializedName("analytics")
    private BelsatroAnalyticsData analytics;

    /**
     * The user post setup (SUP) whose posts go to this feed, or null. Stored with the feed, so the
     * feed's post header and the SUP screen find it by its keys.
     */
    @Expose
    @SerializedName("sup")
    private BelsatroSUPData sup;

    /**
     * When the feed last changed, as announced through Firebase; later pages are asked for as of
     * this time. Null when unknown.
     */
    @Expose
    @SerializedName("firebase_data_update")
    private Date firebaseDataUpdate;

    public BelsatroFeedData() {
    }

    public String getKey() {
        return key;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public int getDividerHeight() {
        return dividerHeight;
    }

    public BelsatroArticleData getHeader() {
        return header;
    }

    public BelsatroArticleData getFooter() {
        return footer;
    }

    public AdData getAd() {
        return ad;
    }

    public InnerNavigationData getInnerNavigation() {
        return innerNavigation;
    }

    public BelsatroFeedPageData getPage() {
        return page;
    }

    public BelsatroAnalyticsData getAnalytics() {
        return analytics;
    }

    public Date getFirebaseDataUpdate() {
        return firebaseDataUpdate;
    }
}
