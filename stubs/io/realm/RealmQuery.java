// Stand-in for io.realm.RealmQuery: equal-to filters on fields of the stored objects of one class.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> type;
    private final List<String[]> filters = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        filters.add(new String[]{fieldName, value});
        return this;
    }

    /**
     * A fixed list, unlike Realm's live results; an unknown field throws only when an object is
     * checked.
     */
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(realm);
        for (E object : realm.table(type)) {
            boolean match = true;
            for (String[] filter : filters) {
                match &= Objects.equals(Realm.get(object, filter[0]), filter[1]);
            }
            if (match) results.add(object);
        }
        return results;
    }

    /** Null when nothing matches. */
    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }
}
