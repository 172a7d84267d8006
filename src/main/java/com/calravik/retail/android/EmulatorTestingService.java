/*
 * A bound service that does no work itself: every bind returns a new binder wrapping this
 * instance, and the notification manager uses it to keep the service in the foreground.
 */
package com.calravik.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calravik.retail.android.internal.notifications.StickyNotificationManager;

/**
 * The foreground service that keeps the emulator testing loop of StickyNotificationManager
 * running, under the emulator testing notification (id 10001). StickyNotificationManager binds to
 * it and puts it in the foreground through the binder.
 */
public final class EmulatorTestingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new StickyNotificationManager.ServiceBinder(this);
	}
}
