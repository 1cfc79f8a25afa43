// Stand-in for Realm Java's Case, keeping objects in memory: string comparison mode of in-memory
// RealmQuery conditions.
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
