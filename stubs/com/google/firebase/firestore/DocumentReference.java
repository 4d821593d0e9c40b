// Stand-in for Firestore's DocumentReference on the in-memory store: get, set (a map or an
// object mapped by CustomClassMapper), update of existing fields by dotted path (NOT_FOUND when
// the document is missing), delete, and sub-collections.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.util.CustomClassMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Field names and values for update are read in pairs, and a last name with no value after it is
 * dropped here, where Firestore throws IllegalArgumentException when the count is odd.
 */
public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(db, path + "/" + name);
    }

    public Task<DocumentSnapshot> get() {
        FirebaseFirestoreException denied = FirebaseFirestore.denied();
        return denied != null ? Tasks.forException(denied) : Tasks.forResult(new DocumentSnapshot(getId(), db.read(path)));
    }

    public Task<Void> set(Object data) {
        FirebaseFirestoreException denied = FirebaseFirestore.denied();
        if (denied != null) return Tasks.forException(denied);
        Object plain = CustomClassMapper.convertToPlainJavaTypes(data);
        // Data that does not convert to a map gives a failed INVALID_ARGUMENT task here, where
        // Firestore's set throws IllegalArgumentException at once.
        if (!(plain instanceof Map)) {
            return Tasks.forException(new FirebaseFirestoreException("INVALID_ARGUMENT: a document is a map", FirebaseFirestoreException.Code.INVALID_ARGUMENT));
        }
        db.write(path, FirebaseFirestore.cast(plain));
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        FirebaseFirestoreException denied = FirebaseFirestore.denied();
        if (denied != null) return Tasks.forException(denied);
        Map<String, Object> fields = new HashMap<>();
        fields.put(field, CustomClassMapper.convertToPlainJavaTypes(value));
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            fields.put((String) moreFieldsAndValues[i], CustomClassMapper.convertToPlainJavaTypes(moreFieldsAndValues[i + 1]));
        }
        try {
            db.update(path, fields);
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> delete() {
        FirebaseFirestoreException denied = FirebaseFirestore.denied();
        if (denied != null) return Tasks.forException(denied);
        db.write(path, null);
        return Tasks.forResult(null);
    }
}
