// Stand-in for Firebase Realtime Database's DatabaseReference, keeping data in memory (see
// FirebaseDatabase): a location in the tree, by slash path, that can be read, written and listened to.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    /**
     * The last part of the path; null for the root.
     */
    @Nullable
    public String getKey() {
        if (path.isEmpty()) return null;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A reference to a location below this one; pathString may hold several slash-separated parts.
     */
    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.join(path, pathString));
    }

    /**
     * Replaces the value here. Null or an empty map removes it. Numbers are kept as Long, or as
     * Double when they have a fraction; maps and lists become child nodes. The returned task is
     * already complete: there is no server to wait for.
     */
    @NonNull
    public Task<Void> setValue(@Nullable Object value) {
        Map<String, Object> write = new LinkedHashMap<>();
        write.put(path, value);
        database.write(write);
        return Tasks.forResult(null);
    }

    /**
     * Writes several children at once; keys are paths relative to this location. Listeners hear
     * one change for the whole update.
     */
    @NonNull
    public Task<Void> updateChildren(@NonNull Map<String, Object> update) {
        Map<String, Object> write = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            write.put(FirebaseDatabase.join(path, entry.getKey()), entry.getValue());
        }
        database.write(write);
        return Tasks.forResult(null);
    }
}
