/*
 * Declares one dispatch call that takes a completion callback and the optional beacon region
 * behind the trigger.
 */
package com.calravik.retail.android.internal.geofencematch;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.util.Optional;

public interface ServiceStarter {
	public void dispatch(CompletionCallback completionCallback, Optional<BeaconRegion> triggerBeacon);
}
