// Stand-in for Realm Java's RealmSet, keeping objects in memory: a plain insertion-ordered set; the
// in-memory store copies its elements.
package io.realm;

import java.util.LinkedHashSet;

public class RealmSet<E> extends LinkedHashSet<E> {

    private static final long serialVersionUID = 1L;

    public RealmSet() {
    }
}
