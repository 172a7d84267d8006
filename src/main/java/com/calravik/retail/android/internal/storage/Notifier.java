/*
 * Contract for sending one region immediately; MatchNotifier implements it through the matcher.
 */
package com.calravik.retail.android.internal.storage;

import com.calravik.retail.android.internal.model.Region;

/**
 * Sends a direct region's notification or geotrigger at once, without dwell or pending.
 */
public interface Notifier {
    void notifyRegion(Region region);
}
