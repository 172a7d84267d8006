/*
 * Single on or off check; LocationPermissionFlag computes it from the granted location
 * permissions.
 */
package com.calravik.retail.android.internal.util;

/**
 * Whether the SDK may use the location.
 */
public interface FeatureFlag {
    boolean isEnabled();
}
