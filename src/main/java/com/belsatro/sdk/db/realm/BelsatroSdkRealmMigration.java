package com.belsatro.sdk.db.realm;

import com.belsatro.sdk.service.log.QLog;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

/**
 * The SDK's migration of a stored realm from version 400 or later to the current
 * {@link BelsatroRealm} version. The schema steps of 400 to 446 are not part of these sources, so
 * it only records the step; a realm that fails to open after it is deleted and created afresh by
 * BelsatroRealm. The in-memory store always starts empty at the current schema, so it never runs
 * there.
 */
public class BelsatroSdkRealmMigration implements RealmMigration {

    private static final String TAG = "BelsatroSdkRealmMigration";

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        QLog.i(TAG, "Realm migration from %d to %d", oldVersion, newVersion);
    }
}
