package com.belsatro.sdk.db.realm;

import io.realm.RealmConfiguration;

/**
 * Lets the app take over the migration of a stored realm (version 400 or later) before the SDK's
 * own {@link BelsatroSdkRealmMigration} is set. Install it with
 * {@link BelsatroRealm#setMigrationOverride(BelsatroMigrationOverride)} before BelsatroRealm.init.
 */
public interface BelsatroMigrationOverride {

    /**
     * Called on the realm thread while the configuration is built.
     *
     * @param builder    the configuration being built; set a migration (or deleteRealmIfMigrationNeeded) on it
     * @param oldVersion the version stored by the previous start
     * @param newVersion the version this build opens
     * @return true when the migration was handled here, so the SDK's migration is not set
     */
    boolean overrideMigration(RealmConfiguration.Builder builder, int oldVersion, int newVersion);
}
