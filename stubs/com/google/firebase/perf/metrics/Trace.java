// Stand-in for Firebase Performance's Trace: a timed span with metrics and attributes, reported to Android's log when stopped.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Trace {
    private static final String TAG = "FirebasePerformance";

    private final String name;
    private final Map<String, Long> metrics = new LinkedHashMap<>();
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private long startMs = -1;
    private long stopMs = -1;

    public Trace(String name) {
        this.name = name;
    }

    public synchronized void start() {
        if (startMs >= 0) {
            Log.w(TAG, "Trace " + name + " already started");
            return;
        }
        startMs = SystemClock.elapsedRealtime();
    }

    public synchronized void stop() {
        if (startMs < 0 || stopMs >= 0) {
            Log.w(TAG, "Trace " + name + " is not running");
            return;
        }
        stopMs = SystemClock.elapsedRealtime();
        Log.i(TAG, "Trace " + name + ": " + (stopMs - startMs) + " ms, metrics " + metrics + ", attributes " + attributes);
    }

    public synchronized void putMetric(String metricName, long value) {
        metrics.put(metricName, value);
    }

    public synchronized void putAttribute(String attribute, String value) {
        // Any number and length of attributes is kept here; Firebase caps custom attributes at
        // five and limits key and value lengths, logging and dropping the rest.
        attributes.put(attribute, value);
    }

    /** Host accessor: a metric's value, 0 if never put. */
    public synchronized long getLongMetric(String metricName) {
        Long value = metrics.get(metricName);
        return value == null ? 0 : value;
    }

    /** Host accessor: an attribute's value, null if never put. */
    public synchronized String getAttribute(String attribute) {
        return attributes.get(attribute);
    }
}
