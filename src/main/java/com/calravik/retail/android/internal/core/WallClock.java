/*
 * Clock backed by the system time. Every method derives from currentTimeMillis, so a subclass that
 * overrides that one method shifts all readings together.
 */
package com.calravik.retail.android.internal.core;

import java.util.Calendar;
import java.util.Date;

/**
 * The device's wall clock, from System.currentTimeMillis; every reading goes through
 * currentTimeMillis.
 */
public class WallClock implements Clock {
    @Override
    public Date now() {
        return new Date(currentTimeMillis());
    }

    @Override
    public Calendar calendar() {
        Calendar calendar = Calendar.getInstance();
        // getInstance already holds the current time. Setting it again keeps the Calendar on the
        // overridable source.
        calendar.setTimeInMillis(currentTimeMillis());
        return calendar;
    }

    @Override
    public Calendar nowCalendar() {
        // Same as calendar(), a new instance on each call.
        return calendar();
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
