/*
 * Declares the callbacks that pass download events toward Unity: progress, completion and error
 * each carry a JSON detail string, while the two batch callbacks carry a batch id and a
 * DownloadBatchBridge.BatchProgress, either of which may be null.
 */
package com.selteto.common.download.unity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Unity 侧事件回调接口。
 */
public interface BackgroundDownloadEventSink {

    void onProgress(@NonNull String detailJson);

    void onCompleted(@NonNull String detailJson);

    void onError(@NonNull String detailJson);

    /**
     * 批量下载进度回调。
     */
    void onProgressDetail(@Nullable String batchId, @Nullable DownloadBatchBridge.BatchProgress progress);

    /**
     * 批量下载完成回调。
     */
    void onCompletedDetail(@Nullable String batchId, @Nullable DownloadBatchBridge.BatchProgress progress);
}
