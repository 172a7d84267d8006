/*
 * One callback that marks the app as active after the SDK did work for it.
 */
package com.calravik.retail.android.internal.lifecycle;

/**
 * Told when the SDK did work for the app, e.g. after a match run obtained a fix.
 */
public interface AppLifecycle {

  void markActive();
}
