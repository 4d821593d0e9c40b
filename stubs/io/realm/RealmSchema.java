// Stand-in for io.realm.RealmSchema: get(className), null when no such class is stored.
package io.realm;

import org.json.JSONObject;

public final class RealmSchema {
    private final JSONObject classes;

    RealmSchema(JSONObject classes) {
        this.classes = classes;
    }

    public RealmObjectSchema get(String className) {
        return classes.has(className) ? new RealmObjectSchema(classes.optJSONArray(className)) : null;
    }
}
