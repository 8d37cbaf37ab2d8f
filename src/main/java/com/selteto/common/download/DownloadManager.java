/*
 * Downloads URLs to local files and tracks each download through one of two engines: app-private
 * destinations go to a DownloadTask on its own thread, and other destinations go to the Android
 * system download service. A DownloadDBHelper record per URL keeps the path, status, byte counts
 * and system download id. download() first reconciles that record, the file on disk and any system
 * task, and only then enqueues. The querySnapshot methods recompute status without starting
 * anything. Four concurrent maps link listeners, system ids and direct tasks, and listener
 * callbacks, the 500 ms progress poll and completion broadcasts are all handled on one
 * HandlerThread.
 */
package com.selteto.common.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.selteto.common.Common;
import com.selteto.common.helper.StringHelper;
import com.selteto.common.util.log.SDKLog;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {
    private static final String TAG = "DownloadManager";
    /**
     * Created eagerly when the class loads, so Common.get().getContext() must already return a
     * context before anything touches DownloadManager.
     */
    private static final DownloadManager INSTANCE = new DownloadManager();

    private final Context appContext;
    /**
     * May be null if the service is unavailable; every system-path helper checks for null and
     * returns -1, null or false, or reports a failure instead.
     */
    private final android.app.DownloadManager systemDownloadManager;
    private final HandlerThread dispatchThread;
    /**
     * Every listener callback is posted here, so listeners run on the dispatch thread and never on
     * the caller's thread; polling and completion handling share this queue and are serialized
     * with each other.
     */
    private final Handler dispatchHandler;

    /**
     * Keyed by key(url); the listener looked up at notify time receives the event, so a later
     * download() call for the same URL replaces the earlier listener.
     */
    private final ConcurrentHashMap<String, DownloadListener> listenerMap = new ConcurrentHashMap<>();
    /**
     * Maps key(url) to the system download id of a running system task; its presence makes
     * download() skip enqueueing.
     */
    private final ConcurrentHashMap<String, Long> taskIdMap = new ConcurrentHashMap<>();
    /**
     * Reverse map from system id to URL; whether it is empty decides if the progress poll keeps
     * rescheduling itself.
     */
    private final ConcurrentHashMap<Long, String> idToUrlMap = new ConcurrentHashMap<>();
    /**
     * Holds the DownloadTask currently running for a URL key; tasks remove themselves when they
     * report a paused or terminal status.
     */
    private final ConcurrentHashMap<String, DownloadTask> directTaskMap = new ConcurrentHashMap<>();

    /**
     * A single Runnable instance, so removeCallbacks can cancel the pending poll that was posted
     * with it.
     */
    private final Runnable progressPoller = this::pollProgress;
    private BroadcastReceiver downloadCompleteReceiver;
    private volatile boolean receiverRegistered = false;

    /**
     * Immutable result of a status query. status uses the SDK codes listed at mapStatus, and
     * progress is 0 to 100.
     */
    public static class QuerySnapshot {
        public final String url;
        public final String path;
        public final int status;
        public final int progress;
        public final long downloaded;
        public final long total;
        public final String message;

        public QuerySnapshot(String url, String path, int status, int progress, long downloaded, long total, String message) {
            this.url = url;
            this.path = path;
            this.status = status;
            this.progress = progress;
            this.downloaded = downloaded;
            this.total = total;
            this.message = message;
        }
    }

    /**
     * The dispatch thread is started before the receiver is registered, because the receiver posts
     * its work onto dispatchHandler.
     */
    private DownloadManager() {
        appContext = Common.get().getContext().getApplicationContext();
        systemDownloadManager = (android.app.DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        dispatchThread = new HandlerThread("BambooDownloadDispatcher");
        dispatchThread.start();
        dispatchHandler = new Handler(dispatchThread.getLooper());

        DownloadDBHelper.get();
        try {
            // Prunes records older than 30 days: 30L*24*60*60*1000 = 2,592,000,000 ms. The L keeps
            // the product in long arithmetic; as an int it would exceed 2,147,483,647 and
            // overflow. A failure here is only printed and does not stop construction.
            DownloadDBHelper.get().deleteOldRecords(30L * 24 * 60 * 60 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        registerReceiverIfNeeded();
    }

    public static DownloadManager get() {
        return INSTANCE;
    }

    /**
     * A null path resolves to the downloads directory plus a file name taken from the URL; an
     * expected total of 0 means the size is unknown.
     */
    public synchronized void download(String url, DownloadListener listener) {
        download(url, null, 0, null, listener);
    }

    public synchronized void download(String url, String path, DownloadListener listener) {
        download(url, path, 0, null, listener);
    }

    /**
     * Defaults inspectFile to true, so existing files are validated, including by MD5 when a hash
     * is given.
     */
    public synchronized void download(String url, String path, long expectedTotal, String expectedMd5, DownloadListener listener) {
        download(url, path, expectedTotal, expectedMd5, true, listener);
    }

    /**
     * Reconciles state in a fixed order before enqueuing: an already tracked system task or direct
     * task, then the DB record (a completed file, a record marked completed, or a live system id),
     * then orphan system tasks and the parent directory. Each branch that returns has already
     * notified the listener or resumed polling. An empty or null URL is ignored without any
     * callback.
     */
    public synchronized void download(String url, String path, long expectedTotal, String expectedMd5, boolean inspectFile, DownloadListener listener) {
        if (url == null || url.isEmpty()) {
            return;
        }

        String id = key(url);
        String destination = normalizeDestinationPath(url, resolvePath(url, path));
        // A null listener keeps any previously registered listener, so resume calls without a
        // listener still reach the original one.
        if (listener != null) {
            listenerMap.put(id, listener);
        }

        // A system task is already tracked, so polling is restarted in case it stopped; nothing is
        // enqueued again.
        Long activeTaskId = taskIdMap.get(id);
        if (activeTaskId != null) {
            SDKLog.i(TAG, "Task already running: " + url);
            startPolling();
            return;
        }

        // Direct tasks report through their own listener chain, so no polling is needed here.
        if (directTaskMap.containsKey(id)) {
            SDKLog.i(TAG, "Direct task already running: " + url);
            return;
        }

        DownloadDBHelper.TaskInfo info = DownloadDBHelper.get().getTask(url);
        // Keeps the caller's destination so the enqueue step can fall back to it if the recorded
        // path yields an empty destination.
        String requestedDestination = destination;
        if (info != null) {
            // The recorded path takes precedence over the requested one, so a resumed task keeps
            // using the file it started with.
            destination = normalizeDestinationPath(url, info.path != null && !info.path.isEmpty() ? info.path : destination);
            // The recorded total wins when it is positive. Example: info.total 0 and expectedTotal
            // 1000 give 1000.
            long checkTotal = choosePositive(info.total, expectedTotal);
            long fileSize = DownloadFileValidator.getFileSize(destination);
            // With inspectFile the file must pass the validator on a completed record. Without it
            // only sizes count: a file of 1000 bytes against checkTotal 1000 counts as complete,
            // and any non-empty file counts when the total is unknown and the record status is 4.
            long completedRecordSize = inspectFile
                    ? getUsableCompletedRecordSize(info, destination, expectedTotal, expectedMd5)
                    : getExpectedSizeCompletedFileSize(fileSize, checkTotal, info.status);
            if (completedRecordSize > 0) {
                persistCompleted(url, destination, completedRecordSize, info.downloadId);
                notifyListener(url, 4, 100, completedRecordSize, completedRecordSize, destination, "Already completed");
                return;
            }

            // The file can be complete on disk even when the record does not say so, for example
            // after an interrupted status write.
            if (inspectFile && isFileCompleted(destination, checkTotal, expectedMd5)) {
                long size = completedSize(destination, checkTotal);
                persistCompleted(url, destination, size, info.downloadId);
                notifyListener(url, 4, 100, size, size, destination, "Already completed");
                return;
            }

            // The record says completed, but the file did not pass the checks above. When
            // inspectFile is set and the file is already full size, or no size is known, it is
            // treated as bad and deleted. The record then becomes paused (3) if bytes remain, or
            // pending (1) otherwise. Example: checkTotal 1000, fileSize 1000 with a failed MD5
            // check: the file is deleted and the status becomes 1 with progress 0/1000.
            if (info.status == 4) {
                if (inspectFile && fileSize > 0 && (checkTotal <= 0 || fileSize >= checkTotal)) {
                    deleteFileIfExists(destination);
                    fileSize = 0;
                }
                DownloadDBHelper.get().updateStatus(url, fileSize > 0 ? 3 : 1);
                DownloadDBHelper.get().updateProgress(url, fileSize, checkTotal);
            }

            if (info.downloadId > 0) {
                int rawStatus = querySystemTaskRawStatus(info.downloadId);

                // A running system task is reattached to the maps and polled. If the immediate
                // query fails, the code falls through to removal and re-enqueue.
                if (rawStatus == android.app.DownloadManager.STATUS_RUNNING) {
                    taskIdMap.put(id, info.downloadId);
                    idToUrlMap.put(info.downloadId, url);
                    SDKLog.i(TAG, "Resuming from database, downloadId=" + info.downloadId
                            + " rawStatus=" + rawStatus);
                    if (queryAndDispatch(info.downloadId)) {
                        startPolling();
                        return;
                    }
                }

                // A successful system task still goes through querySystemSnapshot's file
                // validation; only a snapshot that remains status 4 is reported, and anything else
                // is removed and re-enqueued.
                if (rawStatus == android.app.DownloadManager.STATUS_SUCCESSFUL) {
                    QuerySnapshot snapshot = querySystemSnapshot(url, info.downloadId, destination, expectedTotal, expectedMd5, inspectFile);
                    if (snapshot != null && snapshot.status == 4) {
                        // The listener is looked up by the tracking URL and receives the
                        // snapshot's URL, which is the same URL here.
                        notifyListener(url, snapshot.url, snapshot.status, snapshot.progress, snapshot.downloaded, snapshot.total, snapshot.path, snapshot.message);
                        return;
                    }
                }

                // Pending, paused, failed, or -1 (not found or query error) all end here: the
                // system task is dropped and the record forgets its id.
                SDKLog.i(TAG, "System task not viable (rawStatus=" + rawStatus
                        + "), re-enqueue for " + url);
                removeSystemTask(info.downloadId);
                DownloadDBHelper.get().updateDownloadId(url, 0);
            }
        }

        String enqueuePath = destination != null && !destination.isEmpty() ? destination : requestedDestination;
        // Without a record, any file already at the path has no known origin and is removed so the
        // new download starts from an empty file.
        if (info == null) {
            clearStaleFileIfExists(url, enqueuePath);
        }

        // A system task with the same URL or the same local path is kept only if it is the exact
        // id this record tracks; any other match is removed so two downloads never write to one
        // file.
        ExistingSystemTask existing = findExistingSystemTask(url, enqueuePath);
        if (existing != null) {
            boolean matchesLocalTracking = info != null && info.downloadId > 0 && info.downloadId == existing.id;
            if (!matchesLocalTracking) {
                SDKLog.i(TAG, "Remove orphan system task id=" + existing.id
                        + " status=" + existing.status + " for " + url);
                removeSystemTask(existing.id);
            }
        }

        // When the parent directory cannot be created, the failure is reported as status 5 and
        // recorded with zero bytes and no system id.
        if (!ensureParentDirectory(enqueuePath)) {
            String message = "Destination parent directory missing: " + enqueuePath;
            SDKLog.e(TAG, message);
            notifyListener(url, 5, 0, 0, 0, enqueuePath, message);
            DownloadDBHelper.get().insertOrUpdate(url, enqueuePath, 5, 0, 0, null, 0);
            return;
        }

        // The caller's expected total wins when it is positive; otherwise the recorded total is
        // used as the size hint.
        enqueueTask(url, enqueuePath, choosePositive(expectedTotal, info != null ? info.total : 0));
    }

    /**
     * Pausing a system task removes it; a later download() re-enqueues it. A direct task leaves
     * directTaskMap at once, so a resume right after starts a new task. The paused status comes
     * from the DB values, so with no record it reports progress 0 and a null path.
     */
    public synchronized void pause(String url) {
        String id = key(url);
        // Removing the id from both maps first stops the poll from dispatching further events for
        // this download.
        Long downloadId = taskIdMap.remove(id);
        if (downloadId != null) {
            idToUrlMap.remove(downloadId);
            removeSystemTask(downloadId);
        }

        DownloadTask directTask = directTaskMap.remove(id);
        if (directTask != null) {
            directTask.pause();
        }

        DownloadDBHelper.TaskInfo info = DownloadDBHelper.get().getTask(url);
        long downloaded = info != null ? info.downloaded : 0;
        long total = info != null ? info.total : 0;
        String path = info != null ? info.path : null;
        // Clearing the stored id keeps the next download() from trying to reattach a system task
        // that has just been removed.
        DownloadDBHelper.get().updateDownloadId(url, 0);
        DownloadDBHelper.get().updateStatus(url, 3);
        // Example: a record with 250 of 1000 bytes reports progress 25.
        notifyListener(url, 3, calcProgress(downloaded, total), downloaded, total, path, "Paused");
        stopPollingIfIdle();
    }

    /**
     * Uses the default path, but an existing record's path still wins inside download().
     */
    public synchronized void resume(String url, DownloadListener listener) {
        download(url, listener);
    }

    public synchronized QuerySnapshot querySnapshot(String url, String destPath, long expectedTotal) {
        return querySnapshot(url, destPath, expectedTotal, null);
    }

    public synchronized QuerySnapshot querySnapshot(String url, String destPath, long expectedTotal, String expectedMd5) {
        return querySnapshotInternal(url, destPath, expectedTotal, expectedMd5, true);
    }

    /**
     * Not synchronized and runs with inspectFile false: sizes are compared without hash checks or
     * file deletion, but the DB may still be updated.
     */
    public QuerySnapshot querySnapshotFast(String url, String destPath, long expectedTotal, String expectedMd5) {
        return querySnapshotInternal(url, destPath, expectedTotal, expectedMd5, false);
    }

    /**
     * Resolves the path (record first, then the caller's path), lets a live system task answer
     * when one is recorded, and otherwise derives the status from the record and the file size.
     * The if-chain below tries each case in order: a fast-mode completed record, a fast-mode
     * reached size, a validated completed record, a partial or missing file, and finally a file
     * that passes validation.
     */
    private QuerySnapshot querySnapshotInternal(String url, String destPath, long expectedTotal, String expectedMd5, boolean inspectFile) {
        String defaultPath = url == null || url.isEmpty()
                ? resolveQueryPath(url, destPath)
                : normalizeDestinationPath(url, resolveQueryPath(url, destPath));
        // An empty URL gives a zero snapshot carrying the caller's path unchanged.
        if (url == null || url.isEmpty()) {
            return new QuerySnapshot(url, defaultPath, 0, 0, 0, 0, null);
        }

        DownloadDBHelper.TaskInfo info = DownloadDBHelper.get().getTask(url);
        String path = normalizeDestinationPath(url, info != null ? info.path : null);
        if (path == null || path.isEmpty()) {
            path = normalizeDestinationPath(url, resolveQueryPath(url, destPath));
        }

        boolean trackingCleared = false;
        if (info != null && info.downloadId > 0) {
            // The system service's view is authoritative while it still knows the id; a null
            // result means it no longer does, or the query failed.
            QuerySnapshot systemSnapshot = querySystemSnapshot(url, info.downloadId, path, expectedTotal, expectedMd5, inspectFile);
            if (systemSnapshot != null) {
                return systemSnapshot;
            }
            // Only inspect mode clears the stale id and re-reads the record, so the fast path
            // leaves tracking alone.
            if (inspectFile) {
                clearTrackedTask(url, info.downloadId);
                trackingCleared = true;
                info = DownloadDBHelper.get().getTask(url);
            }
        }

        long total = choosePositive(info != null ? info.total : 0, expectedTotal);
        long downloaded = info != null ? info.downloaded : 0;
        int status = info != null ? info.status : 0;
        long fileSize = DownloadFileValidator.getFileSize(path);
        long completedFileSize = inspectFile ? getUsableCompletedRecordSize(info, path, expectedTotal, expectedMd5) : 0;

        // Fast mode trusts a completed record whenever a file exists and reports its actual size.
        if (!inspectFile && status == 4 && fileSize > 0) {
            downloaded = fileSize;
            total = Math.max(total, fileSize);
        } else if (!inspectFile && isExpectedSizeReached(fileSize, total)) {
            downloaded = fileSize;
            total = Math.max(total, fileSize);
            status = 4;
            if (info != null) {
                persistCompleted(url, path, downloaded, info.downloadId);
            }
        } else if (completedFileSize > 0) {
            downloaded = completedFileSize;
            total = completedFileSize;
            status = 4;
            if (info != null) {
                persistCompleted(url, path, downloaded, info.downloadId);
            }
        } else if (!inspectFile || !isFileCompleted(path, total, expectedMd5)) {
            if (fileSize > 0) {
                downloaded = 0;
                int partialStatus = 0;
                if (!inspectFile) {
                    // Fast mode keeps partial bytes and reports an unknown status as running (2).
                    // Example: fileSize 400 and total 1000 give downloaded 400, status 2.
                    downloaded = total > 0 ? Math.min(fileSize, total) : fileSize;
                    total = Math.max(total, downloaded);
                    partialStatus = status == 0 ? 2 : status;
                    if (info != null) {
                        DownloadDBHelper.get().updateProgress(url, downloaded, total);
                    }
                } else if (status == 4 && (total <= 0 || fileSize >= total)) {
                    deleteFileIfExists(path);
                } else if (total > 0 && fileSize >= total) {
                    deleteFileIfExists(path);
                } else {
                    downloaded = total > 0 ? Math.min(fileSize, total) : fileSize;
                    partialStatus = status != 4 && status != 0 ? status : 3;
                }
                status = partialStatus;
                if (info != null) {
                    DownloadDBHelper.get().updateStatus(url, status);
                    DownloadDBHelper.get().updateProgress(url, downloaded, total);
                }
            } else if (status == 4) {
                downloaded = 0;
                status = 0;
                if (info != null) {
                    DownloadDBHelper.get().updateStatus(url, status);
                    DownloadDBHelper.get().updateProgress(url, downloaded, total);
                }
            } else if (trackingCleared) {
                status = 0;
            }
        } else {
            downloaded = completedSize(path, total);
            total = downloaded;
            status = 4;
            if (info != null) {
                persistCompleted(url, path, downloaded, info.downloadId);
            }
        }

        return new QuerySnapshot(url, path, status, calcProgress(downloaded, total), downloaded, total, null);
    }

    /**
     * Listeners are captured before listenerMap.remove, so the cancel event (6) still reaches the
     * registered listener. The DB record and the recorded file are both removed.
     */
    public synchronized void cancel(String url) {
        String id = key(url);
        Long downloadId = taskIdMap.remove(id);
        if (downloadId != null) {
            idToUrlMap.remove(downloadId);
            removeSystemTask(downloadId);
        }

        DownloadTask directTask = directTaskMap.remove(id);
        if (directTask != null) {
            directTask.cancel();
        }

        DownloadDBHelper.TaskInfo info = DownloadDBHelper.get().getTask(url);
        if (info != null) {
            DownloadDBHelper.get().delete(url);
            if (info.path != null) {
                try {
                    new File(info.path).delete();
                } catch (Exception ignored) {
                }
            }
        }
        notifyListener(url, 6, 0, 0, 0, null, "Canceled");
        listenerMap.remove(id);
        stopPollingIfIdle();
    }

    /**
     * Cancels first, then deletes any file that getDownloadedFilePath still finds; an empty path
     * counts as success.
     */
    public synchronized boolean delete(String url) {
        cancel(url);
        String path = getDownloadedFilePath(url);
        if (path == null || path.isEmpty()) {
            return true;
        }
        return new File(path).delete();
    }

    /**
     * Copies the keys before iterating. Only running tasks and in-memory tracking are cleared; DB
     * records and registered listeners stay.
     */
    public synchronized void deleteAll() {
        for (Long downloadId : new ArrayList<>(idToUrlMap.keySet())) {
            removeSystemTask(downloadId);
        }
        for (DownloadTask task : new ArrayList<>(directTaskMap.values())) {
            task.cancel();
        }
        directTaskMap.clear();
        idToUrlMap.clear();
        taskIdMap.clear();
        stopPollingIfIdle();
    }

    /**
     * Returns the absolute path only when the record's normalized path exists on disk, and an
     * empty string otherwise, never null.
     */
    public String getDownloadedFilePath(String url) {
        DownloadDBHelper.TaskInfo info = DownloadDBHelper.get().getTask(url);
        if (info != null && info.path != null) {
            File file = new File(normalizeDestinationPath(url, info.path));
            if (file.exists()) {
                return file.getAbsolutePath();
            }
        }
        return "";
    }

    /**
     * With no listener registered for the URL the event is dropped; the listener is resolved at
     * call time, not when the event runs.
     */
    private void notifyListener(String url, int status, int progress, long downloaded, long total, String path, String message) {
        DownloadListener listener = listenerMap.get(key(url));
        if (listener != null) {
            dispatchHandler.post(() -> listener.onStatus(url, status, progress, downloaded, total, path, message));
        }
    }

    /**
     * Resolves the listener by one URL while reporting another to it.
     */
    private void notifyListener(String trackingUrl, String returnUrl, int status, int progress, long downloaded, long total, String path, String message) {
        DownloadListener listener = listenerMap.get(key(trackingUrl));
        if (listener != null) {
            dispatchHandler.post(() -> listener.onStatus(returnUrl, status, progress, downloaded, total, path, message));
        }
    }

    private String key(String url) {
        return StringHelper.stringToMD5(url);
    }

    private void enqueueTask(String url, String path, long expectedTotal) {
        if (shouldUseDirectDownload(path)) {
            enqueueDirectTask(url, path, expectedTotal);
            return;
        }
        enqueueSystemTask(url, path, expectedTotal);
    }

    /**
     * Each direct task gets its own thread; its events are forwarded to the URL's listener through
     * notifyListener.
     */
    private void enqueueDirectTask(String url, String path, long expectedTotal) {
        String id = key(url);
        // Terminal statuses and paused (3) drop the map entry while it is still this task, so a later
        // download() can start a new task.
        DownloadTask[] self = new DownloadTask[1];
        DownloadTask task = new DownloadTask(url, path, expectedTotal, new DownloadListener() {
            @Override
            public void onStatus(String returnUrl, int status, int progress, long downloaded, long total, String savePath, String message) {
                if (status == 4
                        || status == 5
                        || status == 6
                        || status == 3) {
                    // The two-argument remove only removes the entry if it still maps to this
                    // task, so a newer task for the same URL is left in place.
                    directTaskMap.remove(id, self[0]);
                }
                notifyListener(returnUrl, status, progress, downloaded, total, savePath, message);
            }
        });
        // Set before the task is stored or started, so the callback always sees its own task.
        self[0] = task;
        directTaskMap.put(id, task);
        new Thread(task, "BambooDirectDownload-" + id).start();
        SDKLog.i(TAG, "Enqueued direct task: " + url + " -> " + path);
    }

    /**
     * On success the task is tracked, recorded as pending (1) with the size hint, and polled. On
     * failure it either falls back to a direct task or is recorded as failed (5).
     */
    private void enqueueSystemTask(String url, String path, long expectedTotal) {
        if (systemDownloadManager == null) {
            notifyListener(url, 5, 0, 0, 0, path, "System DownloadManager unavailable");
            return;
        }

        try {
            // The system download always starts from an empty file; partial bytes are not reused.
            deleteFileIfExists(path);
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(url));
            // Any network is allowed, and the download is hidden from the downloads UI and shown
            // with no notification.
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            request.setVisibleInDownloadsUi(false);
            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setDestinationUri(Uri.fromFile(new File(path)));
            long downloadId = systemDownloadManager.enqueue(request);
            String id = key(url);
            // Tracking is set up before polling starts, so the first poll already sees this id.
            taskIdMap.put(id, downloadId);
            idToUrlMap.put(downloadId, url);
            DownloadDBHelper.get().insertOrUpdate(url, path, 1, 0, Math.max(0, expectedTotal), null, downloadId);
            notifyListener(url, 1, 0, 0, 0, path, "Pending");
            startPolling();
            SDKLog.i(TAG, "Enqueued task: " + url + " -> " + path + ", id=" + downloadId);
        } catch (Exception e) {
            // Only app-private paths fall back, and only for the listed rejection messages or a
            // null message.
            if (shouldFallbackToDirectDownload(path, e)) {
                SDKLog.w(TAG, "System DownloadManager rejected private path, fallback to direct download: "
                        + path + ", reason=" + e.getMessage());
                enqueueDirectTask(url, path, expectedTotal);
                return;
            }
            SDKLog.e(TAG, "enqueue failed: " + e.getMessage());
            notifyListener(url, 5, 0, 0, 0, path, e.getMessage());
            DownloadDBHelper.get().insertOrUpdate(url, path, 5, 0, 0, null, 0);
        }
    }

    private void registerReceiverIfNeeded() {
        if (receiverRegistered) {
            return;
        }

        IntentFilter filter = new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives -1, which is ignored.
                long downloadId = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId < 0) {
                    return;
                }
                // After a process restart the maps are empty, so the id is looked up in the DB and
                // tracking is rebuilt from the record.
                String url = idToUrlMap.get(downloadId);
                if (url == null) {
                    DownloadDBHelper.TaskInfo info = DownloadDBHelper.get().getTaskByDownloadId(downloadId);
                    if (info != null) {
                        url = info.url;
                        String id = key(url);
                        taskIdMap.put(id, downloadId);
                        idToUrlMap.put(downloadId, url);
                    }
                }
                if (url != null) {
                    // The receiver runs on the main thread; the query is moved onto the dispatch
                    // thread so it is serialized with polling.
                    dispatchHandler.post(() -> handleTerminalByQuery(downloadId));
                }
            }
        };

        // The completion broadcast is sent by the separate download provider app, so the receiver
        // is registered as exported; that overload exists from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(downloadCompleteReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(downloadCompleteReceiver, filter);
        }
        receiverRegistered = true;
    }

    /**
     * Returns -1 when the service is missing, the id is unknown, or the query throws; -1 matches
     * none of the system status constants.
     */
    private int querySystemTaskRawStatus(long downloadId) {
        if (systemDownloadManager == null) {
            return -1;
        }

        android.app.DownloadManager.Query query = new android.app.DownloadManager.Query().setFilterById(downloadId);
        try (Cursor cursor = systemDownloadManager.query(query)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS));
            }
        } catch (Exception e) {
            SDKLog.e(TAG, "querySystemTaskRawStatus failed: " + e.getMessage());
        }
        return -1;
    }

    private ExistingSystemTask findExistingSystemTask(String url, String path) {
        if (systemDownloadManager == null) {
            return null;
        }

        android.app.DownloadManager.Query query = new android.app.DownloadManager.Query();
        // An unfiltered query scans every system download visible to the app and returns the first
        // match.
        try (Cursor cursor = systemDownloadManager.query(query)) {
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                long downloadId = cursor.getLong(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_ID));
                String remoteUrl = cursor.getString(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_URI));
                String localPath = localPathFromUri(cursor.getString(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_LOCAL_URI)));
                if (matchesExistingSystemTask(url, path, remoteUrl, localPath)) {
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS));
                    return new ExistingSystemTask(downloadId, status);
                }
            }
        } catch (Exception e) {
            SDKLog.e(TAG, "findExistingSystemTask failed: " + e.getMessage());
        }
        return null;
    }

    private boolean matchesExistingSystemTask(String url, String path, String remoteUrl, String localPath) {
        // A matching URL wins; otherwise both paths must be non-empty and equal, so two empty
        // paths never match.
        if (url != null && !url.isEmpty() && url.equals(remoteUrl)) {
            return true;
        }
        if (path != null && !path.isEmpty() && localPath != null && !localPath.isEmpty()) {
            return path.equals(localPath);
        }
        return false;
    }

    private void deleteFileIfExists(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        try {
            File file = new File(path);
            if (file.exists()) {
                boolean deleted = file.delete();
                SDKLog.i(TAG, "Deleted old file before re-enqueue: " + path + ", success=" + deleted);
            }
        } catch (Exception e) {
            SDKLog.e(TAG, "deleteFileIfExists failed: " + e.getMessage());
        }
    }

    private void clearStaleFileIfExists(String url, String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        try {
            File file = new File(path);
            // Directories are left alone; only a regular file is deleted.
            if (!file.exists() || file.isDirectory()) {
                return;
            }
            SDKLog.i(TAG, "No DB state for task, delete stale file before restart: "
                    + url + " -> " + path + ", size=" + file.length());
            file.delete();
        } catch (Exception e) {
            SDKLog.e(TAG, "clearStaleFileIfExists failed: " + e.getMessage());
        }
    }

    private boolean shouldUseDirectDownload(String path) {
        return isAppPrivatePath(path);
    }

    /**
     * Any "/Android/data/" or "/Android/obb/" segment counts, whatever the package; prefixes of
     * the app's internal files dir, external files dir and its parent count too. Example:
     * "/storage/emulated/0/Android/data/x/files/a.zip" is private, while
     * "/storage/emulated/0/Download/a.zip" is not unless it sits under one of those dirs.
     */
    private boolean isAppPrivatePath(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }

        String normalizedPath = path.replace('\\', '/');
        if (normalizedPath.contains("/Android/data/") || normalizedPath.contains("/Android/obb/")) {
            return true;
        }

        String packageName = appContext.getPackageName();
        if (normalizedPath.contains("/Android/data/" + packageName + "/")
                || normalizedPath.endsWith("/Android/data/" + packageName)
                || normalizedPath.contains("/Android/obb/" + packageName + "/")
                || normalizedPath.endsWith("/Android/obb/" + packageName)) {
            return true;
        }

        File filesDir = appContext.getFilesDir();
        if (filesDir != null && path.startsWith(filesDir.getAbsolutePath())) {
            return true;
        }

        File externalFilesDir = appContext.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            if (path.startsWith(externalFilesDir.getAbsolutePath())) {
                return true;
            }
            File appDataDir = externalFilesDir.getParentFile();
            return appDataDir != null && path.startsWith(appDataDir.getAbsolutePath());
        }
        return false;
    }

    private boolean shouldFallbackToDirectDownload(String path, Exception e) {
        if (!isAppPrivatePath(path)) {
            return false;
        }
        String message = e != null ? e.getMessage() : null;
        // A null message also triggers the fallback.
        return message == null
                || message.contains("Inserting private file")
                || message.contains("not allowed")
                || message.contains("MediaProvider");
    }

    private void removeSystemTask(long downloadId) {
        if (systemDownloadManager == null) {
            return;
        }
        try {
            systemDownloadManager.remove(downloadId);
        } catch (Exception e) {
            SDKLog.e(TAG, "remove task failed: " + e.getMessage());
        }
    }

    private void startPolling() {
        // Removing before posting keeps a single poll chain; the first poll runs immediately.
        dispatchHandler.removeCallbacks(progressPoller);
        dispatchHandler.post(progressPoller);
    }

    private void stopPollingIfIdle() {
        // Direct tasks are not polled, so only tracked system ids keep the poll alive.
        if (idToUrlMap.isEmpty()) {
            dispatchHandler.removeCallbacks(progressPoller);
        }
    }

    private void pollProgress() {
        if (idToUrlMap.isEmpty()) {
            return;
        }

        // Iterates over a copy because queryAndDispatch removes terminal ids from the map.
        for (Long downloadId : new ArrayList<>(idToUrlMap.keySet())) {
            queryAndDispatch(downloadId);
        }

        if (!idToUrlMap.isEmpty()) {
            // Reschedules every 500 ms while any system task is tracked.
            dispatchHandler.postDelayed(progressPoller, 500);
        }
    }

    private void handleTerminalByQuery(long downloadId) {
        queryAndDispatch(downloadId);
        stopPollingIfIdle();
    }

    /**
     * Shares the instance monitor with the public API, so a poll never interleaves with download
     * or cancel. Returns true only after the DB has been updated and the listener notified.
     */
    private synchronized boolean queryAndDispatch(long downloadId) {
        if (systemDownloadManager == null) {
            return false;
        }

        String url = idToUrlMap.get(downloadId);
        if (url == null) {
            return false;
        }

        android.app.DownloadManager.Query query = new android.app.DownloadManager.Query().setFilterById(downloadId);
        try (Cursor cursor = systemDownloadManager.query(query)) {
            // The system service no longer knows the id, so tracking is dropped without notifying
            // the listener.
            if (cursor == null || !cursor.moveToFirst()) {
                clearTrackedTask(url, downloadId);
                return false;
            }

            int rawStatus = cursor.getInt(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS));
            long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            int reason = cursor.getInt(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_REASON));
            String localPath = localPathFromUri(cursor.getString(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_LOCAL_URI)));

            DownloadDBHelper.TaskInfo info = DownloadDBHelper.get().getTask(url);
            String path = info != null ? info.path : null;
            if (path == null || path.isEmpty()) {
                path = localPath;
            }

            int status = mapStatus(rawStatus);
            long recordTotal = info != null ? info.total : 0;
            // The system total, or the recorded total when the system's is not positive. Example:
            // system total -1 and recorded total 1000 give 1000, so 1000 downloaded bytes mark the
            // task completed.
            long checkTotal = choosePositive(total, recordTotal);
            if (status != 4 && isExpectedSizeReached(downloaded, checkTotal)) {
                status = 4;
            } else {
                // Only the size-based completion uses the recorded total; otherwise report the system's total
                checkTotal = total;
            }

            long reportedTotal = checkTotal;
            // For completion the file size on disk wins. If the file is missing and more bytes
            // were counted than expected, or the total is unknown, the total is raised to the
            // downloaded count.
            if (status == 4) {
                long fileSize = DownloadFileValidator.getFileSize(path);
                if (fileSize > 0) {
                    downloaded = fileSize;
                    reportedTotal = fileSize;
                } else if (downloaded > 0 && (checkTotal <= 0 || downloaded > checkTotal)) {
                    reportedTotal = downloaded;
                }
            }
            int progress = calcProgress(downloaded, reportedTotal);

            // A recorded id is kept in preference to the one being queried.
            DownloadDBHelper.get().insertOrUpdate(url, path, status, downloaded, reportedTotal, null, info != null ? info.downloadId : downloadId);
            // The system's non-zero reason code is passed to the listener as the message.
            notifyListener(url, status, progress, downloaded, reportedTotal, path, reason != 0 ? String.valueOf(reason) : null);

            // Terminal states untrack the URL and drop its listener; paused (3) keeps polling.
            if (isTerminal(status)) {
                idToUrlMap.remove(downloadId);
                taskIdMap.remove(key(url));
                listenerMap.remove(key(url));
            }
            return true;
        } catch (Exception e) {
            SDKLog.e(TAG, "query failed: " + e.getMessage());
            return false;
        }
    }

    private QuerySnapshot querySystemSnapshot(String url, long downloadId, String destPath, long expectedTotal, String expectedMd5) {
        return querySystemSnapshot(url, downloadId, destPath, expectedTotal, expectedMd5, true);
    }

    /**
     * Converts the system row to SDK status, validates completion against the file, writes the
     * result to the DB and returns it; null means the service is missing, the row is gone or the
     * query failed. A non-empty destPath overrides the system's local path.
     */
    private QuerySnapshot querySystemSnapshot(String url, long downloadId, String destPath, long expectedTotal, String expectedMd5, boolean inspectFile) {
        if (systemDownloadManager == null) {
            return null;
        }

        android.app.DownloadManager.Query query = new android.app.DownloadManager.Query().setFilterById(downloadId);
        try (Cursor cursor = systemDownloadManager.query(query)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            int rawStatus = cursor.getInt(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS));
            long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            String path = localPathFromUri(cursor.getString(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_LOCAL_URI)));
            if (destPath != null && !destPath.isEmpty()) {
                path = destPath;
            }

            int status = mapStatus(rawStatus);
            total = choosePositive(total, expectedTotal);
            long fileSize = DownloadFileValidator.getFileSize(path);
            // Takes the larger of the counted bytes and the file size on disk, so a file written
            // past the counter still counts.
            long largest = Math.max(downloaded, fileSize);
            if (!inspectFile && status != 4 && isExpectedSizeReached(largest, total)) {
                total = Math.max(total, largest);
                downloaded = largest;
                status = 4;
            }
            if (status == 4) {
                long usableCompletedSize = inspectFile ? getUsableCompletedFileSize(path, expectedTotal, expectedMd5) : 0;
                // In inspect mode the validated file size becomes both downloaded and total.
                if (inspectFile && usableCompletedSize > 0) {
                    downloaded = usableCompletedSize;
                    total = usableCompletedSize;
                } else if (inspectFile && isFileCompleted(path, total, expectedMd5)) {
                    downloaded = completedSize(path, total);
                    total = downloaded;
                } else if (inspectFile) {
                    // Invalid but full-size: the file is deleted and the status reset to 0.
                    // Partial: paused (3) if bytes remain, otherwise 0. Example: fileSize 400 and
                    // total 1000 give downloaded 400 and status 3.
                    if (fileSize > 0 && (total <= 0 || fileSize >= total)) {
                        deleteFileIfExists(path);
                        downloaded = 0;
                        status = 0;
                    } else {
                        downloaded = total > 0 ? Math.min(fileSize, total) : fileSize;
                        status = downloaded > 0 ? 3 : 0;
                    }
                } else {
                    // Fast mode takes the file size when the file exists and never lets the total
                    // fall below the downloaded count.
                    downloaded = fileSize > 0 ? fileSize : downloaded;
                    total = Math.max(total, downloaded);
                }
            }

            DownloadDBHelper.TaskInfo info = DownloadDBHelper.get().getTask(url);
            long recordedDownloadId = info != null ? info.downloadId : downloadId;
            DownloadDBHelper.get().insertOrUpdate(url, path, status, downloaded, total, null, recordedDownloadId);
            return new QuerySnapshot(url, path, status, calcProgress(downloaded, total), downloaded, total, null);
        } catch (Exception e) {
            SDKLog.e(TAG, "query snapshot failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * The record's id is cleared only if it still equals this id, so a newer enqueue for the URL
     * stays linked.
     */
    private void clearTrackedTask(String url, long downloadId) {
        idToUrlMap.remove(downloadId);
        taskIdMap.remove(key(url));
        DownloadDBHelper.TaskInfo info = DownloadDBHelper.get().getTask(url);
        if (info != null && info.downloadId == downloadId) {
            DownloadDBHelper.get().updateDownloadId(url, 0);
        }
    }

    /**
     * Examples: (700, 500) gives 700, (0, 500) gives 500, and (0, -1) gives 0.
     */
    private long choosePositive(long primary, long fallback) {
        return primary > 0 ? primary : Math.max(0, fallback);
    }

    /**
     * Examples: (800, 1000) gives 1000 and (-1, 0) gives 0.
     */
    private long maxPositive(long first, long second) {
        return Math.max(Math.max(0, first), Math.max(0, second));
    }

    /**
     * Size-only completion check: the file size is returned when it reaches a known total, or when
     * the total is unknown and the record is completed; 0 means not complete.
     */
    private long getExpectedSizeCompletedFileSize(long fileSize, long total, int status) {
        if (fileSize <= 0) {
            return 0;
        }
        if (isExpectedSizeReached(fileSize, total)) {
            return fileSize;
        }
        if (total <= 0 && status == 4) {
            return fileSize;
        }
        return 0;
    }

    /**
     * Only records marked completed qualify, and the larger of the recorded and expected totals is
     * used as the size floor.
     */
    private long getUsableCompletedRecordSize(DownloadDBHelper.TaskInfo info, String path, long expectedTotal, String expectedMd5) {
        if (info == null || info.status != 4) {
            return 0;
        }
        return getUsableCompletedFileSize(path, maxPositive(info.total, expectedTotal), expectedMd5);
    }

    /**
     * Returns the file size if it is non-empty, at least the known total, and passes the
     * validator, and 0 otherwise. The validator receives the actual file size as its expected
     * total when a hash is given, and 0 otherwise.
     */
    private long getUsableCompletedFileSize(String path, long total, String expectedMd5) {
        long fileSize = DownloadFileValidator.getFileSize(path);
        if (fileSize <= 0) {
            return 0;
        }
        if (total > 0 && fileSize < total) {
            return 0;
        }
        if (!isFileCompleted(path, hasExpectedHash(expectedMd5) ? fileSize : 0, expectedMd5)) {
            return 0;
        }
        return fileSize;
    }

    private boolean hasExpectedHash(String expectedMd5) {
        return expectedMd5 != null && !expectedMd5.trim().isEmpty();
    }

    private long completedSize(String path, long expectedTotal) {
        long fileSize = DownloadFileValidator.getFileSize(path);
        // Falls back to the expected total, clamped at 0, when the file is missing or empty.
        return fileSize > 0 ? fileSize : Math.max(0, expectedTotal);
    }

    private void persistCompleted(String url, String path, long downloaded, long downloadId) {
        // Stores the clamped size as both downloaded and total, so progress reads 100 for a
        // non-zero size.
        long size = Math.max(0, downloaded);
        DownloadDBHelper.get().insertOrUpdate(url, path, 4, size, size, null, downloadId);
    }

    /**
     * Integer division truncates and the result is clamped. Examples: 333/1000 gives 33, 1200/1000
     * gives 100, and a total of 0 gives 0.
     */
    private int calcProgress(long downloaded, long total) {
        if (total <= 0) {
            return 0;
        }
        return (int) Math.max(0, Math.min(100, downloaded * 100 / total));
    }

    private boolean isFileCompleted(String path, long expectedTotal, String expectedMd5) {
        return DownloadFileValidator.isCompletedFileValid(path, expectedTotal, expectedMd5);
    }

    private String localPathFromUri(String localUri) {
        if (localUri == null || localUri.isEmpty()) {
            return "";
        }
        if (localUri.startsWith("file://")) {
            return Uri.parse(localUri).getPath();
        }
        return localUri;
    }

    /**
     * A path without a parent counts as ready; otherwise the directory must exist or be created.
     */
    private boolean ensureParentDirectory(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File parent = new File(path).getParentFile();
        return parent == null || parent.exists() || parent.mkdirs();
    }

    /**
     * Absolute paths are used as given. A relative name, or the URL's file name when the path is
     * empty, goes under the downloads directory. Example: "a/b.bin" becomes <downloads
     * dir>/a/b.bin.
     */
    private String resolvePath(String url, String path) {
        if (path != null && path.startsWith("/")) {
            return new File(path).getAbsolutePath();
        }

        String fileName = path == null || path.isEmpty() ? fileNameFromUrl(url) : path;
        File dir = getUnityReadableDir();
        return new File(dir, fileName).getAbsolutePath();
    }

    /**
     * A trailing separator or an existing directory gets the URL's file name appended; a null or
     * empty path is returned as is.
     */
    private String normalizeDestinationPath(String url, String path) {
        if (path == null || path.isEmpty()) {
            return path;
        }
        if (path.endsWith("/") || path.endsWith(File.separator)) {
            return new File(path, fileNameFromUrl(url)).getAbsolutePath();
        }
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            return new File(file, fileNameFromUrl(url)).getAbsolutePath();
        }
        return path;
    }

    private String fileNameFromUrl(String url) {
        String value = url;
        int query = value.indexOf('?');
        if (query >= 0) {
            value = value.substring(0, query);
        }
        int slash = value.lastIndexOf('/');
        if (slash >= 0) {
            value = value.substring(slash + 1);
        }
        if (value.isEmpty()) {
            return key(url) + ".dat";
        }
        String decoded;
        try {
            decoded = URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            decoded = value;
        }
        int separator = Math.max(decoded.lastIndexOf('/'), decoded.lastIndexOf('\\'));
        if (separator >= 0) {
            decoded = decoded.substring(separator + 1);
        }
        if (decoded.isEmpty() || ".".equals(decoded) || "..".equals(decoded)) {
            return key(url) + ".dat";
        }
        return decoded;
    }

    /**
     * Uses the external files dir if available, else internal storage, plus the standard downloads
     * subfolder, which is created if missing.
     */
    private File getUnityReadableDir() {
        Context context = Common.get().getContext();
        File externalDir = context.getExternalFilesDir(null);
        File baseDir = externalDir != null ? externalDir : context.getFilesDir();
        File downloadsDir = new File(baseDir, Environment.DIRECTORY_DOWNLOADS);
        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs();
        }
        return downloadsDir;
    }

    /**
     * An empty URL cannot supply a file name, so the caller's path is returned, or "" when it is
     * null.
     */
    private String resolveQueryPath(String url, String destPath) {
        if (url == null || url.isEmpty()) {
            return destPath == null ? "" : destPath;
        }
        return resolvePath(url, destPath);
    }

    /**
     * A total of 0 or less is never reached, so an unknown size never marks a download complete.
     */
    private boolean isExpectedSizeReached(long downloaded, long expectedTotal) {
        return expectedTotal > 0 && downloaded >= expectedTotal;
    }

    private boolean isTerminal(int status) {
        return status == 4
                || status == 5
                || status == 6;
    }

    // SDK status codes: 0 unknown, 1 pending, 2 running, 3 paused, 4 completed, 5 failed, 6 canceled
    private int mapStatus(int systemStatus) {
        // Any other value, including -1 from a failed raw-status query, maps to 0.
        switch (systemStatus) {
            case android.app.DownloadManager.STATUS_PENDING:
                return 1;
            case android.app.DownloadManager.STATUS_RUNNING:
                return 2;
            case android.app.DownloadManager.STATUS_PAUSED:
                return 3;
            case android.app.DownloadManager.STATUS_SUCCESSFUL:
                return 4;
            case android.app.DownloadManager.STATUS_FAILED:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * One match found by findExistingSystemTask: the system id and its raw system status, which is
     * used only for logging.
     */
    private static final class ExistingSystemTask {
        final long id;
        final int status;

        ExistingSystemTask(long id, int status) {
            this.id = id;
            this.status = status;
        }
    }
}
