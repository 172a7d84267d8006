/*
 * Turns URLs broadcast by nearby beacons into system notifications built from each page's title,
 * description meta tag and icon. After boot, config starts a beacon scan whose listener hands
 * every URL frame to Notify. Notify throttles repeats, registers a NotificationInfo in
 * notificationsLoaded under a random id, and loads the page in an off-screen WebView tagged with
 * that id. The WebView callbacks look that id up to fill in the title, icon and description.
 * createNotification then posts under the same id, with an intent that opens MainActivity carrying
 * the url. The static context must be set by config before any of this runs.
 */
package com.belrevel.esave;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrelix.beaconplus.sdk.MTCentralManager;
import com.melrelix.beaconplus.sdk.MTFrameHandler;
import com.melrelix.beaconplus.sdk.MTPeripheral;
import com.melrelix.beaconplus.sdk.enums.BluetoothState;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.interfaces.MTCentralManagerListener;
import com.melrelix.beaconplus.sdk.interfaces.OnBluetoothStateChangedListener;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every member is static, so state lasts across broadcasts for the life of the process; the
 * receiver instance only forwards the boot broadcast.
 */
public final class StartMyActivityAtBootReceiver extends BroadcastReceiver {
    /**
     * Set by config and used to build WebViews and intents and to reach the notification service;
     * it must be non-null before Notify or createNotification runs.
     */
    static Context context;
    /**
     * Start time of the latest Notify call that got past the throttles; it is only read while
     * notificationPending is true, and both are set in the same step.
     */
    static Date lastNotificationTime;
    /**
     * True from the moment a page load starts until a notification is posted; while true, new URLs
     * are dropped for 15000 ms after lastNotificationTime.
     */
    static volatile boolean notificationPending;
    /**
     * Makes config run its setup once; it stays false when the scan fails to start, so a later
     * call tries again.
     */
    static boolean configured = false;
    static WebView webView;
    // The page script's calls come on the WebView's bridge thread, scans on the main thread.
    public static Map<Integer, NotificationInfo> notificationsLoaded = new ConcurrentHashMap<>();

    /**
     * Per-URL load state, kept in notificationsLoaded under the same random id used as the WebView
     * tag, the PendingIntent request code and the notification id.
     */
    public static class NotificationInfo {
        Date timestamp;
        String url;
        WebView webView;
        String title;
        String description;
        Bitmap icon;
        boolean vibrated;
    }

    private static void Notify(final String url) {
        Date now = Calendar.getInstance().getTime();
        // The short-circuit keeps lastNotificationTime from being read before it is first
        // assigned. Example: any URL arriving under 15000 ms after a load started, with nothing
        // posted yet, is dropped outright.
        if (notificationPending && now.getTime() - lastNotificationTime.getTime() < 15000L)
            return;
        // The same URL is ignored for 300000 ms after its last load. Example: posted at t=0, it is
        // skipped at t=299999 and reloaded at t=300001.
        if (notificationAlreadyLoaded(url)) {
            NotificationInfo info = getNotificationInfoByUrl(url);
            if (now.getTime() - info.timestamp.getTime() < 300000L)
                return;
        }
        // Drops the stale entry and destroys its WebView, so later callbacks carrying the old id
        // find nothing in the map.
        if (notificationAlreadyLoaded(url)) {
            Integer oldId = getNotificationIdByUrl(url);
            notificationsLoaded.remove(oldId).webView.destroy();
        }
        NotificationInfo info = new NotificationInfo();
        info.timestamp = now;
        Random random = new Random();
        // The id lies in 0..999999, so it never equals -1, the value parseLoaderId returns for
        // unparseable input.
        final Integer notificationId = random.nextInt(1000000);
        info.url = url;
        info.webView = new WebView(context);
        info.webView.setTag(notificationId);
        // The entry is stored before loadUrl so the WebView callbacks, which look it up by the
        // tag, find it.
        notificationsLoaded.put(notificationId, info);
        notificationPending = true;
        lastNotificationTime = now;
        info.webView.getSettings().setJavaScriptEnabled(true);
        final int loaderId = notificationId;
        // Exposed to page script as window.metaLoader; both methods compare the id the page passes
        // back with loaderId and ignore calls carrying any other id.
        info.webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onNoMoreMetaTags(final String notificationId) {
                if (parseLoaderId(notificationId) != loaderId)
                    return;
                // Runs after the script has sent every meta tag. If onReceivedIcon already posted,
                // this reposts under the same id and replaces that notification with one that now
                // has the description.
                createNotification(loaderId);
            }

            @JavascriptInterface
            public void saveMetaTag(final String id, final String name, final String content) {
                if (parseLoaderId(id) != loaderId || name == null)
                    return;
                Log.v(name, String.valueOf(content));
                NotificationInfo loaded = notificationsLoaded.get(loaderId);
                // Only the description tag is kept; the name match ignores case, other tags are
                // only logged, and a removed entry (null) is skipped.
                if (loaded != null && name.toLowerCase().equals("description")) {
                    loaded.description = content;
                }
            }
        }, "metaLoader");
        info.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The title is stored here so onReceivedIcon can post as soon as an icon arrives.
                final Integer notificationId = (Integer) view.getTag();
                NotificationInfo info = notificationsLoaded.get(notificationId);
                info.title = view.getTitle();
                // The script passes the id as a numeric literal, e.g. saveMetaTag(4821, ...). The
                // bridge receives it as the string "4821", which parseLoaderId turns back into
                // 4821. It always ends by calling onNoMoreMetaTags, even when the page has no meta
                // tags.
                view.loadUrl("javascript:var metaTags = document.getElementsByTagName('meta'); if (metaTags != null && metaTags.length > 0) {var i; for (i=0;i<metaTags.length;i++) { window.metaLoader.saveMetaTag(" + notificationId.toString() + ",metaTags[i].name, metaTags[i].content);  }  } window.metaLoader.onNoMoreMetaTags(" + notificationId.toString() + ");");
            }
        });
        info.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
                NotificationInfo info = notificationsLoaded.get((Integer) view.getTag());
                info.icon = icon;
                // Posts only once a title is known, i.e. after onPageFinished. An icon that
                // arrives earlier is stored and used when the script path posts.
                if (info.title != null && info.title.length() > 0) {
                    createNotification((Integer)view.getTag());
                }
            }
        });
        info.webView.loadUrl(url);
    }

    /**
     * Returns -1 for null or non-numeric input, a value no loader id takes.
     */
    private static int parseLoaderId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Does nothing once it has succeeded. Scan results reach Notify for each URL frame; other
     * frame types fall through the switch.
     */
    public static void config(Context c) {
        if (configured)
            return;
        context = c;
        webView = new WebView(context);
        final MTCentralManager centralManager = MTCentralManager.getInstance(context);
        centralManager.setBluetoothChangedListener(new OnBluetoothStateChangedListener() {
            @Override
            public void onStateChanged(BluetoothState state) {
            }
        });
        try {
            centralManager.startScan();
        } catch (Exception e) {
            Log.e("eSave", "Beacon scanning did not start", e);
            // Returning here leaves configured false, so the next call repeats the setup and
            // reassigns context and webView.
            return;
        }
        centralManager.setMTCentralManagerListener(new MTCentralManagerListener() {
            @Override
            public void onScanedPeripheral(List<MTPeripheral> peripherals) {
                for (MTPeripheral peripheral : peripherals) {
                    MTFrameHandler frameHandler = peripheral.mMTFrameHandler;
                    for (MinewFrame minewFrame : frameHandler.getAdvFrames()) {
                        switch(minewFrame.getFrameType()) {
                            case FrameURL:
                                Notify(((UrlFrame)minewFrame).getUrlString());
                                break;
                        }
                    }
                }
            }
        });
        configured = true;
    }

    /**
     * Linear scan comparing each entry's url with equals; returns null when nothing matches, so
     * Notify calls notificationAlreadyLoaded first. Every stored url is set in Notify before
     * insertion.
     */
    public static Integer getNotificationIdByUrl(String url) {
        for (Map.Entry<Integer,NotificationInfo> notificationEntry : notificationsLoaded.entrySet()) {
            if (notificationEntry.getValue().url.equals(url)) {
                return notificationEntry.getKey();
            }
        }
        return null;
    }

    /**
     * Same scan as getNotificationIdByUrl but returns the entry itself; null when absent.
     */
    public static NotificationInfo getNotificationInfoByUrl(String url) {
        for (Map.Entry<Integer,NotificationInfo> notificationEntry : notificationsLoaded.entrySet()) {
            if (notificationEntry.getValue().url.equals(url)) {
                return notificationEntry.getValue();
            }
        }
        return null;
    }

    /**
     * Same scan, reporting only whether any entry matches.
     */
    public static boolean notificationAlreadyLoaded(String url) {
        for (Map.Entry<Integer,NotificationInfo> notificationEntry : notificationsLoaded.entrySet()) {
            if (notificationEntry.getValue().url.equals(url)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the boot-completed broadcast triggers setup; any other action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            config(context);
        }
    }

    /**
     * Reached from the bridge or from a WebView callback; returns quietly if the entry has been
     * removed. Posting again with an id already shown replaces that notification instead of adding
     * another.
     */
    private static void createNotification(final Integer notificationId) {


        NotificationInfo info = notificationsLoaded.get(notificationId);
        if (info == null)
            return;
        Intent i = new Intent(context, MainActivity.class);
        // Brings an existing MainActivity to the top and hands it the url rather than stacking a
        // new instance.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("url", info.url);
        // One request code per notification so each keeps its own url extra
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below Android O the platform builder is used, with no channel and no visibility setting.
        if (android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = "esave";
            // A user-visible name for the channel.
            String CHANNEL_NAME = "eSave";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // The channel is created only when absent, and Android keeps an existing channel's
            // importance and vibration, so edits here don't reach a channel that already exists.
            NotificationChannel mChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
            if (mChannel == null) {
                mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                // Configure the notification channel.
                mChannel.enableVibration(true);
                long[] vibrationPattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
                mChannel.setVibrationPattern(vibrationPattern);
                notificationManager.createNotificationChannel(mChannel);
            }

            notification = new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(info.title)
                    .setContentText(info.description)
                    .setLargeIcon(info.icon)
                    .setSmallIcon(R.drawable.ic_bw_notification)
                    .setContentIntent(pendingIntent)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .build();
        }
        else {
            notification = new Notification.Builder(context.getApplicationContext())
                    .setContentTitle(info.title)
                    .setContentText(info.description)
                    .setLargeIcon(info.icon)
                    .setSmallIcon(R.drawable.ic_bw_notification)
                    .setContentIntent(pendingIntent)
                    .build();
        }
        // Dismisses the notification when tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notificationId, notification);
        // Clears the throttle so the next scanned URL can start loading at once.
        notificationPending = false;

        info.vibrated = true;
    }
}
