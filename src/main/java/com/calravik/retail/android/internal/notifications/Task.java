/*
 * One run method with no arguments and no result; LocationCallbackHolder schedules a Task through
 * StateSettings for its timeout.
 */
package com.calravik.retail.android.internal.notifications;

/**
 * A unit of work for the StateSettings worker thread.
 */
public interface Task {

    void run();
}
