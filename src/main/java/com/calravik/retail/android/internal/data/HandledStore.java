/*
 * Remembers which notification openings were already processed, so a repeated open can be
 * recognised. clear forgets them all.
 */
package com.calravik.retail.android.internal.data;

import java.util.Date;

/**
 * The notification ids whose opening was already handled.
 */
public interface HandledStore {
    boolean isHandled(String notificationId, Date date);

    void markHandled(String notificationId, Date date);

    void clear();
}
