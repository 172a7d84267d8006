/*
 * Declares one call, report, that takes no arguments and returns nothing.
 */
package com.calravik.retail.android.internal.notifications;

/**
 * Reports the state of the phone when it has changed since the last report.
 */
public interface StateReporter {

    void report();
}
