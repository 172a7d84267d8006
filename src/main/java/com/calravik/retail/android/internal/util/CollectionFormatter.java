/*
 * Joins the elements of a collection into one comma-separated string for log output.
 */
package com.calravik.retail.android.internal.util;

import java.util.Collection;

/**
 * Formats collections for log lines.
 */
public final class CollectionFormatter {

    private CollectionFormatter() {
    }

    /**
     * The elements separated by ", ", e.g. "a, b, c"; an empty collection gives "".
     */
    public static String format(Collection<?> collection) {
        StringBuilder builder = new StringBuilder();
        for (Object element : collection) {
            // Example: for [a, b], "a" is appended first and then ", b", giving "a, b".
            if (builder.length() > 0) {
                builder.append(", ");
            }
            // append(Object) uses String.valueOf, so a null element prints as "null".
            builder.append(element);
        }
        return builder.toString();
    }
}
