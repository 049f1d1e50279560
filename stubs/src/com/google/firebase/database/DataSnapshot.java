// Stand-in for Firebase's DataSnapshot (the real SDK is not served here). It holds a value read from a
// JSON document under the folder named by the system property "firebase.stub.dir" (see
// com.google.firebase.StubFiles), turned into Java values as the real one gives them: object ->
// HashMap<String, Object>, array -> ArrayList<Object>, whole numbers -> Long, other numbers -> Double,
// strings and booleans as they are.
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** The snapshot of a key of this object; its value is null when there is no such key. */
    public DataSnapshot child(String key) {
        return new DataSnapshot(value instanceof Map ? ((Map) value).get(key) : null);
    }

    public Object getValue() {
        return value;
    }

    static Object toValue(Object json) {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            HashMap<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toValue(object.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        if (json instanceof Integer || json instanceof Long) {
            return ((Number) json).longValue();
        }
        if (json instanceof Number) {
            return ((Number) json).doubleValue();
        }
        if (json == JSONObject.NULL) {
            return null;
        }
        return json;
    }
}
