/*
 * A thread-safe count of work in flight that runs a callback once, when the count falls to zero.
 */
package com.calravik.retail.android.internal;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A CompletionCallback that runs onDone once its holds reach zero. It starts with one hold, the
 * owner's, which complete drops; begin and end may come from any thread.
 */
public final class CountedCompletion implements CompletionCallback {

  /**
   * Starts at 1 for the owner, so onDone cannot run before complete is called: a begin and end
   * pair goes 1, 2, 1.
   */
  private final AtomicInteger holds = new AtomicInteger(1);
  private final int lockIndex;
  private final Runnable onDone;

  public CountedCompletion(int lockIndex, Runnable onDone) {
    this.lockIndex = lockIndex;
    this.onDone = onDone;
  }

  @Override
  public void begin() {
    holds.incrementAndGet();
  }

  @Override
  public void end() {
    // Only the drop that reaches zero runs onDone, so it runs once.
    if (holds.decrementAndGet() == 0) {
      onDone.run();
    }
  }

  @Override
  public void complete() {
    // Drops the owner's hold exactly as end drops any other hold.
    end();
  }

  @Override
  public int getLockIndex() {
    return lockIndex;
  }
}
