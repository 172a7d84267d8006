/*
 * Refreshes the stored regions from the server and matches beacon triggers against them.
 * updateAndCheckMatches uses isFresh to decide whether to fetch, runs update while an optional
 * background process is shown, and reports success to the callback. update fetches and parses the
 * regions, replaces the store, and then records the location, the time and the reset flags in
 * Settings. isPushRelevant sets the force-update flag that makes isFresh return false, and the
 * other methods only read the store.
 */
package com.calravik.retail.android.internal.notifications;

import android.content.Context;
import android.net.Uri;

import com.calravik.retail.android.StickyNotificationValue;
import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.core.Clock;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.io.MessageReader;
import com.calravik.retail.android.internal.model.BeaconId;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.BeaconResponse;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.model.TriggerType;
import com.calravik.retail.android.internal.storage.GeofenceStore;
import com.calravik.retail.android.internal.util.Distance;
import com.calravik.retail.android.internal.util.Geo;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the stored regions up to date from the SDK's server, and matches beacon triggers against
 * the stored beacon regions. A data update asks the server at the server url setting for the
 * regions around a location: GET {serverUrl}/regions?latitude=..&longitude=.., answered with a
 * BeaconResponse.
 */
public final class ServerBeaconMatcher implements BeaconMatcher, MatchResultListener {
    private static final String TAG = "ServerBeaconMatcher";

    private final Context context;
    private final Settings settings;
    private final GeofenceStore store;
    private final GeofenceMatcher matcher;
    private final Clock clock;
    private final ProcessManager processManager;

    public ServerBeaconMatcher(Context context, Settings settings, GeofenceStore store, GeofenceMatcher matcher, Clock clock,
            ProcessManager processManager) {
        this.context = context;
        this.settings = settings;
        this.store = store;
        this.matcher = matcher;
        this.clock = clock;
        this.processManager = processManager;
    }

    /**
     * Fetches and stores the data around the location, unless it is fresh and forced is not set,
     * then reports whether the stored data is up to date. The callback matches it either way.
     */
    @Override
    public void updateAndCheckMatches(LocationFix location, boolean forced, BeaconCallback callback,
            TriggerType triggerType, Optional<BeaconRegion> logContext) {
        // When the fetch is skipped, the callback still gets true because the stored data counts
        // as current; forced bypasses isFresh entirely.
        if (!forced && isFresh(location)) {
            Logger.debug(context, logContext, TAG, "Data is up to date, not updating for %s.", triggerType);
            callback.onResult(true, logContext);
            return;
        }

        // The background processing notification shows while the data update waits for the
        // network, unless the sticky notification setting is NEVER.
        ProcessHandle process = StickyNotificationValue.buildStickyNotification(settings.getShowStickyNotification()
                .getOrElse(StickyNotificationValue.WAITING_FOR_NETWORK.getValue())) == StickyNotificationValue.NEVER
                ? null : processManager.startBackgroundProcess(settings.getStickyNotificationText().getOrElse("Updating"));
        // The sticky setting falls back to WAITING_FOR_NETWORK's value when it is unset, so only
        // an explicit NEVER leaves process null; the notification title falls back to "Updating".
        boolean updated;
        // Every exception, runtime ones included, is caught and logged, so the callback runs with
        // false instead of the exception reaching the caller.
        try {
            update(location);
            Logger.debug(context, logContext, TAG, "Data updated for %s.", location);
            updated = true;
        } catch (Exception e) {
            Logger.log(context, logContext, TAG, "Data update failed: %s", e);
            updated = false;
        } finally {
            // process is null when the sticky setting is NEVER; the release sits in finally so the
            // notification is removed whether the update succeeds or fails.
            if (process != null) {
                process.release();
            }
        }
        // Reached exactly once on every path, after the process is released.
        callback.onResult(updated, logContext);
    }

    /**
     * Without a location no data can be fetched: the callback matches what is stored.
     */
    @Override
    public void checkMatches(TriggerType trigger, BeaconCallback callback, Optional<BeaconRegion> logContext) {
        Logger.debug(context, logContext, TAG, "Checking the stored data for %s without a data update.", trigger);
        // false tells the callback that no update happened, the same value a failed update gives.
        callback.onResult(false, logContext);
    }

    /**
     * Reports whether any stored beacon region is around the last location acquired.
     */
    @Override
    public void findBeacons(BeaconCallback callback, CompletionCallback completionCallback, Optional<BeaconRegion> logContext) {
        // Without a last location, around stays empty and the callback gets false.
        Optional<LocationFix> location = settings.getLastLocationAcquired();
        List<Region> around = new ArrayList<>();
        if (location.isPresent()) {
            for (Region region : store.findNearestBeacons(location.get(), Collections.<String>emptySet(), RegionFilter.all())) {
                // Keeps a region when the distance is at most its radius, so the boundary counts:
                // with radius 50, a distance of 50 is around and 50.1 is not.
                if (Distance.distance(region, location.get()) <= region.radius) {
                    around.add(region);
                }
            }
        }
        Logger.debug(context, logContext, TAG, "Beacons around: %s", around);
        callback.onResult(!around.isEmpty(), logContext);
    }

    /**
     * A push concerns this device when it carries a stored region, or a region inside the loaded
     * area around the location of the last data update. The next data update then fetches the data
     * whatever its age.
     */
    @Override
    public boolean isPushRelevant(BeaconResponse response) {
        // Without a recorded update location, no push is relevant and the force flag stays
        // untouched.
        Optional<Coordinate> loaded = settings.getNotificationsLocation();
        if (loaded.isAbsent()) {
            return false;
        }
        // Without an slcDistance setting, the loaded area's radius falls back to 100000 for the
        // Geo.distance comparison.
        int loadedAreaRadius = settings.getSlcDistance().orElse(100000);
        Set<String> ids = new HashSet<>();
        boolean relevant = false;
        for (Region region : response.regions) {
            ids.add(region.id);
            // One pushed region close enough to the loaded center makes the push relevant; the
            // loop still runs to the end to collect every id for the store query below.
            relevant |= Geo.distance(loaded.get(), region.center) <= loadedAreaRadius;
        }
        LocationFix center = new LocationFix(loaded.get().getLatitude(), loaded.get().getLongitude(), 0);
        // A fix with accuracy 0 at the loaded center is used to query the store with the pushed
        // ids; a non-empty result also makes the push relevant.
        relevant |= !store.findNearest(center, 0, false, ids, RegionFilter.all()).isEmpty();
        if (relevant) {
            // The flag stays set until a successful update clears it, so every data update before
            // then fetches whatever the data's age.
            settings.setNotificationsForceUpdate(true);
        }
        return relevant;
    }

    /**
     * Sends the stored beacon regions whose beacon was entered, or exited for an exit trigger.
     */
    @Override
    public void matchBeacons(Collection<BeaconId> entered, Collection<BeaconId> exited,
            CompletionCallback completionCallback, LocationFix location, Optional<BeaconRegion> logContext) {
        List<Region> matches = new ArrayList<>();
        // Uses the matcher's options, so whether passed-over regions are reported follows the
        // matcher, unlike the all() queries above.
        for (Region region : store.findNearestBeacons(location, Collections.<String>emptySet(), matcher.options())) {
            // A region with trigger "exit" is checked against the exited beacons; any other
            // trigger, including "enter" or an unknown value, is checked against the entered ones.
            Collection<BeaconId> triggered = "exit".equals(region.trigger) ? exited : entered;
            // A beacon region without a uuid has no BeaconId and never matches.
            if (region.beacon.isPresent() && triggered.contains(region.beacon.get())) {
                matches.add(region);
            }
        }
        Logger.debug(context, logContext, TAG, "Beacon matches: %s", matches);
        // With no match, sendMatches is skipped, so completionCallback is handed on only when
        // something matched.
        if (!matches.isEmpty()) {
            matcher.sendMatches(matches, completionCallback, logContext);
        }
    }

    /**
     * The data is fresh when the last update was within the minimum update interval (seconds) and
     * the distance trigger (meters) of this location, and no update was asked for since. Without
     * these settings it is never fresh.
     */
    private boolean isFresh(LocationFix location) {
        Optional<Long> timestamp = settings.getNotificationsTimestamp();
        Optional<Coordinate> loaded = settings.getNotificationsLocation();
        Optional<Integer> interval = settings.getNotificationsMinimumUpdateInterval();
        Optional<Integer> distance = settings.getNotificationsDistanceTrigger();
        // A missing setting or a pending force update makes the data stale.
        if (timestamp.isAbsent() || loaded.isAbsent() || interval.isAbsent() || distance.isAbsent()
                || settings.isNotificationsForceUpdate().orElse(false)) {
            return false;
        }
        // Both limits are strict: with an interval of 300 and a distance of 500, an update 299 s
        // ago and 400 m away is fresh, while 300 s or 500 m is not. Multiplying by 1000L keeps the
        // product a long, so large intervals cannot overflow int.
        return clock.currentTimeMillis() - timestamp.get() < interval.get() * 1000L
                && Geo.distance(loaded.get(), location) < distance.get();
    }

    private void update(LocationFix location) throws IOException {
        Optional<String> serverUrl = settings.getServerUrl();
        if (serverUrl.isAbsent()) {
            // Thrown as an IOException, so updateAndCheckMatches logs it as a failed update.
            throw new IOException("No server url is set");
        }
        // appendPath adds one encoded segment to the base url's path; for example, a base path
        // /api gives /api/regions?latitude=52.1&longitude=4.3.
        Uri uri = Uri.parse(serverUrl.get()).buildUpon().appendPath("regions")
                .appendQueryParameter("latitude", String.valueOf(location.getLatitude()))
                .appendQueryParameter("longitude", String.valueOf(location.getLongitude()))
                .build();
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        BeaconResponse response;
        try {
            // Any status other than 200, including other 2xx codes, fails before the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("The server answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            // The stream is closed and the connection disconnected even when reading fails.
            try {
                response = MessageReader.read(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }

        // Settings are written only after the store is replaced, so a failed fetch, parse or
        // replace leaves the timestamp, location and force flag as they were.
        store.replaceAll(response.regions);
        settings.setBeaconUuids(response.beaconUuids);
        // One now value feeds both the timestamp that isFresh reads and the last full data update.
        Date now = clock.now();
        settings.setNotificationsLocation(location);
        settings.setNotificationsTimestamp(now.getTime());
        settings.setLastFullDataUpdate(now);
        // Clearing the flag lets isFresh report fresh data again until the next relevant push.
        settings.setNotificationsForceUpdate(false);
        // The retry back-off counts failed updates in a row.
        settings.setNotificationFailureCount(0);
    }
}
