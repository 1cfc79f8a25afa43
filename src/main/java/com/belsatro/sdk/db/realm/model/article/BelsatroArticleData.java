package com.belsatro.sdk.db.realm.model.article;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for an article: its thumbnail fields (shown in feeds and lists) and its content
 * fields (shown when opened), each with its own style, and an optional navigation for a click on
 * the thumbnail.
 */
public class BelsatroArticleData extends RealmObject {

    @PrimaryKey
    @Expose
    @SerializedName("article_key")
    private String key;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("thumbnail_style")
    private BelsatroStyle thumbnailStyle;

    @Expose
    @SerializedName("thumbnail")
    private RealmList<ArticleFieldData> thumbnail;

    /**
     * Null or empty until the full article has been fetched.
     */
    @Expose
    @SerializedName("content")
    private RealmList<ArticleFieldData> content;

    @Expose
    @SerializedName("navigation")
    private BelsatroNavigationData navigation;

    public BelsatroArticleData() {
    }

    /**
     * Parses an article from the reader, which must be at the start of the article object.
     */
    public static BelsatroArticleData read(JsonReader reader) {
        return BelsatroRealm.getGsonParser().fromJson(reader, BelsatroArticleData.class);
    }

    /**
     * Parses an article from JSON; null gives null.
     */
    public static BelsatroArticleData read(JsonObject json) {
        return BelsatroRealm.getGsonParser().fromJson(json, BelsatroArticleData.class);
    }

    public String getKey() {
        return key;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public BelsatroStyle getThumbnailStyle() {
        return thumbnailStyle;
    }

    public RealmList<ArticleFieldData> getThumbnail() {
        return thumbnail;
    }

    public RealmList<ArticleFieldData> getContent() {
        return content;
    }

    public BelsatroNavigationData getNavigation() {
        return navigation;
    }
}
