/*
 * Supplies a debug log file and a detailed one, and callers must handle null for either.
 */
package com.calravik.retail.android.internal.data;

import java.io.File;

/**
 * The SDK's log files, gzipped, to be sent by mail. Each returns null when there is nothing to
 * send.
 */
public interface LogFileStore {
    File getDebugLogFile();

    File getDetailedLogFile();
}
