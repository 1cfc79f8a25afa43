// Stand-in for Firebase Realtime Database's DataSnapshot, keeping data in memory (see
// FirebaseDatabase): the value at one location at one moment.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private static final Gson GSON = new Gson();

    private final String key;
    /** Null, a String, Long, Double, Boolean, or an unmodified SortedMap of child values. */
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /**
     * The last part of the location's path; null for the root.
     */
    @Nullable
    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /**
     * A String, Long, Double, Boolean, a new Map of child values for a node with children, or
     * null when there is no value.
     */
    @Nullable
    public Object getValue() {
        return copy(value);
    }

    /**
     * The value converted to the class: as it is when it already has that type, otherwise through
     * Gson (e.g. a Long to an Integer, a node to a model class).
     */
    @Nullable
    public <T> T getValue(@NonNull Class<T> valueType) {
        Object copy = copy(value);
        if (copy == null) return null;
        if (valueType.isInstance(copy)) return valueType.cast(copy);
        return GSON.fromJson(GSON.toJsonTree(copy), valueType);
    }

    /**
     * The snapshot of a location below this one; it does not exist when nothing is there.
     */
    @NonNull
    public DataSnapshot child(@NonNull String path) {
        String childPath = FirebaseDatabase.join("", path);
        String childKey = childPath.isEmpty() ? key : childPath.substring(childPath.lastIndexOf('/') + 1);
        return new DataSnapshot(childKey, FirebaseDatabase.valueAt(value, childPath));
    }

    /**
     * The direct children in Firebase's key order (integer keys first, by number, then the others
     * by text); none for a leaf value.
     */
    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            copy.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }
}
