// Stand-in for Play services' GcmTaskService: the app's service that GCM Network Manager starts to run its tasks.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * The result is only logged, so RESULT_RESCHEDULE is not acted on here, while GCM Network Manager
 * reschedules the task when it gets that result.
 */
public abstract class GcmTaskService extends Service {
    /** Started with this action and EXTRA_TAG to run a task (GcmNetworkManager.runTask does it). */
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    /** Started with this action when scheduled tasks were lost (e.g. after an app update) and must be set again. */
    public static final String SERVICE_ACTION_INITIALIZE = "com.google.android.gms.gcm.SERVICE_ACTION_INITIALIZE";
    public static final String EXTRA_TAG = "tag";

    private final Handler main = new Handler(Looper.getMainLooper());
    private int running;
    private int lastStartId;

    public void onInitializeTasks() {
    }

    /** Called on a background thread; returns a GcmNetworkManager.RESULT_* value. */
    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        lastStartId = startId;
        String action = intent == null ? null : intent.getAction();
        if (SERVICE_ACTION_EXECUTE_TASK.equals(action)) {
            final TaskParams params = new TaskParams(intent.getStringExtra(EXTRA_TAG));
            running++;
            new Thread(() -> {
                try {
                    int result = onRunTask(params);
                    Log.d("GcmTaskService", "Task " + params.getTag() + " finished with result " + result);
                } finally {
                    main.post(() -> {
                        running--;
                        stopWhenIdle();
                    });
                }
            }, "GcmTaskService-" + params.getTag()).start();
        } else {
            if (SERVICE_ACTION_INITIALIZE.equals(action)) {
                onInitializeTasks();
            }
            stopWhenIdle();
        }
        return START_NOT_STICKY;
    }

    private void stopWhenIdle() {
        if (running == 0) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
