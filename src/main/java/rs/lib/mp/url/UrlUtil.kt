/*
 * Reads and edits the query part of a URL as plain text. split() cuts the URL at the first '?'
 * into a base and '&'-separated pieces. The public functions filter or sort these pieces, and
 * join() puts them back together.
 */
package rs.lib.mp.url

/** Query parameters of URLs in text form (no encoding is applied or undone). */
object UrlUtil {
    private fun split(url: String): Pair<String, List<String>> {
        val i = url.indexOf('?')
        if (i == -1) return url to emptyList()
        // Empty pieces are dropped, so "a?&x=1&" gives the base "a" and the pieces ["x=1"].
        return url.substring(0, i) to url.substring(i + 1).split('&').filter { it.isNotEmpty() }
    }

    /**
     * When no pieces are left, the '?' is left out as well.
     */
    private fun join(base: String, params: List<String>) = if (params.isEmpty()) base else base + "?" + params.joinToString("&")

    /** The parameter's value; "" for a bare flag such as "&manual"; null when absent. */
    @JvmStatic
    fun getParameter(url: String, name: String): String? {
        for (p in split(url).second) {
            // A match needs the exact name or the name followed by '=', so "x" does not match
            // "xy=1". The first match wins.
            if (p == name) return ""
            if (p.startsWith("$name=")) return p.substring(name.length + 1)
        }
        return null
    }

    @JvmStatic
    fun removeParameter(url: String, name: String): String {
        val (base, params) = split(url)
        return join(base, params.filter { it != name && !it.startsWith("$name=") })
    }

    /** The same request in one form: the cache buster dropped and the parameters sorted. */
    @JvmStatic
    fun normalize(url: String): String {
        val (base, params) = split(removeParameter(url, "no_cache"))
        // Sorts whole "name=value" strings, so "a?z=1&no_cache=5&b=2" gives "a?b=2&z=1".
        return join(base, params.sorted())
    }
}
