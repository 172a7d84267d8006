/*
 * Builds the Google Play Services backed implementations of the location, beacon, geofence, push
 * and job services. Each service is created lazily on first request, and the same instance is
 * returned afterwards. All of them share one GoogleThreadRunner built on the database thread.
 * Those that talk to the Google API client share a single GoogleApiClientHolder. getAllTasks
 * forces creation of the five intent handlers and returns them as one collection.
 */
package com.calravik.retail.android.internal.google;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.StateSettings;
import com.calravik.retail.android.internal.core.Clock;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.storage.DatabaseHelper;
import com.calravik.retail.android.internal.notifications.BroadcastSender;
import com.calravik.retail.android.internal.services.JobScheduler;
import com.calravik.retail.android.internal.services.LocationAvailabilityCheck;
import com.calravik.retail.android.internal.services.LocationClientProvider;
import com.calravik.retail.android.internal.services.LocationDao;
import com.calravik.retail.android.internal.services.LocationTrigger;
import com.calravik.retail.android.internal.services.MonitorService;
import com.calravik.retail.android.internal.services.RegionMonitor;
import com.calravik.retail.android.internal.services.ServicesFactory;
import com.calravik.retail.android.internal.services.TopicHandler;
import com.calravik.retail.android.internal.util.FeatureFlag;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.Arrays;
import java.util.Collection;

public final class GoogleServicesFactory implements ServicesFactory {
    private final Context context;
    private final GeofenceTraces traces;
    private final GoogleThreadRunner resultRunner;
    private final StateSettings databaseThread;
    private final Settings settings;
    private final Clock clock;
    private final LocationClientProvider locationProvider;
    private FeatureFlag locationPermission;
    private final BroadcastSender contexts;
    private final int beaconBatchMs;

    private GoogleApiClientHolder googleHelper;
    private GcmTopicSubscriber gcmRegistration;
    private BeaconMonitor pollingTask;
    private SlcTrigger locationTask;
    private GoogleJobScheduler jobScheduler;
    private GeofenceMonitor requestTask;
    private LocationAvailabilityChecker availability;
    private GoogleLocationDao locationDao;

    public GoogleServicesFactory(Context context, StateSettings databaseThread, Settings settings, Clock clock, LocationClientProvider locationProvider, GeofenceTraces traces, FeatureFlag locationPermission, BroadcastSender contexts, int beaconBatchMs) {
        this.context = context;
        this.traces = traces;
        // One runner serves all services, so every Play Services result callback goes through the
        // same databaseThread.
        this.resultRunner = new GoogleThreadRunner(context, databaseThread);
        this.databaseThread = databaseThread;
        this.settings = settings;
        this.clock = clock;
        this.locationProvider = locationProvider;
        this.locationPermission = locationPermission;
        this.contexts = contexts;
        this.beaconBatchMs = beaconBatchMs;
    }

    /**
     * Created lazily and shared by the location trigger, geofence monitor, beacon monitor,
     * availability checker and location DAO. The job scheduler and GCM subscriber do not use it.
     */
    private GoogleApiClientHolder getGoogleHelper() {
        if (googleHelper == null) {
            googleHelper = new GoogleApiClientHolder(context, databaseThread);
        }

        return googleHelper;
    }

    @Override
    public LocationTrigger getLocationTask(DatabaseHelper databaseHelper) {
        // databaseHelper is used only on the first call; later calls return the existing trigger
        // whatever helper is passed.
        if (locationTask == null) {
            locationTask = new SlcTrigger(context, getGoogleHelper(), settings, locationProvider, resultRunner, clock, locationPermission, databaseHelper, contexts);
        }

        return locationTask;
    }

    @Override
    public Optional<Integer> getPlayServicesVersion() {
        // This is the Play Services client library version constant the app was built with, not a
        // value read from the device.
        return new Present<Integer>(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    @Override
    public RegionMonitor getRequestTask(DatabaseHelper databaseHelper) {
        if (requestTask == null) {
            // As with the location trigger, only the first databaseHelper passed is used.
            requestTask = new GeofenceMonitor(context, getGoogleHelper(), settings, resultRunner, locationPermission, databaseHelper, contexts);
        }
        return requestTask;
    }

    @Override
    public Optional<MonitorService> getPollingTask() {
        if (pollingTask == null) {
            pollingTask = new BeaconMonitor(context, resultRunner, getGoogleHelper(), databaseThread, locationPermission, beaconBatchMs, contexts);
        }

        return new Present<MonitorService>(pollingTask);
    }

    @Override
    public Collection<IntentHandler> getAllTasks(DatabaseHelper databaseHelper) {
        // These getters are called for their side effect of filling the fields, because the list
        // below reads the fields directly. The list order is GCM subscriber, beacon monitor,
        // location trigger, job scheduler, geofence monitor.
        getGcmRegistration();
        getPollingTask();
        getLocationTask(databaseHelper);
        getJobScheduler();
        getRequestTask(databaseHelper);

        return Arrays.<IntentHandler>asList(gcmRegistration, pollingTask, locationTask, jobScheduler, requestTask);
    }

    @Override
    public JobScheduler getJobScheduler() {
        if (jobScheduler == null) {
            jobScheduler = new GoogleJobScheduler(context, settings, contexts);
        }

        return jobScheduler;
    }

    @Override
    public Optional<TopicHandler> getGcmRegistration() {
        if (gcmRegistration == null) {
            gcmRegistration = new GcmTopicSubscriber(context, settings);
        }

        return new Present<TopicHandler>(gcmRegistration);
    }

    @Override
    public LocationAvailabilityCheck getAvailability() {
        if (availability == null) {
            availability = new LocationAvailabilityChecker(context, getGoogleHelper(), locationPermission);
        }

        return availability;
    }

    @Override
    public LocationDao getLocationDao() {
        if (locationDao == null) {
            // The DAO receives databaseThread as its threadRunner and the factory's shared traces.
            locationDao = new GoogleLocationDao(getGoogleHelper(), databaseThread, resultRunner, locationProvider, locationPermission, settings, context, traces);
        }

        return locationDao;
    }
}
