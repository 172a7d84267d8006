/*
 * One method that opens an app link given as a string.
 */
package com.calravik.retail.android.internal.links;

/**
 * Opens an app link.
 */
public interface LinkOpener {

    void open(String link);
}
