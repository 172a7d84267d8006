/*
 * Runs background iBeacon monitoring through the Google Nearby Messages API and turns its
 * deliveries into batched region-change reports. register unsubscribes the shared PendingIntent,
 * then subscribes again with a BLE-only filter for the given proximity UUIDs; the subscribing flag
 * lets only one such chain run at a time, and unregister removes the subscription. Nearby's
 * deliveries for that PendingIntent carry the beaconTrigger action that handleIntent accepts, and
 * handleIntent feeds them through the message listener into foundBeacons and lostBeacons. The
 * first delivery of a batch schedules a task after delayMs that hands both sets to the
 * RegionChangeListener and clears them.
 */
package com.calravik.retail.android.internal.google;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.IBeaconId;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.Messages;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.StateSettings;
import com.calravik.retail.android.internal.model.BeaconId;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.services.MonitorService;
import com.calravik.retail.android.internal.notifications.BroadcastSender;
import com.calravik.retail.android.internal.notifications.Task;
import com.calravik.retail.android.internal.util.CollectionFormatter;
import com.calravik.retail.android.internal.util.FeatureFlag;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class BeaconMonitor implements IntentHandler, MonitorService {
    /**
     * Keeps a region retained from the start of register's unsubscribe until unsubscribeHandler
     * runs, whatever the outcome.
     */
    final BroadcastSender contexts;
    private final StateSettings scheduler;
    private final GoogleApiClientProvider clientProvider;
    private final FeatureFlag locationPermission;
    final GoogleThreadRunner dispatcher;
    /**
     * Length of the batching window: deliveries arriving within this many milliseconds of the
     * first one are reported together.
     */
    private final int delayMs;
    private Messages messages;
    /**
     * Called by Nearby from handleIntent; it only records beacon ids, and the scheduled task does
     * the reporting.
     */
    private final MessageListener messageListener = new MessageListener() {
        @Override
        public final void onFound(Message message) {
            BeaconId beaconId = getBeaconId(message);
            BeaconMonitor.this.foundBeacons.add(beaconId);
        }

        @Override
        public final void onLost(Message message) {
            BeaconId beaconId = getBeaconId(message);
            BeaconMonitor.this.lostBeacons.add(beaconId);
        }

        // Major and minor arrive as signed shorts; masking with 0xFFFF yields the unsigned 0 to
        // 65535 range, so a raw value of -1 becomes 65535 and matches the id the beacon
        // advertises.
        private BeaconId getBeaconId(Message message) {
            IBeaconId beaconId = IBeaconId.from(message);
            return new BeaconId(beaconId.getProximityUuid(), beaconId.getMajor() & 0xFFFF, beaconId.getMinor() & 0xFFFF);
        }
    };
    /**
     * Set through setListener and read by the scheduled task, so it must be set before the first
     * batch is reported.
     */
    RegionChangeListener listener;
    /**
     * Non-null while a batch is pending; it marks that a report task is already scheduled, and
     * later deliveries only add to the sets.
     */
    CompletionCallback callback = null;
    Context context;
    /**
     * Both sets are filled between the first delivery of a batch and the scheduled task, and are
     * cleared after each report.
     */
    Set<BeaconId> foundBeacons = new HashSet();
    Set<BeaconId> lostBeacons = new HashSet();
    /**
     * True from the start of register's unsubscribe until a handler ends the chain; any register
     * call in that time returns without touching its callback.
     */
    boolean subscribing = false;

    public BeaconMonitor(Context context, GoogleThreadRunner dispatcher, GoogleApiClientProvider clientProvider, StateSettings scheduler, FeatureFlag locationPermission, int delayMs, BroadcastSender contexts) {
        this.context = context;
        this.dispatcher = dispatcher;
        this.clientProvider = clientProvider;
        this.scheduler = scheduler;
        this.locationPermission = locationPermission;
        this.delayMs = delayMs;
        this.contexts = contexts;
    }

    /**
     * The action, target class and request code 0 stay the same on each call, so Android resolves
     * the same PendingIntent each time; that lets unsubscribe remove a subscription made earlier
     * with subscribe. FLAG_UPDATE_CURRENT keeps that existing PendingIntent and replaces its
     * extras.
     */
    private PendingIntent createPendingIntent() {
        Intent intent = new Intent("com.calravik.internal.BeaconIntentHandler.beaconTrigger", null, this.context, PlotBroadcastHandler.class);
        return PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public final Collection<String> getActions() {
        // The only action this handler accepts, matching the action set on the PendingIntent.
        return Collections.singletonList("com.calravik.internal.BeaconIntentHandler.beaconTrigger");
    }

    @Override
    public final void handleIntent(Intent intent, CompletionCallback completionCallback) {
        if ("com.calravik.internal.BeaconIntentHandler.beaconTrigger".equals(intent.getAction())) {
            // Decodes the found or lost messages in the intent and passes each one to
            // messageListener, before any batching decision, so every delivery is counted.
            this.getMessages().handleIntent(intent, this.messageListener);

            // Only the first delivery of a batch starts the callback and schedules the report; for
            // example, three deliveries within delayMs give one report holding all their beacons.
            if (this.callback == null) {
                this.callback = completionCallback;
                this.callback.begin();
                this.scheduler.schedule(new Task() {
                    @Override
                    public final void run() {
                        try {
                            // A beacon both found and lost in the same window is reported only as
                            // found: if found holds A and B and lost holds B and C, the lost list
                            // sent is just C.
                            lostBeacons.removeAll(foundBeacons);

                            // Copies are passed, so clearing the sets on the next lines does not
                            // empty the lists the listener received.
                            listener.onRegionsChanged(new ArrayList(BeaconMonitor.this.foundBeacons), new ArrayList(BeaconMonitor.this.lostBeacons), BeaconMonitor.this.callback);
                            BeaconMonitor.this.foundBeacons.clear();
                            BeaconMonitor.this.lostBeacons.clear();
                        } finally {
                            // Runs even if the listener throws, so the callback always ends and
                            // the next delivery can start a new batch.
                            BeaconMonitor.this.callback.end();
                            BeaconMonitor.this.callback = null;

                        }

                    }
                }, this.delayMs);
            }
        }

    }

    @Override
    public final void unregister(final CompletionCallback callback) {
        // Without the permission flag or a client it returns at once and never calls begin or end
        // on the callback.
        if (!this.locationPermission.isEnabled()) {
            return;
        }

        Optional<GoogleApiClient> clientProvided = this.clientProvider.getApiClient();
        if (clientProvided.isEmpty()) {
            return;
        }

        PendingIntent pendingIntent = this.createPendingIntent();
        PendingResult<Status> unsubscribeStatus = this.getMessages().unsubscribe(clientProvided.get(), pendingIntent);
        // begin is called only after the unsubscribe request is issued, and the matching end comes
        // in the result handler below.
        callback.begin();

        this.dispatcher.executeWithCallback(unsubscribeStatus, new GoogleThreadRunner.ResultHandler() {
            @Override
            public final void handle(Object result) {
                Status status = (Status) result;
                // The callback ends before the status is checked, so a failed unsubscribe still
                // completes it and is only logged.
                callback.end();
                if (!status.isSuccess()) {
                    Logger.log(context, "BeaconMonitoringService", "Failed to unregister for background monitoring: %s", status.getStatusMessage());
                }

            }
        });
    }

    @Override
    public final void setListener(RegionChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public final void register(final Collection<UUID> uuids, final CompletionCallback callback, final Optional<BeaconRegion> region) {
        if (!this.locationPermission.isEnabled()) {
            return;
        }

        // With permission off this returns without touching the callback, like unregister.
        MessageFilter.Builder filterBuilder = new MessageFilter.Builder();


        for (UUID uuid : uuids) {
            // Null major and minor match any value, so each UUID covers every beacon with that
            // proximity UUID.
            filterBuilder.includeIBeaconIds(uuid, null, null);
        }

        // Limits scanning to Bluetooth Low Energy and to iBeacons matching the filter above.
        final SubscribeOptions options = (new SubscribeOptions.Builder()).setStrategy(Strategy.BLE_ONLY).setFilter(filterBuilder.build()).build();
        final PendingIntent pendingIntent = this.createPendingIntent();

        // Options and the PendingIntent are built before this check, but nothing is sent while an
        // earlier register chain is still running.
        if (subscribing) {
            return;
        }

        Optional<GoogleApiClient> clientProvided = this.clientProvider.getApiClient();
        if (clientProvided.isEmpty()) {
            return;
        }
        final GoogleApiClient client = clientProvided.get();
        // Set only once a client exists, so an early return above never leaves the flag stuck at
        // true.
        this.subscribing = true;

        final GoogleThreadRunner.ResultHandler subscribeHandler = new GoogleThreadRunner.ResultHandler() {
            @Override
            public final void handle(Object result) {
                Status status = (Status) result;
                // Clears the flag before logging, so a new register call can proceed once this
                // subscription has a result.
                subscribing = false;
                try {
                    if (status.isSuccess()) {
                        Logger.log(context, region, "BeaconMonitoringService", "Monitoring for " + CollectionFormatter.format(uuids) + " started");
                    } else {
                        logMonitoringFailure(status, region);
                    }

                } finally {
                    callback.end();
                }
            }
        };

        final GoogleThreadRunner.ResultHandler unsubscribeHandler = new GoogleThreadRunner.ResultHandler() {
            @Override
            public final void handle(Object result) {
                Status status = (Status) result;
                if (status.isSuccess()) {
                    // The old subscription is gone, so this subscribes again with the same
                    // PendingIntent and new options; subscribeHandler then clears the flag and
                    // ends the callback.
                    PendingResult<Status> subscription = getMessages().subscribe(client, pendingIntent, options);
                    dispatcher.executeWithCallback(subscription, subscribeHandler);
                } else {
                    try {
                        subscribing = false;
                        logMonitoringFailure(status, region);
                    } finally {
                        callback.end();
                    }
                }
                // Runs after either branch, balancing the retainContext call made before the
                // unsubscribe was dispatched.
                contexts.releaseContext(region);
            }
        };

        // Order matters: unsubscribe, start the callback, mark the region pending, then continue
        // in unsubscribeHandler. Exactly one of the two handlers finishes the callback.
        PendingResult<Status> unsubscribeStatus = getMessages().unsubscribe(client, pendingIntent);
        callback.begin();
        this.contexts.retainContext(region);
        this.dispatcher.executeWithCallback(unsubscribeStatus, unsubscribeHandler);
    }

    private void logMonitoringFailure(Status status, Optional<BeaconRegion> region) {
        // Failures with these status codes are logged together with the region
        int[] regionStatusCodes = new int[]{2822, 2820, 17, 6};

        // Set when the status code is one of the listed codes; only those failures are logged with
        // the region attached.
        boolean logWithRegion = false;
        for (int statusCode : regionStatusCodes) {
            if (status.getStatusCode() == statusCode) {
                logWithRegion = true;
                break;
            }
        }
        // Pairs the region decision with the status message for the log call below.
        StatusResult result = new StatusResult(logWithRegion, status.getStatusMessage());
        if (result.logWithRegion) {
            Logger.log(context, region, "BeaconMonitoringService", "Failed to monitor for beacons: %s", result.message);
        } else {
            Logger.log(context, "BeaconMonitoringService", "Failed to monitor for beacons: %s", result.message);
        }
    }

    final Messages getMessages() {
        // Uses the messages field when it is set, otherwise the static Nearby.Messages entry
        // point.
        return this.messages != null ? this.messages : Nearby.Messages;
    }

    /**
     * Holds the result of logMonitoringFailure's code check together with the message to log.
     */
    private final class StatusResult {
        final boolean logWithRegion;
        final String message;

        StatusResult(boolean logWithRegion, String message) {
            this.logWithRegion = logWithRegion;
            this.message = message;
        }
    }
}
