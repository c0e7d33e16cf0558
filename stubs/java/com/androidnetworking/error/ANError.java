/*
 * Replacement for the Fast Android Networking library: a failed request. The detail is
 * "connectionError" when no answer came, "responseFromServerError" for an HTTP error status.
 */
package com.androidnetworking.error;

import okhttp3.Response;

public class ANError extends Exception {
    private final String errorDetail;
    private final Response response;

    public ANError(String errorDetail, Response response, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
        this.response = response;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    /** The server's answer, null when there was none. */
    public Response getResponse() {
        return response;
    }

    public int getErrorCode() {
        return response != null ? response.code() : 0;
    }
}
