/*
 * Answers five internal broadcast actions. It lists the regions nearest the current location,
 * lists the sent notifications and sent geotriggers, and clears either history. Lists go back as a
 * broadcast limited to the app's own package, with the results in the "value" extra, and the clear
 * actions send nothing back. The nearest list waits on an asynchronous location request and
 * responds from its callback. The other actions finish inside handleIntent.
 */
package com.calravik.retail.android.internal.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.data.DwellScheduleStore;
import com.calravik.retail.android.internal.data.NotificationHistory;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.services.LocationDao;
import com.calravik.retail.android.internal.services.LocationRequestHandler;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.storage.GeofenceStore;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.BeaconResolver;
import com.calravik.retail.android.internal.util.GeofenceResolver;
import com.calravik.retail.android.internal.util.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * Handles internal Intent messages for listing nearby notifications and for
 * listing and clearing notifications and geotriggers that have already been sent.
 */
public final class NotificationIntentHandler implements IntentHandler {
    /**
     * Request actions that handleIntent branches on and getActions reports; the response actions
     * below are the ones broadcast back.
     */
    private static final String LIST_NEAREST_NOTIFICATIONS = "com.calravik.internal.list_nearest_notifications";
    private static final String LIST_SENT_NOTIFICATIONS = "com.calravik.internal.list_sent_notifications";
    private static final String LIST_SENT_GEOTRIGGERS = "com.calravik.internal.list_sent_geotriggers";
    private static final String CLEAR_SENT_NOTIFICATIONS = "com.calravik.internal.clear_sent_notifications";
    private static final String CLEAR_SENT_GEOTRIGGERS = "com.calravik.internal.clear_sent_geotriggers";

    private static final String NEAREST_NOTIFICATIONS_RESPONSE = "com.calravik.internal.list_nearest_notifications_response";
    private static final String SENT_NOTIFICATIONS_RESPONSE = "com.calravik.internal.list_sent_notifications_response";
    /**
     * Built from the request action, while the other two response names are written out in full.
     */
    private static final String SENT_GEOTRIGGER_RESPONSE = LIST_SENT_GEOTRIGGERS + "_response";

    private final Context context;
    final GeofenceStore geofenceStore;
    final Settings settings;
    final BeaconResolver beaconResolver;
    final GeofenceResolver geofenceResolver;
    private final NotificationHistory sentNotificationStore;
    private final LocationDao locationDao;
    /**
     * Its dwell ids are passed to both nearest queries in the nearest-notifications branch.
     */
    final DwellScheduleStore dwellStore;

    public NotificationIntentHandler(Context context,
            GeofenceStore geofenceStore,
            Settings settings,
            BeaconResolver beaconResolver,
            GeofenceResolver geofenceResolver,
            NotificationHistory sentNotificationStore,
            LocationDao locationDao,
            DwellScheduleStore dwellStore) {
        this.context = context;
        this.geofenceStore = geofenceStore;
        this.settings = settings;
        this.beaconResolver = beaconResolver;
        this.geofenceResolver = geofenceResolver;
        this.sentNotificationStore = sentNotificationStore;
        this.locationDao = locationDao;
        this.dwellStore = dwellStore;
    }

    @Override
    public Collection<String> getActions() {
        // Exactly the five request actions handled below; a new action has to be added both here
        // and in handleIntent.
        return Arrays.asList(
                NotificationIntentHandler.LIST_NEAREST_NOTIFICATIONS,
                NotificationIntentHandler.LIST_SENT_NOTIFICATIONS,
                NotificationIntentHandler.LIST_SENT_GEOTRIGGERS,
                NotificationIntentHandler.CLEAR_SENT_NOTIFICATIONS,
                NotificationIntentHandler.CLEAR_SENT_GEOTRIGGERS);
    }

    @Override
    public void handleIntent(final Intent intent, final CompletionCallback callback) {
        // A null or unknown action matches no branch, because equals on a constant returns false,
        // so nothing happens.
        String action = intent.getAction();

        if (NotificationIntentHandler.LIST_NEAREST_NOTIFICATIONS.equals(action)) {
            // Requested with an absent log context; the response is sent only from the callback.
            locationDao.requestLocation(new LocationRequestHandler() {
                @Override
                public void onLocation(Optional<LocationFix> location) {
                    // With no fix an empty list is still broadcast, so the caller gets an empty
                    // answer rather than none.
                    if (location.isAbsent()) {
                        sendResponse(new ArrayList<Parcelable>(), NEAREST_NOTIFICATIONS_RESPONSE);
                        return;
                    }

                    // Unset ranges default to 0 and are used only by the beacon resolver.
                    int minRange = settings.getBeaconMinRange().or(0);
                    int maxRange = settings.getBeaconMaxRange().or(0);

                    Set<String> geofenceDwellIds = dwellStore.dwellIds(false);
                    // Up to 100 regions, with the flag true, whereas GeofenceMatching.resolve
                    // passes false to the same method name.
                    Collection<Region> geofences = geofenceStore.findNearest(location.get(), 100, true, geofenceDwellIds, RegionFilter.all());

                    Set<String> beaconDwellIds = dwellStore.dwellIds(true);
                    Collection<Region> beacons = geofenceStore.findNearestBeacons(location.get(), beaconDwellIds, RegionFilter.all());

                    // Sized for both lists; nothing removes a region returned by both queries, so
                    // it appears twice.
                    ArrayList<Parcelable> resolvedResults = new ArrayList<>(geofences.size() + beacons.size());
                    for (Region gf : geofences) {
                        // Each region goes to a resolver chosen by its own isGeofence flag, not by
                        // the query that found it, with null as the second argument.
                        resolvedResults.add(gf.isGeofence
                                ? geofenceResolver.resolve(gf, null)
                                : beaconResolver.resolve(gf, null, minRange, maxRange));
                    }
                    for (Region b : beacons) {
                        resolvedResults.add(b.isGeofence
                                ? geofenceResolver.resolve(b, null)
                                : beaconResolver.resolve(b, null, minRange, maxRange));
                    }
                    sendResponse(resolvedResults, NEAREST_NOTIFICATIONS_RESPONSE);
                }
            }, Absent.<BeaconRegion>instance());
        } else if (NotificationIntentHandler.LIST_SENT_NOTIFICATIONS.equals(action)) {
            // Both sent lists are answered synchronously from the history store.
            sendResponse(sentNotificationStore.sentNotifications(), SENT_NOTIFICATIONS_RESPONSE);
        } else if (NotificationIntentHandler.LIST_SENT_GEOTRIGGERS.equals(action)) {
            sendResponse(sentNotificationStore.sentGeotriggers(), SENT_GEOTRIGGER_RESPONSE);
        } else if (NotificationIntentHandler.CLEAR_SENT_NOTIFICATIONS.equals(action)) {
            // Clearing broadcasts no response.
            sentNotificationStore.clearSentNotifications();
        } else if (NotificationIntentHandler.CLEAR_SENT_GEOTRIGGERS.equals(action)) {
            sentNotificationStore.clearSentGeotriggers();
        }
    }

    /**
     * setPackage limits delivery to receivers in this app's package; the list travels in the
     * "value" extra under the given action.
     */
    void sendResponse(ArrayList<? extends Parcelable> results, String action) {
        Intent response = new Intent(action);
        response.setPackage(context.getPackageName());
        response.putParcelableArrayListExtra("value", results);
        context.sendBroadcast(response);
    }
}
