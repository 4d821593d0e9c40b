// Stand-in for Cloud Firestore (FirebaseFirestore): an in-memory document store shared by the app
// and the functions stand-in, kept for the life of the process. Documents are maps of plain data
// (strings, Long / Double numbers, booleans, dates, maps, lists) keyed by their path
// ("users/uid", "user_mobilekeys/uid/mobilekeys/id"); collections and sub-collections are the
// paths' prefixes. Every call completes at once. Reads and writes need a signed-in user of the
// Auth stand-in, else they fail with PERMISSION_DENIED. The store is local, so enableNetwork /
// disableNetwork change nothing. reset() empties the store (for tests).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    final List<Query.Watch> watches = new CopyOnWriteArrayList<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.documents.clear();
        }
        INSTANCE.watches.clear();
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public Task<Void> enableNetwork() {
        return Tasks.forResult(null);
    }

    public Task<Void> disableNetwork() {
        return Tasks.forResult(null);
    }

    /** The error for a call without a signed-in user, else null. */
    static FirebaseFirestoreException denied() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) return null;
        return new FirebaseFirestoreException("PERMISSION_DENIED: no signed-in user", FirebaseFirestoreException.Code.PERMISSION_DENIED);
    }

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> doc = documents.get(path);
        return doc == null ? null : copy(doc);
    }

    /** The documents directly in a collection, in id order. */
    synchronized List<DocumentSnapshot> list(String collection) {
        String prefix = collection + "/";
        List<DocumentSnapshot> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : documents.subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
            String id = e.getKey().substring(prefix.length());
            if (!id.contains("/")) list.add(new DocumentSnapshot(id, copy(e.getValue())));
        }
        return list;
    }

    /** Replaces (or with null deletes) a document, then tells the collection's listeners. */
    void write(String path, Map<String, Object> data) {
        synchronized (this) {
            if (data == null) documents.remove(path);
            else documents.put(path, copy(data));
        }
        changed(path);
    }

    /** Sets fields by dotted path ("settings.otpLen") in an existing document. */
    void update(String path, Map<String, Object> fields) throws FirebaseFirestoreException {
        synchronized (this) {
            Map<String, Object> doc = documents.get(path);
            if (doc == null) throw new FirebaseFirestoreException("NOT_FOUND: no document " + path, FirebaseFirestoreException.Code.NOT_FOUND);
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                String[] parts = e.getKey().split("\\.");
                Map<String, Object> map = doc;
                for (int i = 0; i < parts.length - 1; i++) {
                    if (!(map.get(parts[i]) instanceof Map)) map.put(parts[i], new HashMap<String, Object>());
                    map = cast(map.get(parts[i]));
                }
                map.put(parts[parts.length - 1], copy(e.getValue()));
            }
        }
        changed(path);
    }

    private void changed(String path) {
        String collection = path.substring(0, path.lastIndexOf('/'));
        for (Query.Watch watch : watches) {
            if (watch.query.path.equals(collection)) watch.fire();
        }
    }

    /** A deep copy in stored form: maps, lists, Long for whole numbers, Double for the others. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        Object v = value;
        if (v instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) map.put(e.getKey(), copy(e.getValue()));
            v = map;
        } else if (v instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) v) list.add(copy(item));
            v = list;
        } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            v = ((Number) v).longValue();
        } else if (v instanceof Float) {
            v = ((Float) v).doubleValue();
        } else if (v instanceof Date) {
            v = new Date(((Date) v).getTime());
        }
        return (T) v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object map) {
        return (Map<String, Object>) map;
    }

    /** A field by dotted path, or null. */
    static Object field(Map<String, Object> doc, String path) {
        Object value = doc;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map)) return null;
            value = cast(value).get(part);
        }
        return value;
    }
}
