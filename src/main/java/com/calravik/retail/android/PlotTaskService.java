/*
 * Forwards GCM network manager callbacks as intents to PlotBroadcastHandler through JobDispatcher:
 * one intent when tasks must be initialized, and one per run carrying the task's tag. Any
 * exception is logged instead of escaping the service.
 */
package com.calravik.retail.android;

import android.content.Intent;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.calravik.retail.android.internal.util.Logger;

public final class PlotTaskService extends GcmTaskService {

	@Override
	public final void onInitializeTasks() {
		try {
			Intent intent = new Intent("com.calravik.job-initialize",
					null, this, PlotBroadcastHandler.class);
			JobDispatcher.dispatch("TaskService", this, intent);
		} catch (Exception e) {
			Logger.log(this, "TaskService", "Failed to initialize tasks", e);
		}
	}

	@Override
	public final int onRunTask(TaskParams taskParams) {
		try {
			String tag = taskParams.getTag();
			Intent intent = new Intent("com.calravik.job-trigger",
					null, this, PlotBroadcastHandler.class);
			intent.putExtra("job-tag", tag);
			JobDispatcher.dispatch("TaskService", this, intent);
			// Success means only that the trigger intent was dispatched without throwing, not that
			// the work it starts has finished.
			return GcmNetworkManager.RESULT_SUCCESS;
		} catch (Exception e) {
			Logger.log(this, "TaskService","Failed to run scheduled task",e);
			return GcmNetworkManager.RESULT_FAILURE;
		}
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		try {
			return super.onStartCommand(intent, flags, startId);
		}
		catch (Throwable e) {
			// ThreadDeath is rethrown. Any other failure is logged and START_NOT_STICKY is
			// returned, so the system does not recreate the service for this command.
			if (e instanceof ThreadDeath) {
				throw (ThreadDeath)e;
			}
			Logger.log(this, "TaskService", "Failed to start TaskService.", e);
			return START_NOT_STICKY;
		}
	}
}
