/*
 * Wraps Firebase Performance Monitoring traces and HTTP metrics for geofence matching, so callers
 * can record timings, counts and the run trigger without Firebase having to be present. The
 * constructor turns tracing on only when asked to and when the Firebase Performance class can be
 * loaded. Each method then checks enabled and swallows any exception, so an unstarted trace or a
 * Firebase error never reaches the caller. startMatchRun has to run before putNotificationCount or
 * putTrigger, since both write to matchRunTrace.
 */
package com.calravik.retail.android.internal.google;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;
import com.calravik.retail.android.internal.network.HttpResponse;
import com.calravik.retail.android.internal.network.RequestKey;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class GeofenceTraces {
    public Trace networkTrace;
    public Trace matchRunTrace;
    public Trace notificationTrace;
    Trace locationTrace;
    /**
     * Maps each in-flight request to its metric; created only when tracing is enabled and
     * synchronized so several threads can add and remove entries.
     */
    public Map<RequestKey, HttpMetric> httpMetrics;
    public boolean enabled = false;

    public GeofenceTraces(boolean isEnabled) {
        if (isEnabled) {
            try {
                // Loading the class by name checks that the Firebase Performance library is on the
                // classpath; if it is absent, ClassNotFoundException leaves tracing disabled.
                Class.forName("com.google.firebase.perf.FirebasePerformance");

                this.httpMetrics = Collections.synchronizedMap(new HashMap());

                enabled = true;
            } catch (ClassNotFoundException ignored) {

                enabled = false;
            }
        }

    }

    public final void startMatchRun() {
        try {
            if (this.enabled) {
                // Each call starts a fresh trace, replacing any earlier match-run trace held in
                // the field.
                this.matchRunTrace = FirebasePerformance.getInstance().newTrace("geofence_match_run_trace");
                this.matchRunTrace.start();
            }

        } catch (Exception ignored) {
        }

    }

    public final void putNotificationCount(int count) {
        try {
            if (enabled) {
                // If startMatchRun has not run, matchRunTrace is null and the resulting exception
                // is ignored.
                this.matchRunTrace.putMetric("notifications_offered_per_matchrun", count);
            }
        } catch (Exception ignored) {
        }

    }

    public final void putNetworkRequestTime(long time) {
        try {
            if (enabled) {
                this.networkTrace.putMetric("network_request_time_ms", time);
            }
        } catch (Exception ignored) {
        }
    }

    public final void stopHttpMetric(RequestKey requestKey, Optional<HttpResponse> optionalResponse) {
        try {
            if (this.enabled) {
                // Removing the entry means a second stop for the same key finds nothing and does
                // nothing.
                HttpMetric httpMetric = this.httpMetrics.remove(requestKey);
                if (httpMetric != null) {
                    // An absent response, for example after a failed request, stops the metric
                    // without a status code.
                    if (optionalResponse.isPresent()) {
                        HttpResponse response = optionalResponse.get();
                        httpMetric.setHttpResponseCode(response.statusCode);
                    }

                    httpMetric.stop();
                }
            }
        } catch (Exception ignored) {
        }

    }

    public final void putTrigger(TraceTrigger trigger) {
        try {
            if (this.enabled) {
                // Stores the enum's label, such as "geofence" for MONITORED_GEOFENCE, as the
                // trigger attribute.
                this.matchRunTrace.putAttribute("trigger", trigger.toString());
            }

        } catch (Exception ignored) {
        }

    }

    public final void stopNetworkTrace() {
        try {
            if (this.enabled) {
                this.networkTrace.stop();
                // Clearing the field means later network calls hit a null trace and are ignored
                // until a new trace is assigned.
                this.networkTrace = null;
            }

        } catch (Exception ignored) {
        }

    }

    public final void putOfferedCount(int count) {
        try {
            if (this.enabled) {
                // Uses the same metric name as putNotificationCount, but writes it to
                // notificationTrace instead of matchRunTrace.
                this.notificationTrace.putMetric("notifications_offered_per_matchrun", count);
            }

        } catch (Exception ignored) {
        }

    }

    /**
     * Names what started a match run; each constant carries the short label that toString returns.
     */
    public enum TraceTrigger {
        SLC("slc"),
        JOB("job"),
        MONITORED_GEOFENCE("geofence"),
        PUSH("push"),
        FORCED("forced"),
        FOREGROUND("foreground");

        private final String label;

        TraceTrigger(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return this.label;
        }
    }
}
