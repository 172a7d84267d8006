/*
 * The calls through which the session code starts, stops and reschedules jobs; setUpdateHandler
 * names the AlarmListener those jobs call.
 */
package com.calravik.retail.android.internal.services;

/**
 * Schedules the background jobs that reach the update handler.
 */
public interface JobScheduler {

    /**
     * Schedules the periodic data update and refresh jobs.
     */
    void startUpdates();

    /**
     * Cancels every scheduled job.
     */
    void stopUpdates();

    /**
     * Schedules the periodic jobs again after a data update; failed schedules a retry, otherwise a
     * pending retry is cancelled.
     */
    void scheduleUpdates(boolean failed);

    /**
     * Schedules a dwell check delaySeconds from now; zero or less cancels it.
     */
    void scheduleDwellCheck(long delaySeconds);

    /**
     * The jobs' target, which JobSchedulerBase keeps in a protected field.
     */
    void setUpdateHandler(AlarmListener updateHandler);
}
