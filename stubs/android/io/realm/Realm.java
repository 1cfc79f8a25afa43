// Stand-in for Realm Java's Realm, keeping objects in memory: every instance opened with the same
// configuration shares one RealmStore; writes need a transaction, as in Realm.
package io.realm;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;

public class Realm {

    private static File defaultDirectory;

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.forPath(configuration.getPath());
    }

    /** Records the app's files directory, where configurations place their (never written) files. */
    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        defaultDirectory = context.getFilesDir();
    }

    static synchronized File defaultDirectory() {
        if (defaultDirectory == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return defaultDirectory;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        return new Realm(configuration);
    }

    public String getPath() {
        return configuration.getPath();
    }

    // ---- transactions ----

    /** Waits while another thread holds a write transaction on the same store. */
    public void beginTransaction() {
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction.");
        store.begin();
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) throw new IllegalStateException("Not in a write transaction.");
        inTransaction = false;
        store.commit();
    }

    /** Restores which objects existed when the transaction began (field changes are not undone). */
    public void cancelTransaction() {
        if (!inTransaction) throw new IllegalStateException("Not in a write transaction.");
        inTransaction = false;
        store.cancel();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    // ---- queries and copies ----

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /** Stores a copy of object and of the objects it links to; throws if its primary key is taken. */
    public <E extends RealmModel> E copyToRealm(E object) {
        return store.copyIn(object, false);
    }

    /** Like copyToRealm, but an object whose primary key is stored updates that stored object. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return store.copyIn(object, true);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        if (objects == null) return new ArrayList<>();
        List<E> managed = new ArrayList<>();
        for (E object : objects) managed.add(store.copyIn(object, true));
        return managed;
    }

    /** A detached deep copy of a valid managed object. */
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        List<E> copies = copyFromRealm(Collections.singletonList(realmObject));
        return copies.get(0);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        if (realmObjects == null) throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        List<E> copies = new ArrayList<>();
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        synchronized (store) {
            for (E object : realmObjects) {
                if (!RealmStore.isValidManaged(object)) {
                    throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
                }
                copies.add((E) RealmStore.detach(object, done));
            }
        }
        return copies;
    }
}
