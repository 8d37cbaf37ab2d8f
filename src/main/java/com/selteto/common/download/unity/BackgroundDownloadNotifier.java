/*
 * Shows download progress as a notification only while the app is in the background, and holds the
 * keep-alive service during background downloading. The owner calls onDownloadStarted (or just
 * show, which starts implicitly), then show for each update, then finishDownload or
 * cancelDownload. All drawing goes through the supplied NotificationOperator and is skipped
 * without notification permission. Once started, a lifecycle callback releases keep-alive and
 * repeatedly cancels the notification on resume, and on stop reacquires keep-alive and redraws the
 * cached progress. A static count shared by every notifier means only the first acquire starts the
 * service and only the last release stops it.
 */
package com.selteto.common.download.unity;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selteto.common.ActivityLifecycleCallback;
import com.selteto.common.Common;
import com.selteto.common.permission.PermissionCallback;
import com.selteto.common.permission.PermissionHelper;
import com.selteto.common.util.log.SDKLog;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundDownloadNotifier {

    public enum NotificationLayoutMode {
        SMALL_ONLY,
        SMALL_AND_BIG
    }

    /**
     * show receives a progress against maxProgress, which this class always passes as 100, plus a
     * combined speed and size text.
     */
    public interface NotificationOperator {
        void show(@NonNull String title, int progress, int maxProgress, @NonNull String speedText);

        void showCompletion(@NonNull String title, @NonNull String text);

        void cancel();
    }

    /**
     * Posted by hideForForegroundWithRetry to repeat the cancel; assigned in the constructor.
     */
    private Runnable foregroundHideRetry;
    /**
     * -1 means there is no speed sample yet, so the next formatSpeed call only records a baseline.
     */
    private long lastSpeedSampleBytes = -1;
    private long lastSpeedSampleTimeMs = 0;
    /**
     * Counts notifiers currently holding keep-alive, across all instances; only going from 0 to 1
     * or down to 0 reaches the service.
     */
    private static final AtomicInteger KEEP_ALIVE_REF_COUNT = new AtomicInteger(0);
    private static final long FOREGROUND_HIDE_RETRY_DELAY_MS = 300;
    private static final int FOREGROUND_HIDE_RETRY_MAX_TIMES = 4;
    private static final String TAG = "BgDownloadNotifier";
    private static final long BACKGROUND_SHOW_RETRY_DELAY_MS = 300;
    private final Activity activity;
    private final NotificationOperator operator;
    /**
     * Redraws from the cached progress; showIfBackground does nothing unless a download is running
     * in the background.
     */
    private final Runnable backgroundShowRetry = new Runnable() {
        @Override
        public void run() {
            showIfBackground();
        }
    };
    private final ActivityLifecycleCallback lifecycleCallback = new ActivityLifecycleCallback() {
        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            // 切回前台后确保不会弹出延迟的后台通知。
            Common.getMainHandler().removeCallbacks(backgroundShowRetry);
            resetForegroundHideRetry();
            // 切回前台无需继续维持前台服务。
            releaseKeepAliveIfNeeded(true);
            // 前台期间多次重试清理通知。
            hideForForegroundWithRetry();
            // With no download running, a resume ends tracking: the callback is removed and any
            // leftover notification is cancelled.
            if (!isDownloading) {
                unregisterLifecycleIfNeeded();
                if (canPost()) {
                    operator.cancel();
                }
            }
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            // 停止等待中的前台隐藏重试。
            Common.getMainHandler().removeCallbacks(foregroundHideRetry);
            resetForegroundHideRetry();
            // 确保切回后台后通知真正显示。
            // Only once the whole app has left the foreground: one activity stopping behind another
            // of this app keeps it in the foreground.
            if (isDownloading && !isAppInForeground()) {
                acquireKeepAliveIfNeeded();
            }
            // Draws now and once more 300 ms later from cached values; both draws are ignored if
            // no download is active or the app still counts as foreground.
            showIfBackground();
            Common.getMainHandler().removeCallbacks(backgroundShowRetry);
            Common.getMainHandler().postDelayed(backgroundShowRetry, BACKGROUND_SHOW_RETRY_DELAY_MS);
        }
    };
    private boolean permissionRequested = false;
    private boolean permissionGranted = false;
    private boolean isDownloading = false;
    private boolean keepAliveAcquired = false;
    private boolean lifecycleRegistered = false;
    private int foregroundHideRetryCount = 0;
    /**
     * Cached for redraws; 1 is the floor that show clamps to and the value finishDownload resets
     * it to.
     */
    private int lastProgress = 1;
    private long lastDownloadedBytes = 0;
    private long lastTotalBytes = 0;
    private static volatile NotificationLayoutMode notificationLayoutMode = NotificationLayoutMode.SMALL_ONLY;


    public static void setNotificationLayoutMode(@Nullable NotificationLayoutMode mode) {
        // Null falls back to SMALL_ONLY; the value is static, so it applies to every notifier.
        notificationLayoutMode = mode == null ? NotificationLayoutMode.SMALL_ONLY : mode;
    }

    @NonNull
    public static NotificationLayoutMode getNotificationLayoutMode() {
        return notificationLayoutMode;
    }


    public BackgroundDownloadNotifier(@NonNull Activity activity, @NonNull NotificationOperator operator) {
        this.activity = activity;
        this.operator = operator;
        this.foregroundHideRetry = new Runnable() {
            @Override
            public void run() {
                hideForForegroundWithRetry();
            }
        };
    }

    public void onDownloadStarted() {
        // Repeat calls are ignored until finishDownload or cancelDownload clears isDownloading.
        if (isDownloading) return;
        isDownloading = true;
        registerLifecycleIfNeeded();
        SDKLog.i(TAG, "onDownloadStarted, device=" + Build.MANUFACTURER + "/" + Build.BRAND);
        // A missing permission leads to at most one request per notifier, and only while in the
        // foreground.
        if (!canPost()) {
            requestPermissionIfNeeded();
        }
        if (isAppInForeground()) {
            // 前台阶段始终不展示通知。
            releaseKeepAliveIfNeeded(true);
            hideForForegroundWithRetry();
        } else {
            acquireKeepAliveIfNeeded();
        }
    }

    public void show(int progress) {
        show(progress, 0, 0);
    }

    public void show(int progress, long downloadedBytes, long totalBytes) {
        // Progress is clamped to 1..100, so 0 becomes 1 and 150 becomes 100; byte counts are
        // floored at 0 and cached so lifecycle redraws can repeat the last state.
        lastProgress = Math.max(1, Math.min(100, progress));
        lastDownloadedBytes = Math.max(0, downloadedBytes);
        lastTotalBytes = Math.max(0, totalBytes);

        // 若此时尚未标记为下载中，补一次。
        if (!isDownloading) {
            onDownloadStarted();
        }

        // Without permission nothing is drawn, but the values stay cached for a later redraw.
        if (!canPost()) {
            requestPermissionIfNeeded();
            return;
        }

        // In the foreground an update only cancels the notification again and does not take
        // keep-alive.
        if (isAppInForeground()) {
            hideForForegroundWithRetry();
            return;
        }

        Common.getMainHandler().removeCallbacks(foregroundHideRetry);
        resetForegroundHideRetry();
        acquireKeepAliveIfNeeded();
        String sizeText;
        // Example, in a locale that uses a dot: 1536 of 10485760 bytes gives "1.50KB/10.00MB", and
        // an unknown total of 0 gives "1.50KB/--".
        if (totalBytes > 0) {
            sizeText = formatBytes(downloadedBytes) + "/" + formatBytes(totalBytes);
        } else {
            sizeText = formatBytes(downloadedBytes) + "/--";
        }
        String speedText = formatSpeed(downloadedBytes) + " " + sizeText;
        operator.show("下载资源中...", lastProgress, 100, speedText);
    }

    public void finishDownload() {
        finishDownload(true);
    }

    public void cancelDownload() {
        finishDownload(false);
    }

    /**
     * Returns at once when neither a download nor keep-alive is active, so a repeated finish or
     * cancel does nothing.
     */
    private void finishDownload(boolean completed) {
        if (!isDownloading && !keepAliveAcquired) return;
        Common.getMainHandler().removeCallbacks(backgroundShowRetry);
        Common.getMainHandler().removeCallbacks(foregroundHideRetry);
        resetForegroundHideRetry();

        isDownloading = false;
        boolean appInForeground = isAppInForeground();
        // The service notification is removed when the app is in the foreground or the download
        // was cancelled; a background completion only detaches it before the operator posts the
        // completion notice. The service hears of this only if the shared count reaches zero.
        releaseKeepAliveIfNeeded(appInForeground || !completed);
        if (canPost()) {
            if (completed && !appInForeground) {
                operator.showCompletion("下载完成", "资源已下载完成，请打开应用查看");
            } else {
                operator.cancel();
            }
        }

        // Resetting the sample and the cache makes the next download's speed start from a fresh
        // baseline and keeps its redraws from reusing old progress.
        lastSpeedSampleBytes = -1;
        lastSpeedSampleTimeMs = 0;
        lastProgress = 1;
        lastDownloadedBytes = 0;
        lastTotalBytes = 0;
    }

    private void hideForForeground() {
        if (canPost()) {
            operator.cancel();
        }
    }

    /**
     * Cancels now and, while the app stays in the foreground, schedules itself again every 300 ms:
     * calls at counts 0 to 3 each post a retry, and the fifth call cancels and resets to 0. That
     * gives five cancels over about 1.2 s. Leaving the foreground stops the chain.
     */
    private void hideForForegroundWithRetry() {
        if (!isAppInForeground()) {
            Common.getMainHandler().removeCallbacks(foregroundHideRetry);
            resetForegroundHideRetry();
            return;
        }

        hideForForeground();
        if (foregroundHideRetryCount < FOREGROUND_HIDE_RETRY_MAX_TIMES) {
            Common.getMainHandler().removeCallbacks(foregroundHideRetry);
            foregroundHideRetryCount++;
            Common.getMainHandler().postDelayed(foregroundHideRetry, FOREGROUND_HIDE_RETRY_DELAY_MS);
        } else {
            resetForegroundHideRetry();
        }
    }

    private void resetForegroundHideRetry() {
        foregroundHideRetryCount = 0;
    }

    private void registerLifecycleIfNeeded() {
        // The flag prevents double registration; it is cleared only on a resume with no download
        // running.
        if (!lifecycleRegistered) {
            Common.get().registerLifecycleCallback(lifecycleCallback);
            lifecycleRegistered = true;
        }
    }

    private void unregisterLifecycleIfNeeded() {
        if (lifecycleRegistered) {
            Common.get().unregisterLifecycleCallback(lifecycleCallback);
            lifecycleRegistered = false;
        }
    }

    /**
     * keepAliveAcquired stops a notifier from counting more than once; only the notifier that
     * takes the static count from 0 to 1 starts the service.
     */
    private void acquireKeepAliveIfNeeded() {
        if (keepAliveAcquired) return;
        int count = KEEP_ALIVE_REF_COUNT.incrementAndGet();
        SDKLog.i(TAG, "acquireKeepAliveIfNeeded, count=" + count);
        if (count == 1) {
            BackgroundDownloadKeepAliveService.acquire(activity.getApplicationContext());
        }
        keepAliveAcquired = true;
    }

    /**
     * Returns true only when this call drove the shared count to zero and sent the release; a
     * count below zero is reset to 0.
     */
    private boolean releaseKeepAliveIfNeeded(boolean forceRemoveNotification) {
        if (!keepAliveAcquired) return false;
        keepAliveAcquired = false;
        int count = KEEP_ALIVE_REF_COUNT.decrementAndGet();
        SDKLog.i(TAG, "releaseKeepAliveIfNeeded, count=" + count);
        if (count <= 0) {
            KEEP_ALIVE_REF_COUNT.set(0);
            BackgroundDownloadKeepAliveService.release(activity.getApplicationContext(), forceRemoveNotification);
            return true;
        }
        return false;
    }

    private void showIfBackground() {
        if (!isDownloading) return;
        if (isAppInForeground()) return;
        show(lastProgress, lastDownloadedBytes, lastTotalBytes);
    }

    /**
     * Combines the process importance from getMyMemoryState with the lifecycle-based flag.
     * FOREGROUND counts as foreground, VISIBLE only if the lifecycle flag agrees, and BACKGROUND,
     * CACHED and GONE never do. Any other level, such as the one a running foreground service
     * gives, is decided by the lifecycle flag alone.
     */
    private boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        int importance = appProcessInfo.importance;
        boolean lifecycleForeground = com.selteto.common.ActivityManager.isForeground();
        if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return true;
        }

        if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
            // visible 时优先信任生命周期的前台判定。
            if (lifecycleForeground) return true;
            SDKLog.i(TAG, "Treat IMPORTANCE_VISIBLE as background to avoid stuck notification, importance="
                    + describeImportance(importance) + ", lifecycleForeground=false");
            return false;
        }

        if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
                || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE) {
            return false;
        }

        return lifecycleForeground;
    }

    /**
     * Sets permissionGranted to true when permission is present; a later revocation is not written
     * back here.
     */
    private boolean canPost() {
        boolean granted = PermissionHelper.hasNotificationPermission(activity);
        if (granted) {
            permissionGranted = true;
        }
        return granted;
    }

    private void requestPermissionIfNeeded() {
        // At most one request per notifier, since permissionRequested is never cleared in this
        // class.
        if (permissionRequested || PermissionHelper.hasNotificationPermission(activity)) return;
        // In the background no request is made and a redraw is scheduled in 300 ms instead. If no
        // request has been made yet, that redraw comes back here while permission is missing, so
        // the cycle repeats every 300 ms for as long as the download continues in the background.
        if (!isAppInForeground()) {
            Common.getMainHandler().removeCallbacks(backgroundShowRetry);
            Common.getMainHandler().postDelayed(backgroundShowRetry, BACKGROUND_SHOW_RETRY_DELAY_MS);
            return;
        }

        permissionRequested = true;
        PermissionHelper.requestNotification(activity, new PermissionCallback() {
            @Override
            public void onGranted() {
                permissionGranted = true;
                // After a grant, the cached progress is posted at once if the app is already in
                // the background.
                showIfBackground();
            }

            @Override
            public void onDenied(@NonNull List<String> denied) {
                permissionGranted = false;
            }
        });
    }

    /**
     * Names the importance for logging; unlisted levels print as the raw number.
     */
    private String describeImportance(int importance) {
        if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return "FOREGROUND";
        }
        if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
            return "VISIBLE";
        }
        if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
            return "BACKGROUND";
        }
        if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED) {
            return "CACHED";
        }
        if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE) {
            return "GONE";
        }
        return String.valueOf(importance);
    }

    /**
     * Divides by 1024 until the value is below 1024 or reaches TB. Whole bytes print without
     * decimals and larger units with two, so 512 gives "512B", 1536 gives "1.50KB" and 5000 gives
     * "4.88KB"; zero and negatives give "0B".
     */
    private String formatBytes(long bytes) {
        if (bytes <= 0) return "0B";
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unitIndex = 0;
        while (value >= 1024.0 && unitIndex < units.length - 1) {
            value /= 1024.0;
            unitIndex++;
        }
        if (unitIndex == 0) {
            return String.format(Locale.getDefault(), "%d%s", (long) value, units[unitIndex]);
        }
        return String.format(Locale.getDefault(), "%.2f%s", value, units[unitIndex]);
    }

    /**
     * Measures speed over the interval since the previous call, which then becomes the new sample.
     * The first call, or one whose clock is not later than the sample, only records a baseline and
     * returns "0KB/S". Example: 2048000 more bytes after 2000 ms gives 1024000 B/s, shown as
     * "1000.00KB/S".
     */
    private String formatSpeed(long downloadedBytes) {
        long now = System.currentTimeMillis();
        if (lastSpeedSampleBytes < 0 || lastSpeedSampleTimeMs <= 0 || now <= lastSpeedSampleTimeMs) {
            lastSpeedSampleBytes = downloadedBytes;
            lastSpeedSampleTimeMs = now;
            return "0KB/S";
        }

        // A drop in the byte count counts as zero progress rather than a negative speed.
        long deltaBytes = Math.max(0, downloadedBytes - lastSpeedSampleBytes);
        long deltaMs = now - lastSpeedSampleTimeMs;
        lastSpeedSampleBytes = downloadedBytes;
        lastSpeedSampleTimeMs = now;

        if (deltaMs <= 0) return "0KB/S";
        long speedBytesPerSecond = deltaBytes * 1000L / deltaMs;
        return formatBytes(speedBytesPerSecond) + "/S";
    }
}
