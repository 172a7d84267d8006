package com.calravik.retail.android.internal.notifications;

/**
 * Runs background work and emulator testing in foreground services.
 */
public interface ProcessManager {

    /**
     * Starts a background process that shows a notification with the title until it is released.
     */
    ProcessHandle startBackgroundProcess(String title);

    /**
     * Starts emulator testing; action runs repeatedly while emulator testing is active.
     */
    void startEmulatorTesting(Runnable action);
}
