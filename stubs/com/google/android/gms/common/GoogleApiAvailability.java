// Stand-in for Play services' GoogleApiAvailability: whether the on-device service can be used.
package com.google.android.gms.common;

import android.content.Context;
import android.location.LocationManager;

public class GoogleApiAvailability {
    /** The client library generation this code was written against (12.4.51, of the GoogleApiClient era). */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** The stand-in services run on Android's location service, so they are usable wherever it exists. */
    public int isGooglePlayServicesAvailable(Context context) {
        // Gives only SUCCESS or SERVICE_MISSING, never the update or disabled codes that Play
        // services can return.
        return context.getSystemService(LocationManager.class) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
