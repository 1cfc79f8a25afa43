package com.belsatro.sdk.service.firebase;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionData;

import java.util.Date;

import io.realm.Realm;

/**
 * Live connection to a convention: listens to "convention/{key}/updated" and, when that time
 * grows, loads the convention again from the backend. The first value is compared with the stored
 * convention's internal update time (when it was last fetched). After the reload the stored update
 * time is cleared, which makes the convention view fetch the time slots again, and then the
 * update listener runs.
 */
public class ConventionFirebaseConnection extends FirebaseConnection {

    private ConventionFirebaseConnection(String key) {
        super("convention", key);
    }

    public static ConventionFirebaseConnection init(String key) {
        return new ConventionFirebaseConnection(key);
    }

    @Override
    protected Date getStoredUpdateTime(Realm realm) {
        BelsatroConventionData convention = findConvention(realm);
        return convention == null ? null : convention.getInternalUpdateTime();
    }

    @Override
    protected void reload() {
        BelsatroSDK.getConvention(key)
                .setUpdateInterval(0)
                .onData(data -> BelsatroRealmHelper.transaction(realm -> {
                            BelsatroConventionData convention = findConvention(realm);
                            if (convention != null) convention.setInternalUpdateTime(null);
                        })
                        .onAfterTransaction(success -> notifyUpdate())
                        .runTransactionAsync())
                .onError((code, message) -> onReloadFailed(code, message))
                .load();
    }

    private BelsatroConventionData findConvention(Realm realm) {
        return realm.where(BelsatroConventionData.class).equalTo("key", key).findFirst();
    }
}
