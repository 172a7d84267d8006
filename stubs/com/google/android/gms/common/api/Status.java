// Stand-in for Play services' Status: a status code (0 or below is success) and an optional message.
package com.google.android.gms.common.api;

/**
 * Holds no resolution intent, so there is nothing to start the way Play services'
 * Status.startResolutionForResult does.
 */
public final class Status implements Result {
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** Null when there is nothing to add to the code. */
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{" + statusCode + (statusMessage == null ? "" : ": " + statusMessage) + "}";
    }
}
