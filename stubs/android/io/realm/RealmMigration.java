// Stand-in for Realm Java's RealmMigration, keeping objects in memory: accepted by the
// configuration but never run, because the in-memory store always starts empty at the current schema.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
