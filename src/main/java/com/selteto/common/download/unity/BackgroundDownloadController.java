/*
 * Runs a batch download through DownloadBatchBridge and reports it to an event sink, keeping one
 * current session at a time and restoring it when the app returns to the foreground. start
 * pre-queries the bridge and either reports a batch that is already complete or opens a session in
 * startOrRebind. startOrRebind bumps sessionId, replaces the notifier and starts a bridge whose
 * callbacks drop anything from a superseded session. Session flags, the remembered task array, the
 * last emitted event and the current notifier are guarded by sessionLock, while bridge queries and
 * sink calls run outside it. With restoreOnResume on, a lifecycle callback marks a backgrounded
 * session, and maybeRestore re-queries progress, merges it through ProgressAccumulator and
 * restarts only unfinished tasks. Terminal-state checks run on one daemon thread and are
 * deduplicated per session.
 */
package com.selteto.common.download.unity;

import android.app.Activity;

import com.selteto.common.ActivityLifecycleCallback;
import com.selteto.common.ActivityManager;
import com.selteto.common.Common;
import com.selteto.common.util.log.SDKLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundDownloadController {

    /**
     * Builder-style settings read once per session; every setter returns this so calls can be
     * chained, and the defaults below apply when the controller is given null options.
     */
    public static class Options {
        /**
         * When null, or when the factory returns a null operator, sessions run without any
         * notifier.
         */
        private BackgroundDownloadNotificationFactory notificationFactory;
        /**
         * Off by default, which means the lifecycle callback is never registered and background
         * errors are reported at once instead of being deferred.
         */
        private boolean restoreOnResume = false;
        /**
         * This value, maxConcurrentDownloads and enableDetail are handed unchanged to the
         * DownloadBatchBridge constructor in startOrRebind.
         */
        private long minProgressIntervalMs = 500L;
        private int maxConcurrentDownloads = 5;
        private boolean enableDetail = true;

        public BackgroundDownloadNotificationFactory getNotificationFactory() {
            return notificationFactory;
        }

        public Options setNotificationFactory(BackgroundDownloadNotificationFactory notificationFactory) {
            this.notificationFactory = notificationFactory;
            return this;
        }

        public boolean isRestoreOnResume() {
            return restoreOnResume;
        }

        public Options setRestoreOnResume(boolean restoreOnResume) {
            this.restoreOnResume = restoreOnResume;
            return this;
        }

        public long getMinProgressIntervalMs() {
            return minProgressIntervalMs;
        }

        public Options setMinProgressIntervalMs(long minProgressIntervalMs) {
            this.minProgressIntervalMs = minProgressIntervalMs;
            return this;
        }

        public int getMaxConcurrentDownloads() {
            return maxConcurrentDownloads;
        }

        public Options setMaxConcurrentDownloads(int maxConcurrentDownloads) {
            this.maxConcurrentDownloads = maxConcurrentDownloads;
            return this;
        }

        public boolean isEnableDetail() {
            return enableDetail;
        }

        public Options setEnableDetail(boolean enableDetail) {
            this.enableDetail = enableDetail;
            return this;
        }
    }

    private static final String TAG = "BgDownloadController";
    /**
     * Kinds of the last emitted event, kept so dispatchLatestIfPresent can replay it through the
     * matching sink method.
     */
    private static final int EVENT_NONE = 0;
    private static final int EVENT_PROGRESS = 1;
    private static final int EVENT_ERROR = 2;
    private static final int EVENT_COMPLETED = 3;

    private final BackgroundDownloadEventSink eventSink;
    private final Options options;
    /**
     * Guards every mutable field below, and the lifecycle callback, the bridge callbacks and the
     * executor thread all take it.
     */
    private final Object sessionLock = new Object();

    private boolean lifecycleRegistered = false;
    /**
     * True while a session's bridge callbacks are accepted; isCurrentSession requires it together
     * with a matching session id.
     */
    private boolean inFlight = false;
    /**
     * Set when the app is backgrounded or a background error is deferred, and consumed by
     * maybeRestore so one resume triggers at most one restore.
     */
    private boolean resumePending = false;
    /**
     * Marks a session whose bridge failed while backgrounded; inFlight is false then, but the
     * session can still be restored.
     */
    private boolean interruptedPending = false;
    /**
     * Full task array of the session, including on a restore where only a subset is restarted, so
     * later queries cover every task; cleared by clearSessionInternal.
     */
    private String lastTaskArrayJson;
    /**
     * Not cleared with the session, so the final completed or error event can still be replayed
     * after the session ends.
     */
    private String lastEventJson;
    private int lastEventType = EVENT_NONE;
    /**
     * Increased by one on each startOrRebind and never reset; callbacks capture the value they
     * were created with and compare it to reject stale work.
     */
    private int sessionId = 0;
    /**
     * Together with the id below, lets scheduleTerminalStateDispatch skip queuing a second check
     * for a session whose check is still pending.
     */
    private boolean terminalStateCheckRunning = false;
    private int terminalStateCheckSessionId = 0;
    /**
     * A single thread runs terminal checks one after another, and marking it daemon stops it from
     * keeping the process alive.
     */
    private final ExecutorService terminalStateExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BambooBgDownloadTerminalCheck");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Notifier of the current session; it is swapped out under the lock and cancelled or finished
     * outside it.
     */
    private BackgroundDownloadNotifier currentNotifier;

    private final ActivityLifecycleCallback lifecycleCallback = new ActivityLifecycleCallback() {
        // Runs on every activity stop, and flags a resume only when the whole app has left the
        // foreground with a live or interrupted session that has a remembered task array.
        @Override
        public void onActivityStopped(Activity activity) {
            synchronized (sessionLock) {
                if (!options.restoreOnResume || (!inFlight && !interruptedPending) || lastTaskArrayJson == null) {
                    return;
                }
                if (!ActivityManager.isForeground()) {
                    resumePending = true;
                    SDKLog.i(TAG, "download moved to background, mark resume pending");
                }
            }
        }

        // Each resume attempts a restore, and maybeRestore itself returns early unless a resume
        // was flagged.
        @Override
        public void onActivityResumed(Activity activity) {
            maybeRestore(activity);
        }
    };

    public BackgroundDownloadController(BackgroundDownloadEventSink eventSink) {
        this(eventSink, new Options());
    }

    public BackgroundDownloadController(BackgroundDownloadEventSink eventSink, Options options) {
        this.eventSink = eventSink;
        // A null options argument falls back to the defaults, so options is never null afterwards.
        this.options = options != null ? options : new Options();
    }

    /**
     * Does nothing on a null activity or an empty task array. A batch the bridge already reports
     * as completed is answered with onCompleted without starting any download.
     */
    public void start(Activity activity, String taskArrayJson) {
        if (activity == null || taskArrayJson == null || taskArrayJson.isEmpty()) {
            return;
        }
        if (dispatchCompletedIfAlreadyDone(taskArrayJson)) {
            return;
        }
        startOrRebind(activity, taskArrayJson);
    }

    /**
     * Plain query through the bridge, with no effect on session state.
     */
    public String query(String taskArrayJson) {
        return DownloadBatchBridge.Companion.queryDownload(taskArrayJson);
    }

    private String queryForRestore(String taskArrayJson) {
        return DownloadBatchBridge.Companion.queryDownloadForRestore(taskArrayJson);
    }

    private String queryProgressForRestore(String taskArrayJson) {
        return DownloadBatchBridge.Companion.queryDownloadForRestoreProgress(taskArrayJson);
    }

    /**
     * Returns true only when the restore query says completed; a missing status counts as error,
     * and any query or parse failure returns false so that start goes on to download.
     */
    private boolean dispatchCompletedIfAlreadyDone(String taskArrayJson) {
        try {
            String result = queryForRestore(taskArrayJson);
            JSONObject object = new JSONObject(result);
            if (object.optInt("status", DownloadBatchBridge.STATUS_ERROR) != DownloadBatchBridge.STATUS_COMPLETED) {
                return false;
            }
            SDKLog.i(TAG, "start skipped because task array is already completed");
            // The completed form of the clear is used here, so any existing notifier is finished
            // rather than cancelled.
            clearSessionInternal();
            emitCompleted(result);
            return true;
        } catch (Exception e) {
            SDKLog.w(TAG, "start pre-query failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Ends the session as not completed, so the notifier is cancelled; the cached last event is
     * kept.
     */
    public void clearSession() {
        clearSessionInternal(false);
    }

    /**
     * False while a session waits for restore after a background failure, because
     * markInterruptedPending clears inFlight.
     */
    public boolean hasActiveSession() {
        synchronized (sessionLock) {
            return inFlight;
        }
    }

    /**
     * Replays the last emitted event to the sink. Fields are copied under the lock and the sink is
     * called outside it, so a slow sink never holds sessionLock.
     */
    public void dispatchLatestIfPresent() {
        String latestEventJson;
        int latestEventType;
        String latestTaskArrayJson;
        int latestSessionId;
        synchronized (sessionLock) {
            latestEventJson = lastEventJson;
            latestEventType = lastEventType;
            latestTaskArrayJson = lastTaskArrayJson;
            latestSessionId = sessionId;
        }
        if (latestEventJson == null || latestEventJson.isEmpty()) {
            return;
        }
        // For progress, a fresh snapshot from the bridge is preferred over the cached JSON, and a
        // background check then looks for a completion or error that may have happened since.
        if (latestEventType == EVENT_PROGRESS) {
            if (!dispatchProgressSnapshotIfPresent(latestTaskArrayJson)) {
                eventSink.onProgress(latestEventJson);
            }
            scheduleTerminalStateDispatch(latestTaskArrayJson, latestSessionId);
        } else if (latestEventType == EVENT_COMPLETED) {
            eventSink.onCompleted(latestEventJson);
        } else if (latestEventType == EVENT_ERROR) {
            eventSink.onError(latestEventJson);
        }
    }

    /**
     * Returns true when it emitted something, either merged progress or a size-based completion,
     * and false on an empty array, an error status, no usable items or a failed query, which
     * leaves the caller to replay the cached event.
     */
    private boolean dispatchProgressSnapshotIfPresent(String taskArrayJson) {
        if (taskArrayJson == null || taskArrayJson.isEmpty()) {
            return false;
        }
        try {
            String snapshotJson = queryProgressForRestore(taskArrayJson);
            JSONObject object = new JSONObject(snapshotJson);
            if (object.optInt("status", DownloadBatchBridge.STATUS_ERROR) == DownloadBatchBridge.STATUS_ERROR) {
                return false;
            }
            ProgressAccumulator accumulator = ProgressAccumulator.fromQueryObject(object);
            if (accumulator == null) {
                return false;
            }
            // Returns true even when emitSizeCompletedIfNeeded skips a duplicate completion, so
            // the caller does not replay stale progress.
            if (accumulator.isFullyDownloaded()) {
                emitSizeCompletedIfNeeded();
                return true;
            }
            emitProgress(accumulator.toProgressJson());
            return true;
        } catch (Exception e) {
            SDKLog.w(TAG, "latest progress query failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * A session id of -1 turns off the stale-session check in the overload below.
     */
    private boolean dispatchTerminalStateIfPresent(String taskArrayJson) {
        return dispatchTerminalStateIfPresent(taskArrayJson, -1);
    }

    /**
     * Returns true only when it reported a terminal state. For any other status it emits merged
     * progress when there is some and returns false.
     */
    private boolean dispatchTerminalStateIfPresent(String taskArrayJson, int expectedSessionId) {
        if (taskArrayJson == null || taskArrayJson.isEmpty()) {
            return false;
        }
        try {
            // The query runs before the session check, so a session that ended while the query was
            // running is still caught.
            String result = queryForRestore(taskArrayJson);
            JSONObject object = new JSONObject(result);
            int status = object.optInt("status", DownloadBatchBridge.STATUS_ERROR);
            // A positive session id means the result is dropped once that session is no longer current
            if (expectedSessionId > 0 && !isCurrentSession(expectedSessionId)) {
                return false;
            }
            // Error ends the session with its notifier cancelled, while completed below ends it
            // with the notifier finished.
            if (status == DownloadBatchBridge.STATUS_ERROR) {
                clearSessionInternal(false);
                emitError(result);
                return true;
            }
            if (status == DownloadBatchBridge.STATUS_COMPLETED) {
                SDKLog.i(TAG, "latest progress reconciled to completed before dispatch");
                clearSessionInternal();
                emitCompleted(result);
                return true;
            }
            ProgressAccumulator accumulator = ProgressAccumulator.fromQueryObject(object);
            if (accumulator != null) {
                String mergedProgressJson = accumulator.toProgressJson();
                if (mergedProgressJson != null && !mergedProgressJson.isEmpty()) {
                    emitProgress(mergedProgressJson);
                }
            }
            return false;
        } catch (Exception e) {
            SDKLog.w(TAG, "latest dispatch query failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Queues a terminal-state query for one session on the background thread. A repeat request for
     * a positive session id whose check is still pending is dropped, while ids of zero or below
     * are always queued.
     */
    private void scheduleTerminalStateDispatch(String taskArrayJson, int expectedSessionId) {
        if (taskArrayJson == null || taskArrayJson.isEmpty()) {
            return;
        }
        synchronized (sessionLock) {
            if (expectedSessionId > 0
                    && terminalStateCheckRunning
                    && terminalStateCheckSessionId == expectedSessionId) {
                return;
            }
            // A newer session overwrites the tracked id, so the finally block of an older check
            // leaves this flag alone. For example, after checks for sessions 3 and then 4, check 3
            // finishing sees id 4 and the flag stays true until check 4 ends.
            terminalStateCheckRunning = true;
            terminalStateCheckSessionId = expectedSessionId;
        }
        terminalStateExecutor.execute(() -> {
            try {
                dispatchTerminalStateIfPresent(taskArrayJson, expectedSessionId);
            } finally {
                synchronized (sessionLock) {
                    if (terminalStateCheckSessionId == expectedSessionId) {
                        terminalStateCheckRunning = false;
                    }
                }
            }
        });
    }

    /**
     * Registers the lifecycle callback at most once per controller, and only when restoreOnResume
     * is on.
     */
    private void registerLifecycleIfNeeded() {
        if (!options.restoreOnResume) {
            return;
        }
        synchronized (sessionLock) {
            if (lifecycleRegistered) {
                return;
            }
            Common.get().registerLifecycleCallback(lifecycleCallback);
            lifecycleRegistered = true;
        }
    }

    /**
     * Restores a session on foreground return. It re-queries progress, merges it with the last
     * cached progress, and then reports completion, reports an error or restarts only the tasks
     * that are not finished.
     */
    private void maybeRestore(Activity activity) {
        String snapshotTaskArrayJson;
        String snapshotEventJson;
        int snapshotSessionId;
        boolean interruptedDetected;
        synchronized (sessionLock) {
            // Leaves without doing anything unless a resume was flagged and there is a live or
            // interrupted session with a remembered task array; the flag is cleared at once so a
            // second resume does not repeat the restore.
            if (!options.restoreOnResume || !resumePending || (!inFlight && !interruptedPending) || lastTaskArrayJson == null || lastTaskArrayJson.isEmpty()) {
                return;
            }
            resumePending = false;
            snapshotTaskArrayJson = lastTaskArrayJson;
            // Only a cached progress event is merged, since a cached error or completion has no
            // byte counts to contribute.
            snapshotEventJson = lastEventType == EVENT_PROGRESS ? lastEventJson : null;
            interruptedDetected = interruptedPending;
            snapshotSessionId = sessionId;
        }
        SDKLog.i(TAG, "resume progress query start");
        ProgressAccumulator accumulator;
        String unfinishedTaskArrayJson;
        try {
            String progressResult = queryProgressForRestore(snapshotTaskArrayJson);
            JSONObject progressObject = new JSONObject(progressResult);
            int status = progressObject.optInt("status", DownloadBatchBridge.STATUS_ERROR);
            SDKLog.i(TAG, "resume progress query result status=" + status
                    + ", detail=" + summarizeTaskArray(progressObject.optJSONArray("taskArray")));
            if (status == DownloadBatchBridge.STATUS_ERROR) {
                clearSessionInternal(false);
                emitError(progressResult);
                return;
            }
            accumulator = ProgressAccumulator.fromQueryObject(progressObject);
            // Computed before the cached event is merged, so the completion decision rests on the
            // bridge's answer alone.
            boolean fullyDownloaded = accumulator != null && accumulator.isFullyDownloaded();
            // Merging keeps each task's larger downloaded count, so progress reported earlier in
            // this session does not go backward in the emitted JSON.
            if (accumulator != null && snapshotEventJson != null && !snapshotEventJson.isEmpty()) {
                accumulator.mergeProgressJson(snapshotEventJson);
            }
            unfinishedTaskArrayJson = buildUnfinishedTaskArray(progressObject);
            if (unfinishedTaskArrayJson == null || fullyDownloaded) {
                SDKLog.i(TAG, "resume progress is fully downloaded, wait async validation");
                // The interrupted session is marked in flight again, only if no newer session
                // started, so the terminal check scheduled below passes its isCurrentSession test.
                if (interruptedDetected) {
                    synchronized (sessionLock) {
                        if (sessionId == snapshotSessionId && !inFlight && lastTaskArrayJson != null) {
                            inFlight = true;
                            interruptedPending = false;
                        }
                    }
                }
                emitSizeCompletedIfNeeded();
                scheduleTerminalStateDispatch(snapshotTaskArrayJson, snapshotSessionId);
                return;
            }
            if (accumulator != null) {
                progressResult = accumulator.toProgressJson();
            }
            if (progressResult != null && !progressResult.isEmpty()) {
                emitProgress(progressResult);
            }
            if (interruptedDetected) {
                SDKLog.i(TAG, "background interruption detected, try restart unfinished tasks");
            }
            SDKLog.i(TAG, "resume restart taskArray=" + summarizeTaskArray(new JSONArray(unfinishedTaskArrayJson)));
        } catch (Exception e) {
            SDKLog.w(TAG, "resume query failed: " + e.getMessage());
            synchronized (sessionLock) {
                interruptedPending = false;
            }
            // The message is a fixed prefix followed by the exception text. The error is sent
            // before the session is cleared, so the notifier is cancelled after the sink hears
            // about it.
            emitError(buildRestoreError("恢复下载状态失败：" + e.getMessage()));
            clearSessionInternal(false);
            return;
        }
        // Restart only the unfinished tasks but keep the full task array for later queries
        startOrRebind(activity, unfinishedTaskArrayJson, snapshotTaskArrayJson, accumulator);
    }

    /**
     * Returns the items still needing work as a JSON array string, or null when there are none.
     * For example, items with TaskStatus 4, 100 of 100 bytes, and 50 of 100 bytes leave only the
     * third.
     */
    private String buildUnfinishedTaskArray(JSONObject snapshotObject) throws JSONException {
        JSONArray taskArray = snapshotObject.optJSONArray("taskArray");
        if (taskArray == null || taskArray.length() == 0) {
            return null;
        }
        JSONArray unfinished = new JSONArray();
        for (int i = 0; i < taskArray.length(); i++) {
            JSONObject item = taskArray.optJSONObject(i);
            if (item == null) {
                continue;
            }
            int taskStatus = item.optInt("TaskStatus", 0);
            if (taskStatus == 4 || isItemFullyDownloaded(item)) {
                continue;
            }
            unfinished.put(item);
        }
        if (unfinished.length() == 0) {
            return null;
        }
        SDKLog.i(TAG, "restore unfinished count=" + unfinished.length());
        return unfinished.toString();
    }

    /**
     * An unknown size of zero or below never counts as done, so 10 bytes with ExpectedSize 0 gives
     * false.
     */
    private boolean isItemFullyDownloaded(JSONObject item) {
        long downloadedBytes = item.optLong("DownloadedBytes", 0L);
        long expectedSize = item.optLong("ExpectedSize", 0L);
        return expectedSize > 0L && downloadedBytes >= expectedSize;
    }

    private void startOrRebind(Activity activity, String taskArrayJson) {
        startOrRebind(activity, taskArrayJson, taskArrayJson, null);
    }

    /**
     * Opens a new session that downloads taskArrayJson but remembers rememberedTaskArrayJson for
     * later queries. A non-null accumulator rewrites each progress payload so it covers every task
     * of the original batch, not just the restarted ones.
     */
    private void startOrRebind(Activity activity, String taskArrayJson, String rememberedTaskArrayJson, ProgressAccumulator progressAccumulator) {
        registerLifecycleIfNeeded();

        final int currentSessionId;
        final BackgroundDownloadNotifier oldNotifier;
        synchronized (sessionLock) {
            inFlight = true;
            resumePending = false;
            interruptedPending = false;
            lastTaskArrayJson = rememberedTaskArrayJson != null ? rememberedTaskArrayJson : taskArrayJson;
            // Every callback and notifier built below captures this id, which makes anything from
            // an earlier session inert.
            currentSessionId = sessionId + 1;
            sessionId = currentSessionId;
            oldNotifier = currentNotifier;
            currentNotifier = null;
        }
        // The old notifier is cancelled outside the lock because its methods may call back into
        // isCurrentSession or isSameSession, which take the lock.
        if (oldNotifier != null) {
            oldNotifier.cancelDownload();
        }
        BackgroundDownloadNotifier notifier = buildNotifier(activity, currentSessionId);
        synchronized (sessionLock) {
            // Another session started while the notifier was being built
            if (currentSessionId != sessionId) {
                if (notifier != null) {
                    notifier.cancelDownload();
                }
                return;
            }
            currentNotifier = notifier;
        }
        if (notifier != null) {
            notifier.onDownloadStarted();
        }

        // A one-element array lets the callback, created before the bridge exists, reach the
        // bridge once it is assigned below.
        final DownloadBatchBridge[] bridgeRef = new DownloadBatchBridge[1];
        DownloadBatchBridge bridge = new DownloadBatchBridge(new DownloadBatchBridge.Callback() {
            // Raw progress for a restarted subset is merged so the sink sees byte counts for the
            // whole batch.
            @Override
            public void onProgress(String taskArrayJson) {
                if (!isCurrentSession(currentSessionId)) {
                    return;
                }
                String payload = progressAccumulator != null
                        ? progressAccumulator.mergeProgressJson(taskArrayJson)
                        : taskArrayJson;
                emitProgress(payload);
            }

            @Override
            public void onError(String result) {
                if (!isCurrentSession(currentSessionId)) {
                    return;
                }
                // An item error the batch goes on after (an empty Url) is passed on; the session
                // stays, so the batch's later progress and completion still arrive.
                if (!bridgeRef[0].isFailed()) {
                    eventSink.onError(result);
                    return;
                }
                // When the app is backgrounded with restore enabled, the failure is held back and
                // the session is marked interrupted, so the next resume retries the unfinished
                // tasks rather than reporting the error.
                if (shouldDeferErrorUntilForeground()) {
                    if (notifier != null) {
                        notifier.cancelDownload();
                    }
                    markInterruptedPending();
                    SDKLog.i(TAG, "download interrupted in background, defer error and retry on foreground");
                    return;
                }
                // Any other failure ends the session and reports the error.
                clearSessionInternal(false);
                emitError(result);
            }

            @Override
            public void onCompleted(String result) {
                if (!isCurrentSession(currentSessionId)) {
                    return;
                }
                clearSessionInternal();
                emitCompleted(result);
            }

            @Override
            public void onProgressDetail(String taskArrayJson, DownloadBatchBridge.BatchProgress progress) {
                if (!isCurrentSession(currentSessionId)) {
                    return;
                }
                DownloadBatchBridge.BatchProgress finalProgress = progressAccumulator != null
                        ? progressAccumulator.merge(progress)
                        : progress;
                String payload = progressAccumulator != null
                        ? progressAccumulator.toProgressJson()
                        : taskArrayJson;
                // At 100 percent by bytes, completion is reported from sizes at once, and a
                // background query then reconciles the bridge's real final status for the full
                // remembered array; the notifier is not updated with progress in this case.
                if (finalProgress.getOverallPercent() >= 100) {
                    String terminalTaskArrayJson;
                    synchronized (sessionLock) {
                        terminalTaskArrayJson = lastTaskArrayJson;
                    }
                    emitSizeCompletedIfNeeded();
                    scheduleTerminalStateDispatch(terminalTaskArrayJson, currentSessionId);
                    eventSink.onProgressDetail(payload, finalProgress);
                    return;
                }
                // Below 100 percent the notifier shows the merged totals, so a restored batch
                // displays progress for all of its tasks.
                if (notifier != null) {
                    notifier.show(finalProgress.getOverallPercent(), finalProgress.getTotalDownloaded(), finalProgress.getTotalExpected());
                }
                eventSink.onProgressDetail(payload, finalProgress);
            }

            @Override
            public void onCompletedDetail(String taskArrayJson, DownloadBatchBridge.BatchProgress progress) {
                if (!isCurrentSession(currentSessionId)) {
                    return;
                }
                eventSink.onCompletedDetail(taskArrayJson, progress);
            }
        }, options.minProgressIntervalMs, options.maxConcurrentDownloads, options.enableDetail);
        bridgeRef[0] = bridge;
        bridge.start(taskArrayJson);
    }

    /**
     * Wraps the factory's operator for one session. show passes only while that session is in
     * flight, showCompletion only needs the id to match and so still passes after
     * clearSessionInternal clears inFlight, and cancel always passes.
     */
    private BackgroundDownloadNotifier buildNotifier(Activity activity, final int currentSessionId) {
        if (options.notificationFactory == null) {
            return null;
        }
        final BackgroundDownloadNotifier.NotificationOperator operator = options.notificationFactory.create(activity);
        if (operator == null) {
            return null;
        }
        return new BackgroundDownloadNotifier(activity, new BackgroundDownloadNotifier.NotificationOperator() {
            @Override
            public void show(String title, int progress, int total, String text) {
                if (!isCurrentSession(currentSessionId)) {
                    return;
                }
                operator.show(title, progress, total, text);
            }

            @Override
            public void cancel() {
                operator.cancel();
            }

            @Override
            public void showCompletion(String title, String text) {
                if (!isSameSession(currentSessionId)) {
                    return;
                }
                operator.showCompletion(title, text);
            }
        });
    }

    /**
     * True only for the in-flight session with this id; after clearSession or an interruption,
     * every id is rejected.
     */
    private boolean isCurrentSession(int sessionId) {
        synchronized (sessionLock) {
            return inFlight && sessionId == this.sessionId;
        }
    }

    /**
     * Ignores inFlight, so it stays true for the latest session after it has been cleared, until a
     * new session starts.
     */
    private boolean isSameSession(int sessionId) {
        synchronized (sessionLock) {
            return sessionId == this.sessionId;
        }
    }

    /**
     * Each emit helper caches the event before calling the sink, so dispatchLatestIfPresent can
     * replay it.
     */
    private void emitProgress(String taskArrayJson) {
        cacheLatestEvent(EVENT_PROGRESS, taskArrayJson);
        eventSink.onProgress(taskArrayJson);
    }

    private void emitError(String result) {
        cacheLatestEvent(EVENT_ERROR, result);
        eventSink.onError(result);
    }

    private void emitCompleted(String result) {
        cacheLatestEvent(EVENT_COMPLETED, result);
        eventSink.onCompleted(result);
    }

    /**
     * Reports a completion derived from sizes unless a completed event was already the last one
     * sent, which keeps the repeated 100 percent progress callbacks from completing more than
     * once.
     */
    private boolean emitSizeCompletedIfNeeded() {
        BackgroundDownloadNotifier notifier;
        synchronized (sessionLock) {
            if (lastEventType == EVENT_COMPLETED) {
                return false;
            }
            notifier = currentNotifier;
        }
        if (notifier != null) {
            notifier.finishDownload();
        }
        emitCompleted(buildCompletedJson());
        return true;
    }

    private void cacheLatestEvent(int eventType, String eventJson) {
        synchronized (sessionLock) {
            lastEventType = eventType;
            lastEventJson = eventJson;
        }
    }

    private void clearSessionInternal() {
        clearSessionInternal(true);
    }

    /**
     * Ends the session: a completed session has its notifier finished and any other is cancelled.
     * sessionId and the cached last event are left unchanged.
     */
    private void clearSessionInternal(boolean completed) {
        BackgroundDownloadNotifier notifier;
        synchronized (sessionLock) {
            notifier = currentNotifier;
            inFlight = false;
            resumePending = false;
            interruptedPending = false;
            lastTaskArrayJson = null;
            currentNotifier = null;
        }
        if (notifier != null) {
            if (completed) {
                notifier.finishDownload();
            } else {
                notifier.cancelDownload();
            }
        }
    }

    /**
     * True only when restore is enabled, a session is in flight with a remembered task array, and
     * the app is not in the foreground.
     */
    private boolean shouldDeferErrorUntilForeground() {
        synchronized (sessionLock) {
            if (!options.restoreOnResume || !inFlight || lastTaskArrayJson == null || lastTaskArrayJson.isEmpty()) {
                return false;
            }
            return !ActivityManager.isForeground();
        }
    }

    /**
     * The notifier is dropped without a call here because the caller has already cancelled it.
     * resumePending is set so the next onActivityResumed restores the session.
     */
    private void markInterruptedPending() {
        synchronized (sessionLock) {
            inFlight = false;
            interruptedPending = true;
            resumePending = true;
            currentNotifier = null;
        }
    }

    /**
     * Builds an error result with Index -1 and the RESTORE_FAILED code; the fixed string is
     * returned only if building the JSON fails.
     */
    private String buildRestoreError(String message) {
        try {
            JSONObject object = new JSONObject();
            object.put("status", DownloadBatchBridge.STATUS_ERROR);
            object.put("Index", -1);
            object.put("ErrorCode", "RESTORE_FAILED");
            object.put("Message", message != null ? message : "");
            return object.toString();
        } catch (JSONException e) {
            return "{\"status\":2,\"Index\":-1,\"ErrorCode\":\"RESTORE_FAILED\",\"Message\":\"restore error\"}";
        }
    }

    /**
     * Minimal completed result holding only the status, used when completion is inferred from byte
     * counts instead of reported by the bridge.
     */
    private String buildCompletedJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("status", DownloadBatchBridge.STATUS_COMPLETED);
            return object.toString();
        } catch (JSONException e) {
            return "{\"status\":1}";
        }
    }

    /**
     * Produces a log-only summary of the array length and the first item's fields.
     */
    private String summarizeTaskArray(JSONArray taskArray) {
        if (taskArray == null) {
            return "null";
        }
        int length = taskArray.length();
        if (length == 0) {
            return "len=0";
        }
        JSONObject first = taskArray.optJSONObject(0);
        if (first == null) {
            return "len=" + length + ", first=null";
        }
        return "len=" + length
                + ", first.Index=" + first.optInt("Index", -1)
                + ", first.Url=" + first.optString("Url", "")
                + ", first.TaskStatus=" + first.optInt("TaskStatus", 0)
                + ", first.DownloadedBytes=" + first.optLong("DownloadedBytes", 0L)
                + ", first.keys=" + String.valueOf(first.names());
    }

    /**
     * Merges per-task byte counts from several sources into one set of records in first-seen
     * order, looked up by index and by url. Public methods are synchronized, and the Locked
     * helpers expect the monitor to be held already.
     */
    private static class ProgressAccumulator {
        private final List<Record> records = new ArrayList<>();
        private final HashMap<Integer, Record> recordsByIndex = new HashMap<>();
        private final HashMap<String, Record> recordsByUrl = new HashMap<>();

        /**
         * Returns null for a missing or empty array, or when no item has a non-negative Index or a
         * non-empty Url.
         */
        static ProgressAccumulator fromQueryObject(JSONObject object) {
            JSONArray taskArray = object.optJSONArray("taskArray");
            if (taskArray == null || taskArray.length() == 0) {
                return null;
            }
            ProgressAccumulator accumulator = new ProgressAccumulator();
            for (int i = 0; i < taskArray.length(); i++) {
                JSONObject item = taskArray.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                accumulator.putOrUpdate(
                        item.optInt("Index", -1),
                        item.optString("Url", ""),
                        item.optLong("DownloadedBytes", 0L),
                        item.optLong("ExpectedSize", 0L)
                );
            }
            return accumulator.records.isEmpty() ? null : accumulator;
        }

        /**
         * Applies only DownloadedBytes from the given progress JSON, matching by Index, and
         * returns JSON for every record. If the input cannot be parsed, or has no taskArray, it is
         * returned unchanged.
         */
        synchronized String mergeProgressJson(String taskArrayJson) {
            try {
                JSONObject object = new JSONObject(taskArrayJson);
                JSONArray taskArray = object.optJSONArray("taskArray");
                if (taskArray == null) {
                    return taskArrayJson;
                }
                for (int i = 0; i < taskArray.length(); i++) {
                    JSONObject item = taskArray.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    putOrUpdate(
                            item.optInt("Index", -1),
                            "",
                            item.optLong("DownloadedBytes", 0L),
                            0L
                    );
                }
                return toProgressJsonLocked();
            } catch (Exception e) {
                return taskArrayJson;
            }
        }

        /**
         * Returns totals over all records, not only the items in this update, so a restarted
         * subset still reports whole-batch progress.
         */
        synchronized DownloadBatchBridge.BatchProgress merge(DownloadBatchBridge.BatchProgress progress) {
            List<DownloadBatchBridge.ItemProgress> items = progress.getItems();
            for (DownloadBatchBridge.ItemProgress itemProgress : items) {
                putOrUpdate(
                        itemProgress.getIndex(),
                        itemProgress.getUrl(),
                        itemProgress.getDownloaded(),
                        itemProgress.getExpected()
                );
            }
            return toBatchProgressLocked();
        }

        /**
         * False when empty or when any task has an unknown size, so progress with one size still
         * unknown never reads as complete.
         */
        synchronized boolean isFullyDownloaded() {
            if (records.isEmpty()) {
                return false;
            }
            for (Record record : records) {
                if (record.expected <= 0L || record.downloaded < record.expected) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns an empty string if the JSON cannot be built, and callers check for that before
         * emitting.
         */
        synchronized String toProgressJson() {
            try {
                return toProgressJsonLocked();
            } catch (JSONException e) {
                return "";
            }
        }

        // Byte counts only grow; a record is matched by index first, then by url
        private void putOrUpdate(int index, String url, long downloaded, long expected) {
            // For example, if a record holds 80 of 100 and an update brings 60 with size 0, it
            // stays at 80 of 100; an update of 120 with size 100 then gives 120 of 120.
            Record record = findRecord(index, url);
            if (record == null) {
                // An item with neither a usable index nor a url cannot be matched again later, so
                // it is not stored.
                if (index < 0 && (url == null || url.isEmpty())) {
                    return;
                }
                record = new Record(index, url);
                records.add(record);
                if (index >= 0) {
                    recordsByIndex.put(index, record);
                }
                if (url != null && !url.isEmpty()) {
                    recordsByUrl.put(url, record);
                }
            } else if ((record.url == null || record.url.isEmpty()) && url != null && !url.isEmpty()) {
                record.url = url;
                recordsByUrl.put(url, record);
            }
            long safeDownloaded = Math.max(0L, downloaded);
            long safeExpected = Math.max(0L, expected);
            record.downloaded = Math.max(record.downloaded, safeDownloaded);
            if (safeExpected > 0L) {
                record.expected = Math.max(record.expected, safeExpected);
            }
            // A downloaded count larger than the known size raises the size to match, keeping the
            // item percent at most 100.
            if (record.expected > 0L && record.downloaded > record.expected) {
                record.expected = record.downloaded;
            }
        }

        /**
         * An index match wins. An index with no record falls back to the url, so the same task can
         * be found even when it was first stored without an index.
         */
        private Record findRecord(int index, String url) {
            if (index >= 0) {
                Record indexed = recordsByIndex.get(index);
                if (indexed != null) {
                    return indexed;
                }
            }
            if (url != null && !url.isEmpty()) {
                return recordsByUrl.get(url);
            }
            return null;
        }

        /**
         * Output holds only Index and DownloadedBytes for each record, with a progress status.
         */
        private String toProgressJsonLocked() throws JSONException {
            JSONArray taskArray = new JSONArray();
            for (Record record : records) {
                JSONObject item = new JSONObject();
                item.put("Index", record.index);
                item.put("DownloadedBytes", record.downloaded);
                taskArray.put(item);
            }
            JSONObject object = new JSONObject();
            object.put("status", DownloadBatchBridge.STATUS_PROGRESS);
            object.put("taskArray", taskArray);
            return object.toString();
        }

        /**
         * Tasks with unknown size add to the downloaded total but not to the expected one. For
         * example, 50 of 100 and 30 of unknown give 80 of 100, which is 80 percent.
         */
        private DownloadBatchBridge.BatchProgress toBatchProgressLocked() {
            List<DownloadBatchBridge.ItemProgress> items = new ArrayList<>();
            long totalDownloaded = 0L;
            long totalExpected = 0L;
            for (Record record : records) {
                long downloaded = Math.max(0L, record.downloaded);
                long expected = Math.max(0L, record.expected);
                totalDownloaded += downloaded;
                if (expected > 0L) {
                    totalExpected += expected;
                }
                items.add(new DownloadBatchBridge.ItemProgress(
                        record.index,
                        record.url != null ? record.url : "",
                        downloaded,
                        expected,
                        calcPercent(downloaded, expected)
                ));
            }
            return new DownloadBatchBridge.BatchProgress(
                    totalDownloaded,
                    totalExpected,
                    calcPercent(totalDownloaded, totalExpected),
                    items
            );
        }

        /**
         * Zero for an unknown size; otherwise integer division clamped to 0 through 100, so 2 of 3
         * gives 66 and 120 of 100 gives 100.
         */
        private static int calcPercent(long downloaded, long expected) {
            if (expected <= 0L) {
                return 0;
            }
            return (int) Math.max(0L, Math.min(100L, downloaded * 100L / expected));
        }

        /**
         * The index is fixed at creation, while url may be filled in later and both counts only
         * grow, through putOrUpdate.
         */
        private static class Record {
            private final int index;
            private String url;
            private long downloaded;
            private long expected;

            Record(int index, String url) {
                this.index = index;
                this.url = url;
            }
        }
    }
}
