/*
 * Replacement for the Fast Android Networking library: a download request run by OkHttp on its
 * own threads, with progress and outcome delivered on the main thread.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {
    private final DownloadBuilder builder;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile DownloadProgressListener progressListener;
    private volatile DownloadListener listener;
    private volatile boolean cancelled;
    private Call call;

    private ANRequest(DownloadBuilder builder) {
        this.builder = builder;
    }

    public void setDownloadProgressListener(DownloadProgressListener value) {
        progressListener = value;
    }

    /** Stops the download; no callback follows. */
    public void cancel(boolean forceCancel) {
        cancelled = true;
        if (call != null) call.cancel();
    }

    /** Drops the listeners. */
    public void destroy() {
        listener = null;
        progressListener = null;
    }

    public void startDownload(DownloadListener value) {
        listener = value;
        OkHttpClient client = builder.client != null ? builder.client : new OkHttpClient();
        Request.Builder request = new Request.Builder().url(builder.url).tag(builder.tag);
        if (!builder.cache) request.header("Cache-Control", "no-store");
        for (int i = 0; i < builder.headers.length; i += 2) {
            request.addHeader(builder.headers[i], builder.headers[i + 1]);
        }
        call = client.newCall(request.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliverError(new ANError("connectionError", null, e));
            }

            @Override
            public void onResponse(Call c, Response response) {
                if (!response.isSuccessful()) {
                    response.close();
                    deliverError(new ANError("responseFromServerError", response, null));
                    return;
                }
                try {
                    save(response);
                } catch (IOException e) {
                    deliverError(new ANError("connectionError", null, e));
                    return;
                } finally {
                    response.close();
                }
                main.post(() -> {
                    DownloadListener l = listener;
                    if (!cancelled && l != null) l.onDownloadComplete();
                });
            }
        });
    }

    private void save(Response response) throws IOException {
        File file = new File(builder.dirPath, builder.fileName);
        file.getParentFile().mkdirs();
        long total = response.body().contentLength();
        long done = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (cancelled) throw new IOException("cancelled");
                out.write(buffer, 0, n);
                done += n;
                final long bytes = done;
                main.post(() -> {
                    DownloadProgressListener l = progressListener;
                    if (!cancelled && l != null) l.onProgress(bytes, total);
                });
            }
        }
    }

    private void deliverError(ANError error) {
        main.post(() -> {
            DownloadListener l = listener;
            if (!cancelled && l != null) l.onError(error);
        });
    }

    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private Object tag;
        private OkHttpClient client;
        private boolean cache = true;
        private String[] headers = new String[0];

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setTag(Object value) {
            tag = value;
            return this;
        }

        public DownloadBuilder setOkHttpClient(OkHttpClient value) {
            client = value;
            return this;
        }

        public DownloadBuilder doNotCacheResponse() {
            cache = false;
            return this;
        }

        public DownloadBuilder setPriority(Priority priority) {
            // The priority is dropped in this stub, unlike Fast Android Networking, which runs
            // queued requests in priority order.
            return this;
        }

        public DownloadBuilder addHeaders(String key, String value) {
            String[] more = java.util.Arrays.copyOf(headers, headers.length + 2);
            more[headers.length] = key;
            more[headers.length + 1] = value;
            headers = more;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
