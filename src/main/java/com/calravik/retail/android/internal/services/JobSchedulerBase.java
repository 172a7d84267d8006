/*
 * A template: startUpdates, stopUpdates and scheduleUpdates delegate to three abstract steps, so a
 * subclass supplies only the scheduling for periodic jobs, cancellation and retry.
 */
package com.calravik.retail.android.internal.services;

/**
 * Maps the JobScheduler calls onto the scheduling steps a concrete scheduler implements, and holds
 * the handler its jobs are dispatched to.
 */
public abstract class JobSchedulerBase implements JobScheduler {

    /**
     * Must be set before the first job runs.
     */
    protected AlarmListener updateHandler;

    @Override
    public void setUpdateHandler(AlarmListener updateHandler) {
        this.updateHandler = updateHandler;
    }

    @Override
    public void startUpdates() {
        schedulePeriodicTasks();
    }

    @Override
    public void stopUpdates() {
        cancelAllTasks();
    }

    /**
     * The periodic jobs are scheduled again here because a forced run stops them first.
     */
    @Override
    public void scheduleUpdates(boolean failed) {
        schedulePeriodicTasks();
        // The failure flag passes through unchanged: true schedules a retry, false cancels a
        // pending one.
        scheduleRetry(failed);
    }

    public abstract void schedulePeriodicTasks();

    public abstract void cancelAllTasks();

    public abstract void scheduleRetry(boolean shouldRetry);
}
