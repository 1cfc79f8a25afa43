// Stand-in for Realm Java's Sort, keeping objects in memory: sort order of in-memory RealmQuery
// results.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
