package com.calravik.retail.android.internal.geofencematch;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Collection;

/**
 * Turns a location fix and the ids of regions always included into candidate regions, sends for a fix, and
 * clears state.
 */
public interface MatchResolver {
	public Collection<Region> resolve(LocationFix locationFix,
			Collection<String> alwaysIncludeIds);

	public void send(LocationFix location, CompletionCallback completionCallback, Optional<BeaconRegion> triggerBeacon);

	void clear();
}
