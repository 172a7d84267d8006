/*
 * Supplies the absent log context, so a line logged outside a trigger is not appended to any debug
 * entry.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.internal.model.BeaconRegion;

/**
 * The log context of a line written outside any trigger.
 */
public final class LogContext {

    private LogContext() {
    }

    public static Optional<BeaconRegion> none() {
        return Absent.instance();
    }
}
