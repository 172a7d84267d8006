/*
 * A plain serializable holder of optional SDK settings. Each boxed field stays null until the app
 * sets it, and Plot.start copies only the non-null fields into the settings broadcast.
 */
package com.calravik.retail.android;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The configuration an app gives the SDK, received and adjusted in
 * {@link ConfigHookBroadcastReceiver#loadConfig}. A field left null is not applied, so the stored
 * setting stays as it is.
 */
public final class PlotConfiguration implements Serializable {
	/**
	 * Fixed so that serialized instances stay readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** The address of the SDK's server, e.g. "https://example.com/". */
	public String serverUrl;
	/** The app's public token for the server. */
	public String publicToken;
	/** Starts the SDK the first time, when it was never started or stopped before. */
	public Boolean enableOnFirstRun;
	/** Starts the SDK if it was started or stopped before. */
	public Boolean startPlot;
	/**
	 * As with every boxed field here, null means the key is left out of the settings intent.
	 */
	public Integer smallIcon;
	public Integer accentColor;
	public Integer maxGeofencesMonitored;
	/** "*NULL*" clears the channel name. */
	public String notificationChannelName;
	public String advertiserId;
	public Boolean advertiserOptOut;
	/** Segmentation properties, by key. */
	public HashMap<String, String> properties = new HashMap<>();
	/**
	 * A null value counts as false, the same as startPlot.
	 */
	public Boolean forceUpdate;
	public Boolean debugEnabled;
	public Boolean enableBackgroundLocation;
	public Boolean emulatorTesting;
	public Boolean addMainActivityToBackStack;
	/** "never", or any other value for waiting for the network (StickyNotificationValue). */
	public String showStickyNotification;
	public String stickyNotificationText;
}
