/*
 * Schedules and runs background jobs through GcmNetworkManager, each as a tagged task delivered to
 * PlotTaskService. On the initialize action, schedulePeriodicTasks registers an hourly refresh, a
 * three-hourly data update that needs charging and an unmetered network, and a one-off fallback
 * 4–6 hours out. When a trigger intent arrives with a job tag, handleIntent does the following in
 * order: creates a trigger context, increments the stored retry count for retry jobs, sends
 * data-update tags to updateHandler.onJobWithRetry and re-arms the fallback, sends refresh and
 * dwell tags to onJob, and releases the context. scheduleRetry and scheduleDwellCheck add or
 * cancel single one-off tasks.
 */
package com.calravik.retail.android.internal.google;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.calravik.retail.android.PlotTaskService;
import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.TriggerType;
import com.calravik.retail.android.internal.notifications.BroadcastSender;
import com.calravik.retail.android.internal.services.JobSchedulerBase;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Arrays;
import java.util.Collection;

public final class GoogleJobScheduler extends JobSchedulerBase implements IntentHandler {
    private final Context context;
    private final Settings settings;
    private final String logTag = "GoogleJobScheduler";
    /**
     * All durations are seconds, the unit GcmNetworkManager takes for windows, periods and flex:
     * 180*60 = 10800 s, three hours.
     */
    private final int efficientPeriod = 180*60;
    /**
     * With the end value below, the fallback window is 14400–21600 s, that is 4 to 6 hours after
     * scheduling.
     */
    private final int fallbackWindowStart = 240*60;
    private final int fallbackWindowEnd = 360*60;
    private final int refreshPeriod = 60*60;
    private final int efficientFlex = 30*60;
    private final int refreshFlex = 10*60;
    /**
     * A dwell check may run up to 60 s after its requested delay.
     */
    private final int dwellFlex = 1*60;
    private final int retryFlex = 10*60;
    /**
     * Creates the trigger context for each job run and releases it afterwards.
     */
    private final BroadcastSender contexts;

    public GoogleJobScheduler(Context context, Settings settings, BroadcastSender contexts) {
        this.context = context;
        this.settings = settings;
        this.contexts = contexts;
    }

    /**
     * Schedules a one-off data update that runs between 4 and 6 hours from now,
     * as a fallback for the periodic efficient data update.
     */
    private void scheduleFallbackTask(GcmNetworkManager gcmNetworkManager) {
        OneoffTask.Builder builder = new OneoffTask.Builder();
        builder.setRequiredNetwork(Task.NETWORK_STATE_CONNECTED);
        builder.setRequiresCharging(false);
        builder.setService(PlotTaskService.class);
        builder.setPersisted(true);
        // The tag is fixed and updateCurrent is true, so each call replaces the pending fallback
        // instead of adding another one.
        builder.setUpdateCurrent(true);
        builder.setTag("Plot-Fallback-Dataupdate");
        builder.setExecutionWindow(fallbackWindowStart, fallbackWindowEnd);

        gcmNetworkManager.schedule(builder.build());
    }

    /**
     * Any exception from GcmNetworkManager is logged rather than thrown to the caller.
     */
    private void cancelTask(String tag) {
        try {
            GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(context);
            gcmNetworkManager.cancelTask(tag, PlotTaskService.class);
        } catch (Exception ex) {
            Logger.log(context, logTag, "Failed to cancel task", ex);
        }
    }

    @Override
    public Collection<String> getActions() {
        return Arrays.asList("com.calravik.job-trigger", "com.calravik.job-initialize");
    }

    @Override
    public void scheduleDwellCheck(long dwellDelay) {
        // A zero or negative delay cancels any pending dwell check. Otherwise, for example, a
        // delay of 300 gives a window of 300–360 s.
        if (dwellDelay <= 0) {
            cancelTask("Plot-Dwell-Check");
        } else {
            GcmNetworkManager mgr = GcmNetworkManager.getInstance(context);

            OneoffTask.Builder builder = new OneoffTask.Builder();
            builder.setRequiredNetwork(Task.NETWORK_STATE_CONNECTED);
            builder.setRequiresCharging(false);
            builder.setService(PlotTaskService.class);
            builder.setPersisted(true);
            builder.setUpdateCurrent(true);
            builder.setTag("Plot-Dwell-Check");
            builder.setExecutionWindow(dwellDelay, dwellDelay + dwellFlex);
            mgr.schedule(builder.build());
        }
    }

    @Override
    public void handleIntent(Intent intent, CompletionCallback callback) {
        if ("com.calravik.job-trigger".equals(intent.getAction())) {
            String task = intent.getStringExtra("job-tag");

            Optional<BeaconRegion> triggerInfo = contexts.createContext(TriggerType.TRIGGER_JOB, getClass());
            Logger.log(context, triggerInfo, logTag, "Starting in background for task: %s", task);

            if ("Plot-Retry-Dataupdate".equals(task)) {
                // An unset counter counts as 0, so the first retry job stores 1. The count rises
                // each time a retry job runs, which lengthens the next backoff.
                int attemptNumber = settings.getRetryAttempts().getOrElse(0);

                settings.setRetryAttempts(attemptNumber + 1);
            }

            if ("Plot-Efficient-Dataupdate".equals(task) || "Plot-Fallback-Dataupdate".equals(task) || "Plot-Retry-Dataupdate".equals(task)) {
                updateHandler.onJobWithRetry(callback, triggerInfo);
                // Every data-update run pushes the one-off fallback 4–6 hours forward again, so
                // the fallback fires only if no data update runs in that time.
                scheduleFallbackTask(GcmNetworkManager.getInstance(context));
            } else if ("Plot-Refresh".equals(task) || "Plot-Dwell-Check".equals(task)) {
                // Tags other than these five are logged but start no work.
                updateHandler.onJob(callback, triggerInfo);
            }

            contexts.releaseContext(triggerInfo);
        } else if ("com.calravik.job-initialize".equals(intent.getAction())) {
            schedulePeriodicTasks();
        }
    }

    @Override
    public void scheduleRetry(boolean shouldRetry) {
        if (shouldRetry) {
            // The backoff grows linearly with the stored attempts. With 0 attempts the window is
            // 0–600 s; after one retry job (attempts = 1) it is 60–660 s.
            int backoffSeconds = settings.getRetryAttempts().getOrElse(0) * 60;

            GcmNetworkManager mgr = GcmNetworkManager.getInstance(context);

            OneoffTask.Builder builder = new OneoffTask.Builder();
            builder.setRequiredNetwork(Task.NETWORK_STATE_CONNECTED);
            builder.setRequiresCharging(false);
            builder.setService(PlotTaskService.class);
            builder.setPersisted(true);
            builder.setUpdateCurrent(true);
            builder.setTag("Plot-Retry-Dataupdate");
            builder.setExecutionWindow(backoffSeconds, backoffSeconds + retryFlex);
            mgr.schedule(builder.build());
        } else {
            // Cancelling leaves the stored attempt count as it is.
            cancelTask("Plot-Retry-Dataupdate");
        }
    }

    @Override
    public void schedulePeriodicTasks() {
        GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(context);

        PeriodicTask.Builder efficient = new PeriodicTask.Builder();
        // This update waits for both an unmetered network and charging, which may not occur for
        // hours; the one-off fallback covers that gap.
        efficient.setRequiredNetwork(Task.NETWORK_STATE_UNMETERED);
        efficient.setRequiresCharging(true);
        efficient.setService(PlotTaskService.class);
        efficient.setPersisted(true);
        efficient.setUpdateCurrent(true);
        efficient.setPeriod(efficientPeriod);
        efficient.setTag("Plot-Efficient-Dataupdate");
        efficient.setFlex(efficientFlex);
        gcmNetworkManager.schedule(efficient.build());

        //One-off task fallback for above
        scheduleFallbackTask(gcmNetworkManager);

        // The refresh accepts any network and needs no charging: period 3600 s, flex 600 s.
        PeriodicTask.Builder refresh = new PeriodicTask.Builder();
        refresh.setRequiredNetwork(Task.NETWORK_STATE_ANY);
        refresh.setRequiresCharging(false);
        refresh.setService(PlotTaskService.class);
        refresh.setPersisted(true);
        refresh.setUpdateCurrent(true);
        refresh.setPeriod(refreshPeriod);
        refresh.setTag("Plot-Refresh");
        refresh.setFlex(refreshFlex);
        gcmNetworkManager.schedule(refresh.build());
    }

    @Override
    public void cancelAllTasks() {
        // Cancels every task, periodic or one-off, registered for PlotTaskService.
        GcmNetworkManager.getInstance(context).cancelAllTasks(PlotTaskService.class);
    }
}
