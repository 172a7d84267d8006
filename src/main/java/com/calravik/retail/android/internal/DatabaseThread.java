/*
 * Runs all SDK work, both immediate and delayed tasks, on a single daemon thread. Every task is
 * wrapped so that a failure is logged under a readable name and the thread moves on to the next
 * task.
 */
package com.calravik.retail.android.internal;

import android.content.Context;

import com.calravik.retail.android.internal.notifications.DatabaseTask;
import com.calravik.retail.android.internal.notifications.Task;
import com.calravik.retail.android.internal.util.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * StateSettings on one background thread. A task that throws is logged, under its name when it
 * is a DatabaseTask, and the thread goes on with the next task.
 */
public final class DatabaseThread implements StateSettings {

  private final Context context;
  private final ScheduledExecutorService executor;

  public DatabaseThread(Context context) {
    this.context = context;
    // With a single thread, tasks run one at a time in the order they become due, so two tasks
    // never run at the same time.
    this.executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "PlotDatabaseThread");
        // The worker must not keep the process alive on its own.
        thread.setDaemon(true);
        return thread;
      }
    });
  }

  @Override
  public void execute(Task task) {
    executor.execute(wrap(task));
  }

  @Override
  public void schedule(Task task, long delayMs) {
    // The delay counts from this call; once due, the task still waits behind any task that is
    // already running.
    executor.schedule(wrap(task), delayMs, TimeUnit.MILLISECONDS);
  }

  private Runnable wrap(final Task task) {
    return new Runnable() {
      @Override
      public void run() {
        try {
          task.run();
        } catch (Throwable e) {
          // Example: a failing DatabaseTask named "AppForeground" logs "Task AppForeground
          // failed"; other tasks are named by their class name.
          String name = task instanceof DatabaseTask ? ((DatabaseTask) task).getName() : task.getClass().getName();
          Logger.logError(context, "DatabaseThread", "Task " + name + " failed", e);
        }
      }
    };
  }
}
