/*
 * Copies a matched region's fields into a Geotrigger and treats a handled geotrigger with a null
 * or empty name as excluded.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.Region;

/**
 * Builds geotriggers from regions. A geotrigger that comes back from the app's handler with an
 * empty name is excluded, like a notification with an empty message: it stays marked as matched.
 */
public final class RegionGeotriggerBuilder implements GeotriggerBuilder {

    @Override
    public Geotrigger build(Region region, String matchId) {
        // Fields are copied from the region as they are, and nothing is validated here.
        return new Geotrigger(region.getId(), matchId, region.name, region.data, region.trigger, region.type,
                region.internalId);
    }

    @Override
    public boolean isExcluded(Geotrigger geotrigger) {
        // Null is tested first, so isEmpty is never called on a null name.
        return geotrigger.getName() == null || geotrigger.getName().isEmpty();
    }
}
