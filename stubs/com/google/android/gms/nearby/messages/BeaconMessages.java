// Stand-in for Play services' Nearby Messages service: keeps iBeacon subscriptions and fires them for beacons found or lost.
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class BeaconMessages implements Messages {
    private static final String EXTRA_FOUND = "com.google.android.gms.nearby.messages.EXTRA_FOUND";
    private static final String EXTRA_LOST = "com.google.android.gms.nearby.messages.EXTRA_LOST";

    private static Context app;
    private static final Map<PendingIntent, MessageFilter> subscriptions = new LinkedHashMap<>();

    @Override
    public PendingResult<Status> subscribe(GoogleApiClient client, PendingIntent pendingIntent, SubscribeOptions options) {
        Context context = contextOf(client);
        synchronized (BeaconMessages.class) {
            bind(context);
            // No scan starts here, unlike Play services, which scans with the options' strategy; a
            // matching beacon reaches the PendingIntent only through deliver.
            subscriptions.put(pendingIntent, options.filter);
        }
        // Always success (status code 0) at once, where Play services' result can carry an error
        // status.
        return new PendingResult<>(new Status(0));
    }

    @Override
    public PendingResult<Status> unsubscribe(GoogleApiClient client, PendingIntent pendingIntent) {
        Context context = contextOf(client);
        synchronized (BeaconMessages.class) {
            bind(context);
            subscriptions.remove(pendingIntent);
        }
        return new PendingResult<>(new Status(0));
    }

    @Override
    public void handleIntent(Intent intent, MessageListener listener) {
        byte[] found = intent.getByteArrayExtra(EXTRA_FOUND);
        if (found != null) {
            listener.onFound(new Message(found));
        }
        byte[] lost = intent.getByteArrayExtra(EXTRA_LOST);
        if (lost != null) {
            listener.onLost(new Message(lost));
        }
    }

    /**
     * Host hook: a beacon sighted (found) or no longer heard (lost): fires every subscription whose filter
     * matches it; returns how many were fired.
     */
    public static synchronized int deliver(Context context, UUID proximityUuid, int major, int minor, boolean found) {
        bind(context);
        IBeaconId beacon = new IBeaconId(proximityUuid, (short) major, (short) minor);
        Intent fillIn = new Intent().putExtra(found ? EXTRA_FOUND : EXTRA_LOST, beacon.toContent());
        int fired = 0;
        for (Iterator<Map.Entry<PendingIntent, MessageFilter>> it = subscriptions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<PendingIntent, MessageFilter> subscription = it.next();
            if (!subscription.getValue().matches(beacon)) {
                continue;
            }
            try {
                subscription.getKey().send(app, 0, fillIn);
                fired++;
            } catch (PendingIntent.CanceledException e) {
                it.remove();
            }
        }
        return fired;
    }

    private static Context contextOf(GoogleApiClient client) {
        if (!client.hasConnectedApi(Nearby.MESSAGES_API)) {
            throw new IllegalStateException("GoogleApiClient is not connected to " + Nearby.MESSAGES_API);
        }
        return client.getContext();
    }

    /** Subscriptions belong to one application; another one (a new test's) starts from none. */
    private static void bind(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (application != app) {
            subscriptions.clear();
            app = application;
        }
    }
}
