/*
 * Opens landing pages and string app links through one path: the string form parses its link to a
 * Uri and hands it to the Uri form, which builds the view intent and starts it from the stored
 * context. When no activity can handle the Uri, the error is logged, so callers never see
 * ActivityNotFoundException.
 */
package com.calravik.retail.android.internal.links;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.internal.util.Logger;

/**
 * Opens landing pages and app links with an ACTION_VIEW activity. The context need not be an
 * Activity, so the activity starts in a new task.
 */
public final class ViewIntentOpener implements UriOpener, LinkOpener {

    private final Context context;

    public ViewIntentOpener(Context context) {
        this.context = context;
    }

    @Override
    public void open(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an activity from a context that is not an Activity throws unless this flag is
        // set.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(context, "LinkOpener", "No activity found to open " + uri, e);
        }
    }

    @Override
    public void open(String link) {
        open(Uri.parse(link));
    }
}
