/*
 * Answers AppInfo queries from the running app's own package. A service lookup resolves an action
 * name through the package manager, limited to this package, and loads the first match by
 * reflection. The identity getters read the label, the version name and Build fields. The filter
 * and geotrigger handler queries reduce to lookups: a handler exists when a service for its action
 * resolves and its class loads.
 */
package com.calravik.retail.android.internal.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.ActionNameBuilder;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.List;

/**
 * Reads the app from its package and manifest, and the device from Build. The SDK is built into a
 * native Android app, so the framework is "native" and its version the Android API level.
 */
public final class PackageAppInfo implements AppInfo {
    private final Context context;

    public PackageAppInfo(Context context) {
        this.context = context;
    }

    @Override
    public Optional<Class<?>> getServiceClass(String action, Optional<BeaconRegion> logContext) {
        Intent intent = new Intent(ActionNameBuilder.build(context, action));
        // Limiting to the app's own package means a service of another app with the same action is
        // never returned.
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        // No declaring service gives Absent without logging; only a declared class that fails to
        // load is logged.
        if (services.isEmpty()) {
            return Absent.instance();
        }

        // When several services match, the first one the package manager lists is used.
        String className = services.get(0).serviceInfo.name;
        try {
            // A manifest name that loads no class is caught below and turned into Absent after a
            // log line.
            return new Present<Class<?>>(Class.forName(className));
        } catch (ClassNotFoundException e) {
            Logger.log(context, logContext, "AppInfo", "The service %s declared for %s cannot be loaded.", className, action);
            return Absent.instance();
        }
    }

    @Override
    public String getAppName() {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    @Override
    public String getAppVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A manifest without versionName gives null, mapped to the empty string so callers
            // always get a non-null value.
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getPlatform() {
        return "Android";
    }

    @Override
    public String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getFramework() {
        return "native";
    }

    @Override
    public String getFrameworkVersion() {
        // The API level as a string, for example "26" on Android 8.0.
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    @Override
    public String getHardwareManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getHardwareModel() {
        return Build.MODEL;
    }

    @Override
    public boolean hasNotificationFilter() {
        // An absent log context means a failed class load is logged without a region.
        return getServiceClass("plot.FilterNotifications", Absent.<BeaconRegion>instance()).isPresent();
    }

    /**
     * The app handles opened notifications itself when it has a receiver for the open broadcast.
     */
    @Override
    public boolean hasCustomNotificationHandler() {
        // Decided by receivers for the open broadcast, not by a service lookup like the other two
        // handler queries.
        return ActionNameBuilder.countOpenReceivers(context) > 0;
    }

    @Override
    public boolean hasCustomGeotriggerHandler() {
        return getServiceClass("plot.HandleGeotriggers", Absent.<BeaconRegion>instance()).isPresent();
    }
}
