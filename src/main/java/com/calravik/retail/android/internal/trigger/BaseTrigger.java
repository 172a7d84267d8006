/*
 * Shared base for the significant-location-change triggers. A subclass finds its best location and
 * passes it to handleBestLocation, which asks the BroadcastSender for a context tagged TRIGGER_SLC
 * and the concrete class, logs the fix under that context, and forwards both to the
 * HandlerListener through dispatch. The listener is the one piece of mutable state and must be set
 * before any location arrives, because dispatch calls it without a check.
 */
package com.calravik.retail.android.internal.trigger;

import android.content.Context;
import android.location.Location;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.TriggerType;
import com.calravik.retail.android.internal.notifications.BroadcastSender;
import com.calravik.retail.android.internal.services.HandlerListener;
import com.calravik.retail.android.internal.services.LocationTrigger;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;

/**
 * Base of the significant location change triggers: turns a location change into an SLC trigger
 * for the listener.
 */
public abstract class BaseTrigger implements LocationTrigger, IntentHandler {

    protected final Context context;
    protected final Settings settings;
    /**
     * Creates the log context that each SLC trigger carries.
     */
    private final BroadcastSender contexts;
    /**
     * Must be set through setListener before the first trigger.
     */
    protected HandlerListener listener;

    protected BaseTrigger(Context context, Settings settings, BroadcastSender contexts) {
        this.context = context;
        this.settings = settings;
        this.contexts = contexts;
    }

    @Override
    public void setListener(HandlerListener listener) {
        this.listener = listener;
    }

    /**
     * Without a location nothing happens and the callback is not touched. Otherwise a new SLC
     * context is created and dispatched.
     */
    protected void handleBestLocation(Optional<Location> best, CompletionCallback callback) {
        if (best.isAbsent()) {
            return;
        }
        // getClass() gives the concrete subclass, so the context records which trigger produced
        // it.
        Optional<BeaconRegion> trigger = contexts.createContext(TriggerType.TRIGGER_SLC, getClass());
        // Because this is logged under the new context, the line is also appended to that
        // context's debug entry when it is present; coordinates are shown to four decimals and
        // accuracy to one.
        Logger.log(context, trigger, "BaseTrigger", "Significant location change: %.4f,%.4f (%.1f)",
                best.get().getLatitude(), best.get().getLongitude(), best.get().getAccuracy());
        dispatch(callback, trigger);
    }

    /**
     * Hands an SLC trigger to the listener, which releases the context.
     */
    protected void dispatch(CompletionCallback callback, Optional<BeaconRegion> trigger) {
        // With no listener set, this throws NullPointerException.
        listener.onSlcTrigger(callback, trigger);
    }
}
