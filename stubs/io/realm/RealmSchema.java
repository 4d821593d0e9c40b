// Stand-in for io.realm.RealmSchema: a(name) = get(className), null when no such class is stored.
package io.realm;

import org.json.JSONObject;

public final class RealmSchema {
    private final JSONObject classes;

    RealmSchema(JSONObject classes) {
        this.classes = classes;
    }

    public RealmObjectSchema a(String className) {
        return classes.has(className) ? new RealmObjectSchema(classes.optJSONArray(className)) : null;
    }
}
