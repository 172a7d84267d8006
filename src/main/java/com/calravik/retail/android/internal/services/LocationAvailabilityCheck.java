/*
 * One query with no arguments that returns whether location services are usable.
 */
package com.calravik.retail.android.internal.services;

/**
 * Tells whether the location services can be used.
 */
public interface LocationAvailabilityCheck {

    boolean isLocationAvailable();
}
