/*
 * Puts background work and emulator testing into foreground services. startBackgroundProcess
 * starts and binds BackgroundProcessingService and returns a handle. Once connected, the callback
 * promotes the service with a notification whose close action returns to handleIntent, which
 * releases every handle and opens the launch activity. startEmulatorTesting starts and binds
 * EmulatorTestingService the same way. It also sets up, once, a self-rescheduling task that runs
 * the given action while testing is active.
 */
package com.calravik.retail.android.internal.notifications;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.calravik.retail.android.BackgroundProcessingService;
import com.calravik.retail.android.EmulatorTestingService;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.StateSettings;
import com.calravik.retail.android.internal.core.ServiceStateListener;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.ui.NotificationFactory;
import com.calravik.retail.android.internal.util.AppState;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs background work and emulator testing in foreground services and shows their notifications
 * through a bound ServiceBinder. backgroundProcesses holds every background process until it is
 * released.
 */
public final class StickyNotificationManager
        implements IntentHandler, ProcessManager {
    final NotificationFactory notificationFactory;
    /**
     * Shared by startBackgroundProcess, handleIntent and BackgroundProcess.release. The service is
     * stopped only when this list is found empty during a release.
     */
    final List<ProcessHandle> backgroundProcesses = new LinkedList<>();
    final Context context;
    private final StateSettings scheduler;
    final ServiceStateListener emulatorSettings;
    private final Settings settingsStore;
    private final AppState processState;
    /**
     * Prevents a second task chain when startEmulatorTesting is called again. It is never reset,
     * so the chain is set up once per instance.
     */
    private boolean emulatorTestingStarted = false;

    public StickyNotificationManager(
            Context context,
            NotificationFactory notificationFactory,
            StateSettings scheduler,
            ServiceStateListener emulatorSettings,
            Settings settingsStore,
            AppState processState) {
        this.context = context;
        this.notificationFactory = notificationFactory;
        this.scheduler = scheduler;
        this.emulatorSettings = emulatorSettings;
        this.settingsStore = settingsStore;
        this.processState = processState;
    }

    /**
     * From API 26, startForegroundService is needed to start a service while the app is in the
     * background, and the service must then call startForeground soon. Here that call comes from
     * ServiceBinder.showNotification once the binding connects.
     */
    private void startForegroundCompat(Intent serviceIntent) {
        ServiceStarter serviceStarter;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            serviceStarter = new ForegroundServiceStarter();
        } else {
            serviceStarter = new LegacyServiceStarter();
        }
        serviceStarter.start(context, serviceIntent);
    }

    /**
     * FOREGROUND_SERVICE is a permission only from API 28, so earlier levels pass. A missing grant
     * logs a warning, and the callers then start nothing.
     */
    private boolean hasForegroundPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return true;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
            Logger.warn(context, "StickyNotification", "Cannot start foreground service. Missing permission 'android.permission.FOREGROUND_SERVICE'.");
            return false;
        }

        return true;
    }

    /**
     * Returned when no service is started, so callers can release every handle the same way.
     */
    private ProcessHandle createNoOpHandle() {
        return new ProcessHandle() {
            @Override
            public void release() {
                // NO-OP
            }
        };
    }

    @Override
    public ProcessHandle startBackgroundProcess(final String title) {
        if (!hasForegroundPermission()) {
            return createNoOpHandle();
        }
        // No foreground service is started while the app itself is in the foreground; the caller
        // gets a no-op handle instead.
        if (processState.isInForeground()) {
            return createNoOpHandle();
        }

        final Intent serviceIntent = new Intent(null, null, context, BackgroundProcessingService.class);
        startForegroundCompat(serviceIntent);

        final BackgroundProcess process = new BackgroundProcess();
        // Added before binding, so close-background can release it before it connects. In that
        // case release only removes it from the list, since binder is still null, and the
        // process ends once it connects.
        backgroundProcesses.add(process);

        // Read here and captured for the notification that is built when the connection arrives.
        final Optional<Integer> smallIcon = settingsStore.getSmallIcon();
        // BIND_AUTO_CREATE creates the service if needed and keeps it while bound. Each call adds
        // its own connection, which is kept in the process so that release can unbind exactly that
        // one.
        context.bindService(serviceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    // The cast holds only when the binding hands back a ServiceBinder in this
                    // process; otherwise the ClassCastException is caught and logged below.
                    final ServiceBinder binder = (ServiceBinder) service;
                    process.binder = binder;
                    process.connection = this;

                    // The close action targets PlotBroadcastHandler in this app's own package and
                    // carries the action that handleIntent listens for.
                    Intent killIntent = new Intent("com.calravik.close-background", null, context, PlotBroadcastHandler.class);
                    killIntent.setPackage(context.getPackageName());
                    Notification notification = notificationFactory.createBackgroundNotification(title, killIntent, smallIcon);
                    // 10002 is the notification id of the background process
                    binder.showNotification(10002, notification);
                    if (!backgroundProcesses.contains(process)) {
                        process.release();
                    }
                } catch (Exception e) {
                    Logger.error(context, "StickyNotification", "Failed to handle onServiceConnected for background process", e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // NO-OP
            }
        }, Context.BIND_AUTO_CREATE);
        return process;
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singletonList("com.calravik.close-background");
    }

    @Override
    public void handleIntent(Intent intent, CompletionCallback callback) {
        if ("com.calravik.close-background".equals(intent.getAction())) {
            // Duplicate backgroundProcesses to prevent ConcurrentModificationException on release():
            for (ProcessHandle toRelease : new LinkedList<>(backgroundProcesses)) {
                toRelease.release();
            }

            try {
                // getLaunchIntentForPackage returns null when the app has no launcher activity,
                // and then nothing is opened.
                Intent mainActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (mainActivity != null) {
                    mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mainActivity);
                }
            } catch (ActivityNotFoundException e) {
                Logger.error(context, "StickyNotification", "Failed to show main activity", e);
            }
        }
    }

    @Override
    public void startEmulatorTesting(final Runnable action) {
        if (!hasForegroundPermission()) {
            return;
        }

        // Started and bound on every call, unlike the task below. Repeated calls show the
        // notification again under the same id, which replaces it.
        final Intent serviceIntent = new Intent(null, null, context, EmulatorTestingService.class);
        startForegroundCompat(serviceIntent);
        final Optional<Integer> smallIcon = settingsStore.getSmallIcon();
        context.bindService(serviceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    Notification notification = notificationFactory.createEmulatorTestingNotification(smallIcon);
                    final ServiceBinder binder = (ServiceBinder) service;
                    // 10001 is the notification id of emulator testing
                    binder.showNotification(10001, notification);
                } catch (Exception e) {
                    Logger.error(context, "StickyNotification", "Failed to handle onServiceConnected for emulator testing", e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // NO-OP
            }
        }, Context.BIND_AUTO_CREATE);

        if (!emulatorTestingStarted) {
            emulatorTestingStarted = true;
            scheduleEmulatorTesting(action);
        }
    }

    /**
     * Schedules the next run with delay 5000 before running the action. The chain therefore goes
     * on even when the action throws or testing is inactive, and the action runs only while
     * isEmulatorTestingActive reports true.
     */
    void scheduleEmulatorTesting(final Runnable action) {
        scheduler.schedule(new Task() {
            @Override
            public void run() {
                scheduleEmulatorTesting(action);

                if (emulatorSettings.isEmulatorTestingActive().getOrElse(false)) {
                    action.run();
                }
            }
        }, 5000);
    }

    private interface ServiceStarter {
        void start(Context context, Intent serviceIntent);
    }

    private final class LegacyServiceStarter
            implements ServiceStarter {
        @Override
        public void start(Context context, Intent serviceIntent) {
            context.startService(serviceIntent);
        }
    }

    @TargetApi(Build.VERSION_CODES.O) // Only used on newer API levels, determined via Build. Avoids lint warnings.
    private final class ForegroundServiceStarter
            implements ServiceStarter {
        @Override
        public void start(Context context, Intent serviceIntent) {
            context.startForegroundService(serviceIntent);
        }
    }

    /**
     * Gives connection callbacks the Service object itself. showNotification promotes it to the
     * foreground under the given id, and a later call with the same id replaces that notification.
     */
    public static final class ServiceBinder
            extends Binder {
        final Service service;

        public ServiceBinder(Service service) {
            this.service = service;
        }

        final void showNotification(int id, Notification notification) {
            service.startForeground(id, notification);
        }
    }

    /**
     * binder and connection are both set when the binding connects; before that, release only
     * removes the entry from the list.
     */
    private final class BackgroundProcess
            implements ProcessHandle {
        ServiceBinder binder;
        ServiceConnection connection;

        @Override
        public void release() {
            backgroundProcesses.remove(this);
            // Both are non-null only between connection and the first release. Clearing binder
            // below makes a second release do nothing but the list removal.
            if (binder != null && connection != null) {
                Preconditions.checkNotNull(connection);
                context.unbindService(connection);
                // The processes share the one service: it leaves the foreground with the last.
                if (backgroundProcesses.isEmpty()) {
                    // stopForeground(true) also removes the notification, and stopSelf then ends
                    // the started service.
                    binder.service.stopForeground(true);
                    binder.service.stopSelf();
                }
                binder = null;
            }
        }
    }
}
