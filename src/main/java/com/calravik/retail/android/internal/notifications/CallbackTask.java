/*
 * Builds a ConsoleState snapshot from the handler's event log and session store and hands it to
 * the callback. When the event log has no pending notifications, the state carries a single reason
 * string chosen from session flags. Otherwise each pending notification is stamped with its
 * formatted sent date from the notification history, and the state is filled with the last match
 * time, last full data update and last location. The task reads the handler's package-private
 * fields, so it needs a fully constructed NotificationHandler.
 */
package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.model.ConsoleState;
import com.calravik.retail.android.internal.model.NotificationReason;
import com.calravik.retail.android.internal.model.PendingNotification;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.Date;
import java.util.List;

public final class CallbackTask implements Task {

  final NotificationHandler handler;
  final NotificationHandler.Callback callback;

  public CallbackTask(NotificationHandler handler, NotificationHandler.Callback callback) {
    this.handler = handler;
    this.callback = callback;
  }

  @Override
  public void run() {
    Optional<List<PendingNotification>> pendingNotifications = handler.eventLog
        .getPendingNotifications();
    if (pendingNotifications.isAbsent()) {
      String reason;
      // An unknown debug mode counts as on, so only an explicitly stored false yields the
      // debug-mode-off reason. The checks below run in priority order and the first match wins:
      // with debug on, a token set and no location permission, the no-location-permission reason
      // is chosen even if no location was determined either.
      boolean isDebugMode = handler.sessionStore.getDebugMode().orElse(true);
      if (!isDebugMode) {
        reason = NotificationReason.DEBUG_MODE_OFF.value;
      } else if (handler.sessionStore.getLastAppToken().isAbsent()) {
        reason = NotificationReason.PUBLIC_TOKEN_NOT_SET.value;
      } else if (handler.sessionStore.getNoLocationPermission().orElse(false)) {
        reason = NotificationReason.NO_LOCATION_PERMISSION.value;
      } else if (handler.sessionStore.getNoLocationDetermined().orElse(false)) {
        reason = NotificationReason.NO_LOCATION_DETERMINED.value;
      } else {
        reason = NotificationReason.NOTIFICATIONS_NOT_LOADED_YET.value;
      }
      callback.onNotifications(new ConsoleState(reason,
          handler.sessionStore.getAppToken(), handler.sessionStore.getDeviceId(),
          handler.sessionStore.getPushToken(), handler.sessionStore.getLocationTimeout(),
          handler.sessionStore.getStateTimeout()));
    } else {
      // populate sent notifications
      for (final PendingNotification notification : pendingNotifications.get()) {
        Optional<Date> sentDate;

        Optional<SentNotification> sentNotification = handler.notificationHistory
            .getSentNotification(notification.notificationId, notification.notificationTag);
        if (sentNotification.isAbsent()) {
          sentDate = Absent.absent();
        } else {
          // The stored send time is passed to Date(long), so it is taken as epoch milliseconds.
          sentDate = new Present<>(new Date(sentNotification.get().getDateSent()));
        }

        // A notification never sent gets an empty string rather than a formatted date, so every
        // entry in the list has its sentDate overwritten on each run.
        notification.sentDate = sentDate.isAbsent() ?
            "" :
            PendingNotification.dateFormat.format(sentDate.get());
      }

      ConsoleState state = new ConsoleState(pendingNotifications,
          handler.sessionStore.getAppToken(), handler.sessionStore.getDeviceId(),
          handler.sessionStore.getPushToken(), handler.sessionStore.getLocationTimeout(),
          handler.sessionStore.getStateTimeout());
      // A match run stamps its start as the last match time, and its fix as the last location. One
      // full data update stores both the campaigns and the beacon UUIDs.
      Optional<Long> lastMatchTime = handler.sessionStore.getLastMatchTime();
      // The stored match time is epoch milliseconds, and an absent time stays absent rather than
      // becoming a zero date.
      state.lastTriggerDate = lastMatchTime.isAbsent() ? Absent.<Date>absent() : new Present<>(new Date(lastMatchTime.get()));
      state.lastUpdateCampaignsDate = handler.sessionStore.getLastFullDataUpdate();
      state.lastUpdateBeaconsDate = state.lastUpdateCampaignsDate;
      state.lastLocation = handler.sessionStore.getLastLocationAcquired();
      callback.onNotifications(state);
    }
  }
}
