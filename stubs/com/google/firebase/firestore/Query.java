// Stand-in for Firestore's Query over one collection of the in-memory store:
// whereGreaterThanOrEqualTo, whereEqualTo, orderBy, limit, get, and snapshot listeners that get
// the result at once and again after each write to the collection. Documents without a filtered
// or ordered field are left out; values of different kinds never match. Without orderBy,
// documents come in id order.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each where, orderBy or limit call returns a new Query, and only one sort field is kept, so a
 * second orderBy replaces the first, where Firestore adds it as a further sort key.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private final List<Object[]> filters;
    private final String order;
    private final Direction direction;
    private final long limit;

    Query(FirebaseFirestore db, String path, List<Object[]> filters, String order, Direction direction, long limit) {
        this.db = db;
        this.path = path;
        this.filters = filters;
        this.order = order;
        this.direction = direction;
        this.limit = limit;
    }

    private Query where(String field, boolean equal, Object value) {
        List<Object[]> list = new ArrayList<>(filters);
        list.add(new Object[]{field, equal, FirebaseFirestore.copy(value)});
        return new Query(db, path, list, order, direction, limit);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, false, value);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, true, value);
    }

    public Query orderBy(String field, Direction direction) {
        return new Query(db, path, filters, field, direction, limit);
    }

    /**
     * Firestore rejects a limit of zero or less with IllegalArgumentException; here zero gives no
     * documents, and a negative limit fails only when the query runs, in subList.
     */
    public Query limit(long limit) {
        return new Query(db, path, filters, order, direction, limit);
    }

    public Task<QuerySnapshot> get() {
        FirebaseFirestoreException denied = FirebaseFirestore.denied();
        return denied != null ? Tasks.forException(denied) : Tasks.forResult(run());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Watch watch = new Watch(this, listener);
        db.watches.add(watch);
        watch.fire();
        return () -> db.watches.remove(watch);
    }

    private QuerySnapshot run() {
        List<DocumentSnapshot> found = new ArrayList<>();
        for (DocumentSnapshot doc : db.list(path)) {
            boolean match = order == null || FirebaseFirestore.field(doc.getData(), order) != null;
            for (Object[] f : filters) {
                Integer c = compare(FirebaseFirestore.field(doc.getData(), (String) f[0]), f[2]);
                match &= c != null && ((Boolean) f[1] ? c == 0 : c >= 0);
            }
            if (match) found.add(doc);
        }
        if (order != null) {
            found.sort((x, y) -> {
                Integer c = compare(FirebaseFirestore.field(x.getData(), order), FirebaseFirestore.field(y.getData(), order));
                return (c == null ? 0 : c) * (direction == Direction.DESCENDING ? -1 : 1);
            });
        }
        return new QuerySnapshot(found.size() > limit ? new ArrayList<>(found.subList(0, (int) limit)) : found);
    }

    /** Compares two stored values of one kind; null when either is missing or the kinds differ. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String && b instanceof String || a instanceof Date && b instanceof Date || a instanceof Boolean && b instanceof Boolean) {
            return ((Comparable) a).compareTo(b);
        }
        return a != null && a.equals(b) ? 0 : null;
    }

    static final class Watch {
        final Query query;
        private final EventListener<QuerySnapshot> listener;

        Watch(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        void fire() {
            FirebaseFirestoreException denied = FirebaseFirestore.denied();
            listener.onEvent(denied == null ? query.run() : null, denied);
        }
    }
}
