/*
 * Creates the client lazily on the first get, under the class lock, so concurrent callers share
 * one instance with a 15-second connect timeout and a 30-second read timeout.
 */
package rs.lib.mp.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** The one HTTP client that all requests share. */
public final class HttpClientProvider {
    private static OkHttpClient client;

    private HttpClientProvider() {
    }

    public static synchronized OkHttpClient get() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        }
        return client;
    }
}
