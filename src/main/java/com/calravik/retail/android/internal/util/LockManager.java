/*
 * Contract for keeping the device awake under a tag; WakeLockManager gives each tag its own timed
 * lock.
 */
package com.calravik.retail.android.internal.util;

/**
 * Keeps the device awake for a while, for work handed to another component.
 */
public interface LockManager {
    void acquire(String tag);
}
