/*
 * Parses JSON object text into a JsonData; malformed or non-object text throws JSONException.
 */
package com.common.core.util;

import com.common.core.model.JsonData;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    public static JsonData parse(String text) throws JSONException {
        return new JsonData(new JSONObject(text));
    }
}
