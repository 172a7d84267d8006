// Stand-in for Firebase Performance's HttpMetric: one timed network request, reported to Android's log when stopped.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class HttpMetric {
    private final String url;
    private final String method;
    /**
     * Timing starts when the metric is made, while Firebase's HttpMetric times from its start()
     * call.
     */
    private final long startMs = SystemClock.elapsedRealtime();
    private int responseCode = -1;
    private boolean stopped;

    public HttpMetric(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public synchronized void setHttpResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public synchronized void stop() {
        if (stopped) {
            Log.w("FirebasePerformance", "HttpMetric " + method + " " + url + " already stopped");
            return;
        }
        stopped = true;
        Log.i("FirebasePerformance", method + " " + url + " -> " + (responseCode < 0 ? "no response" : responseCode)
                + " in " + (SystemClock.elapsedRealtime() - startMs) + " ms");
    }
}
