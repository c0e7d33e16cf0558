/*
 * Replacement for the Fast Android Networking library (not served by any registry): the calls
 * that FileDownloadMasterTask makes, handed on to OkHttp.
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public final class AndroidNetworking {
    private AndroidNetworking() {
    }

    /** A download of the URL into dirPath/fileName. */
    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }
}
