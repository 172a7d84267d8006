/*
 * A plain mutable holder: one public field that callers read and overwrite directly, with no
 * accessors.
 */
package com.calravik.retail.android.internal.notifications;

/**
 * The status of the last match run ("OK", "DATA_UPDATE_FAILED" or "LOCATION_UPDATE_FAILED"); null
 * until the first run sets it.
 */
public final class StatusHolder {

    public String value;
}
