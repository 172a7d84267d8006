/*
 * The kinds of start a run can have; each BeaconRegion context records one of them.
 */
package com.calravik.retail.android.internal.model;

/**
 * What started a run.
 */
public enum TriggerType {
  TRIGGER_BEACON,
  TRIGGER_GEOFENCE,
  TRIGGER_PUSH,
  TRIGGER_FOREGROUND,
  TRIGGER_JOB,
  TRIGGER_SLC,
  TRIGGER_ACTION
}
