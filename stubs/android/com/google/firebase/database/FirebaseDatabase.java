// Stand-in for Firebase Realtime Database's FirebaseDatabase, keeping data in memory: one JSON-like
// tree per database URL, shared by every reference to it in this process. Value listeners hear the
// current value when they are added and every later change at or below their location, on the main
// thread, as Firebase delivers them. Nothing is sent to or read from a server.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();
    private static final Gson GSON = new Gson();

    /**
     * Firebase's key order: keys that are integers first, by number, then the others by text.
     */
    private static final Comparator<String> KEY_ORDER = (a, b) -> {
        boolean aIndex = isIndex(a);
        boolean bIndex = isIndex(b);
        if (aIndex && bIndex) return Long.compare(Long.parseLong(a), Long.parseLong(b));
        if (aIndex != bIndex) return aIndex ? -1 : 1;
        return a.compareTo(b);
    };

    /** One value listener on one path. */
    private static final class Registration {
        final String path;
        final ValueEventListener listener;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private final List<Registration> registrations = new ArrayList<>();
    /** Null or a SortedMap; maps are never changed once stored, a write copies the changed branch. */
    private Object root;

    private FirebaseDatabase() {
    }

    /**
     * The database at this URL; the same instance, and so the same data, for every call with it.
     */
    @NonNull
    public static synchronized FirebaseDatabase getInstance(@NonNull String url) {
        FirebaseDatabase database = INSTANCES.get(url);
        if (database == null) {
            database = new FirebaseDatabase();
            INSTANCES.put(url, database);
        }
        return database;
    }

    /**
     * The location at this slash-separated path; "" or "/" is the root.
     */
    @NonNull
    public DatabaseReference getReference(@NonNull String path) {
        return new DatabaseReference(this, join("", path));
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        Registration registration = new Registration(path, listener);
        registrations.add(registration);
        deliver(registration, valueAt(root, path));
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.listener == listener && registration.path.equals(path)) {
                registrations.remove(i);
            }
        }
    }

    /**
     * Applies the writes (path to new value) in order as one change, then tells each listener
     * whose value changed.
     */
    synchronized void write(Map<String, Object> writes) {
        Object oldRoot = root;
        Object newRoot = root;
        for (Map.Entry<String, Object> entry : writes.entrySet()) {
            String path = entry.getKey();
            String[] parts = path.isEmpty() ? new String[0] : path.split("/");
            newRoot = setAt(newRoot, parts, 0, normalize(entry.getValue()));
        }
        root = newRoot;

        for (Registration registration : registrations) {
            Object after = valueAt(newRoot, registration.path);
            if (!Objects.equals(valueAt(oldRoot, registration.path), after)) {
                deliver(registration, after);
            }
        }
    }

    private synchronized boolean isRegistered(Registration registration) {
        return registrations.contains(registration);
    }

    /**
     * Posts the value to the main thread; a listener removed before then hears nothing.
     */
    private void deliver(Registration registration, Object value) {
        String path = registration.path;
        String key = path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
        DataSnapshot snapshot = new DataSnapshot(key, value);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isRegistered(registration)) {
                registration.listener.onDataChange(snapshot);
            }
        });
    }

    /**
     * Appends the slash-separated parts of path to base, dropping empty parts.
     */
    static String join(String base, String path) {
        StringBuilder joined = new StringBuilder(base);
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(part);
        }
        return joined.toString();
    }

    static Object valueAt(Object node, String path) {
        if (path.isEmpty()) return node;
        for (String part : path.split("/")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    /**
     * A copy of node with value at parts[index..]; branches left empty are removed.
     */
    @SuppressWarnings("unchecked")
    private static Object setAt(Object node, String[] parts, int index, Object value) {
        if (index == parts.length) return value;
        TreeMap<String, Object> copy = node instanceof Map
                ? new TreeMap<>((SortedMap<String, Object>) node)
                : new TreeMap<>(KEY_ORDER);
        Object child = setAt(copy.get(parts[index]), parts, index + 1, value);
        if (child == null) {
            copy.remove(parts[index]);
        } else {
            copy.put(parts[index], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /**
     * What Firebase stores of a value: whole numbers as Long, other numbers as Double, maps and
     * lists (index keys) as nodes, empty nodes as nothing; other objects through their Gson form.
     */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            boolean whole = number == Math.rint(number) && Math.abs(number) < 9.0e18;
            return whole ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Map || value instanceof List) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    Object child = normalize(entry.getValue());
                    if (child != null) node.put(String.valueOf(entry.getKey()), child);
                }
            } else {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    Object child = normalize(list.get(i));
                    if (child != null) node.put(String.valueOf(i), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        return normalize(GSON.fromJson(GSON.toJsonTree(value), Object.class));
    }

    private static boolean isIndex(String key) {
        return key.matches("0|-?[1-9][0-9]{0,9}");
    }
}
