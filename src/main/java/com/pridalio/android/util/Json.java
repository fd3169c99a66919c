/*
 * Wraps one value and converts it in either direction between plain Java collections and org.json
 * types. toJsonArray walks Maps and Collections recursively into JSONObject and JSONArray. toMap
 * walks JSONObject and JSONArray back into HashMap and ArrayList. Each of them checks that the top
 * level came out as the expected kind.
 */
package com.pridalio.android.util;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts between Java collections and org.json values.
 */
public final class Json {

    private final Object value;

    public Json(@NonNull Object value) {
        this.value = value;
    }

    @NonNull
    public JSONArray toJsonArray() throws JSONException {
        // Only a Collection at the top gives a JSONArray, so a list like [1, [2]] converts while a
        // lone Map or scalar throws.
        Object json = wrap(value);
        if (!(json instanceof JSONArray)) {
            throw new JSONException("Not an array: " + value);
        }
        return (JSONArray) json;
    }

    @NonNull
    public Map<String, Object> toMap() throws JSONException {
        // Only a JSONObject at the top yields a Map; a JSONArray turns into a List and is
        // rejected.
        Object map = unwrap(value);
        if (!(map instanceof Map)) {
            throw new JSONException("Not an object: " + value);
        }
        //noinspection unchecked
        return (Map<String, Object>) map;
    }

    private static Object wrap(Object o) throws JSONException {
        if (o instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                // Keys become strings with String.valueOf, so Integer key 1 and String key "1"
                // collide and the later entry wins, and a null key becomes "null".
                json.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
            }
            return json;
        }
        if (o instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object item : (Collection<?>) o) {
                json.put(wrap(item));
            }
            return json;
        }
        // Null becomes JSONObject.NULL so that it stays in the output instead of removing the key;
        // every other non-collection value is handed to org.json as it is.
        return o == null ? JSONObject.NULL : o;
    }

    private static Object unwrap(Object o) throws JSONException {
        if (o instanceof JSONObject) {
            JSONObject json = (JSONObject) o;
            // A HashMap, so the key order of the JSON object is not kept.
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, unwrap(json.get(key)));
            }
            return map;
        }
        if (o instanceof JSONArray) {
            JSONArray json = (JSONArray) o;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                list.add(unwrap(json.get(i)));
            }
            return list;
        }
        // JSONObject.NULL turns back into null, reversing wrap's handling of null; numbers,
        // strings and booleans come back as org.json holds them.
        return o == JSONObject.NULL ? null : o;
    }
}
