/*
 * Immutable holder of an HTTP request's outcome, as its status code.
 */
package com.calravik.retail.android.internal.network;

/**
 * The outcome of an HTTP request.
 */
public final class HttpResponse {
    public final int statusCode;

    public HttpResponse(int statusCode) {
        this.statusCode = statusCode;
    }
}
