package com.belsatro.sdk.service.firebase;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedData;

import java.util.Date;

import io.realm.Realm;

/**
 * Live connection to a feed: listens to "feed/{key}/updated" and, when that time grows, loads the
 * feed again from the backend and then runs the update listener. The first value is compared
 * with the stored feed's firebase_data_update, so a feed changed since it was stored reloads at
 * once.
 */
public class FeedFirebaseConnection extends FirebaseConnection {

    private FeedFirebaseConnection(String key) {
        super("feed", key);
    }

    public static FeedFirebaseConnection init(String key) {
        return new FeedFirebaseConnection(key);
    }

    @Override
    protected Date getStoredUpdateTime(Realm realm) {
        BelsatroFeedData feed = realm.where(BelsatroFeedData.class).equalTo("key", key).findFirst();
        return feed == null ? null : feed.getFirebaseDataUpdate();
    }

    @Override
    protected void reload() {
        BelsatroSDK.getFeed(key)
                .setUpdateInterval(0)
                .onData(data -> notifyUpdate())
                .onError((code, message) -> onReloadFailed(code, message))
                .load();
    }
}
