/*
 * Describes a follow button: an icon and a text for the follow state and for the unfollow state, a
 * style, and the key of the topic the button acts on. Both static readers turn a Gson JsonElement
 * into a new instance through BelsatroRealm's shared Gson parser. The returned object is not yet
 * attached to any Realm. The remaining accessors only read or replace fields.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.BelsatroRealm;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.google.gson.JsonElement;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * RealmObject model for follow button configuration.
 */
public class BelsatroFollowData extends RealmObject {

    @Expose
    @SerializedName("follow_icon")
    private BelsatroImageData followIcon;
    @Expose
    @SerializedName("unfollow_icon")
    private BelsatroImageData unfollowIcon;
    @Expose
    @SerializedName("follow_text")
    private String followText;
    @Expose
    @SerializedName("unfollow_text")
    private String unfollowText;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    /**
     * A plain string key, not a link to a stored topic object.
     */
    @Expose
    @SerializedName("topic_key")
    private String topicKey;

    public BelsatroFollowData() {
    }

    /**
     * Parse follow data from JSON.
     *
     * @param element JSON to parse
     * @return BelsatroFollowData
     */
    public static BelsatroFollowData readData(JsonElement element) {
        // Gson maps JSON keys through the @SerializedName values above, and keys not listed are
        // skipped. For example, {"follow_text":"Follow","extra":1} sets followText to "Follow" and
        // leaves every other field null.
        return BelsatroRealm.getGsonParser().fromJson(element, BelsatroFollowData.class);
    }

    /**
     * Read follow data from JSON. The realm is not used.
     *
     * @param realm Realm instance
     * @param elem JSON to parse
     * @return BelsatroFollowData
     */
    public static BelsatroFollowData readFollow(Realm realm, JsonElement elem) {
        // Gives the same result as readData for the same element, so the two readers can be used
        // interchangeably.
        return BelsatroRealm.getGsonParser().fromJson(elem, BelsatroFollowData.class);
    }

    public BelsatroImageData getFollowIcon() {
        return followIcon;
    }

    public String getFollowText() {
        return followText;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public String getTopicKey() {
        return topicKey;
    }

    public BelsatroImageData getUnfollowIcon() {
        return unfollowIcon;
    }

    public String getUnfollowText() {
        return unfollowText;
    }

    public void setFollowIcon(BelsatroImageData followIcon) {
        this.followIcon = followIcon;
    }

    public void setFollowText(String followText) {
        this.followText = followText;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public void setTopicKey(String topicKey) {
        this.topicKey = topicKey;
    }

    public void setUnfollowIcon(BelsatroImageData unfollowIcon) {
        this.unfollowIcon = unfollowIcon;
    }

    public void setUnfollowText(String unfollowText) {
        this.unfollowText = unfollowText;
    }
}
