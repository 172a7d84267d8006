/*
 * Turns the stored analytics events into downloadable files. Each getter asks SqlAnalytics for
 * lines, filtered by one event name or not filtered, and write puts them into a gzip file with a
 * fixed name, overwriting the previous one.
 */
package com.calravik.retail.android.internal.storage;

import android.content.Context;

import com.calravik.retail.android.internal.data.LogFileStore;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Present;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Writes the log files from the stored analytics events, gzipped, into the app's files
 * directory. The debug log holds the debuglog_entry events, one per closed plot context; the
 * detailed log holds every event.
 */
public final class EventLogFileStore implements LogFileStore {
    private final Context context;
    private final SqlAnalytics analytics;

    public EventLogFileStore(Context context, SqlAnalytics analytics) {
        this.context = context;
        this.analytics = analytics;
    }

    @Override
    public File getDebugLogFile() {
        // A Present name keeps only that event; Absent, as in getDetailedLogFile, keeps every
        // event.
        return write("debuglog.log.gz", analytics.getEventLines(new Present<>("debuglog_entry")));
    }

    @Override
    public File getDetailedLogFile() {
        return write("detailedlog.log.gz", analytics.getEventLines(Absent.<String>instance()));
    }

    /**
     * Null when there are no lines, or when the file cannot be written.
     */
    private File write(String fileName, List<String> lines) {
        // An empty list gives null rather than an empty gzip file, so callers must read null as no
        // log.
        if (lines.isEmpty()) {
            return null;
        }
        File file = new File(context.getFilesDir(), fileName);
        // Try-with-resources closes the writer, which finishes the gzip stream; the file is
        // complete only after that close.
        try (Writer writer = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }
}
