/*
 * Compares app, device, SDK and Play Services details from AppInfo and the constructor against the
 * values last saved in Settings. When anything differs or is missing, it sends one phone_state
 * analytics event and saves the current values, so the next call stays quiet. It then does the
 * same separately for location availability, sending a location_services_state event with the
 * current and previous state. A call to report can therefore send zero, one or two events, and it
 * relies on Settings keeping the values written here between calls.
 */
package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.internal.services.LocationAvailabilityCheck;
import com.calravik.retail.android.internal.data.Analytics;
import com.calravik.retail.android.internal.data.AppInfo;
import com.calravik.retail.android.internal.core.Clock;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.util.Optional;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the state of the phone to analytics when it differs from the last reported state, and
 * reports changes of the location services state.
 */

public final class PhoneStateReporter implements StateReporter {

  private final Analytics analytics;
  private final LocationAvailabilityCheck locationServices;
  private final AppInfo appInfo;
  private final Settings settings;
  private final Clock clock;

  private final String plotVersion;
  /**
   * Starts null and is loaded from settings on the first report; after that it holds the app token
   * seen at the last phone_state event.
   */
  private Optional<String> lastAppToken;

  /**
   * An absent version is compared by equals against the saved version and sent as the literal
   * "()".
   */
  private Optional<Integer> playServicesVersion;

  public PhoneStateReporter(Analytics analytics, LocationAvailabilityCheck locationServices,
      AppInfo appInfo, Settings settings, Clock clock, String plotVersion,
      Optional<Integer> playServicesVersion) {
    this.analytics = analytics;
    this.locationServices = locationServices;
    this.appInfo = appInfo;
    this.settings = settings;
    this.clock = clock;
    this.plotVersion = plotVersion;
    this.playServicesVersion = playServicesVersion;
  }

  private static String yesNo(boolean yes) {
    return yes ? "yes" : "no";
  }

  @Override
  public void report() {
    Optional<String> savedAppName = settings.getAppName();
    Optional<String> savedAppVersion = settings.getAppVersion();
    Optional<String> savedPlatform = settings.getPlatform();
    Optional<String> savedPlatformVersion = settings.getPlatformVersion();
    Optional<String> savedFramework = settings.getFramework();
    Optional<String> savedFrameworkVersion = settings.getFrameworkVersion();
    Optional<String> savedHardwareManufacturer = settings.getHardwareManufacturer();
    Optional<String> savedHardwareModel = settings.getHardwareModel();
    Optional<String> savedPlotVersion = settings.getPlotVersion();
    Optional<String> savedAppToken = settings.getLastAppToken();
    Optional<Boolean> savedHasNotificationFilter = settings.getHasNotificationFilter();
    Optional<Boolean> savedHasCustomNotificationHandler = settings.getHasCustomNotificationHandler();
    Optional<Boolean> savedHasCustomGeotriggerHandler = settings.getHasCustomGeotriggerHandler();

    Optional<Integer> savedPlayServicesVersion = settings.getPlayServicesVersion();

    // Because lastAppToken is loaded lazily here, on the first report it equals savedAppToken, and
    // the token term of the change test is false.
    if (lastAppToken == null) {
      lastAppToken = settings.getLastAppToken();
    }

    String currentAppName = appInfo.getAppName();
    String currentAppVersion = appInfo.getAppVersion();
    String currentPlatform = appInfo.getPlatform();
    String currentPlatformVersion = appInfo.getPlatformVersion();
    String currentFramework = appInfo.getFramework();
    String currentFrameworkVersion = appInfo.getFrameworkVersion();
    String currentHardwareManufacturer = appInfo.getHardwareManufacturer();
    String currentHardwareModel = appInfo.getHardwareModel();
    boolean currentHasNotificationFilter = appInfo.hasNotificationFilter();
    boolean currentHasCustomNotificationHandler = appInfo.hasCustomNotificationHandler();
    boolean currentHasCustomGeotriggerHandler = appInfo.hasCustomGeotriggerHandler();

    // Short-circuit order matters here: each isAbsent test comes before the matching get, so a
    // missing saved value triggers a report instead of reading an empty Optional. Any single
    // difference triggers a full report; if only the hardware model changes, every property is
    // still resent.
    if (savedAppName.isAbsent() ||
        savedAppVersion.isAbsent() ||
        savedPlatform.isAbsent() ||
        savedPlatformVersion.isAbsent() ||
        savedHardwareManufacturer.isAbsent() ||
        savedHardwareModel.isAbsent() ||
        savedFramework.isAbsent() ||
        savedFrameworkVersion.isAbsent() ||
        !savedAppName.get().equals(currentAppName) ||
        !savedAppVersion.get().equals(currentAppVersion) ||
        !savedPlatform.get().equals(currentPlatform) ||
        !savedPlatformVersion.get().equals(currentPlatformVersion) ||
        !savedHardwareManufacturer.get().equals(currentHardwareManufacturer) ||
        !savedHardwareModel.get().equals(currentHardwareModel) ||
        savedPlotVersion.isAbsent() ||
        !savedPlotVersion.get().equals(plotVersion) ||
        !lastAppToken.equals(savedAppToken) ||
        !savedFramework.get().equals(currentFramework) ||
        !savedFrameworkVersion.get().equals(currentFrameworkVersion) ||
        !savedPlayServicesVersion.equals(playServicesVersion) ||
        savedHasNotificationFilter.isAbsent() ||
        savedHasNotificationFilter.get() != currentHasNotificationFilter ||
        savedHasCustomNotificationHandler.isAbsent() ||
        savedHasCustomNotificationHandler.get() != currentHasCustomNotificationHandler ||
        (savedHasCustomGeotriggerHandler.isAbsent() ||
            savedHasCustomGeotriggerHandler.get() != currentHasCustomGeotriggerHandler)
        ) {
      // Only the token read at the start of this call is remembered, and setLastAppToken is not
      // called here. A token change is therefore reported once, and the next call matches again as
      // long as settings keep the same token.
      lastAppToken = savedAppToken;

      Map<String, String> properties = new HashMap<>(14);
      properties.put("app_name", currentAppName);
      properties.put("app_version", currentAppVersion);
      properties.put("platform", currentPlatform);
      properties.put("platform_version", currentPlatformVersion);
      properties.put("framework", currentFramework);
      properties.put("framework_version", currentFrameworkVersion);
      properties.put("plot_version", plotVersion);
      properties.put("hardware_manufacturer", currentHardwareManufacturer);
      properties.put("hardware_model", currentHardwareModel);
      properties.put("has_notification_filter", yesNo(currentHasNotificationFilter));
      properties
          .put("has_custom_notification_handler", yesNo(currentHasCustomNotificationHandler));
      properties.put("has_custom_geotrigger_handler", yesNo(currentHasCustomGeotriggerHandler));
      properties.put("google_play_services_version",
          playServicesVersion.isAbsent() ? "()" : String.valueOf(playServicesVersion.get()));
      analytics.track("phone_state", clock.now(), properties);

      // Saving happens after tracking, so if track throws, nothing is saved and the next call
      // compares against the old values and reports again.
      settings.setAppName(currentAppName);
      settings.setAppVersion(currentAppVersion);
      settings.setPlatform(currentPlatform);
      settings.setPlatformVersion(currentPlatformVersion);
      settings.setFramework(currentFramework);
      settings.setFrameworkVersion(currentFrameworkVersion);
      settings.setHardwareManufacturer(currentHardwareManufacturer);
      settings.setHardwareModel(currentHardwareModel);
      settings.setPlotVersion(plotVersion);
      settings.setHasNotificationFilter(currentHasNotificationFilter);
      settings.setHasCustomNotificationHandler(currentHasCustomNotificationHandler);
      settings.setHasCustomGeotriggerHandler(currentHasCustomGeotriggerHandler);
      settings.setPlayServicesVersion(playServicesVersion);
    }

    // Location state is checked on every call, whether or not phone_state was sent.
    Optional<Boolean> savedLocationServicesState = settings.getLocationServicesState();
    boolean currentLocationServicesState = locationServices.isLocationAvailable();
    if (savedLocationServicesState.isAbsent() ||
        savedLocationServicesState.get() != currentLocationServicesState) {
      Map<String, String> properties = new HashMap<>(2);
      properties
          .put("current", currentLocationServicesState ? "enabled" : "disabled");
      // Previous is "unknown" on the first check, so on a fresh install with location available
      // the event reads current enabled, previous unknown.
      properties.put("previous", savedLocationServicesState.isAbsent() ? "unknown" :
          savedLocationServicesState.get() ? "enabled" : "disabled");

      analytics.track("location_services_state", clock.now(), properties);

      // Storing the new state keeps later calls silent until availability flips; going from
      // enabled to disabled sends one event with previous enabled.
      settings.setLocationServicesState(currentLocationServicesState);
    }
  }
}
