/*
 * Wraps one org.json JSONObject so callers can build and read JSON without handling JSONException.
 * Each constructor and setJSONObject leave a non-null object in place, falling back to an empty
 * one for null, empty or unparsable input. put methods chain by returning this, and getters return
 * a default or empty value instead of throwing. A passed-in JSONObject is held by reference, not
 * copied, so puts through the helper change the caller's object and vice versa.
 */
package com.selteto.common.helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON工具
 *
 */
public class JSONHelper {
    private String TAG = "JSONHelper";
    private JSONObject mJSONObject;

    public JSONHelper() {
        mJSONObject = new JSONObject();
    }

    /**
     * Parse failures print the stack trace and fall back to an empty object, so "{bad" and "" both
     * give an empty helper.
     */
    public JSONHelper(String str) {
        if (str == null || str.length() <= 0) {
            mJSONObject = new JSONObject();
            return;
        }
        try {
            mJSONObject = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
            mJSONObject = new JSONObject();
        }
    }

    public JSONHelper(JSONObject jsObj) {
        if (jsObj == null) {
            mJSONObject = new JSONObject();
        } else {
            mJSONObject = jsObj;
        }
    }

    public void setJSONObject(JSONObject jsObj) {
        if (jsObj == null) {
            mJSONObject = new JSONObject();
        } else {
            mJSONObject = jsObj;
        }
    }

    /**
     * Stores an empty string, not JSON null, so has(key) is true afterwards and getString returns
     * "".
     */
    public JSONHelper put(String key) {
        try {
            mJSONObject.put(key, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONHelper put(String key, String value) {
        try {
            // Null and empty values are both written as "", so the key is present after this call.
            if (value == null || value.length() < 1) {
                value = "";
            }
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONHelper put(String key, int value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * org.json rejects NaN and infinite doubles with JSONException; the value is then not stored
     * and only a stack trace is printed.
     */
    public JSONHelper put(String key, double value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONHelper put(String key, boolean value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONHelper put(String key, long value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONHelper put(String key, JSONArray jsonArray) {
        // A null array or object is stored as an empty one, so the key still appears in the
        // output, e.g. {"list":[]}.
        if (jsonArray == null) {
            jsonArray = new JSONArray();
        }
        try {
            mJSONObject.put(key, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONHelper put(String key, JSONObject jsonObject) {
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        try {
            mJSONObject.put(key, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public boolean has(String key) {
        return mJSONObject.has(key);
    }

    public String getString(String key) {
        if (mJSONObject == null) {
            return "";
        }
        try {
            return mJSONObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Like the other strict getters, this prints a stack trace and returns the default when the
     * key is missing or its value cannot be read as the requested type.
     */
    public boolean getBoolean(String key, boolean def) {
        if (mJSONObject == null) {
            return def;
        }
        try {
            return mJSONObject.getBoolean(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return def;
        }
    }

    public int getInt(String key, int defVal) {
        if (mJSONObject == null) {
            return defVal;
        }
        try {
            return mJSONObject.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return defVal;
        }
    }

    public long getLong(String key, long defVal) {
        if (mJSONObject == null) {
            return defVal;
        }
        try {
            return mJSONObject.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return defVal;
        }
    }

    public double getDouble(String key, double defVal) {
        if (mJSONObject == null) {
            return defVal;
        }
        try {
            return mJSONObject.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return defVal;
        }
    }

    /**
     * Returns a new helper sharing the nested object, so puts on it change this object's content;
     * a missing or non-object value gives an empty, unattached helper.
     */
    public JSONHelper getJSONObject(String key) {
        try {
            Object value = mJSONObject.opt(key);
            if (value instanceof JSONObject) {
                return new JSONHelper((JSONObject) value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONHelper();
    }

    /**
     * Unlike getJSONObject, a missing or non-array value returns null here, so callers must check
     * before iterating.
     */
    public JSONArray getJSONArray(String key) {
        try {
            return mJSONObject.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The opt methods print nothing: they return defVal when the key is missing, and org.json may
     * coerce other types, e.g. the string "7" for the int variant.
     */
    public String opt(String key, String defVal) {
        return mJSONObject.optString(key, defVal);
    }

    public int opt(String key, int defVal) {
        return mJSONObject.optInt(key, defVal);
    }

    public boolean opt(String key, boolean defVal) {
        return mJSONObject.optBoolean(key, defVal);
    }

    public double opt(String key, double defVal) {
        return mJSONObject.optDouble(key, defVal);
    }

    public long opt(String key, long defVal) {
        return mJSONObject.optLong(key, defVal);
    }

    public JSONObject jsonObject() {
        return mJSONObject;
    }

    /**
     * A key holding "" still counts, so a helper after put("k") is not empty.
     */
    public boolean isEmpty() {
        return mJSONObject.length() <= 0;
    }

    public boolean notEmpty() {
        return mJSONObject.length() > 0;
    }

    /**
     * Falls back to "{}" if serialization throws.
     */
    @Override
    public String toString() {
        try {
            return mJSONObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "{}";
        }
    }
}
