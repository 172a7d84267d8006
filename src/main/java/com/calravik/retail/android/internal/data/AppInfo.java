/*
 * Describes the host app and device to the rest of the SDK. String getters report identity and
 * versions, and boolean queries tell which optional handlers the app supplies, so callers can
 * choose between the app's handling and the SDK's own.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.util.Optional;

/**
 * What the app and the device are, and which of the SDK's services the app declares.
 */
public interface AppInfo {
    /**
     * The app's service declared for the app-specific form of action (such as
     * "plot.FilterNotifications"), or Absent when it declares none. The context only tags the
     * log line of a failed lookup.
     */
    Optional<Class<?>> getServiceClass(String action, Optional<BeaconRegion> context);

    /**
     * The name shown to users, such as the notification title when no channel name is set.
     */
    String getAppName();

    String getAppVersion();

    String getPlatform();

    String getPlatformVersion();

    String getFramework();

    String getFrameworkVersion();

    String getHardwareManufacturer();

    String getHardwareModel();

    boolean hasNotificationFilter();

    boolean hasCustomNotificationHandler();

    boolean hasCustomGeotriggerHandler();
}
