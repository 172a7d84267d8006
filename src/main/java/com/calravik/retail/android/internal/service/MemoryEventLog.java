/*
 * Backs the event log with an insertion-ordered map from region id to its latest
 * PendingNotification, and guards every method with the object's monitor. A full entry must be
 * logged before a reason-only log or a distance update can change it. loaded decides whether
 * getPendingNotifications reports anything at all.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.model.PendingNotification;
import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the event log in memory, in the order regions were first logged. start and stop begin and
 * end a session and clear the entries; while paused, nothing is logged.
 */
public final class MemoryEventLog implements EventLog {
    /**
     * LinkedHashMap keeps first-insertion order: putting an existing key again replaces its value
     * but keeps its place.
     */
    private final Map<String, PendingNotification> entries = new LinkedHashMap<>();
    /**
     * True after start or any accepted full log; stop clears it, so getPendingNotifications is
     * Absent again.
     */
    private boolean loaded = false;
    private boolean paused = false;

    @Override
    public synchronized void log(String regionId, String reason) {
        PendingNotification entry = entries.get(regionId);
        if (paused || entry == null) {
            return;
        }
        // A replacement is built with the new reason, and region, distance and sentDate are
        // carried over by hand.
        PendingNotification updated = new PendingNotification(entry.region, entry.distance, reason);
        updated.sentDate = entry.sentDate;
        entries.put(regionId, updated);
    }

    @Override
    public synchronized void log(PendingNotification notification) {
        if (paused) {
            return;
        }
        // While paused the entry is dropped, not queued for resume.
        entries.put(notification.notificationId, notification);
        loaded = true;
    }

    @Override
    public synchronized void start() {
        entries.clear();
        loaded = true;
        paused = false;
    }

    @Override
    public synchronized void stop() {
        entries.clear();
        loaded = false;
    }

    @Override
    public synchronized void pause() {
        paused = true;
    }

    @Override
    public synchronized void resume() {
        paused = false;
    }

    @Override
    public synchronized List<PendingNotification> getNotificationsList() {
        return new ArrayList<>(entries.values());
    }

    @Override
    public synchronized void updateDistance(Region region, int meters) {
        // Changes the stored object in place, so a list copied earlier holds the same entry and
        // shows the new distance; this applies even while paused.
        PendingNotification entry = entries.get(region.getId());
        if (entry != null) {
            entry.distance = meters;
        }
    }

    @Override
    public synchronized Optional<List<PendingNotification>> getPendingNotifications() {
        if (!loaded) {
            return Absent.instance();
        }
        // A fresh list on each call, so callers may change it without touching the map.
        return new Present<List<PendingNotification>>(new ArrayList<>(entries.values()));
    }
}
