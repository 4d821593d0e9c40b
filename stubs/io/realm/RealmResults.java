// Stand-in for io.realm.RealmResults: the objects a query found, still those of their Realm, so
// changes made to them in a transaction are stored at commit.
package io.realm;

import java.util.ArrayList;

public final class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final Realm realm;

    RealmResults(Realm realm) {
        this.realm = realm;
    }

    /** Removes these objects from the store (inside a transaction). */
    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        boolean any = !isEmpty();
        for (E object : this) realm.remove(object);
        clear();
        return any;
    }
}
