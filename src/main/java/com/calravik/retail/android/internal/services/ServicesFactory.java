/*
 * Builds each platform service the SDK uses. The location trigger, the region monitor and the
 * intent handlers are built around the shared DatabaseHelper. Play services version, polling and
 * push registration come back as Optional, so callers must handle Absent; the job scheduler,
 * availability check and location DAO are always returned.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.storage.DatabaseHelper;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Collection;

/**
 * Builds the platform services the SDK runs on.
 */
public interface ServicesFactory {

    LocationTrigger getLocationTask(DatabaseHelper databaseHelper);

    Optional<Integer> getPlayServicesVersion();

    RegionMonitor getRequestTask(DatabaseHelper databaseHelper);

    Optional<MonitorService> getPollingTask();

    /**
     * Every service that handles intents, for the dispatcher.
     */
    Collection<IntentHandler> getAllTasks(DatabaseHelper databaseHelper);

    JobScheduler getJobScheduler();

    Optional<TopicHandler> getGcmRegistration();

    LocationAvailabilityCheck getAvailability();

    LocationDao getLocationDao();
}
