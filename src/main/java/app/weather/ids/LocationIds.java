/*
 * Static helpers for location ids of the form "prefix:value"; qualifyId adds the default prefix
 * and leaves ids starting with "#" alone.
 */
package app.weather.ids;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

public final class LocationIds {
    /**
     * Parses the text after the first colon, so both "gn:123" and "123" give 123. Non-numeric text
     * throws NumberFormatException.
     */
    public static final long parseNumericId(String id) {
        int index;
        index = StringsKt.indexOf(id, ":", 0, false);
        if (index != -1) {
            return Long.parseLong(id.substring(index + 1));
        }
        return Long.parseLong(id);
    }

    public static final String normalizeId(String id) {
        return qualifyId(id);
    }

    /**
     * An empty id throws. An id starting with "#" is returned unchanged, and an id with a colon
     * anywhere keeps its form.
     */
    public static final String qualifyId(String id) {
        int index;
        if (Intrinsics.areEqual(id, "")) {
            throw new IllegalStateException("Check failed.".toString());
        }
        index = StringsKt.indexOf(id, "#", 0, false);
        if (index == 0) {
            return id;
        }
        int colonIndex = StringsKt.indexOf(id, ":", 0, false);
        // ids without a provider prefix default to "gn:"
        return colonIndex == -1 ? "gn:" + id : id;
    }

    public static final String normalizeNullableId(String id) {
        if (id == null) {
            return null;
        }
        return qualifyId(id);
    }

    /**
     * Returns the text after the first colon, or the whole id when there is none, so "gn:" gives
     * an empty string.
     */
    public static final String stripPrefix(String id) {
        int index;
        index = StringsKt.indexOf(id, ":", 0, false);
        if (index == -1) {
            return id;
        }
        return id.substring(index + 1);
    }
}
