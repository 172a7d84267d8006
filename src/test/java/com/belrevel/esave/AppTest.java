/*
 * Every test starts from a freshly booted app that has already seen one Eddystone-URL
 * advertisement for URL. It then drives page rendering and notification taps through Start's
 * helpers. The checks cover the running scan, the notification's channel and text, the five-minute
 * limit on repeat notifications, and the activity a tap opens.
 */
package com.belrevel.esave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.webkit.WebView;

import com.melrelix.beaconplus.sdk.MTCentralManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Date;

/** The app's beacon scan from boot, its notification for a beacon's address and the tap that opens it, through the host's part that Start plays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class AppTest {
    private static final String URL = "https://example.com/";

    @Before
    public void freshApp() throws Exception {
        // Static state outlives a test: start as after a reboot.
        StartMyActivityAtBootReceiver.configured = false;
        StartMyActivityAtBootReceiver.notificationPending = false;
        StartMyActivityAtBootReceiver.notificationsLoaded.clear();
        // The manager singleton is private, so reflection clears it and boot then finds no manager
        // left from an earlier test.
        Field instance = MTCentralManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Start.boot();
        // render acts only on WebViews listed in notificationsLoaded, so each test begins with the
        // advertisement already received.
        Start.advertise(URL);
    }

    private static String shown(Activity activity) {
        // Returns the URL last loaded into the activity's WebView with id webview.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void bootStartsBeaconScanning() {
        // Exactly one active scan means boot started scanning once.
        assertEquals(1, shadowOf(Start.adapter().getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void urlFramePostsNotificationOncePerFiveMinutes() throws Exception {
        Start.render(URL, "Example", "An example page");
        Notification notification = Start.notifications().get(0);
        assertEquals("esave", notification.getChannelId());
        assertEquals("Example", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("An example page", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The same address comes again within five minutes, and the count stays at 1.
        Start.advertise(URL);
        Start.render(URL, "Example", "An example page");
        assertEquals(1, Start.notifications().size());

        // Five minutes on, the address loads again in a new WebView, and the old one is destroyed.
        StartMyActivityAtBootReceiver.NotificationInfo first = StartMyActivityAtBootReceiver.notificationsLoaded.values().iterator().next();
        // Moving the only entry's timestamp back 300000 ms (5 × 60 × 1000) ages it past the limit
        // without waiting.
        first.timestamp = new Date(first.timestamp.getTime() - 300000L);
        Start.advertise(URL);
        Start.render(URL, "Example", "An example page");
        assertEquals(2, Start.notifications().size());
        assertTrue(shadowOf(first.webView).wasDestroyCalled());
    }

    @Test
    public void notificationOpensMainActivityOnItsAddress() throws Exception {
        Start.render(URL, "Example", "An example page");
        // tap sends the content intent and builds the activity it started, with that intent.
        ActivityController<? extends Activity> controller = Start.tap(Start.notifications().get(0));
        assertTrue(controller.get() instanceof MainActivity);
        assertEquals(URL, shown(controller.get()));
        // singleTop: an intent for the open activity shows its address there
        controller.newIntent(new Intent(controller.get(), MainActivity.class).putExtra("url", "https://example.org/"));
        assertEquals("https://example.org/", shown(controller.get()));
    }
}
