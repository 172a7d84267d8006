/*
 * Decides which regions a device has dwelled in long enough, turns those regions into
 * notifications or geotriggers, and either shows and records them here or passes them to services
 * the app supplies. resolveMatches keeps pending region ids in the dwell store and returns the
 * ones that are due. sendMatches skips regions still in cooldown and builds an item for each
 * remaining region. Items meant for a service are first flagged matched in the region store, and
 * the trigger context is retained before the service is launched. The service's result comes back
 * through handleIntent, which records and shows what survived, clears the matched flag and
 * releases the context. handleIntent also handles a notification click: it tracks the open, then
 * opens the landing page, app link, open broadcast or PendingIntent.
 */
package com.calravik.retail.android.internal.geofencematch;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.ServiceLauncher;
import com.calravik.retail.android.internal.data.AppInfo;
import com.calravik.retail.android.internal.data.Analytics;
import com.calravik.retail.android.internal.core.Clock;
import com.calravik.retail.android.internal.data.DwellScheduleStore;
import com.calravik.retail.android.internal.data.GeofenceRepository;
import com.calravik.retail.android.internal.data.HandledStore;
import com.calravik.retail.android.internal.data.IdGenerator;
import com.calravik.retail.android.internal.data.MatchRecorder;
import com.calravik.retail.android.internal.data.NotificationHistory;
import com.calravik.retail.android.internal.data.NotificationSender;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.links.LinkOpener;
import com.calravik.retail.android.internal.links.UriOpener;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.CooldownEntry;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.model.RegionEntry;
import com.calravik.retail.android.internal.notifications.BroadcastSender;
import com.calravik.retail.android.internal.notifications.GeofenceMatcher;
import com.calravik.retail.android.internal.notifications.RegionFilter;
import com.calravik.retail.android.internal.notifications.NotificationListener;
import com.calravik.retail.android.internal.services.JobScheduler;
import com.calravik.retail.android.internal.storage.SentTracker;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.ActionNameBuilder;
import com.calravik.retail.android.internal.util.GeotriggerBuilder;
import com.calravik.retail.android.internal.util.LockManager;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.NotificationFilter;
import com.calravik.retail.android.internal.util.NotificationOpener;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * This class manages *matches* for notifications and triggers the correct sending methods
 */
public final class NotificationMatcher implements IntentHandler, GeofenceMatcher {
	/**
	 * Region store, queried by internal id. Items are flagged matched here while a filter or
	 * geotrigger service holds them, and the flag is cleared again when that service's result
	 * arrives.
	 */
	private final GeofenceRepository notificationStore;
	/**
	 * Holds the pending region ids used for dwell timing, and records a trigger for each
	 * notification or geotrigger whose trigger is not exit.
	 */
	private final DwellScheduleStore dwellStore;
	private final HandledStore handledStore;
	/**
	 * History of sent notifications and geotriggers, keyed by match id; it is also where the
	 * SentNotification used in broadcasts is read from.
	 */
	private final NotificationHistory matchStore;
	private final UriOpener uriOpener;
	private final LinkOpener linkOpener;
	private final Analytics eventTracker;
	private final IdGenerator idGenerator;
	private final Clock timeSource;
	private final Context context;
	private final NotificationSender notificationSender;
	final Settings settings;
	private final AppInfo serviceClassProvider;
	/**
	 * Last match time per cooldown id. isInCooldown reads it, and each sent notification or
	 * handled geotrigger stamps every cooldown id of its region.
	 */
	private final MatchRecorder matchRecorder;
	private final NotificationFilter filter;
	private final GeotriggerBuilder geotriggerBuilder;
	private final LockManager lockManager;
	private final SentTracker sentTracker;
	final NotificationListener matchListener;
	/**
	 * Carries the trigger beacon context across service launches. Each retainContext in
	 * sendMatches is paired with a releaseContext in the handleIntent branch that receives that
	 * service's result.
	 */
	private final BroadcastSender contexts;
	/**
	 * Schedules the next dwell check; resolveMatches passes it a delay in whole seconds.
	 */
	private final JobScheduler dwellChecks;

	public NotificationMatcher(IdGenerator idGenerator, GeofenceRepository notificationStore,
	                           DwellScheduleStore dwellStore, HandledStore handledStore,
	                           NotificationHistory matchStore, UriOpener uriOpener, LinkOpener linkOpener,
	                           NotificationSender notificationSender, Clock timeSource, Settings settings,
	                           Analytics eventTracker, AppInfo serviceClassProvider,
	                           MatchRecorder matchRecorder, NotificationFilter filter,
	                           GeotriggerBuilder geotriggerBuilder, LockManager lockManager, Context context,
	                           SentTracker sentTracker, NotificationListener matchListener,
	                           BroadcastSender contexts, JobScheduler dwellChecks) {
		this.notificationStore = notificationStore;
		this.dwellStore = dwellStore;
		this.handledStore = handledStore;
		this.matchStore = matchStore;
		this.uriOpener = uriOpener;
		this.linkOpener = linkOpener;
		this.eventTracker = eventTracker;
		this.idGenerator = idGenerator;
		this.timeSource = timeSource;
		this.context = context;
		this.notificationSender = notificationSender;
		this.settings = settings;
		this.serviceClassProvider = serviceClassProvider;
		this.matchRecorder = matchRecorder;
		this.filter = filter;
		this.geotriggerBuilder = geotriggerBuilder;
		this.lockManager = lockManager;
		this.sentTracker = sentTracker;
		this.matchListener = matchListener;
		this.contexts = contexts;
		this.dwellChecks = dwellChecks;
	}

	/**
	 * Shows one notification and does all of its bookkeeping. Every stored timestamp comes from
	 * the single showTime read first, so the event, the sent marks, the history entry and the
	 * cooldown stamps all agree. A null cooldownList or uniqueBeaconIds skips only its own step.
	 * handleIntent calls this with alert and sound off and a null callback; sendMatches passes its
	 * own flags and callback.
	 */
	private void sendNotification(FilterableNotification notification, List<CooldownEntry> cooldownList,
	                              List<String> uniqueBeaconIds, boolean enableAlert, boolean enableSound,
	                              CompletionCallback completionCallback, Optional<BeaconRegion> triggerBeacon) {
		// Track
		java.util.Date showTime = timeSource.now();

		Map<String, String> event = new HashMap<String, String>(2);
		event.put("notification_id", notification.getId());
		event.put("match_id", notification.getMatchId());
		eventTracker.track("notification_sent", showTime, event);

		// Update cooldown

		if (!"exit".equals(notification.getTrigger())) {
			// Only the region type "beacon" counts as a beacon match; every other type is
			// registered as a non-beacon trigger.
			boolean isBeaconMatch = "beacon".equals(notification.getRegionType());
			dwellStore.registerTrigger(notification.getId(), isBeaconMatch);
		}

		// Log

		Logger.log(context, triggerBeacon, "CommonMatchingService", "Showing notification %s: %s with action %s", notification.getId(),
				notification.getMessage(), notification.getData());

		// Send (show) Notification

		Optional<String> prioritySetting = settings.getPriority();
		// The priority is read on each call and passed through as an Optional, so an absent
		// setting reaches the sender unchanged.
		notificationSender.show(notification, enableAlert, enableSound, prioritySetting);

		// Mark as sent

		if (uniqueBeaconIds != null)
			sentTracker.markSent(uniqueBeaconIds, showTime.getTime());

		// Update match history

		long matchTimestamp = showTime.getTime();
		// The last match time is stored in settings as well as in the history; clear() resets
		// settings match state.
		settings.setLastMatchTime(matchTimestamp);

		matchStore.recordNotification(notification, matchTimestamp);
		if (cooldownList != null)
			for (CooldownEntry cooldown : cooldownList)
				matchRecorder.recordMatch(cooldown.id, matchTimestamp);

		// Broadcast that the notification was sent

		Optional<SentNotification> notificationOpt = matchStore.getSentNotification(notification.getMatchId());
		if (!notificationOpt.isAbsent())
			sendNotificationBroadcast(notificationOpt.get(), false, triggerBeacon, completionCallback);
	}

	/**
	 * Does the same bookkeeping as sendNotification for a geotrigger, but shows nothing and sends
	 * no broadcast. It is called once per stored match from handleGeotriggers, and inline from
	 * sendMatches when no geotrigger service exists.
	 */
	private void handleGeotrigger(Geotrigger geotrigger, List<CooldownEntry> cooldownList, List<String> uniqueBeaconIds, Optional<BeaconRegion> triggerBeacon) {
		// Track

		java.util.Date handleTime = timeSource.now();

		Logger.log(context, triggerBeacon, "CommonMatchingService", "Geotrigger handled %s: %s - %s",
				geotrigger.getId(), geotrigger.getName(), geotrigger.getData());

		Map<String, String> event = new HashMap<String, String>(2);
		event.put("geotrigger_id", geotrigger.getId());
		event.put("match_id", geotrigger.getMatchId());
		eventTracker.track("geotrigger_handled", handleTime, event);

		// Update cooldown

		if (!"exit".equals(geotrigger.getTrigger())) {
			boolean isBeaconMatch = "beacon".equals(geotrigger.getRegionType());
			dwellStore.registerTrigger(geotrigger.getId(), isBeaconMatch);
		}

		// Mark as sent

		if (uniqueBeaconIds != null)
			sentTracker.markSent(uniqueBeaconIds, handleTime.getTime());

		// Update match history

		long matchTimestamp = timeSource.now().getTime();
		// matchTimestamp comes from a second clock read. It can therefore be a little later than
		// the handleTime used for the event and the sent marks.
		settings.setLastMatchTime(matchTimestamp);

		matchStore.markGeotriggerHandled(geotrigger.getMatchId(), matchTimestamp);
		if (cooldownList != null)
			for (CooldownEntry cooldown : cooldownList)
				matchRecorder.recordMatch(cooldown.id, matchTimestamp);
	}

	/**
	 * Sends the opened or sent broadcast through ServiceLauncher. The service class is looked up
	 * under "plot.SentNotification" for both kinds of broadcast; only the action name changes with
	 * isOpen.
	 */
	private void sendNotificationBroadcast(SentNotification notification, boolean isOpen, Optional<BeaconRegion> triggerBeacon, CompletionCallback completionCallback) {
		String baseAction = isOpen ? "plot.OpenedNotification" : "plot.SentNotification";
		String notificationAction = ActionNameBuilder.build(context, baseAction);

		Intent intent = new Intent(notificationAction);
		// Setting the package limits delivery to receivers inside this app.
		intent.setPackage(context.getPackageName());
		intent.putExtra("notification", notification);

		ServiceLauncher.launch("CommonMatchingService", completionCallback, intent, serviceClassProvider.getServiceClass("plot.SentNotification", triggerBeacon), context);
	}

	/**
	 * Flags every passed notification as matched before launching the filter service. The
	 * showNotifications branch of handleIntent clears that flag later for the selected items the
	 * filter does not exclude. The callback's lock index travels as an intent extra, and the
	 * trigger context is attached so that findContext can recover it when the result arrives.
	 */
	private void startNotificationService(ArrayList<FilterableNotification> notifications, Class<?> clazz,
	                                      CompletionCallback completionCallback, Optional<BeaconRegion> triggerBeacon) {
		Intent intent = new Intent(context, clazz);

		// Mark notifications as matched
		Set<Integer> internalIds = new HashSet<Integer>();
		for (FilterableNotification notification : notifications)
			internalIds.add(notification.getInternalId());
		notificationStore.setMatched(internalIds, true);

		// Start service
		intent.putParcelableArrayListExtra("notifications", notifications);
		intent.putExtra("lockIndex", completionCallback.getLockIndex());
		intent.setAction(ActionNameBuilder.build(context, "plot.FilterNotifications"));
		contexts.attachToIntent(intent, triggerBeacon);
		ServiceLauncher.launch("CommonMatchingService", completionCallback, intent, new Present<Class<?>>(clazz), context);
	}

	/**
	 * Does nothing unless the region listener setting is present and true. Any notification whose
	 * region type is beacon sets the beacon flag and any other type sets the geofence flag; an
	 * empty collection sets neither, so there is no resume.
	 */
	private void updateBeaconRegions(Collection<FilterableNotification> notifications) {
		Optional<Boolean> beaconsSetting = settings.getRegionListenerEnabled();
		if (!beaconsSetting.getOrElse(false)) return;

		boolean updateGeofences = false;
		boolean updateBeacons = false;
		for (FilterableNotification notification : notifications) {
			if (notification.getRegionType().equals("beacon"))
				updateBeacons = true;
			else
				updateGeofences = true;
		}

		updateRegions(updateBeacons, updateGeofences);
	}

	/**
	 * Runs handleGeotrigger for each handled geotrigger that still has a stored match, clears the
	 * matched flag on handled geotriggers the builder does not exclude, and then releases the
	 * trigger context.
	 */
	private void handleGeotriggers(List<Geotrigger> handledGeotriggers, List<Geotrigger> allGeotriggers, Optional<BeaconRegion> triggerBeacon) {
		Map<Integer, Geotrigger> geotriggerByInternalId = new HashMap<Integer, Geotrigger>(handledGeotriggers.size());
		for (Geotrigger geotrigger : handledGeotriggers)
			geotriggerByInternalId.put(geotrigger.getInternalId(), geotrigger);

		// Find matches by id
		// Note, there may be geotriggers in geotriggerByInternalId without a match
		Collection<Region> geotriggerMatches = notificationStore.getMatches(geotriggerByInternalId.keySet());
		// Update cooldowns / match history /
		for (Region geotriggerMatch : geotriggerMatches) {
			// getMatches returns regions only for ids that have a stored match. Handled
			// geotriggers without one get no bookkeeping.
			Geotrigger geotrigger = geotriggerByInternalId.get(geotriggerMatch.internalId);
			handleGeotrigger(geotrigger, geotriggerMatch.cooldowns,
					geotriggerMatch.uniqueBeaconIds, triggerBeacon);
		}

		// Then unmark the handled geotriggers that the builder does not exclude
		if (!handledGeotriggers.isEmpty()) {
			Set<Integer> geotriggersToUnmark = new HashSet<Integer>(allGeotriggers.size());
			for (Geotrigger geotrigger : allGeotriggers) {
				// Membership relies on Geotrigger equality. Example: all=[A,B,C], handled=[A,C],
				// and the builder excludes C gives {A}, so only A is unmarked and B and C keep
				// their matched flag.
				if (!handledGeotriggers.contains(geotrigger))
					continue;
				if (geotriggerBuilder.isExcluded(geotrigger))
					continue;
				geotriggersToUnmark.add(geotrigger.getInternalId());
			}
			notificationStore.setMatched(geotriggersToUnmark, false);
		}

		// Runs even when the handled list is empty, so it always pairs with retainContext in sendMatches.
		contexts.releaseContext(triggerBeacon);
	}

	/**
	 * A true flag of either kind resumes the listener once; when both flags are false nothing
	 * happens.
	 */
	private void updateRegions(boolean updateBeacons, boolean updateGeofences) {
		if (updateBeacons || updateGeofences) {
			matchListener.onResume();
		}
	}

	/**
	 * Checks each cooldown entry that has a recorded last match. Its next allowed time is the last
	 * match plus its seconds, computed in UTC. The first entry whose next time is still after now
	 * is logged and makes the result true. Entries with no record are skipped, and an empty
	 * cooldown list gives false. Example: last match 10:00:00 with 300 seconds gives 10:05:00; a
	 * check at 10:03 returns true, while at exactly 10:05:00 after() is false, so the region is
	 * sendable.
	 */
	private boolean isInCooldown(Region potentialMatch) {
		for (CooldownEntry cooldownEntry : potentialMatch.cooldowns) {
			Optional<Long> lastSentOpt = matchRecorder.getLastMatch(cooldownEntry.id);
			if (lastSentOpt.isAbsent())
				continue;

			Calendar nextSendOn = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			nextSendOn.setTimeInMillis(lastSentOpt.get());
			nextSendOn.add(Calendar.SECOND, cooldownEntry.seconds);

			Calendar now = timeSource.nowCalendar();

			if (nextSendOn.after(now)) {
				matchListener.logCooldown(potentialMatch, nextSendOn.getTime());

				return true;
			}
		}
		return false;
	}

	/**
	 * Mirrors startNotificationService for geotriggers. clazz sets the explicit intent target, but
	 * the launch uses the class looked up again under "plot.HandleGeotriggers".
	 */
	private void startGeotriggerService(ArrayList<Geotrigger> geotriggers, Class<?> clazz, CompletionCallback completionCallback, Optional<BeaconRegion> triggerBeacon) {
		Intent intent = new Intent(context, clazz);

		// Mark notifications as matched
		Set<Integer> internalIds = new HashSet<Integer>();
		for (Geotrigger geotrigger : geotriggers)
			internalIds.add(geotrigger.getInternalId());
		notificationStore.setMatched(internalIds, true);

		// Start service
		intent.putParcelableArrayListExtra("geotriggers", geotriggers);
		intent.putExtra("lockIndex", completionCallback.getLockIndex());
		contexts.attachToIntent(intent, triggerBeacon);

		intent.setAction(ActionNameBuilder.build(context, "plot.HandleGeotriggers"));
		ServiceLauncher.launch("CommonMatchingService", completionCallback, intent, serviceClassProvider.getServiceClass("plot.HandleGeotriggers", triggerBeacon), context);
	}

	/**
	 * Decides the refresh by whether a region has a beacon value, not by its region type as
	 * updateBeaconRegions does. It takes every match passed to sendMatches, including those
	 * skipped for cooldown.
	 */
	private void updateRegionsFromJobs(Collection<Region> potentialMatches) {
		Optional<Boolean> beaconsSetting = settings.getRegionListenerEnabled();
		if (!beaconsSetting.getOrElse(false)) return;

		boolean updateGeofences = false;
		boolean updateBeacons = false;
		for (Region potentialMatch : potentialMatches) {
			if (!potentialMatch.beacon.isAbsent())
				updateBeacons = true;
			else
				updateGeofences = true;
		}

		updateRegions(updateBeacons, updateGeofences);
	}

	@Override
	public final Collection<String> getActions() {
		// These four actions are the ones the branches of handleIntent recognise.
		return Arrays.asList(
				"com.calravik.internal.showNotifications",
				"com.calravik.internal.markGeotriggersHandled",
				"com.calravik.internal.clicked",
				"com.calravik.internal.openUriReceiver"
		);
	}

	/**
	 * Implements dwell: a region is returned only once it has been pending long enough and is hit
	 * again. Hits that were not pending are added as new pending regions, and pending ids not hit
	 * in this call are dropped. Example: pending {A,B} and hits {A,C} add C, remove B and keep A
	 * pending.
	 */
	@Override
	public final Set<Region> resolveMatches(Set<Region> hitRegions, boolean isBulk) {
		Set<String> regionCoolingDown = dwellStore.getPendingRegionIds(isBulk);

		// Deduce
		Set<String> updatedCoolingDown = new HashSet<String>(regionCoolingDown);
		Set<Region> coolingDownForFirstTime = new HashSet<Region>();
		for (Region region : hitRegions) {
			if (regionCoolingDown.contains(region.getId())) {
				updatedCoolingDown.remove(region.getId());
			} else {
				coolingDownForFirstTime.add(region);
			}
		}

		dwellStore.addPendingRegions(coolingDownForFirstTime);
		dwellStore.removePendingRegions(updatedCoolingDown);
		// A match runs again once the next pending region is due.
		long nextDue = dwellStore.nextDue();
		if (nextDue > 0) {
			// Rounds the time left up to whole seconds, with a minimum of 1. Example: 2500 ms
			// ahead gives (2500+999)/1000 = 3; a due time 400 ms in the past gives 599/1000 = 0,
			// which is raised to 1. A nextDue of zero or less schedules nothing.
			dwellChecks.scheduleDwellCheck(Math.max(1, (nextDue - timeSource.currentTimeMillis() + 999) / 1000));
		}

		Set<String> activeCoolingDownRegion = dwellStore.getDueRegionIds(isBulk);

		Set<Region> matchedRegions = new HashSet<Region>();
		// A due id with no region among this call's hits is not returned, so a region must be hit
		// in the same call in which it becomes due.
		for (String matchedRegionId : activeCoolingDownRegion) {
			for (Region potentialMatch : hitRegions) {
				if (potentialMatch.getId().equals(matchedRegionId)) {
					matchedRegions.add(potentialMatch);
					break;
				}
			}
		}

		matchListener.logDwellSchedules(hitRegions, activeCoolingDownRegion, isBulk);
		return matchedRegions;
	}

	@Override
	public final void handleIntent(Intent intent, CompletionCallback completionCallback) {
		String action = intent.getAction();
		if ("com.calravik.internal.showNotifications".equals(action)) {
			// Deserialize matches
			List<FilterableNotification> initiallyMatchedNotifications = intent.getParcelableArrayListExtra("notificationsSelected");
			List<FilterableNotification> allNotifications = intent.getParcelableArrayListExtra("notificationsAll");

			Optional<BeaconRegion> triggerBeacon = contexts.findContext(intent);

			// Find matches by id
			// Note, there may be notifications in notificationById without a match
			Map<Integer, FilterableNotification> notificationById = initiallyMatchedNotifications.isEmpty() ?
					Collections.<Integer, FilterableNotification>emptyMap()
					: new HashMap<Integer, FilterableNotification>(initiallyMatchedNotifications.size());
			for (FilterableNotification notification : initiallyMatchedNotifications) {
				// A notification excluded by the filter is neither shown nor unmarked, so it stays
				// flagged matched.
				if (filter.isExcluded(notification)) continue;
				notificationById.put(notification.getInternalId(), notification);
			}

			Collection<Region> matches = notificationStore.getMatches(notificationById.keySet());

			// Update cooldowns / match history / show notification
			for (Region match : matches) {
				// Cooldown is checked again at delivery against the current stamps, which may have
				// changed since sendMatches queued this notification.
				if (isInCooldown(match)) {
					Logger.log(context, triggerBeacon, "CommonMatchingService",
							"Not showing notification %s, because of cooldown period.",
							match.getId());
					continue;
				}
				FilterableNotification notification = notificationById.get(match.internalId);
				// Alert and sound are off because sendMatches sends only matches without alert and
				// sound to the filter service.
				sendNotification(notification, match.cooldowns,
						match.uniqueBeaconIds, false, false, null, triggerBeacon);
			}

			matchListener.logFilteredNotifications(matches, allNotifications);

			// Then unmark the selected notifications that the filter does not exclude
			if (!initiallyMatchedNotifications.isEmpty()) {
				// Clears the matched flag only on notifications that appear in both lists and are
				// not excluded by the filter.
				Set<Integer> notificationsToUnmark = new HashSet<Integer>(allNotifications.size());
				for (FilterableNotification notification : allNotifications) {
					if (!initiallyMatchedNotifications.contains(notification))
						continue;
					if (filter.isExcluded(notification))
						continue;
					notificationsToUnmark.add(notification.getInternalId());
				}
				notificationStore.setMatched(notificationsToUnmark, false);
			}

			// Pairs with contexts.retainContext in sendMatches and runs even when nothing was shown.
			contexts.releaseContext(triggerBeacon);

			// This is the region refresh that sendMatches skipped when it started the filter
			// service.
			updateBeaconRegions(allNotifications);
		} else if ("com.calravik.internal.markGeotriggersHandled".equals(action)) {
			// Deserialize matches
			List<Geotrigger> initiallyMatchedGeotriggers = intent.getParcelableArrayListExtra("geotriggersHandled");
			List<Geotrigger> allGeotriggers = intent.getParcelableArrayListExtra("geotriggersAll");

			Optional<BeaconRegion> triggerBeacon = contexts.findContext(intent);

			handleGeotriggers(initiallyMatchedGeotriggers, allGeotriggers, triggerBeacon);
		} else if ("com.calravik.internal.clicked".equals(action)) {
			FilterableNotification notification = intent.getParcelableExtra("notification");
			PendingIntent pendingIntent = intent.getParcelableExtra("pendingIntent");
			boolean isLandingpage = intent.getBooleanExtra("isLandingPage", false);
			boolean isAppLink = intent.getBooleanExtra("isAppLink", false);

			if (notification != null) {
				java.util.Date openTime = timeSource.now();
				// The viewed event, markOpened and the opened broadcast run only when handledStore
				// does not report this id as handled at openTime. The opening steps below run on
				// every click.
				if (!handledStore.isHandled(notification.getId(), openTime)) {
					handledStore.markHandled(notification.getId(), openTime);
					// Track
					Map<String, String> event = new HashMap<String, String>(2);
					event.put("notification_id", notification.getId());
					event.put("match_id", notification.getMatchId());
					eventTracker.track("notification_viewed", openTime, event);

					// Update match history
					matchStore.markOpened(notification.getMatchId(), openTime.getTime());
					// Send broadcast
					Optional<SentNotification> notificationOpt = matchStore.getSentNotification(notification.getMatchId());
					if (!notificationOpt.isAbsent())
						sendNotificationBroadcast(notificationOpt.get(), true, Absent.instance(), null);
				}

				// Opening is chosen in this order: landing page URI, app link, then, when there is
				// no PendingIntent, an open broadcast if receivers exist or the default opener;
				// otherwise the PendingIntent is sent.
				if (isLandingpage) {
					uriOpener.open(Uri.parse(notification.getData()));
				} else if (isAppLink) {
					linkOpener.open(notification.getData());
				} else if (pendingIntent == null) {
					int receivers = ActionNameBuilder.countOpenReceivers(context);
					if (receivers > 0) {
						// Send broadcast
						String notificationAction = ActionNameBuilder.build(context, "plot.OpenNotification");

						Intent broadcastIntent = new Intent(notificationAction);
						broadcastIntent.setPackage(context.getPackageName());
						broadcastIntent.putExtra("notification", notification);

						lockManager.acquire("NotificationHandler");
						context.sendBroadcast(broadcastIntent);
					} else {
						NotificationOpener.open(context, notification, settings);
					}
				} else {
					try {
						// A failure to send is only logged, so the click handling still completes.
						pendingIntent.send();
					} catch (Exception e) {
						Logger.logError(context, "CommonMatchingService", "Failed to send PendingIntent.", e);
					}
				}
			}
		} else if ("com.calravik.internal.openUriReceiver".equals(action)) {
			FilterableNotification notification = intent.getParcelableExtra("notification");

			// Opens the notification directly, with no tracking or handled check.
			NotificationOpener.open(context, notification, settings);
		}
	}

	@Override
	public final void sendMatches(List<Region> matches, CompletionCallback completionCallback, Optional<BeaconRegion> triggerBeacon) {
		Optional<Class<?>> filterNotificationsServiceOpt = serviceClassProvider.getServiceClass("plot.FilterNotifications", triggerBeacon);
		Optional<Class<?>> handleGeotriggersServiceOpt = serviceClassProvider.getServiceClass("plot.HandleGeotriggers", triggerBeacon);

		ArrayList<FilterableNotification> notifications = new ArrayList<FilterableNotification>();
		ArrayList<Geotrigger> geotriggers = new ArrayList<Geotrigger>();

		// An absent setting falls back to 0 for both the influence radius and the minimum time
		// passed to filter.build.
		int influenceRadius = settings.getInfluenceRadius().getOrElse(0);
		int minimumTime = settings.getMinimumTime().getOrElse(0);

		for (Region match : matches) {
			if (isInCooldown(match)) {
				String type = match.isGeotrigger ? "geotrigger" : "notification";
				Logger.log(context, triggerBeacon, "CommonMatchingService",
						"Not sending %s %s, because of cooldown period.", type, match.getId());
				continue;
			}

			// Create a Notification instance from a geofence
			String notificationId = idGenerator.generate();

			if (match.isGeotrigger) {
				Geotrigger geotrigger = geotriggerBuilder.build(match, notificationId);
				Logger.log(context, triggerBeacon, "CommonMatchingService", "Geotrigger sent %s: %s - %s",
						geotrigger.getId(), geotrigger.getName(), geotrigger.getData());

				// Track
				java.util.Date showTime = timeSource.now();

				Map<String, String> eventParams = new HashMap<String, String>(2);
				eventParams.put("geotrigger_id", geotrigger.getId());
				eventParams.put("match_id", geotrigger.getMatchId());
				eventTracker.track("geotrigger_sent", showTime, eventParams);

				// Update storage
				long matchTimestamp = showTime.getTime();
				// The geotrigger is recorded as sent before it is handled, whether handling
				// happens inline or in the service.
				matchStore.recordGeotrigger(geotrigger, matchTimestamp);

				// Send notification
				if (handleGeotriggersServiceOpt.isAbsent()) {
					// With no geotrigger service registered, the handling bookkeeping runs at once
					// and nothing is retained or launched.
					handleGeotrigger(geotrigger, match.cooldowns, match.uniqueBeaconIds, triggerBeacon);
				} else {
					geotriggers.add(geotrigger);
				}
			} else {
				FilterableNotification notification = filter.build(match, notificationId, influenceRadius, minimumTime);

				// Only matches without alert and sound go through the filter service, if there is one
				if (!filterNotificationsServiceOpt.isAbsent() && !match.enableAlert && !match.enableSound) {
					// Example: when a filter service exists, a match with enableAlert true is
					// still shown directly, while one with both flags false is queued.
					notifications.add(notification);
				} else {
					sendNotification(notification, match.cooldowns, match.uniqueBeaconIds, match.enableAlert, match.enableSound, completionCallback, triggerBeacon);
				}
			}
		}

		// Each retainContext pairs with the releaseContext in the matching handleIntent branch. Regions are
		// refreshed here only when no filter service starts; otherwise updateBeaconRegions runs
		// after its result. The refresh covers all matches, including those in cooldown.
		if (!notifications.isEmpty()) {
			contexts.retainContext(triggerBeacon);
			// notifications gets entries only when filterNotificationsServiceOpt is present, so
			// get() here always has a value.
			startNotificationService(notifications, filterNotificationsServiceOpt.get(), completionCallback, triggerBeacon);
		} else {
			updateRegionsFromJobs(matches);
		}

		if (!geotriggers.isEmpty()) {
			contexts.retainContext(triggerBeacon);
			// geotriggers gets entries only when handleGeotriggersServiceOpt is present, so get()
			// here always has a value.
			startGeotriggerService(geotriggers, handleGeotriggersServiceOpt.get(), completionCallback, triggerBeacon);
		}
	}

	@Override
	public final void clear() {
		handledStore.clear();
		notificationSender.clear();
		matchRecorder.clear();
		settings.clearMatchState();
	}

	@Override
	public final RegionFilter.Options options() {
		// Each call returns a new Options object with its own cached enabled value.
		return new RegionFilter.Options() {
			Boolean enabled;

			@Override
			public final void onRegionEntries(List<RegionEntry> regions, LocationFix location) {
				matchListener.logRegionEvents(regions, location);
			}

			@Override
			public final boolean isEnabled() {
				// The setting is read on the first call only; later changes to it are not seen by
				// this Options object.
				if (enabled == null) enabled = settings.getRegionListenerEnabled().getOrElse(false);
				return enabled;
			}
		};
	}
}
