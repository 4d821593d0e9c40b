// Stand-in for io.realm.DynamicRealm: the stored data as a migration sees it, by class name.
package io.realm;

import org.json.JSONObject;

public final class DynamicRealm {
    private final JSONObject classes;

    DynamicRealm(JSONObject classes) {
        this.classes = classes;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(classes);
    }
}
