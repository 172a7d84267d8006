/*
 * Sends a heartbeat analytics event at most once per calendar day, whenever either job callback
 * fires. sendHeartbeat compares the stored last-heartbeat time with the clock. When a heartbeat is
 * due, it tracks the notification and location opt-in states as properties and then stores the new
 * send time.
 */
package com.calravik.retail.android.internal.geofencematch;

import android.support.v4.app.NotificationManagerCompat;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.data.Analytics;
import com.calravik.retail.android.internal.core.Clock;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.services.AlarmListener;
import com.calravik.retail.android.internal.services.LocationAvailabilityCheck;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public final class HeartbeatHandler implements AlarmListener {
  private final LocationAvailabilityCheck locationOptIn;
  private final Analytics eventLogger;
  private final Clock clock;
  private final NotificationManagerCompat notificationManager;
  private final Settings settings;

  public HeartbeatHandler(Analytics eventLogger, Clock clock, NotificationManagerCompat notificationManager, Settings settings, LocationAvailabilityCheck locationOptIn) {
    this.eventLogger = eventLogger;
    this.clock = clock;
    this.notificationManager = notificationManager;
    this.settings = settings;
    this.locationOptIn = locationOptIn;
  }

  private void sendHeartbeat() {
    Optional<Date> lastSend = settings.getLastHeartbeat();
    boolean doSend;

    // A heartbeat is due when the last one fell on a different calendar day. Both YEAR and
    // DAY_OF_YEAR must match to skip, so the same day-of-year in the previous year still sends.
    if (!lastSend.isAbsent()) {
      Date last = lastSend.get();
      Calendar calendar = clock.calendar();
      Calendar lastCalendar = Calendar.getInstance();
      lastCalendar.setTime(last);

      doSend = !((lastCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) && (lastCalendar.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)));
    } else {
      // No stored heartbeat means none has been sent yet, so one is sent now.
      doSend = true;
    }

    if (doSend) {
      Date now = clock.now();
      HashMap<String, String> props = new HashMap<>();
      Optional<Boolean> notificationOptIn = getNotificationOptIn();
      // Three possible values: "undefined" when the opt-in check threw, otherwise "yes" or "no".
      props.put("notification_optin", notificationOptIn.isAbsent() ? "undefined" : notificationOptIn.get() ? "yes" : "no");
      props.put("location_optin", locationOptIn.isLocationAvailable() ? "yes" : "no");

      eventLogger.track("heartbeat", now, props);
      // Stored after tracking, from a fresh clock read; the next job compares its day against this
      // time.
      settings.setLastHeartbeat(clock.now());
    }
  }

  private Optional<Boolean> getNotificationOptIn() {
    try {
      return new Present<>(notificationManager.areNotificationsEnabled());
    } catch (Exception e) {

      // any failure leaves the opt-in state unknown
      return Absent.instance();
    }
  }

  @Override
  public void onJob(CompletionCallback completion, Optional<BeaconRegion> regions) {
    sendHeartbeat();
  }

  @Override
  public void onJobWithRetry(CompletionCallback completion, Optional<BeaconRegion> regions) {
    sendHeartbeat();
  }
}
