package com.calravik.retail.android.internal.notifications;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.TriggerType;
import com.calravik.retail.android.internal.data.Analytics;
import com.calravik.retail.android.internal.core.Clock;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of the {@link BeaconRegion} plot contexts that are currently alive, using a
 * reference count per context.
 * <p/>
 * A context is created with createContext, attached to an intent by its id with attachToIntent and
 * looked up again with findContext. retainContext and releaseContext respectively keep the context
 * around or release it. When a context is no longer referenced it is closed, and all contexts
 * older than the timeout are closed as well.
 */
public final class PlotContextRegistry implements BroadcastSender {

  private final Context context;

  private final int timeoutMillis;
  private final Clock clock;

  private final Analytics debugLog;
  private final Map<String, BeaconRegion> contexts;
  private final Object lock = new Object();

  public PlotContextRegistry(Clock clock, Analytics debugLog,
      Context context) {
    this.clock = clock;
    this.debugLog = debugLog;

    // Reads and writes come from several callers. Reference counts are guarded separately by lock.
    this.contexts = Collections.synchronizedMap(new HashMap<String, BeaconRegion>());

    this.context = context;

    // 3 * 60 * 1000 = 180000 ms, that is, three minutes after createdAt.
    this.timeoutMillis = 3 * 60 * 1000;
  }

  /**
   * Sends the debug-log contents if the entry is enabled, then unregisters by id. Later retain and
   * release calls on this context are ignored.
   */
  private void closeContext(BeaconRegion plotContext) {
    if (plotContext.entry.isEnabled()) {
      Date date = clock.now();
      HashMap<String, String> properties = new HashMap<>();
      properties.put("contents", plotContext.entry.getContents());
      debugLog.track("debuglog_entry", date, properties);
    }

    contexts.remove(plotContext.id.toString());
  }

  /**
   * Reference counts change only under lock, so concurrent retain and release calls do not lose
   * updates.
   */
  private int adjustRefCount(BeaconRegion plotContext, boolean up) {
    synchronized (lock) {
      if (up) {
        plotContext.refCount++;
      } else {
        plotContext.refCount--;
      }
      return plotContext.refCount;
    }
  }

  /**
   * A context counts only while it is present and its id is still in the map. Closed contexts fail
   * this check.
   */
  private boolean isRegistered(Optional<BeaconRegion> plotContext) {
    if (plotContext.isAbsent()) {
      return false;
    }

    if (!contexts.containsKey(plotContext.get().id.toString())) {
      return false;
    }

    return true;
  }

  @Override
  public Optional<BeaconRegion> findContext(Intent intent) {
    // The key must match the one written by attachToIntent.
    String uuid = intent.getStringExtra("CONTEXT_INTENT_ID");

    if (uuid == null) {
      Logger.log(context, Absent.absent(), "PlotContext",
          "Intent doesn't contain plotContext key");
      return Absent.absent();
    }

    if (contexts.containsKey(uuid)) {
      return new Present<>(contexts.get(uuid));
    } else {
      return Absent.absent();
    }
  }

  @Override
  public Optional<BeaconRegion> createContext(final TriggerType trigger, Class creator) {
    // The context is registered immediately, and the result is always present.
    BeaconRegion plotContext = new BeaconRegion(trigger, creator, clock.now());
    contexts.put(plotContext.id.toString(), plotContext);
    return new Present<>(plotContext);
  }

  @Override
  public void attachToIntent(Intent intent, Optional<BeaconRegion> plotContext) {
    // An absent context leaves the intent without the key, so findContext on it later logs and
    // returns absent.
    if (!plotContext.isAbsent()) {
      intent.putExtra("CONTEXT_INTENT_ID", plotContext.get().id.toString());
    }
  }

  @Override
  public void releaseContext(Optional<BeaconRegion> plotContext) {
    if (!isRegistered(plotContext)) {
      return;
    }

    // Only a release that brings the count to exactly zero closes the context and runs the timeout
    // sweep. Other stale contexts are swept only then. The count is read under the lock that
    // changed it, so two releases can't both see zero.
    if (adjustRefCount(plotContext.get(), false) == 0) {
      closeContext(plotContext.get());

      // Expired contexts are collected first and closed afterwards, because closeContext removes
      // entries from the map being iterated.
      List<BeaconRegion> contextsToTimeout = new ArrayList<>();

      Calendar calendar = clock.calendar();
      // A synchronized map must be held while it is iterated, as other callers create and close
      // contexts meanwhile.
      synchronized (contexts) {
        for (String key : contexts.keySet()) {
          BeaconRegion oldPlotContext = contexts.get(key);
          // One Calendar is reused per key. A context created at time t expires once now is after
          // t + 180000 ms.
          calendar.setTime(oldPlotContext.createdAt);
          calendar.add(Calendar.MILLISECOND, timeoutMillis);
          if (clock.now().after(calendar.getTime())) {
            contextsToTimeout.add(oldPlotContext);
            Logger.log(context, Absent.absent(), "PlotContext",
                "PlotContext timeout: %s", oldPlotContext.toString());
          }
        }
      }

      for (BeaconRegion oldPlotContext : contextsToTimeout) {
        closeContext(oldPlotContext);
      }
    }
  }

  @Override
  public void retainContext(Optional<BeaconRegion> plotContext) {
    if (!isRegistered(plotContext)) {
      return;
    }

    if (!contexts.containsKey(plotContext.get().id.toString())) {
      return;
    }

    adjustRefCount(plotContext.get(), true);
  }
}
