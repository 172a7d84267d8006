/*
 * Models the console's view, where the public constructor used decides which of status (the
 * pending list) and message (why nothing is listed) is filled. Both public constructors delegate
 * to the private one and pass Absent for the other field. The token and timeout rows are fixed at
 * construction, while the date and location rows are mutable and stay Absent until they are filled
 * in.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.Date;
import java.util.List;

/**
 * What the console shows: either a message that explains why nothing is listed, or the pending
 * notifications.
 */
public final class ConsoleState {
  public final Optional<List<PendingNotification>> status;
  public final Optional<String> message;
  /** The status rows, filled in by CallbackTask from the settings for the pending list's page. */
  public Optional<Date> lastTriggerDate = Absent.instance();
  /** The SDK records no time for its next trigger, so this row stays empty. */
  public final Optional<Date> nextTriggerDate = Absent.instance();
  public Optional<Date> lastUpdateCampaignsDate = Absent.instance();
  public Optional<Date> lastUpdateBeaconsDate = Absent.instance();
  public Optional<LocationFix> lastLocation = Absent.instance();
  public final Optional<String> appToken;
  public final Optional<String> deviceId;
  public final Optional<String> pushToken;
  public final Optional<Integer> locationTimeout;
  public final Optional<Integer> stateTimeout;

  public ConsoleState(String reason, Optional<String> appToken, Optional<String> deviceId,
      Optional<String> pushToken, Optional<Integer> locationTimeout, Optional<Integer> stateTimeout) {
    // The reason constructor always leaves status Absent, so the console shows the message.
    this(Absent.<List<PendingNotification>>instance(), new Present<>(reason), appToken, deviceId, pushToken,
        locationTimeout, stateTimeout);
  }

  public ConsoleState(Optional<List<PendingNotification>> pending, Optional<String> appToken,
      Optional<String> deviceId, Optional<String> pushToken, Optional<Integer> locationTimeout,
      Optional<Integer> stateTimeout) {
    // Passing an Absent pending list here leaves both status and message Absent.
    this(pending, Absent.<String>instance(), appToken, deviceId, pushToken, locationTimeout, stateTimeout);
  }

  private ConsoleState(Optional<List<PendingNotification>> status, Optional<String> message,
      Optional<String> appToken, Optional<String> deviceId, Optional<String> pushToken,
      Optional<Integer> locationTimeout, Optional<Integer> stateTimeout) {
    this.status = status;
    this.message = message;
    this.appToken = appToken;
    this.deviceId = deviceId;
    this.pushToken = pushToken;
    this.locationTimeout = locationTimeout;
    this.stateTimeout = stateTimeout;
  }
}
