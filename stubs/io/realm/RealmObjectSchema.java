// Stand-in for io.realm.RealmObjectSchema: addField gives every stored object of the class the new
// field, empty (null, or 0 / false for a primitive).
package io.realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RealmObjectSchema {
    private final JSONArray rows;

    RealmObjectSchema(JSONArray rows) {
        this.rows = rows;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> type) {
        Object empty = type == boolean.class ? Boolean.FALSE : type.isPrimitive() ? (Object) 0 : JSONObject.NULL;
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (!row.has(fieldName)) row.put(fieldName, empty);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }
}
