/*
 * Two job entry points that differ only in which scheduled jobs reach them; both take a completion
 * callback and an optional beacon region describing the run.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.util.Optional;

/**
 * Receives the scheduled jobs: refresh and dwell checks through onJob, data updates (periodic,
 * fallback and retry) through onJobWithRetry.
 */
public interface AlarmListener {

    void onJob(CompletionCallback completion, Optional<BeaconRegion> context);

    void onJobWithRetry(CompletionCallback completion, Optional<BeaconRegion> context);
}
