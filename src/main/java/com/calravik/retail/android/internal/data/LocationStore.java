/*
 * Holder for the latest location fix, where each store keeps the newest one.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.model.LocationFix;

/**
 * Keeps the last location acquired.
 */
public interface LocationStore {
    void store(LocationFix location);
}
