/*
 * Wraps a JSONObject, shared rather than copied, so callers can put values without checked
 * exceptions and can read strings with a fallback.
 */
package com.common.core.model;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonData {
    private final JSONObject json;

    public JsonData() {
        this(new JSONObject());
    }

    public JsonData(JSONObject json) {
        this.json = json;
    }

    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getString(String key, String fallback) {
        Object value = json.opt(key);
        // A missing key and JSON null both give the fallback; any other value comes back as text,
        // e.g. 5 as "5".
        return value == null || value == JSONObject.NULL ? fallback : value.toString();
    }

    public JSONObject toJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
