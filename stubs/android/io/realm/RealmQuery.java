// Stand-in for Realm Java's RealmQuery, keeping objects in memory: queries run over the in-memory
// store. Conditions are AND-ed, or() starts an alternative (AND binds tighter), beginGroup() and
// endGroup() bracket. Field names are the model's Java field names, optionally dotted paths through
// linked objects; along a RealmList or RealmSet a condition holds when any element matches.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Each condition is added as a predicate on the innermost open group, which is a list of AND-ed
 * lists joined by OR. findAll, findFirst and count then close this into one matcher, test every
 * object of the class in the store while holding its lock, and sort by the chosen path when one is
 * set.
 */
public class RealmQuery<E extends RealmModel> {

    private final RealmStore store;
    private final Class<E> clazz;
    /** Open groups, innermost first; each is a list of alternatives, each a list of AND-ed conditions. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private String sortField;
    private Sort sortOrder;

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
        groups.push(newGroup());
    }

    // ---- conditions ----

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> RealmStore.same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Byte value) {
        return add(fieldName, v -> RealmStore.same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Short value) {
        return add(fieldName, v -> RealmStore.same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> RealmStore.same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, v -> RealmStore.same(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return add(fieldName, v -> {
            for (String value : values) if (RealmStore.same(v, value)) return true;
            return false;
        });
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        if (value == null) throw new IllegalArgumentException("Non-null 'value' required for contains()");
        // Lowercasing with Locale.ROOT folds case across all of Unicode, whereas Realm's
        // case-insensitive matching only works for Latin-1 characters.
        String needle = casing == Case.INSENSITIVE ? value.toLowerCase(Locale.ROOT) : value;
        return add(fieldName, v -> v instanceof String
                && (casing == Case.INSENSITIVE ? ((String) v).toLowerCase(Locale.ROOT) : (String) v).contains(needle));
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return add(fieldName, v -> v != null && value != null && RealmStore.compare(v, value) > 0);
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, v -> v == null);
    }

    // ---- grouping ----

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) throw new IllegalStateException("endGroup() without a matching beginGroup()");
        Predicate<Object> group = matcher(groups.pop());
        current().add(group);
        return this;
    }

    // ---- sorting and results ----

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        validate(fieldName);
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    public RealmResults<E> findAll() {
        // The matches are copied into a fixed RealmResults, so later writes to the store do not
        // show in it, unlike Realm's results, which are live and update as the data changes.
        return new RealmResults<>(store, run());
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return run().size();
    }

    @SuppressWarnings("unchecked")
    private List<E> run() {
        if (groups.size() != 1) throw new IllegalStateException("A group was begun but not ended");
        Predicate<Object> matcher = matcher(groups.peek());
        List<E> found = new ArrayList<>();
        synchronized (store) {
            for (RealmModel o : store.all(clazz)) if (matcher.test(o)) found.add((E) o);
            if (sortField != null) {
                String[] path = sortField.split("\\.");
                found.sort((a, b) -> {
                    int c = RealmStore.compare(first(a, path), first(b, path));
                    return sortOrder == Sort.DESCENDING ? -c : c;
                });
            }
        }
        return found;
    }

    // ---- helpers ----

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    private List<Predicate<Object>> current() {
        List<List<Predicate<Object>>> group = groups.peek();
        return group.get(group.size() - 1);
    }

    private static Predicate<Object> matcher(List<List<Predicate<Object>>> alternatives) {
        return o -> {
            for (List<Predicate<Object>> all : alternatives) {
                if (all.isEmpty() && alternatives.size() > 1) continue; // a dangling or() adds nothing
                boolean match = true;
                for (Predicate<Object> p : all) match = match && p.test(o);
                if (match) return true;
            }
            return false;
        };
    }

    /** Adds a condition that holds when any value reached through the field path satisfies test. */
    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        String[] path = validate(fieldName);
        current().add(o -> {
            List<Object> values = new ArrayList<>();
            collect(o, path, 0, values);
            for (Object v : values) if (test.test(v)) return true;
            return false;
        });
        return this;
    }

    /** Checks that every step of the path names a field, as Realm does when the query is built. */
    private String[] validate(String fieldName) {
        if (fieldName == null || fieldName.isEmpty()) throw new IllegalArgumentException("Non-empty field name required.");
        String[] path = fieldName.split("\\.");
        Class<?> type = clazz;
        for (String step : path) {
            Field f = type == null ? null : RealmStore.field(type, step);
            if (f == null) throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
            type = f.getType();
            if (Collection.class.isAssignableFrom(type)) {
                Type element = f.getGenericType() instanceof ParameterizedType
                        ? ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0] : null;
                type = element instanceof Class ? (Class<?>) element : null;
            }
        }
        return path;
    }

    private static void collect(Object o, String[] path, int step, List<Object> out) {
        if (o instanceof Collection) {
            for (Object e : (Collection<?>) o) collect(e, path, step, out);
        } else if (step == path.length || o == null) {
            out.add(o);
        } else {
            collect(RealmStore.get(o, RealmStore.field(o.getClass(), path[step])), path, step + 1, out);
        }
    }

    private static Object first(Object o, String[] path) {
        List<Object> values = new ArrayList<>();
        collect(o, path, 0, values);
        return values.isEmpty() ? null : values.get(0);
    }
}
