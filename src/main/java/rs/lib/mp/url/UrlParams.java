/*
 * An insertion-ordered map from parameter names to values, with a static shortcut to
 * UrlUtil.getParameter().
 */
package rs.lib.mp.url;

import rs.lib.mp.collections.OrderedMap;

/** URL parameters in the order they are put; a null value stands for a bare flag. */
public class UrlParams extends OrderedMap<String, String> {
    public static String getParameter(String url, String name) {
        return UrlUtil.getParameter(url, name);
    }
}
