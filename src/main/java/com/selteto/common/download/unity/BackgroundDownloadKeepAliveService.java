/*
 * Keeps the process running as a foreground service with a silent, ongoing download notification
 * while at least one holder has acquired it. Callers use the static acquire and release helpers,
 * which send action intents to onStartCommand. Acquire starts the service through
 * startForegroundService, so each ACQUIRE goes straight to ensureForeground and its
 * startForeground call. A static reference count decides when to stop: the release that brings it
 * to zero leaves foreground mode, either removing or detaching the notification, and stops the
 * service.
 */
package com.selteto.common.download.unity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.selteto.common.util.log.SDKLog;

import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundDownloadKeepAliveService extends Service {

    private static final String TAG = "BgDownloadKeepAlive";
    private static final String CHANNEL_ID = "bamboo_bg_download_notify";
    private static final String CHANNEL_NAME = "后台下载";
    /**
     * A fixed ID, so every ensureForeground call replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 12308481;

    private static final String ACTION_ACQUIRE = "com.selteto.common.download.unity.action.ACQUIRE";
    private static final String ACTION_RELEASE = "com.selteto.common.download.unity.action.RELEASE";
    private static final String ACTION_RELEASE_REMOVE = "com.selteto.common.download.unity.action.RELEASE_REMOVE";

    /**
     * Outstanding acquires minus releases, held statically so it persists across service instances
     * in the same process; onStartCommand is its only reader and writer.
     */
    private static final AtomicInteger REF_COUNT = new AtomicInteger(0);

    /**
     * Any exception from starting the service is swallowed; in that case no ACQUIRE arrives and
     * the count is not raised.
     */
    public static void acquire(@NonNull Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, BackgroundDownloadKeepAliveService.class);
        intent.setAction(ACTION_ACQUIRE);
        try {
            ContextCompat.startForegroundService(appContext, intent);
        } catch (Exception ignored) {
        }
    }

    public static void release(@NonNull Context context) {
        release(context, false);
    }

    /**
     * Sends RELEASE_REMOVE when forceRemoveNotification is true, otherwise RELEASE; start failures
     * are swallowed, and the count is then not lowered.
     */
    public static void release(@NonNull Context context, boolean forceRemoveNotification) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, BackgroundDownloadKeepAliveService.class);
        intent.setAction(forceRemoveNotification ? ACTION_RELEASE_REMOVE : ACTION_RELEASE);
        try {
            appContext.startService(intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        SDKLog.i(TAG, "onStartCommand, action=" + action + ", refCount=" + REF_COUNT.get());

        // A start without an action only reconciles with the count: it stops and removes the
        // notification if nothing holds the service, and otherwise re-enters foreground.
        if (action == null) {
            if (REF_COUNT.get() <= 0) {
                stopForegroundCompat(true);
                stopSelf();
            } else {
                ensureForeground();
            }
            return START_NOT_STICKY;
        }

        if (ACTION_ACQUIRE.equals(action)) {
            int count = REF_COUNT.incrementAndGet();
            SDKLog.i(TAG, "acquire keepAlive, refCount=" + count);
            ensureForeground();
            return START_NOT_STICKY;
        }

        if (ACTION_RELEASE.equals(action) || ACTION_RELEASE_REMOVE.equals(action)) {
            int count = REF_COUNT.decrementAndGet();
            SDKLog.i(TAG, "release keepAlive, refCount=" + count);
            // Example: two acquires and then three releases give counts 1, 0 and -1; both the 0
            // and the -1 release stop the service, and the reset to 0 makes the next acquire start
            // again at 1.
            if (count <= 0) {
                REF_COUNT.set(0);
                boolean removeNotification = ACTION_RELEASE_REMOVE.equals(action);
                stopForegroundCompat(removeNotification);
                // stopSelf(startId) stops only if no newer start request has arrived, so an
                // ACQUIRE queued after this RELEASE keeps the service running.
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding returns no interface.
        return null;
    }

    private void ensureForeground() {
        createChannelIfNeeded();

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(resolveSmallIconRes())
                .setContentTitle("下载资源中...")
                .setContentText("下载进行中")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();

        // From Android 10 the foreground service type is passed as data sync; older versions take
        // no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void stopForegroundCompat(boolean removeNotification) {
        // REMOVE takes the notification down, while DETACH leaves it posted but no longer tied to
        // the service.
        stopForeground(removeNotification ? STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH);
    }

    private void createChannelIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        // The channel is silent with no vibration; creating an existing channel ID again leaves
        // its user settings as they are, so this runs on every ensureForeground.
        channel.setSound(null, null);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
    }

    private int resolveSmallIconRes() {
        // A resource id of 0 means the application declares no icon, so the platform download icon
        // is used.
        int appIcon = getApplicationInfo().icon;
        if (appIcon != 0) {
            return appIcon;
        }
        return android.R.drawable.stat_sys_download;
    }
}
