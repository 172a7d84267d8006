package com.calravik.retail.android.internal;

/**
 * A counted hold on work in flight. Each begin is paired with one end; the work counts as done
 * when the last hold is dropped. A handle made by a factory starts with one hold, its owner's,
 * which complete drops.
 */
public interface CompletionCallback {

  /**
   * Takes a hold, for work that goes on after the caller returns.
   */
  void begin();

  /**
   * Drops a hold taken with begin.
   */
  void end();

  /**
   * Drops the owner's hold on a handle that a factory returned already open.
   */
  void complete();

  /**
   * The lock slot of this handle, passed on to the app's services with their intents.
   */
  int getLockIndex();
}
