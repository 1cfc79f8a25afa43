// Stand-in for Realm Java's RealmObject, keeping objects in memory: the base class of models records
// whether the in-memory store manages this instance and whether it was deleted from it.
package io.realm;

public abstract class RealmObject implements RealmModel {

    /** The store holding this instance, or null while unmanaged. Transient, so Gson skips it. */
    transient RealmStore realm$store;
    /** Set when the instance was deleted from its store. */
    transient boolean realm$deleted;

    public boolean isManaged() {
        return realm$store != null;
    }

    /** Unmanaged objects are always valid; managed ones until deleted. */
    public final boolean isValid() {
        return realm$store == null || !realm$deleted;
    }
}
