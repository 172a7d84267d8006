/*
 * Reports Play Services as usable when GoogleApiAvailability returns success, or a status saying
 * the service is updating or needs a version update. Any other status counts as unavailable.
 */
package com.calravik.retail.android.internal.google;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.calravik.retail.android.internal.services.PlayServicesCheck;

public final class GooglePlayServicesAvailability implements PlayServicesCheck {
    private final Context context;

    public GooglePlayServicesAvailability(Context context) {
        this.context = context;
    }

    @Override
    public boolean isPlayServicesAvailable() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(context);
        return status == ConnectionResult.SUCCESS || status == ConnectionResult.SERVICE_UPDATING || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }
}
