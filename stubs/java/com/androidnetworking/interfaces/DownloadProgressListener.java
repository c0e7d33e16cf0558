/* Replacement for the Fast Android Networking library: bytes received so far, on the main thread. */
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
