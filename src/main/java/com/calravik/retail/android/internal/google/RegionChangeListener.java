/*
 * Receives the beacon regions entered and exited in one change, together with a completion
 * callback.
 */
package com.calravik.retail.android.internal.google;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.model.BeaconId;

import java.util.Collection;

public interface RegionChangeListener {

    void onRegionsChanged(Collection<BeaconId> enteredRegions, Collection<BeaconId> exitedRegions, CompletionCallback callback);
}
