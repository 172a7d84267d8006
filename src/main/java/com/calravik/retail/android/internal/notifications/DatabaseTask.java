/*
 * Adds a name to Task, which the worker thread puts in its failure logs.
 */
package com.calravik.retail.android.internal.notifications;

/**
 * A Task with a name, which the worker thread uses when it logs a failure.
 */
public interface DatabaseTask extends Task {

    String getName();
}
