/*
 * Each helper plays one outside actor and ends by idling the main looper, so work the app posted
 * has run before the caller checks anything. boot powers the adapter and broadcasts the boot.
 * advertise builds raw advertisement bytes from URLEncodeDecoder's output and hands the result to
 * every registered scan callback. render completes each matching WebView's page load and answers
 * its metaLoader JavaScript interface by reflection. tap sends a notification's intent and builds
 * the activity it started. run chains them in that order and prints each outcome, and AppTest
 * reuses the same helpers and the Page shadow.
 */
package com.belrevel.esave;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.melrelix.beaconplus.sdk.Utils.URLEncodeDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app on Robolectric, playing the host's part only: the boot, a beacon broadcasting
 * the address given with -Durl, the page's title and description meta tag, a tap on the
 * notification. Prints what the app did.
 * mvn -B test -Dtest=Start -Durl=https://example.com/ [-Dtitle=...] [-Ddescription=...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class Start {

    /** The renderer's part: the title of the page a WebView loaded. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Set by render, and null until then, which is what getTitle returns before that.
         */
        String title;

        /**
         * Replaces WebView.getTitle, so the app reads the title render set.
         */
        @Implementation
        protected String getTitle() {
            return title;
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bluetooth on, then BOOT_COMPLETED through the manifest. */
    static BluetoothLeScanner boot() {
        // The adapter is enabled first, so the receiver finds Bluetooth on when it handles the
        // boot.
        shadowOf(adapter()).setEnabled(true);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        return adapter().getBluetoothLeScanner();
    }

    /** The beacon's part: an Eddystone-URL advertisement, seen by each running scan. */
    static void advertise(String url) {
        byte[] urlBytes = URLEncodeDecoder.encodeUri(url);
        // The scheme and URL bytes are capped at 18, which keeps the AD structure's length byte at
        // 23 or less.
        if (urlBytes == null || urlBytes.length > 18)
            throw new IllegalArgumentException("no Eddystone-URL frame can carry " + url);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        // length, service data, UUID 0xFEAA, frame type URL, tx power -18 dBm, scheme and URL
        ad.write(5 + urlBytes.length);
        // The UUID goes in little-endian order, which ScanRecord.parseFromBytes reads back as
        // 0000feaa-…, the EDDYSTONE key MTFrameHandler looks up.
        ad.write(new byte[]{0x16, (byte) 0xAA, (byte) 0xFE, 0x10, (byte) 0xEE}, 0, 5);
        ad.write(urlBytes, 0, urlBytes.length);
        // A fixed address makes every advertisement come from the same device.
        ScanResult result = new ScanResult(adapter().getRemoteDevice("C3:00:00:00:00:01"),
                ScanRecord.parseFromBytes(ad.toByteArray()), -60, 0L);
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        idle();
    }

    /** The renderer's part for each WebView loading url: the title, then the page script's calls. */
    static void render(String url, String title, String description) throws Exception {
        // Loops over a copy, so changes the callbacks make to notificationsLoaded don't disturb
        // the iteration.
        for (StartMyActivityAtBootReceiver.NotificationInfo info : new ArrayList<>(StartMyActivityAtBootReceiver.notificationsLoaded.values())) {
            Page page = Shadow.extract(info.webView);
            // Only WebViews whose last load is this address are handled. One that has already
            // moved on to its script is skipped, as on the second render in AppTest.
            if (!url.equals(page.getLastLoadedUrl()))
                continue;
            page.title = title;
            page.getWebViewClient().onPageFinished(info.webView, url);
            // The script now loaded calls saveMetaTag(id, name, content) per meta tag, then onNoMoreMetaTags(id).
            String id = page.getLastLoadedUrl().replaceAll("(?s).*onNoMoreMetaTags\\((\\d+)\\).*", "$1");
            Object metaLoader = page.getJavascriptInterface("metaLoader");
            // The interface class belongs to the app, so its methods are looked up by name and
            // invoked by reflection. One description tag is sent, then the end call.
            metaLoader.getClass().getMethod("saveMetaTag", String.class, String.class, String.class).invoke(metaLoader, id, "description", description);
            metaLoader.getClass().getMethod("onNoMoreMetaTags", String.class).invoke(metaLoader, id);
        }
        idle();
    }

    /** The user's part: a tap sends the notification's intent, and the activity it names starts. */
    static ActivityController<? extends Activity> tap(Notification notification) throws Exception {
        // Robolectric records the activity the intent starts instead of launching it, and
        // getNextStartedActivity takes it from that record.
        notification.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url", "https://example.com/");
        BluetoothLeScanner scanner = boot();
        System.out.println("start: boot: " + (shadowOf(scanner).getActiveScans().isEmpty() ? "no scan" : "beacon scanning started"));
        advertise(url);
        System.out.println("start: beacon broadcasts " + url);
        render(url, System.getProperty("title", "Example page"), System.getProperty("description", "The page this beacon points to"));
        System.out.println("start: notifications posted: " + notifications().size());
        for (Notification notification : notifications()) {
            System.out.println("start: notification on channel \"" + notification.getChannelId() + "\": title \""
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\", text \""
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            // Each notification is tapped into a new activity.
            Activity activity = tap(notification).get();
            WebView webView = activity.findViewById(R.id.webview);
            System.out.println("start: tapped: " + activity.getClass().getSimpleName() + " shows " + shadowOf(webView).getLastLoadedUrl());
        }
    }
}
