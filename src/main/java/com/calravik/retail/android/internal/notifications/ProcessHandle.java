package com.calravik.retail.android.internal.notifications;

/**
 * A background process started by a ProcessManager. Files outside this package must import it
 * explicitly, or the name resolves to java.lang.ProcessHandle.
 */
public interface ProcessHandle {

    /**
     * Ends the process and removes its notification.
     */
    void release();
}
