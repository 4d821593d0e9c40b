// Stand-in for io.realm.Realm: a small object store kept as JSON in a file under the app's files
// dir (from Realm.init), so stored objects outlive the app process. Each instance reads the file;
// the objects its queries return are its own, and a commit writes all of them back. The fields
// kept are those of each RealmObject subclass (String, boolean, int, long, double).
package io.realm;

import android.content.Context;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Realm implements Closeable {
    private static final Object LOCK = new Object();
    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private final JSONObject classes;
    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private boolean inTransaction;

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        synchronized (LOCK) {
            filesDir = context.getFilesDir();
            if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    static File filesDir() {
        synchronized (LOCK) {
            if (filesDir == null) throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            return filesDir;
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        synchronized (LOCK) {
            defaultConfiguration = configuration;
        }
    }

    /**
     * Each call builds a new instance that rereads the file, unlike Realm, which hands back the
     * thread's open instance; objects loaded by one instance are not seen by another.
     */
    public static Realm getDefaultInstance() {
        synchronized (LOCK) {
            if (defaultConfiguration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            return new Realm(defaultConfiguration);
        }
    }

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        try {
            JSONObject root = configuration.file.exists()
                    ? new JSONObject(new String(Files.readAllBytes(configuration.file.toPath()), StandardCharsets.UTF_8))
                    : new JSONObject().put("version", configuration.version).put("classes", new JSONObject());
            classes = root.getJSONObject("classes");
            long version = root.getLong("version");
            // Realm throws when the version rises with no migration, and when the stored version
            // is higher than the configured one; here a missing migration just stores the new
            // version, and a higher stored version is left as it is.
            if (version < configuration.version) {
                if (configuration.migration != null) {
                    configuration.migration.migrate(new DynamicRealm(classes), version, configuration.version);
                }
                write();
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("Cannot read " + configuration.file, e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(this, type);
    }

    /** copyFromRealm(objects): unmanaged copies. */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(copy(object));
        return copies;
    }

    /** Stores copies of the objects (inside a transaction). */
    public void insert(Collection<? extends RealmObject> objects) {
        checkInTransaction();
        for (RealmObject object : objects) rows(object.getClass()).add(copy(object));
    }

    /** Commits what the transaction did, or drops it when it throws. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (inTransaction) cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    public void beginTransaction() {
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction");
        inTransaction = true;
    }

    /**
     * Writes back every object this instance has loaded, so field changes made outside a
     * transaction are stored too, where Realm rejects such changes when they are made.
     */
    public void commitTransaction() {
        checkInTransaction();
        try {
            for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
                JSONArray rows = new JSONArray();
                for (RealmObject object : table.getValue()) {
                    JSONObject row = new JSONObject();
                    for (Field field : fields(table.getKey())) {
                        Object value = field.get(object);
                        row.put(field.getName(), value == null ? JSONObject.NULL : value);
                    }
                    rows.put(row);
                }
                classes.put(table.getKey().getSimpleName(), rows);
            }
            write();
        } catch (JSONException | IOException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot write " + configuration.file, e);
        } finally {
            inTransaction = false;
        }
    }

    /**
     * Only forgets the loaded objects: ones already handed out keep their changed values, unlike
     * Realm, which rolls them back.
     */
    public void cancelTransaction() {
        checkInTransaction();
        tables.clear();
        inTransaction = false;
    }

    @Override
    public void close() {
        tables.clear();
    }

    void checkInTransaction() {
        if (!inTransaction) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    void remove(RealmObject object) {
        Iterator<RealmObject> it = rows(object.getClass()).iterator();
        while (it.hasNext()) {
            if (it.next() == object) it.remove();
        }
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> table(Class<E> type) {
        return (List<E>) rows(type);
    }

    private List<RealmObject> rows(Class<?> type) {
        List<RealmObject> table = tables.get(type);
        if (table == null) {
            table = new ArrayList<>();
            JSONArray rows = classes.optJSONArray(type.getSimpleName());
            try {
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    RealmObject object = (RealmObject) type.getDeclaredConstructor().newInstance();
                    for (Field field : fields(type)) {
                        if (!row.has(field.getName())) continue;
                        Object value = read(row, field);
                        if (value != null || !field.getType().isPrimitive()) field.set(object, value);
                    }
                    table.add(object);
                }
            } catch (ReflectiveOperationException | JSONException e) {
                throw new IllegalStateException("Cannot read " + type.getSimpleName(), e);
            }
            tables.put(type, table);
        }
        return table;
    }

    static Object get(RealmObject object, String fieldName) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                try {
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' not found in " + object.getClass().getSimpleName());
    }

    private static Object read(JSONObject row, Field field) throws JSONException {
        String name = field.getName();
        Class<?> type = field.getType();
        if (row.isNull(name)) return null;
        if (type == boolean.class || type == Boolean.class) return row.getBoolean(name);
        if (type == int.class || type == Integer.class) return row.getInt(name);
        if (type == long.class || type == Long.class) return row.getLong(name);
        if (type == double.class || type == Double.class) return row.getDouble(name);
        return row.getString(name);
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E copy(E object) {
        try {
            E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            for (Field field : fields(object.getClass())) field.set(copy, field.get(object));
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private void write() throws JSONException, IOException {
        synchronized (LOCK) {
            File file = configuration.file;
            File temp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(new JSONObject().put("version", configuration.version).put("classes", classes)
                        .toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(file)) throw new IOException("Cannot replace " + file);
        }
    }
}
