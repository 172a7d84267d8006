/*
 * Pairs building a Geotrigger from a matched region with the test that decides whether a handled
 * one is held back; RegionGeotriggerBuilder implements both.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.Region;

/**
 * Builds the geotrigger a matched region sends, and tells which handled geotriggers stay marked as
 * matched.
 */
public interface GeotriggerBuilder {
    Geotrigger build(Region region, String matchId);

    boolean isExcluded(Geotrigger geotrigger);
}
