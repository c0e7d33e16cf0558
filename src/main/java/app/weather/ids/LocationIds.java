package app.weather.ids;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Location ids may carry a provider prefix before the first colon, such as "gn:123"; ids starting
 * with "#" are symbolic and get no prefix.
 */
public final class LocationIds {
    public static final long parseNumericId(String str) {
        int index;
        String substring;
        index = StringsKt.indexOf(str, ":", 0, false);
        if (index != -1) {
            // Only text after the first colon is parsed, so "gn:123" gives 123; a non-numeric tail
            // throws NumberFormatException.
            substring = str.substring(index + 1);
            return Long.parseLong(substring);
        }
        substring = str;
        return Long.parseLong(substring);
    }

    public static final String normalizeId(String str) {
        return qualifyId(str);
    }

    public static final String qualifyId(String str) {
        int index;
        // An empty id is rejected before any prefixing, so "gn:" alone can never be produced here.
        if (Intrinsics.areEqual(str, "")) {
            throw new IllegalStateException("Check failed.".toString());
        }
        index = StringsKt.indexOf(str, "#", 0, false);
        // Ids starting with "#" are returned unchanged, so "#home" never becomes "gn:#home".
        if (index == 0) {
            return str;
        }
        int colonIndex = StringsKt.indexOf(str, ":", 0, false);
        // ids without a provider prefix default to "gn:"
        return colonIndex == -1 ? "gn:" + str : str;
    }

    public static final String normalizeNullableId(String str) {
        if (str == null) {
            return null;
        }
        return qualifyId(str);
    }

    public static final String stripPrefix(String str) {
        int index;
        index = StringsKt.indexOf(str, ":", 0, false);
        if (index == -1) {
            return str;
        }
        String substring = str.substring(index + 1);
        return substring;
    }
}
