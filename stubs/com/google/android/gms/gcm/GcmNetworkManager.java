// Stand-in for Play services' GcmNetworkManager: keeps scheduled tasks and starts their service when one is due.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private static GcmNetworkManager instance;

    private final Context context;
    /** By service and tag, in scheduling order. */
    private final Map<String, Task> tasks = new LinkedHashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    /** One per application (a new test's application gets a new, empty one). */
    public static synchronized GcmNetworkManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new GcmNetworkManager(app);
        }
        return instance;
    }

    /**
     * Tasks live only in this map, so none survive the process the way Play services' persisted
     * tasks survive a reboot, and nothing runs on its own: a task starts only through runTask.
     */
    public synchronized void schedule(Task task) {
        String key = key(task.serviceName, task.tag);
        if (task.updateCurrent || !tasks.containsKey(key)) {
            tasks.remove(key);
            tasks.put(key, task);
        }
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        tasks.remove(key(service.getName(), tag));
    }

    public synchronized void cancelAllTasks(Class<? extends GcmTaskService> service) {
        for (Iterator<Task> it = tasks.values().iterator(); it.hasNext(); ) {
            if (it.next().serviceName.equals(service.getName())) {
                it.remove();
            }
        }
    }

    /** Host hook: the tasks scheduled now, in scheduling order. */
    public synchronized List<Task> getScheduledTasks() {
        return new ArrayList<>(tasks.values());
    }

    /**
     * Host hook: plays the task with this tag falling due. If the device has the network and charging it needs,
     * starts its service with SERVICE_ACTION_EXECUTE_TASK (a one-off task is then done) and returns true.
     */
    public synchronized boolean runTask(String tag) {
        for (Task task : tasks.values()) {
            if (task.tag.equals(tag)) {
                if (!conditionsMet(task)) {
                    return false;
                }
                if (task instanceof OneoffTask) {
                    tasks.remove(key(task.serviceName, task.tag));
                }
                context.startService(new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                        .setClassName(context, task.serviceName)
                        .putExtra(GcmTaskService.EXTRA_TAG, task.tag));
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private boolean conditionsMet(Task task) {
        // Conditions are checked once, when runTask is called, whereas Play services waits until
        // charging and the network are there.
        if (task.requiresCharging && !context.getSystemService(BatteryManager.class).isCharging()) {
            return false;
        }
        if (task.requiredNetwork == Task.NETWORK_STATE_ANY) {
            return true;
        }
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        boolean connected = network != null && network.isConnected();
        return task.requiredNetwork == Task.NETWORK_STATE_UNMETERED
                ? connected && !connectivity.isActiveNetworkMetered() : connected;
    }

    private static String key(String serviceName, String tag) {
        return serviceName + "/" + tag;
    }
}
