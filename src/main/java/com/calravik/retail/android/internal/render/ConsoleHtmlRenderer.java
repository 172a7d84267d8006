/*
 * Builds one self-contained HTML page as a string in a single pass, with no state kept between
 * calls. A head with inline styles comes first, then a two-column table of labelled values, then
 * either a notice or a four-column table of the pending notifications.
 */
package com.calravik.retail.android.internal.render;

import android.text.TextUtils;

import com.calravik.retail.android.internal.model.PendingNotification;

import java.util.List;

/**
 * Renders the console page: the trigger and update dates, the last location, and the pending
 * notifications with their reason, distance and sent date. Every text is HTML-escaped; an empty
 * string shows as an empty cell.
 */
public final class ConsoleHtmlRenderer {

  /**
   * Private, so the class is only used through its static render method.
   */
  private ConsoleHtmlRenderer() {
  }

  /**
   * Every value arrives already formatted, and status must not be null because isEmpty is called
   * on it; the rows follow a fixed order, so last is shown before next.
   */
  public static String render(List<PendingNotification> status, String next, String last, String location,
      String accuracy, String campaignsDate, String beaconsDate) {
    StringBuilder html = new StringBuilder();
    html.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">")
        .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
        .append("<style>body{font-family:sans-serif;font-size:14px}table{border-collapse:collapse;width:100%}")
        .append("th,td{text-align:left;padding:4px;border-bottom:1px solid #ddd}</style></head><body>");

    html.append("<table>");
    row(html, "Last trigger", last);
    row(html, "Next trigger", next);
    row(html, "Last location", location);
    row(html, "Accuracy", accuracy);
    row(html, "Campaigns updated", campaignsDate);
    row(html, "Beacons updated", beaconsDate);
    html.append("</table>");

    html.append("<h3>Pending notifications</h3>");
    if (status.isEmpty()) {
      html.append("<p>No pending notifications.</p>");
    } else {
      html.append("<table><tr><th>Region</th><th>Reason</th><th>Distance</th><th>Sent</th></tr>");
      for (PendingNotification notification : status) {
        // A null or empty region name falls back to the notification's id, so the row still has a
        // label in the Region column.
        String region = notification.region.name == null || notification.region.name.isEmpty()
            ? notification.notificationId
            : notification.region.name;
        html.append("<tr><td>").append(escape(region))
            .append("</td><td>").append(escape(notification.reason))
            .append("</td><td>").append(notification.distance).append(" m")
            .append("</td><td>").append(escape(notification.sentDate))
            .append("</td></tr>");
      }
      html.append("</table>");
    }

    return html.append("</body></html>").toString();
  }

  private static void row(StringBuilder html, String label, String value) {
    html.append("<tr><th>").append(escape(label)).append("</th><td>").append(escape(value)).append("</td></tr>");
  }

  /**
   * TextUtils.htmlEncode turns A&B into A&amp;B, and null becomes an empty string, so a missing
   * value leaves an empty cell instead of the text null.
   */
  private static String escape(String text) {
    return text == null ? "" : TextUtils.htmlEncode(text);
  }
}
