/*
 * Downloads a URL into a local file on whatever thread runs this Runnable, resuming from the
 * file's current length when the download database holds a record for that URL, and reports each
 * state change through the listener. run first reconciles the file with the record and returns
 * early when a completed record matches the file. It then sends a GET, adding a Range header if
 * bytes already exist, and copies the body in 8 KB chunks while saving progress. pause and cancel
 * only set volatile flags, which the copy loop checks after each read. The final file length
 * compared with the known total decides between completed and failed.
 */
package com.selteto.common.download;

import com.selteto.common.util.log.SDKLog;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载任务实现类，负责具体的下载逻辑
 */
public class DownloadTask implements Runnable {
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 120000;
    private static final String TAG = "DownloadTask";
    private final String url;
    private final String path;
    private final DownloadListener listener;
    private final long expectedSize;
    /**
     * Volatile so flags set by pause or cancel on another thread are seen by the download loop;
     * nothing ever clears them, so a task object is single-use once stopped.
     */
    private volatile boolean isPaused = false;
    private volatile boolean isCanceled = false;

    public DownloadTask(String url, String path, long expectedSize, DownloadListener listener) {
        this.url = url;
        this.path = path;
        // Negative sizes become 0, which the code below treats as unknown, letting the stored
        // total or Content-Length decide instead.
        this.expectedSize = Math.max(0L, expectedSize);
        this.listener = listener;
    }

    public DownloadTask(String url, String path, DownloadListener listener) {
        this(url, path, 0L, listener);
    }


    public void pause() {
        this.isPaused = true;
    }

    public void cancel() {
        this.isCanceled = true;
    }

    // 状态码：2 下载中，3 暂停，4 完成，5 失败，6 取消
    @Override
    public void run() {
        File file = new File(path);
        DownloadDBHelper.TaskInfo taskInfo = DownloadDBHelper.get().getTask(url);
        long downloadedBytes = 0;

        if (file.exists()) {
            if (taskInfo != null) {
                // 使用本地物理文件长度作为断点基准
                downloadedBytes = file.length();
            } else {
                // A file with no database record is not trusted as a resume point, so its bytes
                // are discarded.
                file.delete(); // Has file but no record, start fresh
            }
        } else {
            // 新文件：创建缺失的父目录
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
        }

        if (taskInfo != null) {
            // 修正 downloadedBytes 以匹配实际文件大小
            if (file.exists() && file.length() != taskInfo.downloaded) {
                downloadedBytes = file.length();
            }
            // 若数据库标记已完成且文件大小已达到元数据总长度，则无需再连接网络
            if (taskInfo.status == 4 && file.exists()) {
                long finalLocalSize = file.length();
                // A stored total of 0 or less means the size was never known, so any existing file
                // with a completed record is accepted.
                if (taskInfo.total <= 0 || finalLocalSize >= taskInfo.total) {
                    // 直接通知完成，避免重复下载
                    notifyStatus(4, 100, finalLocalSize, finalLocalSize, path, "Already completed");
                    return;
                }
            }
        }

        HttpURLConnection connection = null;
        InputStream input = null;
        RandomAccessFile output = null;
        try {
            // Total is taken first from the constructor, then from the stored record, else -1 for
            // unknown.
            long totalSize = expectedSize > 0 ? expectedSize : (taskInfo != null && taskInfo.total > 0 ? taskInfo.total : -1);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("GET");

            if (downloadedBytes > 0) {
                // For example, 1048576 bytes on disk sends "bytes=1048576-", asking only for the
                // remainder.
                connection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
            }

            int responseCode = connection.getResponseCode();
            // 读取 Content-Length（对 206 来说，这是剩余长度）
            String lenHeader = connection.getHeaderField("Content-Length");
            long contentRemaining = -1;
            if (lenHeader != null && !lenHeader.isEmpty()) {
                // A malformed header leaves -1, so the total stays unknown rather than failing the
                // download.
                try { contentRemaining = Long.parseLong(lenHeader); } catch (Exception ignore) {}
            }

            // 处理 HTTP 响应：200 表示整文件，206 表示断点续传
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 服务端忽略 Range 返回整文件，需要重置本地文件并从 0 开始保存
                // 200 情况下，覆盖本地文件，避免拼接导致重复数据
                if (expectedSize <= 0) {
                    totalSize = contentRemaining; // 对 200，Content-Length 即文件总长度
                }
                // Deleting the file drops leftover bytes from an earlier partial file; writing
                // from 0 without this could leave an old tail beyond a shorter new body.
                if (file.exists()) {
                    file.delete();
                    file.createNewFile();
                }
                downloadedBytes = 0;
            } else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                if (expectedSize > 0) {
                    totalSize = expectedSize;
                } else {
                    // 对 206，Content-Length 是剩余字节，适当推算总长度
                    if (contentRemaining != -1) {
                        // For example, 400 bytes on disk plus a Content-Length of 600 gives a
                        // total of 1000.
                        totalSize = (downloadedBytes + contentRemaining);
                    }
                }
            } else {
                // Any other code, including a rejected range, fails without changing the file or
                // the record.
                notifyStatus(5, 0, downloadedBytes, 0, path, "Server returned " + responseCode);
                return;
            }

            // Recording status 2 before any body is read means an interrupted run still leaves a
            // record, so the next run resumes instead of deleting the file.
            DownloadDBHelper.get().insertOrUpdate(
                url, path, 2, downloadedBytes, totalSize, null, 0
            );
            // Multiplying before dividing keeps integer precision: 250 of 1000 bytes gives 25.
            int progressBase = (totalSize > 0) ? (int) (downloadedBytes * 100 / totalSize) : 0;
            notifyStatus(2, progressBase, downloadedBytes, totalSize, path, null);

            input = connection.getInputStream();
            output = new RandomAccessFile(file, "rw");
            output.seek(downloadedBytes);

            byte[] buffer = new byte[8192];
            int len;
            long lastNotifyTime = 0;

            while ((len = input.read(buffer)) != -1) {
                // Cancel removes both record and file so a later run starts fresh; the chunk just
                // read is dropped unwritten.
                if (isCanceled) {
                    DownloadDBHelper.get().delete(url);
                    file.delete();
                    notifyStatus(6, 0, 0, 0, null, "Canceled");
                    return;
                }

                // Pause keeps the file and record, and the next run resumes from the file's
                // length; the chunk just read is not written.
                if (isPaused) {
                    DownloadDBHelper.get().updateStatus(url, 3);
                    notifyStatus(3, (int)(totalSize>0 ? (downloadedBytes*100/totalSize):0), downloadedBytes, totalSize, path, "Paused");
                    return;
                }

                output.write(buffer, 0, len);
                downloadedBytes += len;

                long currentTime = System.currentTimeMillis();
                // lastNotifyTime starts at 0, so the first chunk always notifies; the database
                // update shares this throttle, so the stored count can lag the file, which is why
                // run trusts file length.
                if (currentTime - lastNotifyTime > 200) { // Debounce 200ms
                    lastNotifyTime = currentTime;
                    DownloadDBHelper.get().updateProgress(url, downloadedBytes, totalSize);
                    int progress = (totalSize > 0) ? (int) (downloadedBytes * 100 / totalSize) : 0;
                    notifyStatus(2, progress, downloadedBytes, totalSize, path, null);
                }
            }

            // 循环结束后完成性校验：
            long localSize = file.exists() ? file.length() : downloadedBytes;
            // Math.max turns an unknown -1 total into 0, which skips the size check below.
            long desiredTotal = expectedSize > 0 ? expectedSize : Math.max(0, totalSize);

            // 优先使用构造时传入的总长作为最终完成校验目标
            if (desiredTotal > 0 && localSize < desiredTotal) {
                // 文件过小：视为失败/部分写入
                DownloadDBHelper.get().insertOrUpdate(
                        url,
                        path,
                        5,
                        localSize,
                        desiredTotal,
                        null,
                        0
                );
                notifyStatus(5, 0, localSize, desiredTotal, path, "Incomplete file");
            } else {
                // 未知或自洽：按“成功完成”处理
                long finalTotal = desiredTotal > 0 ? desiredTotal : Math.max(localSize, downloadedBytes);
                DownloadDBHelper.get().insertOrUpdate(
                        url,
                        path,
                        4,
                        finalTotal,
                        finalTotal,
                        null,
                        0
                );
                notifyStatus(4, 100, finalTotal, finalTotal, path, "Completed");
            }
        } catch (Exception e) {
            SDKLog.e(TAG, "Download failed: " + e.getMessage());
            // Failure keeps the file and record, so a later run can resume from the bytes already
            // written.
            DownloadDBHelper.get().updateStatus(url, 5);
            notifyStatus(5, 0, downloadedBytes, 0, path, e.getMessage());
        } finally {
            try {
                if (input != null) input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (output != null) output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The connection is released only after both streams are closed, each close guarded so
            // one failure does not skip the rest.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The listener is optional; the task's URL is always passed so one listener can serve several
     * tasks.
     */
    private void notifyStatus(int status, int progress, long downloaded, long total, String path, String msg) {
        if (listener != null) {
            listener.onStatus(url, status, progress, downloaded, total, path, msg);
        }
    }
}
