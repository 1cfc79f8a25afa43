// Part of the stand-in for Realm Java, keeping objects in memory (Realm has no class of this name):
// the in-memory store shared by every Realm opened with the same configuration. It keeps managed
// model objects per class, copies objects in and out reflectively, and serialises writers the way
// Realm's write transactions do.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps one store per path in a static map. copyIn matches objects by primary key and copies their
 * graph into managed instances, and queries read copies of the per-class lists. A write
 * transaction is the reentrant write lock together with a snapshot of those lists.
 */
final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    /** Stored objects per model class, in insertion order. Guarded by this. */
    private Map<Class<?>, List<RealmModel>> tables = new HashMap<>();
    /** Which objects existed when the current write transaction began. */
    private Map<Class<?>, List<RealmModel>> snapshot;
    private final ReentrantLock writeLock = new ReentrantLock();

    static synchronized RealmStore forPath(String path) {
        return STORES.computeIfAbsent(path, p -> new RealmStore());
    }

    // ---- transactions ----

    void begin() {
        // ReentrantLock lets the thread that already holds it lock again, so a nested begin passes
        // and replaces the snapshot, whereas Realm refuses to begin a write transaction inside
        // another; each extra begin also needs its own commit or cancel before other threads can
        // write.
        writeLock.lock(); // waits while another thread writes, as Realm does
        synchronized (this) {
            snapshot = copyOf(tables);
        }
    }

    void commit() {
        synchronized (this) {
            snapshot = null;
        }
        writeLock.unlock();
    }

    /** Restores which objects existed at begin: objects added since become invalid, deleted ones return. */
    void cancel() {
        synchronized (this) {
            Set<Object> before = Collections.newSetFromMap(new IdentityHashMap<>());
            for (List<RealmModel> objects : snapshot.values()) before.addAll(objects);
            for (List<RealmModel> objects : tables.values()) {
                for (RealmModel o : objects) if (!before.contains(o)) markDeleted(o, true);
            }
            for (Object o : before) markDeleted(o, false);
            // Only the per-class lists of objects are put back; values written into fields of
            // managed objects during the transaction stay as they are, whereas Realm's cancel
            // rolls back every change made in the transaction.
            tables = snapshot;
            snapshot = null;
        }
        writeLock.unlock();
    }

    void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ---- reading ----

    synchronized List<RealmModel> all(Class<?> clazz) {
        return new ArrayList<>(table(clazz));
    }

    private List<RealmModel> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    // ---- writing ----

    /** Copies an object graph in; returns the managed instance standing for object. */
    @SuppressWarnings("unchecked")
    synchronized <E extends RealmModel> E copyIn(E object, boolean update) {
        checkInTransaction();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        if (update && primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return (E) attach(object, update, true, new IdentityHashMap<>());
    }

    private Object attach(Object src, boolean update, boolean topLevel, Map<Object, Object> done) {
        Object known = done.get(src);
        if (known != null) return known;
        Class<?> clazz = src.getClass();
        if (storeOf(src) == this) {
            if (((RealmObject) src).realm$deleted) throw new IllegalArgumentException("Object is no longer valid.");
            // Already managed: store whatever was linked to it since.
            done.put(src, src);
            for (Field f : fields(clazz)) set(src, f, attachValue(get(src, f), update, done));
            return src;
        }
        Field pk = primaryKey(clazz);
        Object target = null;
        if (pk != null) {
            Object key = get(src, pk);
            for (RealmModel o : table(clazz)) {
                if (same(get(o, pk), key)) {
                    target = o;
                    break;
                }
            }
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + key + " in " + clazz.getSimpleName());
            }
        }
        if (target == null) {
            target = newInstance(clazz);
            if (target instanceof RealmObject) ((RealmObject) target).realm$store = this;
            // Objects with a primary key get their own row; others stay embedded in their parent.
            if (pk != null || topLevel) table(clazz).add((RealmModel) target);
        }
        done.put(src, target);
        for (Field f : fields(clazz)) set(target, f, attachValue(get(src, f), update, done));
        return target;
    }

    private Object attachValue(Object value, boolean update, Map<Object, Object> done) {
        if (value instanceof RealmModel) return attach(value, update, false, done);
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object e : (RealmList<?>) value) list.add(e instanceof RealmModel ? attach(e, update, false, done) : e);
            return list;
        }
        if (value instanceof RealmSet) {
            RealmSet<Object> set = new RealmSet<>();
            for (Object e : (RealmSet<?>) value) set.add(e instanceof RealmModel ? attach(e, update, false, done) : e);
            return set;
        }
        return value;
    }

    synchronized void delete(RealmModel object) {
        checkInTransaction();
        List<RealmModel> objects = table(object.getClass());
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) == object) {
                objects.remove(i);
                break;
            }
        }
        markDeleted(object, true);
    }

    // ---- copying out ----

    /** A detached deep copy: linked objects, lists and sets are copied too; shared and cyclic links are kept. */
    static Object detach(Object value, Map<Object, Object> done) {
        if (value instanceof RealmModel) {
            Object known = done.get(value);
            if (known != null) return known;
            Object copy = newInstance(value.getClass());
            done.put(value, copy);
            for (Field f : fields(value.getClass())) set(copy, f, detach(get(value, f), done));
            return copy;
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object e : (RealmList<?>) value) list.add(detach(e, done));
            return list;
        }
        if (value instanceof RealmSet) {
            RealmSet<Object> set = new RealmSet<>();
            for (Object e : (RealmSet<?>) value) set.add(detach(e, done));
            return set;
        }
        return value;
    }

    // ---- object state and reflection ----

    static RealmStore storeOf(Object o) {
        return o instanceof RealmObject ? ((RealmObject) o).realm$store : null;
    }

    static boolean isValidManaged(Object o) {
        return storeOf(o) != null && !((RealmObject) o).realm$deleted;
    }

    private static void markDeleted(Object o, boolean deleted) {
        if (o instanceof RealmObject) ((RealmObject) o).realm$deleted = deleted;
    }

    /** The persisted fields: declared, non-static, non-transient, up to RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> result = new ArrayList<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    result.add(f);
                }
            }
            return Collections.unmodifiableList(result);
        });
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) if (f.getName().equals(name)) return f;
        return null;
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static Object get(Object o, Field f) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object o, Field f, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create " + clazz.getName() + " through its no-argument constructor", e);
        }
    }

    private static Map<Class<?>, List<RealmModel>> copyOf(Map<Class<?>, List<RealmModel>> tables) {
        Map<Class<?>, List<RealmModel>> copy = new HashMap<>();
        for (Map.Entry<Class<?>, List<RealmModel>> e : tables.entrySet()) copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        return copy;
    }

    // ---- value comparison, shared with RealmQuery ----

    private static boolean integral(Object n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    /** Equality where numbers of different boxed types compare by value. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return Objects.equals(a, b);
    }

    /** Natural order with null first; numbers of different boxed types compare by value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        if (a instanceof Number && b instanceof Number) {
            if (integral(a) && integral(b)) return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
