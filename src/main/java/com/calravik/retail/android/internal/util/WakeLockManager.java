/*
 * Keeps one PowerManager partial wake lock per tag in a map, created on first use. Each call
 * re-acquires that lock with a timeout, so the CPU stays on for TIMEOUT_MS after the latest
 * acquire for that tag.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * One partial wake lock per tag. Each acquire keeps the device awake for TIMEOUT_MS from then,
 * after which the lock releases itself.
 */
public final class WakeLockManager implements LockManager {
    /**
     * Ten seconds in milliseconds, applied to each acquire.
     */
    private static final long TIMEOUT_MS = 10000;

    private final Context context;
    /**
     * Guarded by the synchronized acquire; entries are only ever added, so a tag's lock lasts as
     * long as this manager.
     */
    private final Map<String, PowerManager.WakeLock> locks = new HashMap<>();

    public WakeLockManager(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void acquire(String tag) {
        PowerManager.WakeLock lock = locks.get(tag);
        if (lock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The tag goes into the lock's name, so each tag appears separately in the system's
            // wake lock reports.
            lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "plot:" + tag);
            // Not reference counted, so a new acquire extends the hold instead of stacking.
            lock.setReferenceCounted(false);
            locks.put(tag, lock);
        }
        // Example: acquiring at 0 s and again at 4 s keeps the device awake until 14 s, not 20 s.
        lock.acquire(TIMEOUT_MS);
    }
}
