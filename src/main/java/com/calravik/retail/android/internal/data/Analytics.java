/*
 * Sink for analytics events. logEvent covers events that carry no properties, and property names
 * and values are both strings.
 */
package com.calravik.retail.android.internal.data;

import java.util.Date;
import java.util.Map;

/**
 * Records the SDK's analytics events, each with a name, a time and string properties.
 */
public interface Analytics {
    void track(String event, Date time, Map<String, String> properties);

    /**
     * An event with no properties.
     */
    void logEvent(String event, Date time);
}
