// Stand-in for Play services' TaskParams: what GcmTaskService.onRunTask is told about the task it runs.
package com.google.android.gms.gcm;

/**
 * This holds only the tag; Play services' TaskParams also carries extras.
 */
public final class TaskParams {
    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
