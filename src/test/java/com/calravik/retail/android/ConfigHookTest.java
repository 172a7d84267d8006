/*
 * Registers an app-side hook receiver on the SDK's ConfigHook action, then sends the SDK's test
 * hook intent and checks its two outcomes. As created, the intent only stores the hook-adjusted
 * configuration for getTestConfiguration. With isTest false, it starts the SDK and enables it with
 * that configuration. AppConfigHook sets publicToken, which the base configuration leaves unset,
 * so seeing "app-token" proves the hook ran.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;

import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.util.ActionNameBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's config hook receiver gets the hook intent, adjusts the configuration and calls back. */
@RunWith(RobolectricTestRunner.class)
public class ConfigHookTest {

	/** The app's hook: it sets its own public token. */
	public static final class AppConfigHook extends ConfigHookBroadcastReceiver {
		@Override
		public void loadConfig(PlotConfiguration configuration, LoadConfigCallback callback) {
			configuration.publicToken = "app-token";
			// Hands the same object back with the token set; both tests read it through this call.
			callback.loadWithConfig(configuration);
		}
	}

	private PlotConfiguration config;

	@Before
	public void registerHook() {
		// A test configuration of an earlier test would be returned at once.
		ConfigHookBroadcastReceiver.setTestConfiguration(null);
		SdkTest.app().registerReceiver(new AppConfigHook(),
				new IntentFilter(ActionNameBuilder.build(SdkTest.app(), "plot.ConfigHook")));
		config = new PlotConfiguration();
		config.serverUrl = "http://127.0.0.1:8765/";
		// The second test expects the SDK to be enabled after a real start with this flag.
		config.enableOnFirstRun = true;
	}

	@Test
	public void testConfigurationIsStoredAndReadBackWithoutStarting() {
		SdkTest.send(ConfigHookBroadcastReceiver.createTestConfigHookIntent(SdkTest.app(), config));

		PlotConfiguration stored = ConfigHookBroadcastReceiver.getTestConfiguration();
		assertEquals("app-token", stored.publicToken);
		assertEquals("http://127.0.0.1:8765/", stored.serverUrl);
		// Not enabled: the test hook stored the configuration without starting the SDK.
		assertFalse(SdkTest.graph().settings.isEnabled().isPresent());
	}

	@Test
	public void hookStartsTheSdkWithTheAdjustedConfiguration() {
		Intent hook = ConfigHookBroadcastReceiver.createTestConfigHookIntent(SdkTest.app(), config)
				.putExtra("isTest", false);
		SdkTest.send(hook);

		final Settings settings = SdkTest.graph().settings;
		assertEquals("app-token", settings.getPublicToken().get());
		assertEquals("http://127.0.0.1:8765/", settings.getServerUrl().get());
		assertTrue(settings.isEnabled().get());
		SdkTest.await("the first match ran", () -> settings.getLastMatchTime().isPresent());
	}
}
