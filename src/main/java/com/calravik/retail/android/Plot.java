/*
 * Turns a PlotConfiguration into one or more settings broadcasts to PlotBroadcastHandler. Only
 * non-null configuration fields are copied into the "keys" bundle, so unset fields leave stored
 * settings untouched. Segmentation properties are split so that each intent carries one.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * Starts the SDK with a configuration. The configuration is applied by SettingsService, on the
 * SDK's worker thread, after start returns.
 */
public final class Plot {

	private Plot() {
	}

	/**
	 * Sends the configuration's non-null fields as the "keys" of a settings intent. The session is
	 * started when startPlot is set, or the configuration's startPlot, and the SDK was started or
	 * stopped before; forceUpdateLocation, or the configuration's forceUpdate, forces an update.
	 * The settings intent holds one segmentation property; every further property follows in its
	 * own intent.
	 */
	public static void start(Context context, PlotConfiguration config, boolean forceUpdateLocation, boolean startPlot) {
		Bundle keys = new Bundle();
		putString(keys, "server_url", config.serverUrl);
		putString(keys, "public_token", config.publicToken);
		putBoolean(keys, "enable_on_first_run", config.enableOnFirstRun);
		putInt(keys, "small_icon", config.smallIcon);
		putInt(keys, "accent_color", config.accentColor);
		putInt(keys, "max_geofences_monitored", config.maxGeofencesMonitored);
		putString(keys, "notification_channel_name", config.notificationChannelName);
		putString(keys, "advertiser_id", config.advertiserId);
		putBoolean(keys, "advertiser_opt_out", config.advertiserOptOut);
		putBoolean(keys, "plot.debugEnabled", config.debugEnabled);
		putBoolean(keys, "plot.enableBackgroundLocation", config.enableBackgroundLocation);
		putBoolean(keys, "plot.emulatorTesting", config.emulatorTesting);
		putBoolean(keys, "add_main_activity_to_back_stack", config.addMainActivityToBackStack);
		putString(keys, "show_sticky_notification", config.showStickyNotification);
		putString(keys, "sticky_notification_text", config.stickyNotificationText);
		// A null startPlot counts as false, so this is true only when the argument or the field is
		// true. Unlike the other keys, start_plot and force_update are always present in the first
		// bundle.
		keys.putBoolean("start_plot", startPlot || Boolean.TRUE.equals(config.startPlot));
		keys.putBoolean("force_update", forceUpdateLocation || Boolean.TRUE.equals(config.forceUpdate));

		// Example with properties {a=1, b=2}: the first intent carries every setting plus property
		// a. Then keys is replaced by an empty bundle, so the second intent carries only property
		// b. The map's iteration order decides which property travels with the settings.
		for (Map.Entry<String, String> property : config.properties.entrySet()) {
			keys.putStringArray("property", new String[] { property.getKey(), property.getValue() });
			sendSettings(context, keys);
			keys = new Bundle();
		}
		// With no properties the loop sends nothing, so all the settings go out here in a single
		// intent.
		if (config.properties.isEmpty()) {
			sendSettings(context, keys);
		}
	}

	private static void putString(Bundle keys, String key, String value) {
		if (value != null) {
			keys.putString(key, value);
		}
	}

	private static void putInt(Bundle keys, String key, Integer value) {
		if (value != null) {
			keys.putInt(key, value);
		}
	}

	private static void putBoolean(Bundle keys, String key, Boolean value) {
		if (value != null) {
			keys.putBoolean(key, value);
		}
	}

	private static void sendSettings(Context context, Bundle keys) {
		// The explicit component means only PlotBroadcastHandler receives this intent; its action
		// selects which registered handler applies the keys.
		Intent intent = new Intent("com.calravik.settings", null, context, PlotBroadcastHandler.class);
		intent.putExtra("keys", keys);
		JobDispatcher.dispatch("Plot", context, intent);
	}
}
