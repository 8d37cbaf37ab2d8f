/*
 * Persists captured log records as one JSON object per line in a file under the app cache
 * directory, and turns them into a readable text file on demand. append adds a record, then trims
 * the file to its newest lines once it grows past 2 MiB. export reads every line, skips unparsable
 * ones, applies an optional filter and writes a timestamped report beside the live file. clear
 * deletes every file in that directory, exports included. append, export and clear are
 * synchronized on the instance, which also keeps the shared date formatters off concurrent
 * threads.
 */
package com.selteto.common.util.log;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

class SDKLogCaptureStore {
    private static final String DIR_NAME = "zhuzi_sdk_logs";
    private static final String LIVE_FILE_NAME = "captured_logs.jsonl";
    private static final String EXPORT_PREFIX = "zhuzi_sdk_log_";
    /**
     * Trimming starts above 2,097,152 bytes and cuts the file back to at most 1,572,864 bytes, so
     * it is not rewritten on every append.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    private static final int TRIM_TO_BYTES = 1536 * 1024;

    private final File dir;
    private final File liveFile;
    /**
     * SimpleDateFormat is not thread-safe; both formatters are used only from the synchronized
     * export.
     */
    private final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    private final SimpleDateFormat lineTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    SDKLogCaptureStore(Context context) {
        // Lives in the cache directory, which the system may clear when storage runs low;
        // otherwise records persist across process restarts.
        dir = new File(context.getCacheDir(), DIR_NAME);
        liveFile = new File(dir, LIVE_FILE_NAME);
        ensureDir();
    }

    /**
     * Any failure, including a null tag, drops just this record because the whole body sits inside
     * the try.
     */
    synchronized void append(int level, SDKLog.Tag tag, String msg,
                             Throwable tr) {
        try {
            ensureDir();
            JSONObject item = new JSONObject();
            item.put("time", System.currentTimeMillis());
            item.put("level", level);
            item.put("levelName", SDKLog.levelName(level));
            item.put("logicTag", tag.getLogicTag());
            item.put("logcatTag", tag.getLogcatTag());
            item.put("module", tag.getModule());
            item.put("file", tag.getFile());
            item.put("thread", Thread.currentThread().getName());
            item.put("message", msg != null ? msg : "");
            item.put("throwable", SDKLog.throwableToString(tr));

            // Opened in append mode and closed per record, so each record is written to the file
            // before the method returns and nothing stays open between calls.
            BufferedWriter writer = new BufferedWriter(new FileWriter(liveFile, true));
            try {
                // JSONObject.toString escapes line breaks inside values, so a multi-line stack
                // trace still fits on one line and line-based reading stays valid.
                writer.write(item.toString());
                writer.newLine();
            } finally {
                writer.close();
            }
            trimIfNeeded();
        } catch (Exception ignored) {
            // Capture is best-effort; failures are ignored.
        }
    }

    /**
     * Returns null when the live file is missing, when no record passes the filter, or on any I/O
     * or JSON failure.
     */
    synchronized File export(SDKLogFilter filter) {
        if (!liveFile.exists()) {
            return null;
        }

        try {
            ensureDir();
            StringBuilder body = new StringBuilder();
            int count = 0;
            BufferedReader reader = new BufferedReader(new FileReader(liveFile));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Malformed lines are skipped rather than failing the export.
                    JSONObject item = parseRecord(line);
                    if (item == null) {
                        continue;
                    }
                    // Missing fields default to INFO and empty strings before the filter sees
                    // them.
                    int level = item.optInt("level", SDKLog.INFO);
                    String module = item.optString("module", "");
                    String file = item.optString("file", "");
                    String logicTag = item.optString("logicTag", "");
                    if (filter != null && !filter.matchesRecord(level, module, file, logicTag)) {
                        continue;
                    }
                    appendExportLine(body, item);
                    count++;
                }
            } finally {
                reader.close();
            }

            if (count == 0) {
                return null;
            }

            // Names have one-second resolution and the writer truncates, so two exports in the
            // same second share one file, with the later replacing the earlier.
            File out = new File(dir, EXPORT_PREFIX + fileNameFormat.format(new Date()) + ".txt");
            BufferedWriter writer = new BufferedWriter(new FileWriter(out, false));
            try {
                writer.write("# Zhuzi SDK captured logs");
                writer.newLine();
                writer.write("# count=" + count);
                writer.newLine();
                writer.write("# generatedAt=" + lineTimeFormat.format(new Date()));
                writer.newLine();
                writer.newLine();
                writer.write(body.toString());
            } finally {
                writer.close();
            }
            return out;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Removes the live file and every export; subdirectories are left, and a missing directory
     * means nothing happens.
     */
    synchronized void clear() {
        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file == null) {
                continue;
            }
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * Each record becomes "<time> <levelName>/<logcatTag> [<logicTag>] (<thread>) <message>", with
     * any stack trace on its own lines. Missing fields fall back to the current time, the level's
     * letter or empty text.
     */
    private void appendExportLine(StringBuilder out, JSONObject item) {
        long time = item.optLong("time", System.currentTimeMillis());
        String levelName = item.optString("levelName", SDKLog.levelName(item.optInt("level", SDKLog.INFO)));
        String logcatTag = item.optString("logcatTag", "");
        String logicTag = item.optString("logicTag", "");
        String thread = item.optString("thread", "");
        String message = item.optString("message", "");
        String throwable = item.optString("throwable", "");

        out.append(lineTimeFormat.format(new Date(time)))
                .append(' ')
                .append(levelName)
                .append('/')
                .append(logcatTag)
                .append(" [")
                .append(logicTag)
                .append("] (")
                .append(thread)
                .append(") ")
                .append(message)
                .append('\n');

        if (throwable.length() > 0) {
            out.append(throwable);
            if (!throwable.endsWith("\n")) {
                out.append('\n');
            }
        }
    }

    private JSONObject parseRecord(String line) {
        try {
            return new JSONObject(line);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void ensureDir() {
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Reads the whole file into memory only after it exceeds MAX_BYTES, so the common append path
     * costs one length check.
     */
    private void trimIfNeeded() {
        if (!liveFile.exists() || liveFile.length() <= MAX_BYTES) {
            return;
        }

        try {
            FileInputStream input = new FileInputStream(liveFile);
            byte[] all;
            try {
                long length = liveFile.length();
                // A file too large for one array is removed through clear, along with any exports.
                if (length > Integer.MAX_VALUE) {
                    clear();
                    return;
                }
                all = new byte[(int) length];
                int offset = 0;
                // Loops because read may return fewer bytes than requested.
                while (offset < all.length) {
                    int read = input.read(all, offset, all.length - offset);
                    if (read < 0) {
                        break;
                    }
                    offset += read;
                }
            } finally {
                input.close();
            }

            // Keep the tail, starting at the next full line.
            int start = Math.max(0, all.length - TRIM_TO_BYTES);
            // Example: for a 2,200,000-byte file, start is 2,200,000 - 1,572,864 = 627,136 and
            // moves forward to the next '\n'. If none is found, start reaches the end and the file
            // is emptied.
            while (start < all.length && all[start] != '\n') {
                start++;
            }
            if (start < all.length) {
                // Steps past the newline so the kept text begins with a complete record.
                start++;
            }

            FileOutputStream output = new FileOutputStream(liveFile, false);
            try {
                output.write(all, start, all.length - start);
                output.flush();
            } finally {
                output.close();
            }
        } catch (Exception ignored) {
            // Failures while trimming are ignored.
        }
    }
}
