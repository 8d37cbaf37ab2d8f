/*
 * Runs a batch of downloads described by a JSON array through DownloadManager and reports merged
 * progress, completion and errors back as JSON strings. start parses each item and writes a fast
 * snapshot into it. Items at status 4 are skipped, and the rest are queued in Index order for
 * scheduleNext, which starts no more than the concurrency cap at once. Each task's listener
 * updates its own item inside the shared input array and emits throttled progress. On a terminal
 * status it frees a slot and decrements remainingCount, and when that count reaches zero
 * onCompleted fires once. stateLock guards the item objects and remainingCount, and atomic flags
 * limit download errors and completion to one report each. Companion functions read snapshots
 * without downloading and return a single status JSON.
 */
package com.selteto.common.download.unity

import android.content.Context
import com.selteto.common.download.DownloadListener
import com.selteto.common.download.DownloadManager
import com.selteto.common.util.log.SDKLog
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * 批量下载编排器。
 * 输入为调用方传入的 JSON 数组，输出合并后的 taskArray 进度结构。
 *
 * 参数解析（json → Url/Index/FilePath/ExpectedSize/ExpectedHash）、并发上限、
 * 单项调用 [com.selteto.common.download.DownloadManager]、进度聚合、状态码 JSON 映射
 * 均在本类内完成。
 */
class DownloadBatchBridge @JvmOverloads constructor(
    private val callback: Callback,
    private val minProgressIntervalMs: Long = 500L,
    private val maxConcurrentDownloads: Int = 5,
    private val enableDetail: Boolean = true
) {
    /**
     * Stateless helpers. The three public query functions all go through queryDownloadInternal and
     * differ only in the flags they pass.
     */
    companion object {
        private const val TAG = "DownloadBatchBridge"

        /**
         * Top-level "status" values of the bridge's own JSON. They are separate from the per-item
         * TaskStatus values, which come from DownloadManager snapshots.
         */
        const val STATUS_PROGRESS = 0
        const val STATUS_COMPLETED = 1
        const val STATUS_ERROR = 2

        /**
         * The same keys are read from input items and written to output entries, so a caller can
         * match output to input by Index.
         */
        const val KEY_STATUS = "status"
        const val KEY_TASK_ARRAY = "taskArray"
        const val KEY_INDEX = "Index"
        const val KEY_URL = "Url"
        const val KEY_FILE_PATH = "FilePath"
        const val KEY_EXPECTED_SIZE = "ExpectedSize"
        const val KEY_EXPECTED_HASH = "ExpectedHash"
        const val KEY_DOWNLOADED_BYTES = "DownloadedBytes"
        const val KEY_TASK_STATUS = "TaskStatus"
        const val KEY_PROGRESS = "Progress"
        const val KEY_ERROR_CODE = "ErrorCode"
        const val KEY_MESSAGE = "Message"

        /** 优先返回应用自身 icon，为 0 时返回 [fallbackRes] */
        @JvmStatic
        fun resolveNotificationIconRes(context: Context, fallbackRes: Int): Int {
            val imgRes = context.applicationInfo.icon
            return if (imgRes != 0) imgRes else fallbackRes
        }

        /**
         * 批量查询：返回 per-item 进度快照（紧凑格式，仅含 Index/DownloadedBytes）。
         *
         * 约定：
         * - 输入：传入下载表，包含 Url / Index（可选：FilePath / ExpectedSize / ExpectedHash）。
         * - 输出：每一项的进度状态 JSON。
         *
         * 注意：该查询为快路径，不做整文件 hash 校验。
         */
        @JvmStatic
        fun queryDownload(jsonParams: String): String {
            // The top-level status is 1 only when every item's snapshot status is 4. Otherwise it
            // is 0.
            return queryDownloadInternal(jsonParams, includeDetail = false, omitTaskArrayWhenCompleted = false)
        }

        /** 恢复用查询（详细格式）：全部完成时仅返回 `{"status":1}`。 */
        @JvmStatic
        fun queryDownloadForRestore(jsonParams: String): String {
            return queryDownloadInternal(
                jsonParams,
                includeDetail = true,
                omitTaskArrayWhenCompleted = true
            )
        }

        /** 恢复进度用查询：完整 taskArray（含 FilePath），全部完成时仍为 `status=0`。 */
        @JvmStatic
        fun queryDownloadForRestoreProgress(jsonParams: String): String {
            return queryDownloadInternal(
                jsonParams,
                includeDetail = true,
                omitTaskArrayWhenCompleted = false,
                forceProgressStatus = true
            )
        }

        /**
         * Items are queried in input order, so taskArray keeps that order. None of the public
         * callers passes validateCompletedFile, so they all use querySnapshotFast. Example: with
         * item statuses 4, 4, 2 the result is status 0 plus taskArray. With all three at 4, the
         * restore query returns {"status":1}, and the restore-progress query returns status 0 plus
         * the full taskArray.
         */
        private fun queryDownloadInternal(
            jsonParams: String,
            includeDetail: Boolean,
            omitTaskArrayWhenCompleted: Boolean,
            validateCompletedFile: Boolean = false,
            forceProgressStatus: Boolean = false
        ): String {
            // A blank string (empty or whitespace only) returns a status 2 PARAM_ERROR instead of
            // reaching the JSON parser.
            if (jsonParams.isBlank()) {
                return buildQueryParamError("jsonParams 为空")
            }
            return try {
                // Text that is not an array, or an element that is not an object, makes org.json
                // throw. That lands in the catch below, so the whole query becomes a PARAM_ERROR
                // instead of a partial result.
                val array = JSONArray(jsonParams)
                if (array.length() == 0) {
                    return buildQueryParamError("jsonParams 为空数组")
                }
                val progressArray = JSONArray()
                var allCompleted = true
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    val result = queryItem(item, includeDetail, validateCompletedFile)
                    // 任务状态 4 表示已完成
                    if (result.taskStatus != 4) {
                        allCompleted = false
                    }
                    progressArray.put(result.json)
                }
                if (allCompleted && omitTaskArrayWhenCompleted) {
                    JSONObject().apply {
                        put(KEY_STATUS, STATUS_COMPLETED)
                    }.toString()
                } else {
                    val topStatus = if (allCompleted && !forceProgressStatus) {
                        STATUS_COMPLETED
                    } else {
                        STATUS_PROGRESS
                    }
                    JSONObject().apply {
                        put(KEY_STATUS, topStatus)
                        put(KEY_TASK_ARRAY, progressArray)
                    }.toString()
                }
            } catch (e: Exception) {
                // The exception message can be null, so an empty string is used in its place.
                buildQueryParamError("json 解析失败：${e.message ?: ""}")
            }
        }

        private fun queryItem(
            item: JSONObject,
            includeDetail: Boolean,
            validateCompletedFile: Boolean
        ): QueryItemResult {
            // A missing Index defaults to -1 and a missing ExpectedSize to 0. Missing strings come
            // back as empty strings.
            val index = item.optInt(KEY_INDEX, -1)
            val url = item.optString(KEY_URL)
            val filePath = item.optString(KEY_FILE_PATH)
            val expectedSize = item.optLong(KEY_EXPECTED_SIZE, 0L)
            val expectedHash = item.optString(KEY_EXPECTED_HASH)

            // An empty Url skips DownloadManager entirely. The detail form also echoes FilePath
            // and ExpectedSize and adds an explanatory Message.
            if (url.isEmpty()) {
                if (!includeDetail) {
                    return QueryItemResult(
                        json = JSONObject().apply {
                            put(KEY_INDEX, index)
                            put(KEY_DOWNLOADED_BYTES, 0L)
                        },
                        taskStatus = 0
                    )
                }
                return QueryItemResult(
                    json = JSONObject().apply {
                        put(KEY_INDEX, index)
                        put(KEY_URL, url)
                        put(KEY_FILE_PATH, filePath)
                        put(KEY_TASK_STATUS, 0)
                        put(KEY_PROGRESS, 0)
                        put(KEY_DOWNLOADED_BYTES, 0L)
                        put(KEY_EXPECTED_SIZE, expectedSize)
                        put(KEY_MESSAGE, "Url 为空")
                    },
                    taskStatus = 0
                )
            }

            val snapshot = DownloadManager.get().run {
                // An empty FilePath is passed as null, not as an empty string.
                val requestedPath = if (filePath.isNotEmpty()) filePath else null
                if (validateCompletedFile) {
                    querySnapshot(url, requestedPath, expectedSize, expectedHash)
                } else {
                    querySnapshotFast(url, requestedPath, expectedSize, expectedHash)
                }
            }

            if (!includeDetail) {
                return QueryItemResult(
                    json = JSONObject().apply {
                        put(KEY_INDEX, index)
                        put(KEY_DOWNLOADED_BYTES, snapshot.downloaded)
                    },
                    taskStatus = snapshot.status
                )
            }

            // A positive size from the snapshot wins over the caller's value. Example: snapshot
            // total 0 with ExpectedSize 1024 reports 1024; snapshot total 2048 reports 2048.
            val resolvedExpectedSize = if (snapshot.total > 0L) {
                snapshot.total
            } else {
                expectedSize
            }
            val resolvedFilePath = if (!snapshot.path.isNullOrEmpty()) {
                snapshot.path
            } else {
                filePath
            }
            return QueryItemResult(
                json = JSONObject().apply {
                    put(KEY_INDEX, index)
                    put(KEY_URL, url)
                    put(KEY_FILE_PATH, resolvedFilePath)
                    put(KEY_TASK_STATUS, snapshot.status)
                    put(KEY_PROGRESS, snapshot.progress)
                    put(KEY_DOWNLOADED_BYTES, snapshot.downloaded)
                    put(KEY_EXPECTED_SIZE, resolvedExpectedSize)
                    // ExpectedHash is echoed only when the caller supplied one, and Message only
                    // when the snapshot carries one.
                    if (expectedHash.isNotEmpty()) put(KEY_EXPECTED_HASH, expectedHash)
                    if (!snapshot.message.isNullOrEmpty()) put(KEY_MESSAGE, snapshot.message)
                },
                taskStatus = snapshot.status
            )
        }

        /**
         * Has the same shape as buildParamError, so the static queries and start report bad input
         * identically.
         */
        private fun buildQueryParamError(message: String): String {
            return JSONObject().apply {
                put(KEY_STATUS, STATUS_ERROR)
                put(KEY_INDEX, -1)
                put(KEY_ERROR_CODE, "PARAM_ERROR")
                put(KEY_MESSAGE, message)
            }.toString()
        }

        /**
         * taskStatus travels beside the JSON because the compact entry has no TaskStatus field,
         * yet queryDownloadInternal still needs it to decide allCompleted.
         */
        private data class QueryItemResult(
            val json: JSONObject,
            val taskStatus: Int
        )
    }

    /**
     * onError can be called once per item with an empty Url, and at most once for a download
     * error. onCompleted fires at most once per start. Calls come on whichever thread runs start
     * or delivers the listener events.
     */
    interface Callback {
        fun onProgress(progressJson: String)
        fun onCompleted(finalJson: String)
        fun onError(errorJson: String)
        /**
         * These two detail hooks default to no-ops and are only invoked when enableDetail is true.
         */
        fun onProgressDetail(progressJson: String, progress: BatchProgress) {}
        fun onCompletedDetail(finalJson: String, progress: BatchProgress) {}
    }

    /**
     * Built by buildProgress. totalExpected sums only positive sizes, while totalDownloaded sums
     * every item.
     */
    data class BatchProgress(
        val totalDownloaded: Long,
        val totalExpected: Long,
        val overallPercent: Int,
        val items: List<ItemProgress>
    )

    data class ItemProgress(
        val index: Int,
        val url: String,
        val downloaded: Long,
        val expected: Long,
        val percent: Int
    )

    /**
     * lastProgressJson and lastEmitTime drive the duplicate filter and the time throttle in
     * emitProgress.
     */
    private var lastProgressJson: String? = null
    private var lastEmitTime: Long = 0L
    /**
     * Set once the batch has reported completion. Listeners stop emitting progress after that, and
     * start resets it for the next batch.
     */
    private val completedNotified = AtomicBoolean(false)
    private val stateLock = Any()  // 统一的锁，保护进度 JSON 和 remainingCount 的并发访问
    /**
     * Counts items not yet settled. An item settles when it is skipped (empty Url or already at
     * status 4) or when its listener sees a terminal status while the batch has not failed.
     * Reaching zero triggers tryNotifyCompleted.
     */
    private var remainingCount: Int = 0
    private val hasFailed = AtomicBoolean(false)
    private val pendingQueue = ConcurrentLinkedQueue<DownloadTaskInfo>()
    /**
     * Counts downloads handed to DownloadManager whose listener has not yet seen a terminal
     * status.
     */
    private val runningCount = AtomicInteger(0)
    /**
     * Clamped to at least one, so a cap of 0 or below still lets one download run instead of none.
     */
    private val safeMaxConcurrentDownloads = maxConcurrentDownloads.coerceAtLeast(1)
    /**
     * item is the very JSONObject stored inside progressArray. Listener updates therefore change
     * the array that emitProgress and buildProgress read.
     */
    private data class DownloadTaskInfo(
        val url: String,
        val targetPath: String?,
        val expectedSize: Long,
        val expectedHash: String?,
        val item: JSONObject,
        val progressArray: JSONArray,
        val index: Int
    )

    /**
     * Resets every piece of batch state first, so one bridge instance can run another batch. The
     * items are walked before anything is scheduled, so the queue already holds every task when
     * downloads start.
     */
    fun start(jsonParams: String) {
        completedNotified.set(false)
        hasFailed.set(false)
        pendingQueue.clear()
        runningCount.set(0)
        lastProgressJson = null
        lastEmitTime = 0L
        // 使用统一的锁初始化 remainingCount，确保线程安全
        synchronized(stateLock) {
            remainingCount = 0
        }

        if (jsonParams.isBlank()) {
            hasFailed.set(true)
            callback.onError(buildParamError("jsonParams 为空"))
            return
        }

        try {
            val array = JSONArray(jsonParams)
            if (array.length() == 0) {
                hasFailed.set(true)
                callback.onError(buildParamError("jsonParams 为空数组"))
                return
            }
            SDKLog.i(TAG, "start called, ${summarizeFirstTask(array)}")
            // 使用统一的锁设置 remainingCount，确保线程安全
            synchronized(stateLock) {
                // Set before the loop so decrements for skipped items count down from the full
                // length. Example: three items where the first has an empty Url and the second is
                // already at status 4 leave a count of 1 before any download starts.
                remainingCount = array.length()
            }

            val taskList = ArrayList<DownloadTaskInfo>()
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                val url = item.optString(KEY_URL)
                val index = item.optInt(KEY_INDEX, -1)
                val filePath = item.optString(KEY_FILE_PATH)
                val expectedSize = item.optLong(KEY_EXPECTED_SIZE, 0L)
                val expectedHash = item.optString(KEY_EXPECTED_HASH)

                if (url.isEmpty()) {
                    // This error does not set hasFailed, so the remaining items still run. If
                    // every item has an empty Url, each produces an onError and the last decrement
                    // then fires onCompleted.
                    callback.onError(buildParamError("Url 为空，index=$index"))
                    decrementRemainingAndCheck(array)
                    continue
                }

                val targetPath = if (filePath.isEmpty()) null else filePath
                val snapshot = DownloadManager.get().run {
                    querySnapshotFast(url, targetPath, expectedSize, expectedHash)
                }
                // Writing the snapshot into the item before the first emit means the initial
                // progress already reflects bytes that are on disk.
                applySnapshot(item, snapshot)
                // 已完成（状态 4）的项不再下载
                if (snapshot.status == 4) {
                    decrementRemainingAndCheck(array)
                    continue
                }

                taskList.add(
                    DownloadTaskInfo(
                        url = url,
                        targetPath = targetPath,
                        expectedSize = expectedSize,
                        expectedHash = expectedHash,
                        item = item,
                        progressArray = array,
                        index = index
                    )
                )
            }

            if (taskList.size > 1) {
                // sortBy is stable, so items sharing an Index keep their input order. A lower
                // Index starts first.
                taskList.sortBy { it.index }
            }

            for (task in taskList) {
                pendingQueue.offer(task)
            }
            // Listeners may fire before the emit below. When every item was skipped, completion
            // has already been reported, and the check stops a progress message from following it.
            scheduleNext()
            if (!completedNotified.get()) {
                emitProgress(array)
            }
        } catch (e: Exception) {
            // Setting hasFailed makes isFailed true and stops scheduleNext from starting anything.
            hasFailed.set(true)
            callback.onError(buildParamError("json 解析失败：${e.message ?: ""}"))
        }
    }

    /**
     * True once the batch has ended in an error and reports nothing more. An empty Url's error
     * leaves it false, since the rest of the batch goes on.
     */
    val isFailed: Boolean
        get() = hasFailed.get()

    /** 启动下一个等待中的下载任务 */
    private fun scheduleNext() {
        if (hasFailed.get()) {
            return
        }
        // The first check is only a hint. Listener threads can call this concurrently, so the slot
        // is actually claimed by incrementAndGet.
        while (runningCount.get() < safeMaxConcurrentDownloads) {
            val task = pendingQueue.poll() ?: return
            val newCount = runningCount.incrementAndGet()
            // Another caller claimed the last slot in between. The slot is given back and the task
            // re-queued at the tail, which can move it behind later-indexed tasks.
            if (newCount > safeMaxConcurrentDownloads) {
                runningCount.decrementAndGet()
                pendingQueue.offer(task)
                return
            }
            // A failure that arrived after the slot was claimed releases the slot and drops the
            // task. abortAll has already emptied the queue.
            if (hasFailed.get()) {
                runningCount.decrementAndGet()
                return
            }
            // Each task gets its own listener, and that listener's terminal event is what frees
            // this slot again.
            DownloadManager.get().download(
                task.url,
                task.targetPath,
                task.expectedSize,
                task.expectedHash,
                false,
                createListener(task)
            )
        }
    }

    /** 任务完成后调用，减少运行计数并启动下一个任务 */
    private fun onTaskFinished() {
        // Must run before scheduleNext so the freed slot is visible to the loop there.
        runningCount.decrementAndGet()
        scheduleNext()
    }

    /** 一项失败时清空等待队列，拒绝后续任务启动 */
    private fun abortAll() {
        // Only queued tasks are dropped. Running downloads are cancelled lazily, by their
        // listeners on the next non-terminal event.
        pendingQueue.clear()
    }

    private fun createListener(task: DownloadTaskInfo): DownloadListener {
        return object : DownloadListener {
            /**
             * Per-task guard, so repeated terminal events for one download release its slot and
             * decrement remainingCount only once.
             */
            private val isFinished = AtomicBoolean(false)
            
            override fun onStatus(
                url: String?,
                status: Int,
                progress: Int,
                downloaded: Long,
                total: Long,
                path: String?,
                message: String?
            ) {
                if (url == null) return

                // After a failure, other downloads are cancelled on their next non-terminal event.
                // Terminal events still pass through so their slots are released.
                if (hasFailed.get() && !isTerminalState(status)) {
                    DownloadManager.get().cancel(url)
                    return
                }

                val isError = isErrorStatus(status)
                val isCompleted = isTerminalState(status)

                try {
                    // A failed update is only logged, so error and completion handling below still
                    // run for this event.
                    updateProgressItem(task.item, status, downloaded, total)
                } catch (e: Exception) {
                    SDKLog.w(TAG, "update progress item failed: ${e.message ?: ""}")
                }

                if (isError) {
                    handleErrorState(task, status, message)
                }

                if (isCompleted) {
                    handleTaskCompletion(task, status)
                }

                try {
                    // Progress stops once the batch has completed or failed.
                    if (!completedNotified.get() && !hasFailed.get()) emitProgress(task.progressArray)
                } catch (e: Exception) {
                    SDKLog.w(TAG, "emit progress failed: ${e.message ?: ""}")
                }
            }
            
            private fun handleTaskCompletion(task: DownloadTaskInfo, status: Int) {
                if (isFinished.compareAndSet(false, true)) {
                    onTaskFinished()
                    // After a failure remainingCount is no longer decremented, so a failed batch
                    // never reaches onCompleted.
                    if (!hasFailed.get()) {
                            decrementRemainingAndCheck(task.progressArray)
                    }
                }
            }
        }
    }

    private fun updateProgressItem(item: JSONObject, status: Int, downloaded: Long, total: Long) {
        synchronized(stateLock) {
            val expected = item.optLong(KEY_EXPECTED_SIZE, 0L)
            // A status 4 item that reports short is raised to its full size. Example: total 1000
            // with downloaded 990 stores 1000. Total 0, ExpectedSize 500 and downloaded 0 stores
            // 500.
            val effectiveDownloaded = if (status == 4) {
                when {
                    total > 0L && downloaded < total -> total
                    expected > 0L && downloaded < expected -> expected
                    else -> downloaded
                }
            } else {
                downloaded
            }
            item.put(KEY_DOWNLOADED_BYTES, effectiveDownloaded)
            // A positive total replaces the stored ExpectedSize, which later size checks and
            // buildProgress then read.
            if (total > 0L) {
                item.put(KEY_EXPECTED_SIZE, total)
            }
        }
    }

    /**
     * 在启动下载前将一项的快速快照（querySnapshotFast 的结果）写入该项，
     * 让首份 taskArray 就包含正确的 TaskStatus/Progress/FilePath/ExpectedSize。
     */
    private fun applySnapshot(item: JSONObject, snapshot: DownloadManager.QuerySnapshot) {
        synchronized(stateLock) {
            // 状态 0 统一上报为 1
            item.put(
                KEY_TASK_STATUS,
                if (snapshot.status == 0) {
                    1
                } else {
                    snapshot.status
                }
            )
            item.put(KEY_PROGRESS, snapshot.progress)
            item.put(KEY_DOWNLOADED_BYTES, snapshot.downloaded)
            if (!snapshot.path.isNullOrEmpty()) {
                item.put(KEY_FILE_PATH, snapshot.path)
            }
            if (snapshot.total > 0L) {
                item.put(KEY_EXPECTED_SIZE, snapshot.total)
            }
        }
    }

    private fun handleErrorState(task: DownloadTaskInfo, status: Int, message: String?) {
        // compareAndSet lets only the first error through. The queue is cleared before the
        // callback, so nothing new starts while the caller is handling it.
        if (hasFailed.compareAndSet(false, true)) {
            abortAll()
            val error = JSONObject().apply {
                put(KEY_STATUS, STATUS_ERROR)
                put(KEY_INDEX, task.index)
                put(KEY_ERROR_CODE, mapErrorCode(status, message))
                put(KEY_MESSAGE, message ?: "")
            }
            callback.onError(error.toString())
        }
    }

    /**
     * Statuses 4 and 6 and every error status count as terminal. Status 6 frees a slot and counts
     * toward completion without producing an onError.
     */
    private fun isTerminalState(status: Int): Boolean =
        status == 4 || isErrorStatus(status) || status == 6

    private fun decrementRemainingAndCheck(progressArray: JSONArray) {
        synchronized(stateLock) {
            // Runs under stateLock, so concurrent listeners cannot lose a decrement or both
            // observe zero.
            remainingCount--
            if (remainingCount <= 0) {
                tryNotifyCompleted(progressArray)
            }
        }
    }

    private fun mapErrorCode(status: Int, message: String?): String {
        return when (status) {
            // Only status 5 inspects the message text. Status 9 is an error status that falls
            // through to UNKNOWN_ERROR.
            5 -> parseFailedReason(message)
            7 -> "FILE_WRITE_ERROR"
            8 -> "NETWORK_ERROR"
            else -> "UNKNOWN_ERROR"
        }
    }

    private fun parseFailedReason(message: String?): String {
        val msg = message ?: return "UNKNOWN_ERROR"
        return when {
            // The HTTP test runs first and wins. matches needs the whole string, hence .* on both
            // sides, so any run of 4 or 5 followed by two digits counts. Example: "code 503" gives
            // HTTP_ERROR.
            msg.contains("HTTP", true) || msg.matches(Regex(".*[45]\\d{2}.*")) -> "HTTP_ERROR"
            // Both contains calls ignore case, so "File does not EXIST" gives FILE_PATH_NOT_EXIST.
            msg.contains("path", true) || msg.contains("exist", true) -> "FILE_PATH_NOT_EXIST"
            else -> "UNKNOWN_ERROR"
        }
    }

    private fun tryNotifyCompleted(progressArray: JSONArray) {
        // compareAndSet keeps onCompleted to one call per batch. The caller holds stateLock here,
        // so both callbacks run while that lock is held.
        if (completedNotified.compareAndSet(false, true)) {
            val finalJson = JSONObject().apply { put(KEY_STATUS, STATUS_COMPLETED) }.toString()
            callback.onCompleted(finalJson)
            if (enableDetail) {
                callback.onCompletedDetail(finalJson, buildProgress(progressArray))
            }
        }
    }

    private fun emitProgress(progressArray: JSONArray) {
        val now = System.currentTimeMillis()
        // With the default 500 ms, an event within 500 ms of the last emit is dropped.
        // lastEmitTime starts at 0, so the first call always passes.
        if (now - lastEmitTime < minProgressIntervalMs) return
        
        // The entries are copied under stateLock because listener threads change the items while
        // this runs.
        val progressJson = synchronized(stateLock) {
            val taskArray = JSONArray()
            for (i in 0 until progressArray.length()) {
                val item = progressArray.getJSONObject(i)
                val index = item.optInt(KEY_INDEX, -1)
                val downloadedBytes = item.optLong(KEY_DOWNLOADED_BYTES, 0L)
                val entry = JSONObject().apply {
                    put(KEY_INDEX, index)
                    put(KEY_DOWNLOADED_BYTES, downloadedBytes)
                }
                taskArray.put(entry)
            }
            
            JSONObject().apply {
                put(KEY_STATUS, STATUS_PROGRESS)
                put(KEY_TASK_ARRAY, taskArray)
            }.toString()
        }
        
        // An identical snapshot is skipped and does not reset lastEmitTime, so the next real
        // change is not delayed by it.
        if (lastProgressJson != null && lastProgressJson == progressJson) {
            return
        }
        lastProgressJson = progressJson
        lastEmitTime = now
        callback.onProgress(progressJson)
        if (enableDetail) {
            callback.onProgressDetail(progressJson, buildProgress(progressArray))
        }
    }
    
    /**
     * Example: items at 500/1000 and 200/0 give totalExpected 1000, totalDownloaded 700 and
     * overallPercent 70. The second item's percent is 0 because its size is unknown.
     */
    private fun buildProgress(progressArray: JSONArray): BatchProgress {
        val items = ArrayList<ItemProgress>()
        var totalDownloaded = 0L
        var totalExpected = 0L
        for (i in 0 until progressArray.length()) {
            val item = progressArray.getJSONObject(i)
            val index = item.optInt(KEY_INDEX, -1)
            val url = item.optString(KEY_URL)
            val expected = item.optLong(KEY_EXPECTED_SIZE, 0L)
            val downloaded = item.optLong(KEY_DOWNLOADED_BYTES, 0L)
            if (expected > 0) {
                totalExpected += expected
            }
            totalDownloaded += downloaded
            // Multiplying before dividing keeps precision in Long arithmetic. Example: 333 of 1000
            // gives 33.
            val percent = if (expected > 0) ((downloaded * 100) / expected).toInt() else 0
            items.add(
                ItemProgress(
                    index = index,
                    url = url,
                    downloaded = downloaded,
                    expected = expected,
                    percent = percent
                )
            )
        }
        val overallPercent = if (totalExpected > 0) ((totalDownloaded * 100) / totalExpected).toInt() else 0
        return BatchProgress(
            totalDownloaded = totalDownloaded,
            totalExpected = totalExpected,
            overallPercent = overallPercent,
            items = items
        )
    }

    private fun buildParamError(message: String): String {
        return JSONObject().apply {
            put(KEY_STATUS, STATUS_ERROR)
            put(KEY_INDEX, -1)
            put(KEY_ERROR_CODE, "PARAM_ERROR")
            put(KEY_MESSAGE, message)
        }.toString()
    }

    /**
     * Only the first item and the array length are logged.
     */
    private fun summarizeFirstTask(taskArray: JSONArray): String {
        val first = taskArray.optJSONObject(0) ?: return "len=${taskArray.length()}, first=null"
        return "len=${taskArray.length()}, first.Index=${first.optInt(KEY_INDEX, -1)}, first.Url=${first.optString(KEY_URL)}, first.FilePath=${first.optString(KEY_FILE_PATH)}, first.keys=${first.names()}"
    }

    /**
     * Statuses 5, 7, 8 and 9 count as errors. All four trigger handleErrorState and are also
     * terminal.
     */
    private fun isErrorStatus(status: Int): Boolean {
        return status == 5 ||
            status == 7 ||
            status == 8 ||
            status == 9
    }
}
