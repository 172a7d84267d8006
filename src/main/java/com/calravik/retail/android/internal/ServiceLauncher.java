/*
 * Static helper with no instances that passes an intent on and returns nothing. With no service
 * class the intent goes out as a broadcast. With one, the intent is made explicit for that class
 * and started, and a RuntimeException from startService is logged rather than rethrown.
 */
package com.calravik.retail.android.internal;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;

/**
 * Hands an intent to one of the app's components: to its service when a service class is given,
 * otherwise as a broadcast, which the caller limits to the app's package.
 */
public final class ServiceLauncher {

  private ServiceLauncher() {
  }

  /**
   * cb may be null. It is not held here: the service or receiver answers with its own intent.
   * A service that cannot be started is logged under logTag.
   */
  public static void launch(String logTag, CompletionCallback cb, Intent intent, Optional<Class<?>> serviceClass, Context context) {
    if (serviceClass.isAbsent()) {
      context.sendBroadcast(intent);
      return;
    }

    // setClass makes the intent explicit, so only this service class receives it. It replaces any
    // component the caller had set.
    intent.setClass(context, serviceClass.get());
    try {
      context.startService(intent);
    } catch (RuntimeException e) {
      // From Android O a background app may not start a service; the SecurityException of a
      // service that is not exported ends up here too.
      Logger.logError(context, logTag, "Failed to start service " + serviceClass.get().getName(), e);
    }
  }
}
