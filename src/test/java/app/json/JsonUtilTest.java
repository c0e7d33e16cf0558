/*
 * Checks the JsonUtil helpers on org.json objects. It covers typed reads that fall back to a
 * default or a marker value, slash-separated paths into nested objects, and writes that create,
 * replace or drop entries.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {
    @Test
    public void typedReadsWithTheirDefaults() throws Exception {
        JSONObject o = new JSONObject("{\"f\":\"1.5\",\"i\":\"1.5\",\"n\":7,\"l\":\"x\",\"b\":true,\"s\":\"t\"}");
        assertEquals(1.5f, JsonUtil.getFloat(o, "f"), 0f);
        assertTrue(Float.isNaN(JsonUtil.getFloat(o, "missing")));
        assertEquals(2f, JsonUtil.getFloatOr(o, "missing", 2f), 0f);
        // The string 1.5 is not read as an int, so the test expects -1 rather than 1.
        assertEquals(-1, JsonUtil.getInt(o, "i"));
        assertEquals(7, JsonUtil.getIntOr(o, "n", 0));
        // A value that cannot be parsed as a number, here x, gives the default 9.
        assertEquals(9L, JsonUtil.getLong(o, "l", 9L));
        assertTrue(JsonUtil.getBoolean(o, "b"));
        assertTrue(JsonUtil.getBooleanOr(o, "missing", true));
        assertEquals("t", JsonUtil.getString(o, "s"));
        // A null object is accepted and gives the default.
        assertEquals("d", JsonUtil.getStringOr(null, "s", "d"));
    }

    @Test
    public void pathsAndArrays() throws Exception {
        JSONObject o = new JSONObject("{\"a\":{\"b\":{\"c\":1}},\"one\":{\"x\":1},\"s\":\"text\"}");
        assertEquals(1, JsonUtil.getValue(o, "a/b/c"));
        // A path that runs through a string value, s/b, ends in null rather than an exception.
        assertNull(JsonUtil.getValue(o, "s/b"));
        JSONObject made = JsonUtil.getOrCreateObject(o, "p/q", true);
        assertSame(made, JsonUtil.getObject(o, "p/q"));

        // An object stored where an array is asked for comes back wrapped in a one-element array.
        // The wrapper also replaces the object inside o, as the assertSame on o.get shows. A
        // string in that place throws instead.
        JSONArray wrapped = JsonUtil.getArray(o, "one");
        assertEquals(1, wrapped.length());
        assertSame(wrapped, o.get("one"));
        assertNull(JsonUtil.getArray(o, "none"));
        assertThrows(RuntimeException.class, () -> JsonUtil.getArray(o, "s"));

        JsonUtil.remove2(o, "a/b");
        assertFalse(o.getJSONObject("a").has("b"));
        // resetObject puts a new empty object in place of the string stored under s.
        assertEquals(0, JsonUtil.resetObject(o, "s").length());
        // Writing NaN removes the key instead of storing a value.
        JsonUtil.putDouble(o, "one", Double.NaN);
        assertFalse(o.has("one"));
        // The call with false yields [1], which is the value under k/x rather than the name x.
        assertEquals("[1]", JsonUtil.getKeys(new JSONObject("{\"k\":{\"x\":1}}"), "k", false).toString());
    }
}
