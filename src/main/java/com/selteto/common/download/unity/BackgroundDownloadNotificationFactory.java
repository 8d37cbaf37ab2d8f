/*
 * Given an Activity, returns the non-null NotificationOperator that draws and cancels download
 * notifications.
 */
package com.selteto.common.download.unity;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * 后台下载通知工厂。
 */
public interface BackgroundDownloadNotificationFactory {

    @NonNull
    BackgroundDownloadNotifier.NotificationOperator create(@NonNull Activity activity);
}
