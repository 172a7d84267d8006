/*
 * Builds and wires the SDK's whole object graph once per application context and keeps it in a
 * static field. The constructor creates the worker thread, the shared database and its stores, the
 * platform-backed services, and the matching, notification and settings services. It then connects
 * their listeners and collects every IntentHandler's actions into a lookup table for
 * PlotBroadcastHandler. The graph also acts as the callback factory, numbering each completion
 * from one process-wide counter.
 */
package com.calravik.retail.android.internal;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.calravik.retail.android.internal.core.Clock;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.core.SettingsStateListener;
import com.calravik.retail.android.internal.core.WallClock;
import com.calravik.retail.android.internal.data.CompatNotificationSender;
import com.calravik.retail.android.internal.data.DwellCheckScheduler;
import com.calravik.retail.android.internal.data.PackageAppInfo;
import com.calravik.retail.android.internal.data.UuidIdGenerator;
import com.calravik.retail.android.internal.geofencematch.BeaconService;
import com.calravik.retail.android.internal.geofencematch.GeofenceMatchService;
import com.calravik.retail.android.internal.geofencematch.GeofenceMatching;
import com.calravik.retail.android.internal.geofencematch.HeartbeatHandler;
import com.calravik.retail.android.internal.geofencematch.NotificationMatcher;
import com.calravik.retail.android.internal.google.CrashlyticsErrorReporter;
import com.calravik.retail.android.internal.google.GeofenceTraces;
import com.calravik.retail.android.internal.google.GoogleServicesFactory;
import com.calravik.retail.android.internal.links.ViewIntentOpener;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.notifications.NotificationHandler;
import com.calravik.retail.android.internal.notifications.NotificationIntentHandler;
import com.calravik.retail.android.internal.notifications.PhoneStateReporter;
import com.calravik.retail.android.internal.notifications.PlotContextRegistry;
import com.calravik.retail.android.internal.notifications.ServerBeaconMatcher;
import com.calravik.retail.android.internal.notifications.SettingsService;
import com.calravik.retail.android.internal.notifications.StickyNotificationManager;
import com.calravik.retail.android.internal.service.MemoryEventLog;
import com.calravik.retail.android.internal.services.AlarmListener;
import com.calravik.retail.android.internal.services.BestLocationProvider;
import com.calravik.retail.android.internal.services.JobScheduler;
import com.calravik.retail.android.internal.services.LocationAvailabilityCheck;
import com.calravik.retail.android.internal.services.LocationDao;
import com.calravik.retail.android.internal.services.LocationTrigger;
import com.calravik.retail.android.internal.services.MonitorService;
import com.calravik.retail.android.internal.services.RegionMonitor;
import com.calravik.retail.android.internal.services.TopicHandler;
import com.calravik.retail.android.internal.session.LifecycleSessionHandler;
import com.calravik.retail.android.internal.storage.DatabaseHelper;
import com.calravik.retail.android.internal.storage.EventLogFileStore;
import com.calravik.retail.android.internal.storage.GeofenceStore;
import com.calravik.retail.android.internal.storage.MatchNotifier;
import com.calravik.retail.android.internal.storage.SqlAnalytics;
import com.calravik.retail.android.internal.storage.SqlDwellScheduleStore;
import com.calravik.retail.android.internal.storage.SqlNotificationHistory;
import com.calravik.retail.android.internal.storage.SqlSettingsStore;
import com.calravik.retail.android.internal.storage.SqlTimestampStore;
import com.calravik.retail.android.internal.ui.CompatNotificationFactory;
import com.calravik.retail.android.internal.util.CallbackFactory;
import com.calravik.retail.android.internal.util.LocationPermissionFlag;
import com.calravik.retail.android.internal.util.LogContext;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.RegionGeotriggerBuilder;
import com.calravik.retail.android.internal.util.RegionNotificationFilter;
import com.calravik.retail.android.internal.util.RegionResolver;
import com.calravik.retail.android.internal.util.WakeLockManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's object graph: every service, created once per process from the application context and
 * joined to the others. The stores share one DatabaseHelper and are all constructed before the
 * database is first opened. All work runs on one DatabaseThread.
 */
public final class PlotGraph implements CallbackFactory {

  /**
   * The SDK version reported with the phone state.
   */
  private static final String PLOT_VERSION = "1.0";
  /**
   * How long BeaconMonitor gathers found and lost beacons into one change, in ms: the same wait
   * GeofenceMatchService keeps before a match that updates data.
   */
  private static final int BEACON_BATCH_MS = 5000;
  /**
   * The preferences that settings were kept in before the database (version 5).
   */
  public static final String SETTINGS_NAME = "plot";

  /**
   * Guarded by the class lock through the synchronized get, so two threads cannot build two graphs
   * at once.
   */
  private static PlotGraph instance;

  /**
   * The application context; get compares it by identity to decide whether to rebuild.
   */
  private final Context context;
  /**
   * Starts at 0, and incrementAndGet makes the first lock index 1, the second 2, and so on.
   */
  private final AtomicInteger lockIndices = new AtomicInteger();

  /**
   * The single worker shared by every service, so tasks queued through it never run at the same
   * time.
   */
  public final StateSettings stateSettings;
  public final Settings settings;
  public final NotificationHandler notificationHandler;
  /**
   * The IntentHandler of each action, for PlotBroadcastHandler.
   */
  public final Map<String, IntentHandler> handlers;

  /**
   * The graph of this application. It is built again when the application context is another,
   * which happens only when a host runs several applications in one process, one after another.
   */
  public static synchronized PlotGraph get(Context context) {
    // Normalizing to the application context lets an activity, a service and a receiver all get
    // the same graph.
    Context application = context.getApplicationContext();
    // Identity, not equals, decides whether this is the same context.
    if (instance == null || instance.context != application) {
      instance = new PlotGraph(application);
    }
    return instance;
  }

  private PlotGraph(Context context) {
    this.context = context;
    Logger.setErrorReporter(new CrashlyticsErrorReporter());
    Clock clock = new WallClock();
    // Created before the stores so that every service below receives the same worker.
    stateSettings = new DatabaseThread(context);

    // One helper shared by every store below; each store is built before anything opens the
    // database, as the comment further down requires.
    DatabaseHelper database = new DatabaseHelper(context);
    // The listener and the settings store need each other, so the listener is built first and
    // given the store right after.
    SettingsStateListener stateListener = new SettingsStateListener(context);
    SqlSettingsStore settingsStore = new SqlSettingsStore(database, stateListener, context, SETTINGS_NAME);
    stateListener.setSettings(settingsStore);
    settings = settingsStore;
    GeofenceStore geofenceStore = new GeofenceStore(database);
    // The dwell store also takes the clock; the other stores take only the database and, for some,
    // a name.
    SqlDwellScheduleStore dwellStore = new SqlDwellScheduleStore(database, clock);
    SqlNotificationHistory history = new SqlNotificationHistory(database);
    SqlAnalytics analytics = new SqlAnalytics(database);
    // Three stores of one class, told apart only by the names "match", "handled" and "sent".
    SqlTimestampStore matchRecorder = new SqlTimestampStore(database, "match");
    SqlTimestampStore handledStore = new SqlTimestampStore(database, "handled");
    SqlTimestampStore sentTracker = new SqlTimestampStore(database, "sent");
    // Every store has registered its migration; the database may be opened from here on.

    PlotContextRegistry contexts = new PlotContextRegistry(clock, analytics, context);
    GeofenceTraces traces = new GeofenceTraces(true);
    LocationPermissionFlag locationPermission = new LocationPermissionFlag(context);
    // Every service obtained from this factory shares its worker, settings, clock, traces,
    // permission flag and context registry.
    GoogleServicesFactory services = new GoogleServicesFactory(context, stateSettings, settings, clock,
        new BestLocationProvider(), traces, locationPermission, contexts, BEACON_BATCH_MS);
    JobScheduler jobScheduler = services.getJobScheduler();
    LocationDao locationDao = services.getLocationDao();
    LocationAvailabilityCheck availability = services.getAvailability();
    LocationTrigger slcTrigger = services.getLocationTask(database);
    RegionMonitor geofenceMonitor = services.getRequestTask(database);
    // Both may be absent, and each later use below checks isPresent first.
    Optional<MonitorService> beaconMonitor = services.getPollingTask();
    Optional<TopicHandler> topicHandler = services.getGcmRegistration();

    // The console's records are kept while debug is on. An unset debug setting counts as on, as in
    // CallbackTask; a change takes effect when the process starts again.
    notificationHandler = new NotificationHandler(new MemoryEventLog(), settings, geofenceStore, history, clock,
        stateSettings, context, dwellStore, settings.getDebugMode().orElse(true));

    // One app info instance serves both the notification sender and the matcher.
    PackageAppInfo appInfo = new PackageAppInfo(context);
    ViewIntentOpener opener = new ViewIntentOpener(context);
    // The same ViewIntentOpener instance fills two parameters.
    NotificationMatcher notificationMatcher = new NotificationMatcher(new UuidIdGenerator(), geofenceStore, dwellStore,
        handledStore, history, opener, opener, new CompatNotificationSender(context, settings, appInfo), clock, settings,
        analytics, appInfo, matchRecorder, new RegionNotificationFilter(), new RegionGeotriggerBuilder(),
        new WakeLockManager(context), context, sentTracker, notificationHandler, contexts, jobScheduler);
    // MatchNotifier receives this graph as its callback factory, so its completions share the
    // process's lock indices.
    GeofenceMatching geofenceMatching = new GeofenceMatching(geofenceStore, dwellStore, settings, notificationMatcher,
        new MatchNotifier(notificationMatcher, this), traces, notificationHandler, context);
    // The graph is also the factory for the tracker's AppForeground callbacks.
    ForegroundTracker foreground = new ForegroundTracker(stateSettings, this, contexts);
    CompatNotificationFactory notificationFactory = new CompatNotificationFactory(context, settings);
    // Receives the tracker built just above, so both objects see the same started count.
    StickyNotificationManager stickyNotifications = new StickyNotificationManager(context, notificationFactory,
        stateSettings, stateListener, settings, foreground);
    ServerBeaconMatcher beaconMatcher = new ServerBeaconMatcher(context, settings, geofenceStore, notificationMatcher, clock,
        stickyNotifications);

    // Takes the most collaborators of any service; below it becomes the listener for the location,
    // geofence, topic and foreground sources.
    GeofenceMatchService matchService = new GeofenceMatchService(geofenceMatching, geofenceMonitor, locationDao,
        jobScheduler, dwellStore, database, beaconMatcher, settings, clock, analytics, settingsStore, topicHandler,
        new DwellCheckScheduler(jobScheduler), slcTrigger, locationPermission, stateSettings, context, traces,
        notificationHandler, contexts);
    // beaconMonitor may be empty; the service receives the Optional as is.
    BeaconService beaconService = new BeaconService(beaconMonitor, settings, beaconMatcher, locationDao, context, contexts);
    HeartbeatHandler heartbeat = new HeartbeatHandler(analytics, clock, NotificationManagerCompat.from(context), settings,
        availability);

    PhoneStateReporter phoneState = new PhoneStateReporter(analytics, availability, appInfo, settings, clock,
        PLOT_VERSION, services.getPlayServicesVersion());
    // Receives this graph as a parameter; its session handler is assigned below, once the match
    // and beacon services exist.
    SettingsService settingsService = new SettingsService(context, clock, analytics, phoneState, this, settings,
        new EventLogFileStore(context, analytics), notificationFactory, stickyNotifications, contexts);
    RegionResolver regionResolver = new RegionResolver();
    // The same RegionResolver instance fills two parameters.
    NotificationIntentHandler notificationLists = new NotificationIntentHandler(context, geofenceStore, settings,
        regionResolver, regionResolver, history, locationDao, dwellStore);

    // Listeners are attached only now because matchService was built after the sources that report
    // to it.
    slcTrigger.setListener(matchService);
    geofenceMonitor.setListener(matchService);
    if (beaconMonitor.isPresent()) {
      beaconMonitor.get().setListener(beaconService);
    }
    if (topicHandler.isPresent()) {
      topicHandler.get().setCallback(matchService);
    }
    // A direct field write, possible only now that beaconService exists.
    matchService.geofenceCallbacks = beaconService;
    // Holds matchService and then beaconService, in that list order; it is assigned as a field
    // because settingsService was built before either of them.
    settingsService.sessionHandler = new LifecycleSessionHandler(Arrays.asList(matchService, beaconService));
    // The scheduler accepts a single handler, so the three listeners are combined into one.
    jobScheduler.setUpdateHandler(new AlarmListeners(matchService, beaconService, heartbeat));
    // Set before the tracker is registered just below, as ForegroundTracker requires, since its
    // first onActivityStarted calls the listener.
    foreground.setListener(matchService);
    ((Application) context).registerActivityLifecycleCallbacks(foreground);

    // A later put replaces an earlier one, so when two handlers list the same action the one added
    // last wins; the five services in the second loop override the factory's tasks.
    Map<String, IntentHandler> byAction = new HashMap<>();
    for (IntentHandler handler : services.getAllTasks(database)) {
      addActions(byAction, handler);
    }
    for (IntentHandler handler : Arrays.<IntentHandler>asList(settingsService, notificationLists,
        stickyNotifications, matchService, notificationMatcher)) {
      addActions(byAction, handler);
    }
    // Read-only from here on; PlotBroadcastHandler only looks actions up in it.
    handlers = Collections.unmodifiableMap(byAction);
  }

  /**
   * Example: a handler listing "a" and "b" adds two entries, each mapping one action to that
   * handler.
   */
  private static void addActions(Map<String, IntentHandler> byAction, IntentHandler handler) {
    for (String action : handler.getActions()) {
      byAction.put(action, handler);
    }
  }

  /**
   * A callback with one hold, its owner's; onDone runs once the last hold is dropped. Each gets
   * the next lock index of the process.
   */
  public CompletionCallback createCompletion(Runnable onDone) {
    // Example: the first call in a process gets index 1 and the next gets 2; onDone runs on
    // whichever thread drops the last hold.
    return new CountedCompletion(lockIndices.incrementAndGet(), onDone);
  }

  /**
   * A callback whose end is logged under name.
   */
  @Override
  public CompletionCallback create(final String name) {
    // The log line names the callback, for example "AppForeground done" for ForegroundTracker's.
    return createCompletion(new Runnable() {
      @Override
      public void run() {
        Logger.debug(context, LogContext.none(), "PlotGraph", "%s done", name);
      }
    });
  }

  /**
   * The job scheduler takes one handler; every job reaches all of these, in order.
   */
  private static final class AlarmListeners implements AlarmListener {
    /**
     * Fixed at construction as matchService, beaconService and heartbeat.
     */
    private final AlarmListener[] listeners;

    AlarmListeners(AlarmListener... listeners) {
      this.listeners = listeners;
    }

    @Override
    public void onJob(CompletionCallback completion, Optional<BeaconRegion> context) {
      // Every listener receives the same completion and context, so each one can take its own
      // holds on that single callback.
      for (AlarmListener listener : listeners) {
        listener.onJob(completion, context);
      }
    }

    @Override
    public void onJobWithRetry(CompletionCallback completion, Optional<BeaconRegion> context) {
      // The same fan-out, for jobs that run with retry.
      for (AlarmListener listener : listeners) {
        listener.onJobWithRetry(completion, context);
      }
    }
  }
}
