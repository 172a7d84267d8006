/*
 * Holds one trigger's run context: a random id, the trigger type, the creating class and time, a
 * hold count that starts at 1, and a log buffer. The count is a plain public int that holders
 * change directly, while the Entry buffer synchronizes each of its calls on itself.
 */
package com.calravik.retail.android.internal.model;

import java.util.Date;
import java.util.UUID;

/**
 * The context of one trigger while its work runs: counted by its holders, and carrying the debug
 * log lines written under it. It starts with one hold, taken by its creator.
 */
public final class BeaconRegion {
  public final UUID id = UUID.randomUUID();
  public final TriggerType trigger;
  public final Class creator;
  public final Date createdAt;
  public final Entry entry = new Entry();
  public int refCount = 1;

  public BeaconRegion(TriggerType trigger, Class creator, Date createdAt) {
    this.trigger = trigger;
    this.creator = creator;
    this.createdAt = createdAt;
  }

  @Override
  public String toString() {
    // A null creator prints as "?".
    return id + " " + trigger + " from " + (creator == null ? "?" : creator.getSimpleName()) + " at " + createdAt;
  }

  /**
   * The debug log lines of this context; it is sent only when something was written.
   */
  public static final class Entry {
    private final StringBuilder contents = new StringBuilder();

    public synchronized void append(String line) {
      contents.append(line).append('\n');
    }

    public synchronized boolean isEnabled() {
      // Every append adds at least a newline, so one appended empty string already enables the
      // entry.
      return contents.length() > 0;
    }

    public synchronized String getContents() {
      return contents.toString();
    }
  }
}
