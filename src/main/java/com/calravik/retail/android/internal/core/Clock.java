/*
 * Source of the current instant as a Date, a Calendar or epoch milliseconds, so callers can swap
 * the time source.
 */
package com.calravik.retail.android.internal.core;

import java.util.Calendar;
import java.util.Date;

/**
 * The current time. All four methods read the same instant source; each Calendar is a new
 * instance in the default time zone, so a caller may change it.
 */
public interface Clock {
    Date now();

    Calendar calendar();

    Calendar nowCalendar();

    long currentTimeMillis();
}
