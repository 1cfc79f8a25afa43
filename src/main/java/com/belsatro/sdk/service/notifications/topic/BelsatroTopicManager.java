package com.belsatro.sdk.service.notifications.topic;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.CTextUtils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

/**
 * Follows and unfollows push topics: the device is subscribed to (or unsubscribed from) the
 * Firebase Messaging topic named by the topic key, and once Firebase has done so the choice is
 * stored in Realm as the TopicData of that key (isFollowing true or false). A failed
 * subscription stores nothing, so the topic keeps its earlier state.
 */
public class BelsatroTopicManager {

    private static final String TAG = "C-TopicManager";

    private BelsatroTopicManager() {
    }

    public static void followTopic(String topicKey) {
        setFollowing(topicKey, true);
    }

    public static void unfollowTopic(String topicKey) {
        setFollowing(topicKey, false);
    }

    private static void setFollowing(String topicKey, boolean follow) {
        if (CTextUtils.isEmpty(topicKey)) return;
        final Task<Void> task;
        try {
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            task = follow ? messaging.subscribeToTopic(topicKey) : messaging.unsubscribeFromTopic(topicKey);
        } catch (IllegalArgumentException e) {
            QLog.w(e, TAG, "Topic name not accepted: %s", topicKey);
            return;
        }
        task.addOnCompleteListener(result -> {
            if (!result.isSuccessful()) {
                QLog.w(result.getException(), TAG, "%s topic[%s] failed", follow ? "Follow" : "Unfollow", topicKey);
                return;
            }
            QLog.d(TAG, "%s topic[%s]", follow ? "Followed" : "Unfollowed", topicKey);
            saveTopic(topicKey, follow);
        });
    }

    private static void saveTopic(String topicKey, boolean following) {
        // TopicData has no setter for its key, so the row is made the way the backend's JSON
        // makes it.
        JsonObject json = new JsonObject();
        json.addProperty("topic_key", topicKey);
        json.addProperty("is_following", following);
        final TopicData topic = BelsatroRealm.getGsonParser().fromJson(json, TopicData.class);
        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(topic);
        }).runTransactionAsync();
    }
}
