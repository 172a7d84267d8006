package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.util.ActionNameBuilder;
import com.calravik.retail.android.internal.util.Logger;

/**
 * Receives a Plot configuration and lets the app adjust it in
 * {@link #loadConfig(PlotConfiguration, LoadConfigCallback)} before it is applied.
 */
public abstract class ConfigHookBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Call this callback with the result from your
	 * {@link ConfigHookBroadcastReceiver#loadConfig(PlotConfiguration, LoadConfigCallback)}.
	 */
	public interface LoadConfigCallback {
		void loadWithConfig(PlotConfiguration config);
	}

	private static final Object lock = new Object();
	private static PlotConfiguration testConfiguration;

	private Context appContext = null;

	// Called when the configuration should be saved as test
	static void setTestConfiguration(PlotConfiguration newTestConfig)
	{
		synchronized (lock)
		{
			testConfiguration = newTestConfig;
			// Wakes any thread blocked in getTestConfiguration.
			lock.notifyAll();
		}
	}

	public static Intent createTestConfigHookIntent(Context context, PlotConfiguration config)
	{
		Intent intent = new Intent(ActionNameBuilder.build(context, "plot.ConfigHook"));
		// Limits delivery to this app's own package.
		intent.setPackage(context.getPackageName());
		intent.putExtra("forceUpdateLocation", false);
		intent.putExtra("startPlot", false);
		intent.putExtra("plotConfiguration", config);
		// With isTest set, the callback stores the config for getTestConfiguration instead of
		// calling Plot.start.
		intent.putExtra("isTest", true);
		return intent;
	}

	/**
	 * Returns the test configuration. Waits up to 3 seconds for it to arrive.
	 *
	 */
	public static PlotConfiguration getTestConfiguration() {
		// Waits at most 3 × 1000 ms and returns early once setTestConfiguration notifies. A config
		// set earlier is returned at once, because nothing here clears it. Interruption returns
		// null.
		synchronized (lock)
		{
			PlotConfiguration config = testConfiguration;
			for (int i = 0; i < 3; i++) {
				if (config != null) {
					break;
				}
				else {
					try {
						lock.wait(1000);
						config = testConfiguration;
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			// Re-read under the lock, so a value set during the last wait is still returned.
			return testConfiguration;
		}

	}

	/**
	 * Callback to optionally change the loaded configuration before it's used.
	 * Note that you must call the callback.
	 *
	 * @param configuration The configuration received by Plot.
	 * @param callback The callback to load the configuration from.
	 */
	public abstract void loadConfig(PlotConfiguration configuration, LoadConfigCallback callback);

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			appContext = context.getApplicationContext();

			Bundle bundle = intent.getExtras();
			if (bundle == null)
			{
				// Without extras, loadConfig is never called and no completion handle is begun.
				return;
			}

			boolean forceUpdateLocation = bundle.getBoolean("forceUpdateLocation");
			boolean startPlot = bundle.getBoolean("startPlot");
			PlotConfiguration configuration = (PlotConfiguration) bundle.getSerializable("plotConfiguration");
			boolean isTest = bundle.getBoolean("isTest", false);
			// The handle is completed only inside ConfigCallback. If loadConfig never calls the
			// callback, the handle stays open.
			CompletionCallback handle = CompletionProvider.getInstance(appContext).create("ConfigHook");
			LoadConfigCallback callback = new ConfigCallback(isTest, forceUpdateLocation, startPlot, appContext, handle);

			this.loadConfig(configuration, callback);

		} catch (Exception e) {
			Logger.log(context, "ConfigHookBroadcastReceiver", "Unhandled exception in Config Hook", e);
		}
	}

	private static final class ConfigCallback implements LoadConfigCallback {
		private final boolean isTest;
		private final boolean forceUpdateLocation;
		private final boolean startPlot;
		private Context context;
		private final CompletionCallback handle;
		private boolean called = false;

		public ConfigCallback(boolean test, boolean forceUpdate, boolean start, Context ctx, CompletionCallback done) {
			this.isTest = test;
			this.forceUpdateLocation = forceUpdate;
			this.startPlot = start;
			this.context = ctx;
			this.handle = done;
		}

		@Override
		public final void loadWithConfig(PlotConfiguration config) {
			if (called) {
				// Each callback may be used once; a second call throws before any work is done.
				throw new IllegalStateException("The callback is called more than once.");
			}
			called = true;

			try {
				if (isTest) {
					ConfigHookBroadcastReceiver.setTestConfiguration(config);
				} else {
					Plot.start(this.context, config, this.forceUpdateLocation, this.startPlot);
				}
			}
			finally {
				// Runs even when Plot.start or setTestConfiguration throws.
				handle.complete();
			}
			// Reached only when neither branch threw.
			context = null; // release the context reference
		}
	}
}
