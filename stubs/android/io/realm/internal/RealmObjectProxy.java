// Stand-in for Realm Java's RealmObjectProxy, keeping objects in memory: the in-memory store keeps
// plain model objects and generates no proxies, so nothing implements this; models only test for it.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
