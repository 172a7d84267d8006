package com.calravik.retail.android.internal.google;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.calravik.retail.android.internal.StateSettings;
import com.calravik.retail.android.internal.notifications.DatabaseTask;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Preconditions;

/**
 * Thread Runner specialised for use in Google Api Client callbacks
 */
final class GoogleThreadRunner {
    final Context context;
    final StateSettings dbRunner;

    /**
     * Indicates that all runner methods should run synchronously when called.
     */
    private boolean synchronous = false;

    /**
     * Only dbRunner is checked for null. context is used only for logging.
     */
    public GoogleThreadRunner(Context context, StateSettings dbRunner) {
        Preconditions.checkNotNull(dbRunner);
        this.context = context;
        this.dbRunner = dbRunner;
    }

    /**
     * Executes the PendingResult and logs a failed status
     */
    public <T extends Result> void execute(PendingResult<T> pendingResult) {
        executeWithCallback(pendingResult, new ResultHandler<T>() {
            @Override
            public void handle(T result) {
                Status status = result.getStatus();

                // A null status counts as success. Only an explicit failure is logged, with its
                // code and message.
                if (status != null && !status.isSuccess()) {
                    Logger.log(context, "GoogleThreadRunner", "Failed to perform Google Play Services operation: {} - {}", status.getStatusCode(), status.getStatusMessage());
                }
            }
        });
    }

    /**
     * Executes the PendingResult then passes the result to the ResultHandler. Unless synchronous, the ResultHandler is executed on the database thread
     */
    public <T extends Result> void executeWithCallback(PendingResult<T> pendingResult, final ResultHandler<T> handler) {
        Preconditions.checkNotNull(handler);

        // The flag is read once so that a single call uses the same mode from start to finish.
        final boolean synchronous = this.synchronous;

        if (synchronous) {
            // Blocks the calling thread until the result arrives and runs the handler on that
            // thread. PendingResult.await cannot be called from the main thread.
            handler.handle(pendingResult.await());
        } else {
            pendingResult.setResultCallback(new ResultCallback<T>() {
                @Override
                public void onResult(final T result) {
                    // Results are moved onto the database thread, so handlers run in sequence with
                    // the other database tasks.
                    dbRunner.execute(new DatabaseTask() {
                        @Override
                        public void run() {
                            handler.handle(result);
                        }

                        @Override
                        public String getName() {
                            // Including the handler class in the task name lets logs show which
                            // callback ran.
                            return "GoogleDatabaseThreadRunnerAdapter:" + handler.getClass().getName();
                        }
                    });
                }
            });
        }
    }

    /**
     * Receives the result of a PendingResult.
     */
    interface ResultHandler<T> {
        void handle(T result);
    }
}
