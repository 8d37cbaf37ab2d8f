/*
 * Turns download progress and completion calls into a single status-bar notification. Each
 * operator from create builds its BambooDownloadNotification lazily on the first show or
 * showCompletion and reuses it afterwards. A cancel that comes before any show does nothing. The
 * id, channel and icon come from the factory, and the layout mode comes from the global setting in
 * BackgroundDownloadNotifier.
 */
package com.selteto.ui.notification;

import android.app.Activity;

import com.selteto.common.download.unity.BackgroundDownloadNotificationFactory;
import com.selteto.common.download.unity.BackgroundDownloadNotifier;

/**
 * 默认后台下载通知工厂，可自定义图标资源。
 */
public class BambooBackgroundDownloadNotificationFactory implements BackgroundDownloadNotificationFactory {

    /**
     * Fixed per factory, so every operator it creates posts under the same notification id and
     * channel.
     */
    private final int notificationId;
    private final String channelId;
    private final String channelName;
    private final int iconRes;

    public BambooBackgroundDownloadNotificationFactory(int iconRes) {
        this(12308481, "bamboo_bg_download_notify", "后台下载", iconRes);
    }

    public BambooBackgroundDownloadNotificationFactory(int notificationId, String channelId, String channelName, int iconRes) {
        this.notificationId = notificationId;
        this.channelId = channelId;
        this.channelName = channelName;
        this.iconRes = iconRes;
    }

    @Override
    public BackgroundDownloadNotifier.NotificationOperator create(Activity activity) {
        // Each create call returns a new operator with its own notification instance.
        return new BackgroundDownloadNotifier.NotificationOperator() {
            private BambooDownloadNotification notification;

            @Override
            public void show(String title, int progress, int max, String statusText) {
                ensureNotification(activity);
                // ensureNotification guarantees that notification is non-null here.
                notification.show(title, progress, max, null, statusText);
            }

            @Override
            public void cancel() {
                if (notification != null) {
                    notification.cancel();
                }
            }

            @Override
            public void showCompletion(String title, String message) {
                ensureNotification(activity);
                // Completion is drawn as a full bar, 100 of 100, with the message as the status
                // text.
                notification.show(title, 100, 100, null, message);
            }

            private void ensureNotification(Activity activity) {
                if (notification != null) {
                    return;
                }

                // Built from the application context once, on first use; later calls reuse this
                // instance.
                notification = new BambooDownloadNotification(activity.getApplicationContext(),
                                                              notificationId,
                                                              channelId,
                                                              channelName);
                notification.setIconRes(iconRes);
                // The global layout mode is read only here, while the notification is being built,
                // so later changes do not affect an operator that has already built its
                // notification.
                if (BackgroundDownloadNotifier.getNotificationLayoutMode() == BackgroundDownloadNotifier.NotificationLayoutMode.SMALL_ONLY) {
                    notification.setLayoutMode(BambooDownloadNotification.LayoutMode.COMPACT_ONLY);
                } else {
                    notification.setLayoutMode(BambooDownloadNotification.LayoutMode.COMPACT_AND_BIG);
                }
            }
        };
    }
}
