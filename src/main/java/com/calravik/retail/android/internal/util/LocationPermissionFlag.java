/*
 * Reports location as enabled when this process holds either location permission, checked anew on
 * every call.
 */
package com.calravik.retail.android.internal.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Enabled when the app holds the fine or the coarse location permission.
 */
public final class LocationPermissionFlag implements FeatureFlag {
    private final Context context;

    public LocationPermissionFlag(Context context) {
        this.context = context;
    }

    @Override
    public boolean isEnabled() {
        // Fine is checked first and short-circuits; coarse alone is enough, so an app with only
        // coarse location counts as enabled.
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean isGranted(String permission) {
        // Passing this process's pid and uid checks the app itself, not whichever process called
        // into it.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
