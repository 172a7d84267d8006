package com.calravik.retail.android.internal.service;

/**
 * Marks a service that takes part in the SDK's lifecycle. Its callbacks are declared by the
 * listener interfaces it also implements (LifecycleListener, AlarmListener, RegionChangeListener,
 * ServiceStarter), so this interface adds none.
 */
public interface ServiceCallbacks {
}
