// Stand-in for Play services' ConnectionResult: the outcome of connecting a GoogleApiClient.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_UPDATING = 18;

    private final int errorCode;
    private final String errorMessage;

    /**
     * Takes no resolution PendingIntent, unlike Play services' constructors, so there is never a
     * resolution to offer.
     */
    public ConnectionResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Null on success. */
    public String getErrorMessage() {
        return errorMessage;
    }

    /** The stand-in has no activity that could resolve a failure (such as an update screen). */
    public boolean hasResolution() {
        return false;
    }
}
