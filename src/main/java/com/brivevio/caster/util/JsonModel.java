package com.brivevio.caster.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the models read from and written to JSON (the cast session's user and status).
 */
public abstract class JsonModel {

    /**
     * @return the value under key as a string, or null when the key is missing or JSON null
     */
    protected static String getJsonString(final JSONObject data, final String key) throws JSONException {
        return data.isNull(key) ? null : data.getString(key);
    }

    /**
     * Puts the value under key; a null value leaves the key out.
     */
    protected static void putJsonString(final JSONObject data, final String key, final String value) throws JSONException {
        data.put(key, value);
    }
}
