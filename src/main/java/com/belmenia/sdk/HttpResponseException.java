/*
 * An IOException that also keeps the failed reply's HTTP status, so code that catches IOException
 * can still read it through getStatusCode.
 */
package com.belmenia.sdk;

import java.io.IOException;

/**
 * An HTTP reply whose status shows that the request failed.
 */
class HttpResponseException extends IOException {
    private final int statusCode;

    HttpResponseException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    int getStatusCode() {
        return statusCode;
    }
}
