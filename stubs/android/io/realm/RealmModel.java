// Stand-in for Realm Java's RealmModel, keeping objects in memory: the marker interface of classes
// kept in the in-memory store.
package io.realm;

public interface RealmModel {
}
