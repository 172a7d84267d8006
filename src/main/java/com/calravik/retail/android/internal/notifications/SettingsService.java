/*
 * Applies host-app configuration and control intents to the stored Settings and to the
 * SessionHandler. handleIntent routes each of seven actions by exact match. The settings action
 * writes bundle keys one by one into Settings and collects reasons to start, reset or update the
 * session. Start and stop flip the enabled flag and log an analytics event only when the flag
 * really changes. The log actions share a gzip log through an ACTION_SEND intent, and
 * test_location stores a fake fix. Each session call runs between a createContext and
 * releaseContext pair from BroadcastSender.
 */
package com.calravik.retail.android.internal.notifications;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.data.Analytics;
import com.calravik.retail.android.internal.core.Clock;
import com.calravik.retail.android.internal.data.LogFileStore;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.TriggerType;
import com.calravik.retail.android.internal.session.SessionHandler;
import com.calravik.retail.android.internal.ui.NotificationFactory;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.ActionNameBuilder;
import com.calravik.retail.android.internal.util.CallbackFactory;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Preconditions;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public final class SettingsService implements IntentHandler {

    private final Context context;
    private final Clock clock;
    private final Analytics analytics;
    private final StateReporter stateReporter;
    final CallbackFactory callbackFactory;
    private final Settings settings;
    private final LogFileStore logFiles;
    /**
     * Fixed at 100 by the constructor and read only as the fallback when the
     * max_geofences_monitored key holds no int.
     */
    private final int maxGeofences;
    private final NotificationFactory notificationFactory;
    private final ProcessManager processManager;
    /**
     * Set to false by the constructor; sendLogFile looks for a detailed log file only when this is
     * true.
     */
    private final boolean hasDetailedLogs;
    /**
     * Not set by the constructor, so it must be assigned before handleIntent reaches any session
     * call, or those calls throw NullPointerException.
     */
    public SessionHandler sessionHandler;
    /**
     * Supplies the BeaconRegion context that session calls and log lines receive; each
     * createContext in this class is paired with a releaseContext once the calls are done.
     */
    BroadcastSender contexts;


    /**
     * Rejects null for every dependency passed in; the session handler is not among them and is
     * assigned later through its public field.
     */
    public SettingsService(
            Context context,
            Clock clock,
            Analytics analytics,
            StateReporter stateReporter,
            CallbackFactory callbackFactory,
            Settings settingsStore,
            LogFileStore logFiles,
            NotificationFactory notificationFactory,
            ProcessManager processManager,
            BroadcastSender contexts
    ) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(clock);
        Preconditions.checkNotNull(analytics);
        Preconditions.checkNotNull(stateReporter);
        Preconditions.checkNotNull(callbackFactory);
        Preconditions.checkNotNull(settingsStore);
        Preconditions.checkNotNull(logFiles);
        Preconditions.checkNotNull(notificationFactory);
        Preconditions.checkNotNull(processManager);
        Preconditions.checkNotNull(contexts);

        this.context = context;
        this.clock = clock;
        this.analytics = analytics;
        this.stateReporter = stateReporter;
        this.callbackFactory = callbackFactory;
        this.settings = settingsStore;
        this.logFiles = logFiles;
        this.maxGeofences = 100;
        this.notificationFactory = notificationFactory;
        this.processManager = processManager;
        this.hasDetailedLogs = false;
        this.contexts = contexts;
    }

    /**
     * Sets the enabled flag and starts the session. An absent flag counts as disabled, so on the
     * first enable, or after a stop, the event is logged and an update follows the start.
     */
    private void enableService(CompletionCallback callback) {
        boolean isEnabled = settings.isEnabled().getOrElse(false);
        if (!isEnabled) {
            Date now = clock.now();
            analytics.logEvent("enable_service", now);
        }

        // Start and update run between createContext and releaseContext with the same context, which is also
        // passed to the log call.
        Optional<BeaconRegion> plotContext = contexts.createContext(TriggerType.TRIGGER_FOREGROUND, getClass());
        Logger.log(context, plotContext, "SettingsService", "Enabling Acme plugin.");
        settings.setEnabled(true);
        sessionHandler.start(callback, plotContext);
        // Uses the flag as read before setEnabled, so the update runs only on a real off-to-on
        // switch; enabling an already enabled service only calls start.
        if (!isEnabled) {
            sessionHandler.update(callback, plotContext);
        }
        contexts.releaseContext(plotContext);
    }

    /**
     * A plain request takes the debug log, and a detailed one takes the detailed log only when
     * detailed logging is on. A null file from any path ends in the no-log toast.
     */
    private void sendLogFile(boolean detailed) {
        File logFile;
        if (detailed && hasDetailedLogs) {
            logFile = logFiles.getDetailedLogFile();
        } else if (detailed) {
            logFile = null;
        } else {
            logFile = logFiles.getDebugLogFile();
        }

        if (logFile != null) {
            try {
                String authority = ActionNameBuilder.build(context, "plot.debuglogprovider");
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                String extraText;
                if (detailed) {
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "AcmePlugin-DetailedLog.log.gz");
                    extraText = "Hi,\nThis file contains the detailed log from your Android device.";
                } else {
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "AcmePlugin-DebugLog.log.gz");
                    extraText = "Hi,\nThis file contains the debug log from your Android device.\n\nKind Regards,\nAcme Labs";
                }
                emailIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                emailIntent.putExtra(Intent.EXTRA_STREAM,
                        Uri.parse("content://" + authority + "/gzip/" + logFile.getName()));
                // Starting an activity from a context that is not an Activity throws without this
                // flag, and nothing here requires the context to be one.
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                emailIntent.setType("application/x-gzip");
                context.startActivity(emailIntent);
            } catch (ActivityNotFoundException exception) {
                toast("Found no application to send file with.");
            }
        } else {
            toast("No log file is available.");
        }
    }

    /**
     * A toast needs a looper thread, and intents are handled on the worker thread, which has none:
     * the toast is shown from the main thread.
     */
    private void toast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Lists the seven actions this handler serves. handleIntent compares the action with equals,
     * so any other action matches no branch and is ignored.
     */
    @Override
    public Collection<String> getActions() {
        return Arrays.asList(
                "com.calravik.settings",
                "com.calravik.sendlog",
                "com.calravik.sendlog_detailed",
                "com.calravik.internal.stop_service",
                "com.calravik.internal.start_service",
                "com.calravik.test_location",
                "com.calravik.internal.foreground_update"
        );
    }

    @Override
    public void handleIntent(Intent intent, CompletionCallback callback) {
        if ("com.calravik.settings".equals(intent.getAction())) {
            // A missing keys bundle makes the first containsKey throw NullPointerException, which
            // the catch below logs, so nothing is applied.
            Bundle settingsBundle = intent.getBundleExtra("keys");

            try {
                // Read once before any change. Every later check of isEnabled sees the state from
                // before this intent, even after enableService has stored true.
                Optional<Boolean> isEnabled = settings.isEnabled();
                boolean enabledOnFirstRun = false;
                // Stored first, so the data updates that a start below schedules use it.
                if (settingsBundle.containsKey("server_url")) {
                    settings.setServerUrl(settingsBundle.getString("server_url"));
                }

                // Only when no enabled flag was ever stored. enableService then starts and updates
                // the session itself, which is why start_plot and the closing update are skipped
                // when enabledOnFirstRun is true.
                if (isEnabled.isAbsent() && settingsBundle.getBoolean("enable_on_first_run", false)) {
                    enabledOnFirstRun = true;
                    enableService(callback);
                }

                if (settingsBundle.containsKey("small_icon")) {
                    int smallIcon = settingsBundle.getInt("small_icon", 0);
                    settings.setSmallIcon(smallIcon);
                }

                if (settingsBundle.containsKey("accent_color")) {
                    int accentColor = settingsBundle.getInt("accent_color", 0);
                    settings.setAccentColor(accentColor);
                }

                if (settingsBundle.containsKey("max_geofences_monitored")) {
                    // getInt returns the fallback when the key is present but holds no int, so a
                    // non-int value stores 100.
                    int maxGeofences = settingsBundle.getInt("max_geofences_monitored", this.maxGeofences);
                    settings.setMaxGeofencesMonitored(maxGeofences);
                }

                // Collects reasons for the closing sessionHandler.update. A first public token, a
                // changed segmentation property or force_update set it.
                boolean forceTransmitState = false;
                if (settingsBundle.containsKey("public_token")) {
                    Optional<String> oldToken = settings.getPublicToken();
                    String newToken = settingsBundle.getString("public_token");
                    // Equal tokens change nothing. A changed token resets the session under its
                    // own context, while a first token instead forces the closing update. Example:
                    // stored "a" and new "b" resets; nothing stored and new "b" sets the force
                    // flag.
                    if (oldToken.isAbsent() || !(oldToken.get().equals(newToken))) {
                        if (!oldToken.isAbsent()) {
                            Optional<BeaconRegion> plotContext = contexts.createContext(TriggerType.TRIGGER_FOREGROUND, getClass());
                            sessionHandler.reset(callback, plotContext);
                            contexts.releaseContext(plotContext);
                        } else {
                            forceTransmitState = true;
                        }
                        settings.setPublicToken(newToken);
                    }
                }

                if (settingsBundle.containsKey("notification_channel_name")) {
                    String channelName = settingsBundle.getString("notification_channel_name");
                    // "*NULL*" stands for clearing the channel name
                    if ("*NULL*".equals(channelName)) {
                        channelName = null;
                    }
                    settings.setNotificationChannelName(channelName);
                }

                if (settingsBundle.containsKey("advertiser_id")) {
                    Optional<String> oldAdvertiserId = settings.getAdvertiserId();
                    String newAdvertiserId = settingsBundle.getString("advertiser_id");
                    // Stored only when absent or different, so sending the same id again causes no
                    // write.
                    if (oldAdvertiserId.isAbsent() || !(oldAdvertiserId.get().equals(newAdvertiserId))) {
                        settings.setAdvertiserId(newAdvertiserId);
                    }
                }

                if (settingsBundle.containsKey("advertiser_opt_out")) {
                    Optional<Boolean> oldOptOut = settings.getAdvertiserOptOut();
                    // A present key whose value is not a boolean reads as false.
                    Boolean newOptOut = settingsBundle.getBoolean("advertiser_opt_out", false);
                    if (oldOptOut.isAbsent() || !(oldOptOut.get().equals(newOptOut))) {
                        settings.setAdvertiserOptOut(newOptOut);
                    }
                }

                if (settingsBundle.containsKey("property")) {
                    Map<String, String> segmentationProperties = settings.getSegmentationProperties();

                    // Expects a String array whose first element is the key and second the value.
                    // A missing or shorter array throws inside the try, and the catch then skips
                    // every later key and the final report.
                    String[] keyAndValue = settingsBundle.getStringArray("property");
                    String key = keyAndValue[0];
                    String value = keyAndValue[1];
                    Logger.log(context, Absent.<BeaconRegion>instance(), "SettingsService", "Setting segmentation property: %s:%s", key, value);
                    // Only a new key or a changed value runs the sequence: store, invalidate,
                    // refresh segmentation, mark as changed and force the closing update. Example:
                    // stored {tier: gold} and new [tier, gold] does nothing, while [tier, silver]
                    // runs it all.
                    if (!segmentationProperties.containsKey(key) || !value.equals(segmentationProperties.get(key))) {
                        settings.setSegmentationProperty(key, value);
                        settings.invalidateSegmentation();
                        sessionHandler.refreshSegmentation(callback);
                        settings.setSegmentationChanged(true);
                        forceTransmitState = true;
                    }
                }

                boolean forceUpdate = false;
                if (settingsBundle.containsKey("force_update")) {
                    forceUpdate = settingsBundle.getBoolean("force_update");
                }

                // force_update true forces the closing update even when nothing else changed;
                // false leaves earlier reasons in place.
                forceTransmitState |= forceUpdate;

                if (settingsBundle.containsKey("plot.debugEnabled")) {
                    // getBoolean without a default yields false when the value is not a boolean.
                    boolean wantDebugEnabled = settingsBundle.getBoolean("plot.debugEnabled");
                    settings.setDebugEnabled(wantDebugEnabled);
                    Optional<Integer> smallIcon = settings.getSmallIcon();
                    // The notification is refreshed only when debug is being turned on and a debug
                    // notification is already stored; turning debug off only stores the flag.
                    if (wantDebugEnabled) {
                        if (!settings.getDebugNotification().isAbsent()) {
                            notificationFactory.refresh(smallIcon);
                        }
                    }
                }


                if (settingsBundle.containsKey("plot.enableBackgroundLocation")) {
                    boolean enableBackgroundLocation = settingsBundle.getBoolean("plot.enableBackgroundLocation");
                    settings.setBackgroundLocationEnabled(Boolean.valueOf(enableBackgroundLocation));
                }

                if (settingsBundle.containsKey("plot.emulatorTesting")) {
                    boolean emulatorTesting = settingsBundle.getBoolean("plot.emulatorTesting");
                    settings.setEmulatorTesting(emulatorTesting);
                    // Both the value read back from settings and the requested value must be true.
                    // Turning testing off stores false and starts nothing.
                    if (settings.getEmulatorTesting().getOrElse(false) && emulatorTesting) {
                        // The process manager may run this runnable later, outside this intent, so
                        // it creates and completes its own callback instead of using the intent's
                        // callback.
                        processManager.startEmulatorTesting(new Runnable() {
                            @Override
                            public void run() {
                                final CompletionCallback callback =
                                        callbackFactory.create("EmulatorTesting");
                                final Optional<BeaconRegion> plotContext =
                                        contexts.createContext(TriggerType.TRIGGER_FOREGROUND, getClass());
                                try {
                                    sessionHandler.update(callback, plotContext);
                                } finally {
                                    callback.complete();
                                    contexts.releaseContext(plotContext);
                                }
                            }
                        });
                    }
                }

                // Runs only when an enabled flag was stored before this intent, true or false, and
                // the first-run path has not already started the session.
                if (settingsBundle.containsKey("start_plot") && !enabledOnFirstRun) {
                    boolean startPlot = settingsBundle.getBoolean("start_plot");
                    if (!isEnabled.isAbsent() && startPlot) {
                        final Optional<BeaconRegion> plotContext = contexts.createContext(TriggerType.TRIGGER_FOREGROUND, getClass());
                        sessionHandler.start(callback, plotContext);
                        contexts.releaseContext(plotContext);
                    }
                }

                if (settingsBundle.containsKey("add_main_activity_to_back_stack")) {
                    boolean addToStack = settingsBundle.getBoolean("add_main_activity_to_back_stack");
                    settings.setAddMainActivityToBackStack(addToStack);
                }

                if (settingsBundle.containsKey("show_sticky_notification")) {
                    String showNotification = settingsBundle.getString("show_sticky_notification");
                    settings.setShowStickyNotification(showNotification);
                }

                if (settingsBundle.containsKey("sticky_notification_text")) {
                    String text = settingsBundle.getString("sticky_notification_text");
                    settings.setStickyNotificationText(text);
                }

                // The closing update needs a force reason and a service that was enabled before
                // this intent. With enabledOnFirstRun, the update already ran inside
                // enableService.
                if (!enabledOnFirstRun && forceTransmitState && isEnabled.getOrElse(false)) {
                    final Optional<BeaconRegion> plotContext = contexts.createContext(TriggerType.TRIGGER_FOREGROUND, getClass());
                    sessionHandler.update(callback, plotContext);
                    contexts.releaseContext(plotContext);
                }

                // Reached only when every step above succeeded, since an exception jumps to the
                // catch.
                stateReporter.report();
            } catch (Exception ex) {
                Logger.logError(context, "SettingsService", "Failed to apply the settings", ex);
            }
        } else if ("com.calravik.internal.start_service".equals(intent.getAction())) {
            try {
                enableService(callback);
            } catch (Exception ex) {
                Logger.logError(context, "SettingsService", "Failed to enable the service", ex);
            }
        } else if ("com.calravik.internal.stop_service".equals(intent.getAction())) {
            // Logs the event only on an enabled-to-disabled switch; an absent flag counts as
            // disabled.
            boolean isEnabled = settings.isEnabled().getOrElse(false);
            if (isEnabled) {
                Date now = clock.now();
                analytics.logEvent("disable_service", now);
            }
            final Optional<BeaconRegion> plotContext = contexts.createContext(TriggerType.TRIGGER_FOREGROUND, getClass());
            Logger.log(context, plotContext, "SettingsService", "Disabling Acme plugin.");
            settings.setEnabled(false);
            // stop takes only the callback; the context created above serves the log line and is
            // released afterwards.
            sessionHandler.stop(callback);
            contexts.releaseContext(plotContext);
        } else if ("com.calravik.sendlog".equals(intent.getAction())) {
            sendLogFile(false);
        } else if ("com.calravik.sendlog_detailed".equals(intent.getAction())) {
            sendLogFile(true);
        } else if ("com.calravik.test_location".equals(intent.getAction())) {
            // The location extra must be present. A missing one throws at getLatitude, and this
            // branch has no catch around it.
            Location location = intent.getParcelableExtra("location");
            final Optional<BeaconRegion> plotContext = contexts.createContext(TriggerType.TRIGGER_FOREGROUND, getClass());

            LocationFix fakeFix = new LocationFix(location.getLatitude(), location.getLongitude(), location.getAccuracy());

            // Coordinates are logged to two decimals; for example, 51.2468,4.1 appears as
            // 51.25,4.10.
            Logger.log(context, plotContext, "SettingsService", "Registering fake location: %.2f,%.2f",
                    location.getLatitude(), location.getLongitude());

            settings.setFakeLocation(fakeFix);

            // The fake fix is always stored, but the notification refresh and session update
            // follow only while emulator testing is on.
            if (settings.getEmulatorTesting().getOrElse(false)) {
                Optional<Integer> smallIcon = settings.getSmallIcon();
                notificationFactory.refresh(smallIcon);

                sessionHandler.update(callback, plotContext);
            }
            contexts.releaseContext(plotContext);
        } else if ("com.calravik.internal.foreground_update".equals(intent.getAction())) {
            // Runs a session update under a fresh foreground context, with no settings change.
            final Optional<BeaconRegion> plotContext = contexts.createContext(TriggerType.TRIGGER_FOREGROUND, getClass());
            sessionHandler.update(callback, plotContext);
            contexts.releaseContext(plotContext);
        }
    }
}
