/*
 * Contract for stamping a batch of beacon ids with one shared send time.
 */
package com.calravik.retail.android.internal.storage;

import java.util.List;

/**
 * Records when a notification was last sent for each unique beacon id.
 */
public interface SentTracker {
    void markSent(List<String> uniqueBeaconIds, long timestamp);
}
