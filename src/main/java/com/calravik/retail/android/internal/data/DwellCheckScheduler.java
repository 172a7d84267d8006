/*
 * Adapts the job scheduler to Scheduler. Its only action, stop, asks for a dwell check with delay
 * 0.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.services.JobScheduler;

/**
 * Scheduler over the job scheduler: stopping cancels the pending dwell check, which a zero delay
 * does.
 */
public final class DwellCheckScheduler implements Scheduler {
    private final JobScheduler jobScheduler;

    public DwellCheckScheduler(JobScheduler jobScheduler) {
        this.jobScheduler = jobScheduler;
    }

    @Override
    public void stop() {
        // Zero is the value that cancels the pending check; it does not mean run now.
        jobScheduler.scheduleDwellCheck(0);
    }
}
