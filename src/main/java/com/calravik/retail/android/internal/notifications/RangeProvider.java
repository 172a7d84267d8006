/*
 * Gives a range, either with no input or from an optional location fix.
 */
package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.util.Optional;

public interface RangeProvider {
    double rangeMeters();

    double rangeMeters(Optional<LocationFix> location);
}
