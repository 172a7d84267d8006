/*
 * Answers whether a location can be obtained right now. The answer is false without location
 * permission, without a Google API client, or when the fused provider returns no availability
 * information; otherwise it is the provider's own availability flag. Any exception is logged and
 * treated as unavailable, so callers always get a boolean.
 */
package com.calravik.retail.android.internal.google;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationServices;
import com.calravik.retail.android.internal.services.LocationAvailabilityCheck;
import com.calravik.retail.android.internal.util.FeatureFlag;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Preconditions;

/**
 * Checks location availability through Google Play Services
 */
public final class LocationAvailabilityChecker implements LocationAvailabilityCheck {
    private final Context context;
    private final GoogleApiClientHolder clientProvider;
    private final FeatureFlag locationPermission;

    public LocationAvailabilityChecker(Context context, GoogleApiClientHolder clientProvider, FeatureFlag locationPermission) {
        // These are checked in the constructor because inside isLocationAvailable the catch would
        // turn a missing dependency into a quiet false.
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(clientProvider);
        Preconditions.checkNotNull(locationPermission);

        this.context = context;
        this.clientProvider = clientProvider;
        this.locationPermission = locationPermission;
    }

    @Override
    public boolean isLocationAvailable() {

        try {
            if (!locationPermission.isEnabled()) {
                return false;
            }

            Optional<GoogleApiClient> clientOptional = clientProvider.getApiClient();

            if (clientOptional.isEmpty()) {
                return false;
            }

            // The fused provider can return null here, and the next check treats that as
            // unavailable.
            LocationAvailability availability = LocationServices.FusedLocationApi.getLocationAvailability(clientOptional.get());

            if (availability == null) {
                return false;
            }

            return availability.isLocationAvailable();

        } catch (Exception e) {
            Logger.log(context, "DeviceLocationAvailabilityClient", "Failed to determine whether state is enabled", e);
            return false;
        }
    }
}
