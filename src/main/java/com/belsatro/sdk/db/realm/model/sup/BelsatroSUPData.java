package com.belsatro.sdk.db.realm.model.sup;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.feed.TopicData;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a user post (SUP) setup: the article template a post is built from, the feed the
 * posts appear in, and the topic whose followers can be notified.
 */
public class BelsatroSUPData extends RealmObject {

    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    /**
     * Key of the article used as the template of a post.
     */
    @Expose
    @SerializedName("article_key")
    private String articleKey;

    /**
     * Key of the feed the posts go to.
     */
    @Expose
    @SerializedName("feed_key")
    private String feedKey;

    /**
     * Topic to notify of a new post; null when posts send no notification.
     */
    @Expose
    @SerializedName("topic")
    private TopicData topic;

    public BelsatroSUPData() {
    }

    /**
     * The stored setup with the given key, or null when none is stored.
     */
    public static BelsatroSUPData getSup(Realm realm, String key) {
        return realm.where(BelsatroSUPData.class).equalTo("key", key).findFirst();
    }

    /**
     * The stored setup whose posts go to the given feed, or null when there is none.
     */
    public static BelsatroSUPData getSupForFeed(Realm realm, String feedKey) {
        if (feedKey == null) return null;
        return realm.where(BelsatroSUPData.class).equalTo("feedKey", feedKey).findFirst();
    }

    public String getKey() {
        return key;
    }

    public String getArticleKey() {
        return articleKey;
    }

    public TopicData getTopic() {
        return topic;
    }
}
