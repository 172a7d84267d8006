package com.calravik.retail.android.internal;

import com.calravik.retail.android.internal.notifications.Task;

/**
 * The SDK's one serial worker, the "database thread": tasks run one at a time, in order.
 */
public interface StateSettings {

  /**
   * Runs the task on the worker as soon as the tasks before it are done.
   */
  void execute(Task task);

  /**
   * Runs the task on the worker once delayMs milliseconds have passed.
   */
  void schedule(Task task, long delayMs);
}
