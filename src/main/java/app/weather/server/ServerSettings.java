/*
 * Process-wide static settings that every weather request reads: one Server instance with the
 * endpoint and a URL suffix, the extra parameter map and the protocol version. Code sets them
 * before building requests. Later assignments are seen by every later request, because nothing
 * copies them.
 */
package app.weather.server;

import rs.lib.mp.collections.OrderedMap;

/**
 * The weather server's endpoint and the parameters that every weather request carries.
 */
public final class ServerSettings {
    /**
     * The reference is final, but its endpoint and suffix stay settable.
     */
    public static final Server server = new Server();
    /** Parameters added to every request, in order; a null value is sent as a bare flag. */
    public static OrderedMap<String, String> extraParams = new OrderedMap<>();
    /** The protocol version sent as "version"; 0 sends none. */
    public static int version = 0;

    /**
     * Static holder only, never instantiated.
     */
    private ServerSettings() {
    }

    public static final class Server {
        private String baseUrl;
        /**
         * Starts empty, so appending it changes no URL until it is set.
         */
        private String urlSuffix = "";

        /** The weather endpoint, such as "http://host/weather". */
        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String value) {
            baseUrl = value;
        }

        /** Text appended to every weather URL. */
        public String getUrlSuffix() {
            return urlSuffix;
        }

        public void setUrlSuffix(String value) {
            urlSuffix = value;
        }
    }
}
