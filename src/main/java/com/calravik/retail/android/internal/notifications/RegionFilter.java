/*
 * Provides the Options interface for nearest-region queries and one shared instance of it,
 * returned by all(), whose listener is disabled. The class itself cannot be instantiated.
 */
package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.RegionEntry;

import java.util.List;

/**
 * Options for the nearest-region queries: whether the region listener is enabled, and the listener
 * that receives the regions a query passed over.
 */
public final class RegionFilter {

    private static final Options ALL = new Options() {
        @Override
        public boolean isEnabled() {
            // Returns false, so a query given all() never reports the regions it passed over.
            return false;
        }

        @Override
        public void onRegionEntries(List<RegionEntry> regions, LocationFix location) {
            // Never called: the store reports entries only to an enabled listener.
        }
    };

    private RegionFilter() {
    }

    public interface Options {

        /**
         * Whether the query reports the regions it passed over to onRegionEntries.
         */
        boolean isEnabled();

        void onRegionEntries(List<RegionEntry> regions, LocationFix location);
    }

    /**
     * No filtering and no listener: every region is returned and none is reported.
     */
    public static Options all() {
        return ALL;
    }
}
