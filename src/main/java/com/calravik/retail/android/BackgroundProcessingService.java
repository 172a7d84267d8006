/*
 * A bound service with no work of its own: each bind returns a new binder holding this instance,
 * and the binding side uses that binder to control the service's foreground state.
 */
package com.calravik.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calravik.retail.android.internal.notifications.StickyNotificationManager;

/**
 * The foreground service that keeps the process alive while StickyNotificationManager runs a
 * background process, under the background notification (id 10002). StickyNotificationManager
 * binds to it and puts it in the foreground through the binder.
 */
public final class BackgroundProcessingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets its own binder, but all of them wrap this same service instance.
		return new StickyNotificationManager.ServiceBinder(this);
	}
}
