/*
 * Creates tagging contexts for a trigger type and creator class, attaches them to Intents and
 * finds them again, and retains or releases them around asynchronous work.
 */
package com.calravik.retail.android.internal.notifications;

import android.content.Intent;

import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.TriggerType;
import com.calravik.retail.android.internal.util.Optional;

public interface BroadcastSender {

    Optional<BeaconRegion> createContext(TriggerType triggerType, Class creator);

    void attachToIntent(Intent intent, Optional<BeaconRegion> context);

    Optional<BeaconRegion> findContext(Intent intent);

    void releaseContext(Optional<BeaconRegion> context);

    void retainContext(Optional<BeaconRegion> context);
}
