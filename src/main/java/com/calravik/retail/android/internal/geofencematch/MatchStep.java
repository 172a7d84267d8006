/*
 * Names the step a match run belongs to; the single DEFAULT step has a finish call that does
 * nothing, so calling it on every path costs nothing.
 */
package com.calravik.retail.android.internal.geofencematch;

/**
 * The step a match run belongs to; finish is called once the run is over, on every path.
 */
public enum MatchStep {
  DEFAULT;

  public void finish() {
    // DEFAULT is a run of its own: no later step waits for it.
  }
}
