package com.download.library;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the file downloader (com.download.library.DownloadImpl) that the app-update screen
 * uses; that library is served by no Maven registry. It downloads for real: one
 * HttpURLConnection per run on a background thread, writing into the target file. Pause keeps
 * the bytes already written and resume continues from them with a Range request; cancel stops the
 * download and deletes its partial file. Downloads are identified by their URL. All listener
 * callbacks are made on the download thread.
 */
public class DownloadImpl {

    private static final String TAG = "DownloadImpl";
    private static final int BUFFER_SIZE = 8192;
    private static final long SLOW_PROGRESS_INTERVAL_MS = 1000;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 20000;

    private static volatile DownloadImpl instance;

    private final Context context;
    private final Map<String, DownloadTask> tasks = new HashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "download-library");
        thread.setDaemon(true);
        return thread;
    });

    private DownloadImpl(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    public static DownloadImpl getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadImpl.class) {
                if (instance == null) {
                    instance = new DownloadImpl(context);
                }
            }
        }
        return instance;
    }

    /**
     * Begins a download request for the URL; finish it with {@link DownloadTask#enqueue}.
     */
    public DownloadTask url(String url) {
        return new DownloadTask(this, url);
    }

    /**
     * Pauses the download of the URL. The bytes written so far stay in the target file.
     */
    public void pause(String url) {
        DownloadTask task = findTask(url);
        if (task == null) {
            return;
        }
        synchronized (task) {
            task.resumeAfterPause = false;
            if (task.status == DownloadTask.Status.RUNNING && task.stop == DownloadTask.Stop.NONE) {
                task.stop = DownloadTask.Stop.PAUSE;
                disconnect(task);
            }
        }
    }

    /**
     * Continues a paused download of the URL from where it stopped.
     */
    public void resume(String url) {
        DownloadTask task = findTask(url);
        if (task == null) {
            Log.w(TAG, "resume: no download for " + url);
            return;
        }
        start(task, null);
    }

    /**
     * Stops the download of the URL and deletes its partial file. The listener hears a
     * CancellationException. A download that has already finished is not affected.
     */
    public void cancel(String url) {
        DownloadTask task = findTask(url);
        if (task == null) {
            return;
        }
        boolean idle;
        synchronized (task) {
            task.resumeAfterPause = false;
            idle = task.status != DownloadTask.Status.RUNNING;
            if (idle) {
                task.status = DownloadTask.Status.DONE;
            } else {
                task.stop = DownloadTask.Stop.CANCEL;
                disconnect(task);
            }
        }
        if (idle) {
            // No thread is working on it, so it ends here.
            finishCancelled(task);
        }
    }

    void enqueue(DownloadTask request, DownloadListener listener) {
        while (true) {
            DownloadTask task;
            synchronized (tasks) {
                task = tasks.get(request.url);
                if (task == null) {
                    task = request;
                    tasks.put(task.url, task);
                }
            }
            if (start(task, listener)) {
                return;
            }
            // That download has just ended; this request starts anew.
            removeTask(task);
        }
    }

    private DownloadTask findTask(String url) {
        synchronized (tasks) {
            return tasks.get(url);
        }
    }

    /**
     * Runs the download unless it is already running, handing it the listener when one is given.
     * Returns false only when the download has already ended.
     */
    private boolean start(DownloadTask task, DownloadListener listener) {
        synchronized (task) {
            if (task.status == DownloadTask.Status.DONE) {
                return false;
            }
            if (listener != null) {
                task.listener = listener;
            }
            if (task.status == DownloadTask.Status.RUNNING) {
                if (task.stop == DownloadTask.Stop.PAUSE) {
                    task.resumeAfterPause = true;
                }
                return true;
            }
            if (task.status == DownloadTask.Status.NEW) {
                prepareTarget(task);
            }
            task.status = DownloadTask.Status.RUNNING;
            task.stop = DownloadTask.Stop.NONE;
        }
        executor.execute(() -> run(task));
        return true;
    }

    /**
     * Decides the target file before the first run.
     */
    private void prepareTarget(DownloadTask task) {
        if (task.file == null) {
            String name = Uri.parse(task.url).getLastPathSegment();
            if (name == null || name.isEmpty()) {
                name = "download";
            }
            task.file = new File(new File(context.getCacheDir(), "download"), name);
        }
        if (task.uniquePath && task.file.exists()) {
            task.file = uniqueFile(task.file);
        } else if (task.forceDownload && task.file.exists() && !task.file.delete()) {
            Log.w(TAG, "could not delete old file " + task.file);
        }
    }

    private static File uniqueFile(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File candidate;
        int n = 1;
        do {
            candidate = new File(file.getParentFile(), base + "(" + n + ")" + ext);
            n++;
        } while (candidate.exists());
        return candidate;
    }

    private void run(DownloadTask task) {
        while (true) {
            Throwable error = null;
            boolean completed = false;
            try {
                completed = transfer(task);
            } catch (IOException | RuntimeException e) {
                error = e;
            } finally {
                task.connection = null;
            }
            DownloadTask.Stop stop;
            synchronized (task) {
                stop = task.stop;
                if (!completed && stop == DownloadTask.Stop.PAUSE) {
                    if (task.resumeAfterPause) {
                        task.resumeAfterPause = false;
                        task.stop = DownloadTask.Stop.NONE;
                        continue;
                    }
                    task.status = DownloadTask.Status.PAUSED;
                    Log.d(TAG, "paused " + task.url + " at " + task.file.length());
                    return;
                }
                task.status = DownloadTask.Status.DONE;
            }
            if (completed) {
                removeTask(task);
                notifyResult(task, null);
            } else if (stop == DownloadTask.Stop.CANCEL) {
                finishCancelled(task);
            } else {
                // The partial file is kept.
                removeTask(task);
                Log.e(TAG, "download failed " + task.url, error);
                notifyResult(task, error != null ? error : new IOException("download stopped"));
            }
            return;
        }
    }

    /**
     * One connection: requests the rest of the file and appends it to the target. Returns true
     * when the whole file is in place, false when stopped by pause or cancel.
     */
    private boolean transfer(DownloadTask task) throws IOException {
        long startTime = System.currentTimeMillis();
        File file = task.file;
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw new IOException("cannot create directory " + parent);
        }
        long offset = file.exists() ? file.length() : 0;

        String userAgent = System.getProperty("http.agent");
        HttpURLConnection conn = (HttpURLConnection) new URL(task.url).openConnection();
        task.connection = conn;
        if (isStopped(task)) {
            conn.disconnect();
            return false;
        }
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = conn.getResponseCode();
            long total;
            boolean append;
            if (code == 416 && offset > 0) {
                // Nothing left to send: the file is complete if its size matches the server's.
                long serverTotal = parseContentRangeTotal(conn.getHeaderField("Content-Range"));
                if (serverTotal == offset) {
                    notifyProgress(task, offset, offset, System.currentTimeMillis() - startTime);
                    return true;
                }
                // The local bytes do not belong to this file: start over.
                if (!file.delete()) {
                    throw new IOException("cannot delete " + file);
                }
                return transfer(task);
            } else if (code == HttpURLConnection.HTTP_PARTIAL) {
                long serverTotal = parseContentRangeTotal(conn.getHeaderField("Content-Range"));
                long length = conn.getContentLengthLong();
                total = serverTotal >= 0 ? serverTotal : (length >= 0 ? offset + length : -1);
                append = true;
            } else if (code == HttpURLConnection.HTTP_OK) {
                total = conn.getContentLengthLong();
                append = false;
                offset = 0;
            } else {
                throw new IOException("HTTP " + code + " for " + task.url);
            }

            notifyStart(task, userAgent, conn.getHeaderField("Content-Disposition"),
                    conn.getContentType(), total);

            long downloaded = offset;
            long lastReported = -1;
            long lastReportTime = 0;
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                while (total < 0 || downloaded < total) {
                    if (isStopped(task)) {
                        return false;
                    }
                    int n = in.read(buffer);
                    if (n < 0) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    downloaded += n;
                    long now = System.currentTimeMillis();
                    if (task.quickProgress || now - lastReportTime >= SLOW_PROGRESS_INTERVAL_MS) {
                        out.flush();
                        lastReported = downloaded;
                        lastReportTime = now;
                        notifyProgress(task, downloaded, total, now - startTime);
                    }
                }
            } catch (IOException e) {
                if (isStopped(task)) {
                    // The connection was closed by pause or cancel.
                    return false;
                }
                throw e;
            }
            if (total >= 0 && downloaded != total) {
                throw new IOException("connection closed at " + downloaded + " of " + total
                        + " bytes for " + task.url);
            }
            if (lastReported != downloaded) {
                notifyProgress(task, downloaded, total >= 0 ? total : downloaded,
                        System.currentTimeMillis() - startTime);
            }
            return true;
        } finally {
            conn.disconnect();
        }
    }

    private static boolean isStopped(DownloadTask task) {
        synchronized (task) {
            return task.stop != DownloadTask.Stop.NONE;
        }
    }

    private static void disconnect(DownloadTask task) {
        HttpURLConnection conn = task.connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Reads the total from a "bytes a-b/total" or "bytes * /total" header; -1 when absent or "*".
     */
    private static long parseContentRangeTotal(String contentRange) {
        if (contentRange == null) {
            return -1;
        }
        int slash = contentRange.lastIndexOf('/');
        if (slash < 0) {
            return -1;
        }
        try {
            return Long.parseLong(contentRange.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void finishCancelled(DownloadTask task) {
        removeTask(task);
        if (task.file != null && task.file.exists() && !task.file.delete()) {
            Log.w(TAG, "could not delete " + task.file);
        }
        notifyResult(task, new CancellationException("download cancelled: " + task.url));
    }

    private void removeTask(DownloadTask task) {
        synchronized (tasks) {
            if (tasks.get(task.url) == task) {
                tasks.remove(task.url);
            }
        }
    }

    private static void notifyStart(DownloadTask task, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {
        DownloadListener listener = task.listener;
        if (listener == null) {
            return;
        }
        try {
            listener.onStart(task.url, userAgent, contentDisposition, mimetype, contentLength, task);
        } catch (RuntimeException e) {
            Log.e(TAG, "onStart listener failed", e);
        }
    }

    private static void notifyProgress(DownloadTask task, long downloaded, long length,
                                       long usedTime) {
        DownloadListener listener = task.listener;
        if (listener == null) {
            return;
        }
        try {
            listener.onProgress(task.url, downloaded, length, usedTime);
        } catch (RuntimeException e) {
            Log.e(TAG, "onProgress listener failed", e);
        }
    }

    private static void notifyResult(DownloadTask task, Throwable throwable) {
        DownloadListener listener = task.listener;
        if (listener == null) {
            return;
        }
        try {
            listener.onResult(throwable, task.file != null ? Uri.fromFile(task.file) : null, task.url,
                    task);
        } catch (RuntimeException e) {
            Log.e(TAG, "onResult listener failed", e);
        }
    }
}
