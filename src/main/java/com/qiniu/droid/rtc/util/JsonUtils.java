package com.qiniu.droid.rtc.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * Puts the value without the checked exception; a bad key or value is only logged.
     */
    public static void put(JSONObject json, String key, Object value) {
        try {
            // org.json throws for a null key or a NaN or infinite number. A null value removes the
            // key instead of storing null.
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
