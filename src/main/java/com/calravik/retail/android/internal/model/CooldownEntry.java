/*
 * Immutable pair of an id and a cooldown length in seconds, read from a response's cooldown list.
 */
package com.calravik.retail.android.internal.model;

/**
 * A cooldown: nothing with this id is sent again within seconds of its last match.
 */
public final class CooldownEntry {
  public final String id;
  public final int seconds;

  public CooldownEntry(String id, int seconds) {
    this.id = id;
    this.seconds = seconds;
  }
}
