/*
 * Foreground check that callers use without knowing how it is measured.
 */
package com.calravik.retail.android.internal.util;

/**
 * Whether the app is in the foreground.
 */
public interface AppState {
    boolean isInForeground();
}
