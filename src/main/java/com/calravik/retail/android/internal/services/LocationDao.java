package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.util.Optional;

/**
 * Gets one location fix.
 */
public interface LocationDao {

    /**
     * The handler's onLocation is called once, with the fix or with Absent.
     */
    void requestLocation(LocationRequestHandler handler, Optional<BeaconRegion> context);
}
