/*
 * One check with no arguments that returns true or false.
 */
package com.calravik.retail.android.internal.services;

/**
 * Tells whether Google Play services can be used on this device.
 */
public interface PlayServicesCheck {

    boolean isPlayServicesAvailable();
}
