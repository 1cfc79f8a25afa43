// Stand-in for Realm Java's DynamicRealm, keeping objects in memory: named only by RealmMigration.
// The in-memory store starts empty on every run, so no migration runs and no instance is created.
package io.realm;

public final class DynamicRealm {
    private DynamicRealm() {
    }
}
