/*
 * One method that opens a landing page given as a Uri.
 */
package com.calravik.retail.android.internal.links;

import android.net.Uri;

/**
 * Opens a landing page.
 */
public interface UriOpener {

    void open(Uri uri);
}
