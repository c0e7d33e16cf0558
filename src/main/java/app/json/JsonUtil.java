/*
 * Provides null-tolerant helpers for org.json objects: typed put and get methods that log a
 * JSONException instead of throwing it, lookup by '/'-separated paths through nested objects,
 * create-on-demand for objects and arrays, and whole-stream read and write. getNode does the path
 * walking. getValue, getObject, getOrCreateObject, getOrCreateArray, getKeys, resetObject and
 * remove2 build on it. The typed getters return a caller-supplied default for a null object or a
 * missing key. getIntOr and getLong fetch the value as a string and parse it.
 */
package app.json;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

import app.core.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.DebugConfig;
import rs.lib.mp.ExceptionUtil;
import rs.lib.util.NumberUtil;
import rs.lib.util.PathUtil;

public class JsonUtil {

    /**
     * NaN removes the attribute instead of storing it, because JSONObject.put rejects NaN. A null
     * object is ignored.
     */
    static public void putDouble(JSONObject obj, String attr, double v) {
        if (obj == null) return;
        if (Double.isNaN(v)) obj.remove(attr);
        else try {
            obj.put(attr, v);
        } catch (JSONException e) {
            AppLog.logException(e);
        }
    }

    /**
     * The put helpers share one pattern: a null object is a no-op, and a failing put is logged,
     * not thrown.
     */
    static public void putInt(JSONObject obj, String attr, int v) {
        if (obj == null) return;
        try {
            obj.put(attr, v);
        } catch (JSONException e) {
            AppLog.logException(e);
        }
    }

    static public void putLong(JSONObject obj, String attr, long v) {
        if (obj == null) return;
        try {
            obj.put(attr, v);
        } catch (JSONException e) {
            AppLog.logException(e);
        }
    }

    static public void putString(JSONObject obj, String attr, String v) {
        if (obj == null) return;
        try {
            obj.put(attr, v);
        } catch (JSONException e) {
            AppLog.logException(e);
        }
    }

    static public void putJsonObject(JSONObject obj, String attr, JSONObject v) {
        if (obj == null) return;
        try {
            obj.put(attr, v);
        } catch (JSONException e) {
            AppLog.logException(e);
        }
    }

    static public void putBoolean(JSONObject obj, String attr, boolean v) {
        if (obj == null) return;
        try {
            obj.put(attr, v);
        } catch (JSONException e) {
            AppLog.logException(e);
        }
    }

    /**
     * PathUtil splits attr into a parent path and a final name. The parent is looked up with
     * getValue and cast to JSONObject, so it must exist and be an object.
     */
    public static void remove2(JSONObject obj, String attr) {
        JSONObject parent = (JSONObject) getValue(obj, PathUtil.getParentPath(attr));
        String name = PathUtil.getName(attr);
        parent.remove(name);
    }

    public static void remove(JSONObject obj, String attr) {
        remove2(obj, attr);
    }

    static public String stringify(JSONObject obj) {
        return toStr(obj);
    }

    /**
     * Null in gives null out; otherwise returns the compact single-line form.
     */
    static public String toStr(JSONObject obj) {
        if (obj == null) return null;
        return obj.toString();
    }

    public static String toPrettyString(JSONObject json) {
        if (json == null) return null;
        String result = null;
        try {
            // Nested levels are indented by four spaces. A failure is logged and null is returned.
            result = json.toString(4);
        } catch (JSONException e) {
            AppLog.logException(e);
        }
        return result;
    }

    /**
     * An out-of-range index is logged and gives null.
     */
    static public Object getItem(JSONArray array, int i) {
        Object result = null;
        try {
            result = array.get(i);
        } catch (JSONException e) {
            AppLog.logException(e);
        }
        return result;
    }

    /**
     * Even without create, a single object stored under attr is wrapped into an array and written
     * back to obj.
     */
    static public JSONArray getArray(JSONObject obj, String attr) {
        return getOrCreateArray(obj, attr, false);
    }

    /**
     * Normalizes a value to an array. An existing array is returned as is, and any other non-null
     * value throws. A lone object is wrapped in a new one-element array that replaces it, so later
     * calls see the array. Example: on {"x":{"a":1}}, name "x" returns [{"a":1}] and obj becomes
     * {"x":[{"a":1}]}.
     */
    static public JSONArray getOrCreateArray(JSONObject obj, String name, boolean create) {
        JSONArray result;
        Object node = getValue(obj, name);
        if (node instanceof JSONObject) {
            result = new JSONArray();
            result.put(node);
            try {
                obj.put(name, result);
            } catch (JSONException e) {
                AppLog.logException(e);
            }
        } else if (node instanceof JSONArray) {
            result = (JSONArray) node;
        } else if(node!=null) {
            throw new RuntimeException("unexpected, name=" + name + ", parent...\n" + JsonUtil.toStr(obj));
        } else {
            // Without create, a missing name returns null and leaves obj unchanged.
            if(!create) {
                return null;
            }
            result = new JSONArray();
            try {
                obj.put(name, result);
            } catch (JSONException e) {
                AppLog.logException(e);
            }
        }
        return result;
    }

    /**
     * Returns string value of the attribute of JSONObject
     * @param obj - json object
     * @param attr - property name
     * @return property value or null if object undefiend or attribute does not exist or invalid value
     */
    static public String getString(JSONObject obj, String attr) {
        return getStringOr(obj, attr, null);
     }

    /**
     * Returns string value of the attribute of JSONObject
     * @param obj - json object
     * @param attr - property name
     * @return property value or defaultValue
     */
     static public String getStringOr(JSONObject obj, String attr, String defaultValue) {
        if (obj == null) return defaultValue;
        // The has() check comes first, so a missing key returns the default without logging. Only
        // a failing getString is logged.
        if (!obj.has(attr)) return defaultValue;
        try {
            return obj.getString(attr);
        } catch (JSONException e) {
            AppLog.logException(e);
        }
        return defaultValue;
    }

    /**
     * Returns boolean value of the attribute of JSONObject
     * @param obj - json object
     * @param attr - property name
     * @return property value or false if object undefiend or attribute does not exist or invalid value
     */
    static public boolean getBoolean(JSONObject obj, String attr) {
        return getBooleanOr(obj, attr, false);
    }

    /**
     * Returns boolean value of the attribute of JSONObject
     * @param obj - json object
     * @param attr - property name
     * @return property value or defaultValue
     */
    static public boolean getBooleanOr(JSONObject obj, String attr, boolean defaultValue) {
        if (obj == null) return defaultValue;
        // As in getStringOr, a missing key returns the default silently, while a value getBoolean
        // rejects is logged before the default is returned.
        if (!obj.has(attr)) return defaultValue;
        try {
            return obj.getBoolean(attr);
        } catch (JSONException e) {
            AppLog.logException(e);
        }
        return defaultValue;
    }

    public static Object getValue(JSONObject obj, String attr) {
        return getNode(obj, attr, false);
    }

    /**
     * A null obj gives null, and a null attr returns obj itself. An attr without '/' is a direct
     * key. A path walks each segment as an object and returns the last segment's value. With
     * ensure, every missing segment, including the last, gets a new empty JSONObject. Example: on
     * {"a":{"b":5}}, "a/b" gives 5, while "a/b/c" reaches 5 at b, logs path=b and gives null.
     */
    public static Object getNode(JSONObject obj, String attr, boolean ensure) {
        Object node = null;
        if (obj == null) return node;
        if (attr == null) return obj;
        try {
            if(attr.indexOf("/") == -1) {
                node = obj.has(attr) ? obj.get(attr) : null;
                if(node == null && ensure) {
                    node = new JSONObject();
                    obj.put(attr, node);
                }
            }
            else {
                String[] arr = attr.split("/");
                int n = arr.length;
                for (int i = 0; i < n; ++i) {
                    String field = arr[i];
                    node = obj.has(field) ? obj.get(field) : null;
                    if (node == null && ensure) {
                        node = new JSONObject();
                        obj.put(field, node);
                    }
                    // Reached only without ensure, since ensure fills every gap.
                    if (node == null) return null;
                    // The last segment's value is returned whatever its type; only intermediate
                    // segments must be objects.
                    if (i == n - 1) {
                        break;
                    }
                    if (!(node instanceof JSONObject)) {
                        AppLog.error("node is not JSONObject, path=" + field);
                        return null;
                    }
                    obj = (JSONObject) node;
                }
            }
        } catch (JSONException e) {
            AppLog.error(ExceptionUtil.format(e));
            return null;
        }
        return node;
    }

    public static float getFloat(JSONObject obj, String attr) {
        // NaN marks a missing value or a null object.
        return getFloatOr(obj, attr, Float.NaN);
    }

    public static float getFloatOr(JSONObject obj, String attr, float defaultValue) {
        if(obj == null) return defaultValue;
        try {
            // The value is fetched as a string and converted with NumberUtil.parseFloat.
            return !obj.has(attr) ? defaultValue : NumberUtil.parseFloat(obj.getString(attr));
        } catch (JSONException e) {
            AppLog.logException(e);
        }
        return Float.NaN;
    }

    public static final int getInt(JSONObject obj, String attr) {
        // -1 stands for a missing key or a null object.
        return getIntOr(obj, attr, -1);
    }

    /**
     * Because this goes through getString, a null obj and a missing key both give defaultValue.
     * Text that Integer.parseInt rejects, such as "1.5", logs a warning and also yields
     * defaultValue.
     */
    public static final int getIntOr(JSONObject obj, String attr,  int defaultValue) {
        String s = getString(obj, attr);
        if (s == null) return defaultValue;
        int v = defaultValue;
        try {
            v = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            AppLog.warn("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + attr + ", value=" + s);
        }
        return v;
    }

    /**
     * An out-of-range index gives null, and an item that is not an object fails the cast.
     */
    static public JSONObject getObjectAt(JSONArray array, int i) {
        return (JSONObject) getItem(array, i);
    }

    /**
     * Creates nothing, but a value that exists and is not an object still goes through the
     * DebugConfig check below.
     */
    static public JSONObject getObject(JSONObject obj, String path) {
        return getOrCreateObject(obj, path, false);
    }

    /**
     * With ensure, missing segments along path are created as empty objects. A value that exists
     * but is not an object is logged and gives null, or throws IllegalArgumentException when
     * DebugConfig.enabled is set.
     */
    static public JSONObject getOrCreateObject(JSONObject obj, String path, boolean ensure) {
        Object node = getNode(obj, path, ensure);
        if (node == null) return null;
        if (!(node instanceof JSONObject)) {
            String msg = "child is not a JSONObject, path=" + path + ", parent...\n" + JsonUtil.toStr(obj);
            AppLog.error(msg);
            if(DebugConfig.enabled) {
                throw new IllegalArgumentException(msg);
            }
            return null;
        }
        return (JSONObject) node;
    }

    /**
     * Parses like getIntOr but with Long.parseLong, so values past the int range are accepted.
     */
    public static long getLong(JSONObject obj, String attr, long defaultValue) {
        String s = getString(obj, attr);
        if (s == null) return defaultValue;
        long v = defaultValue;
        try {
            v = Long.parseLong(s);
        } catch (NumberFormatException e) {
            AppLog.warn("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + attr + ", value=" + s);
        }
        return v;
    }

    /**
     * Returns the child object's values, in the order of child.names(). A child with no keys gives
     * an empty array; a missing child without ensure gives null.
     */
    static public JSONArray getKeys(JSONObject parent, String fieldName, boolean ensure) {
        JSONObject child = getOrCreateObject(parent, fieldName, ensure);
        if(child == null) return null;
        JSONArray names = child.names();
        if(names == null) return new JSONArray();
        try {
            return child.toJSONArray(names);
        } catch (JSONException e) {
            AppLog.logException(e);
        }
        return new JSONArray();
    }

    /**
     * Reads the whole stream in 8096-char chunks with the platform default charset, and empty
     * input gives null. Any failure, checked IOException included, is rethrown unchanged through
     * rethrowUnchecked. Closing the stream is left to the caller.
     */
    public static JSONObject readJson(InputStream stream) {
        try {
            InputStreamReader reader = new InputStreamReader(stream);
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[8096];

            while (true) {
                int n = reader.read(buffer);
                if (n == -1) {
                    break;
                }

                sb.append(buffer, 0, n);
            }

            String jsonStr = sb.toString();
            return "".equals(jsonStr) ? null : new JSONObject(jsonStr);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * A null text gives null; malformed text is logged and gives null.
     */
    static public JSONObject parseObject(String text) {
        if (text == null) return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Unlike putJsonObject, this has no null guard, so obj must be non-null.
     */
    static public void putNested(JSONObject obj, String fieldName, JSONObject value) {
        try {
            obj.put(fieldName, value);
        } catch (JSONException e) {
            AppLog.logException(e);
        }
    }

    /**
     * Hands back an empty object at path. An existing node is removed with remove2 first, then
     * getOrCreateObject with ensure recreates the path.
     */
    static public JSONObject resetObject(JSONObject parent, String path) {
        if (JsonUtil.getNode(parent, path, false) != null) remove2(parent, path);
        return JsonUtil.getOrCreateObject(parent, path, true);
    }

    /**
     * Writes compact JSON with the platform default charset and flushes, but leaves the stream
     * open. A null json writes nothing.
     */
    public static void writeJson(OutputStream stream, JSONObject json) {
        if (json == null) return;
        PrintWriter out = new PrintWriter(stream);
        out.write(json.toString());
        out.flush();
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. The RuntimeException
        // return type only lets callers write throw rethrowUnchecked(e).
        throw (T) thrown;
    }
}
