// Stand-in for Firebase Realtime Database's Query, keeping data in memory (see FirebaseDatabase):
// value listeners on one location of the tree.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public class Query {

    final FirebaseDatabase database;
    /** Slash-separated path from the root, without leading or trailing slash; "" is the root. */
    final String path;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * The listener hears the current value soon after, and then every change of the value at
     * this location (including changes below it), always on the main thread.
     */
    @NonNull
    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    /**
     * The listener hears nothing more from this location, not even events already queued.
     */
    public void removeEventListener(@NonNull ValueEventListener listener) {
        database.removeListener(path, listener);
    }
}
