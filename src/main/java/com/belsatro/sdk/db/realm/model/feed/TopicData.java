package com.belsatro.sdk.db.realm.model.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a notification topic the user can follow, and whether they follow it.
 */
public class TopicData extends RealmObject {

    @PrimaryKey
    @Expose
    @SerializedName("topic_key")
    private String topicKey;

    /**
     * True when followed, false when unfollowed, null while the user has made no choice yet.
     */
    @Expose
    @SerializedName("is_following")
    private Boolean following;

    public TopicData() {
    }

    /**
     * The stored topic with the given key, or null when none is stored.
     */
    public static TopicData getTopic(Realm realm, String topicKey) {
        return realm.where(TopicData.class).equalTo("topicKey", topicKey).findFirst();
    }

    public String getTopicKey() {
        return topicKey;
    }

    public Boolean isFollowing() {
        return following;
    }

    public void setFollowing(Boolean following) {
        this.following = following;
    }
}
