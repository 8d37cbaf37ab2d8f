/*
 * Downloads an image over HTTP and decodes it into a Bitmap on a shared background pool, then
 * reports the result to the caller's callback on the main thread. loadUrlPicture rejects an empty
 * url at once. Otherwise a worker thread opens the connection, requires status 200 and decodes the
 * body. It then posts onComplete, or onError through postError with the HTTP status or -1. The
 * finally block disconnects the connection on every path.
 */
package com.selteto.common.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.selteto.common.BambooTaskCallback;
import com.selteto.common.util.log.SDKLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片工具
 *
 */
public class BitmapHelper {

    private static final String TAG = "BitmapHelper";

    private static final int TIMEOUT_MS = 15000;

    /**
     * Error code for failures without an HTTP status: bad url, network error or undecodable data.
     */
    private static final int ERROR_CODE = -1;

    /**
     * At most two downloads run at a time; later calls wait in the pool's queue.
     */
    private static final ExecutorService mExecutor = Executors.newFixedThreadPool(2);

    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * 下载网络图片。下载在后台线程进行，结果回调在主线程：
     * 成功 onComplete(bitmap)；失败 onError(code, message)，HTTP 错误时 code 为响应码，其它为 -1。
     */
    public static void loadUrlPicture(final String url, final BambooTaskCallback<Bitmap> callback) {
        if (TextUtils.isEmpty(url)) {
            postError(callback, ERROR_CODE, "empty url");
            return;
        }
        mExecutor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setInstanceFollowRedirects(true);
                connection.setDoInput(true);
                int code = connection.getResponseCode();
                // Any status but 200, such as 204 or 404, is reported with that status as the
                // error code.
                if (code != HttpURLConnection.HTTP_OK) {
                    postError(callback, code, "http " + code);
                    return;
                }
                Bitmap bitmap;
                try (InputStream inputStream = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }
                // decodeStream gives null for bytes it cannot decode, which is reported as -1
                // rather than as a null bitmap.
                if (bitmap == null) {
                    postError(callback, ERROR_CODE, "decode failed");
                    return;
                }
                mMainHandler.post(() -> {
                    if (callback != null) {
                        callback.onComplete(bitmap);
                    }
                });
            } catch (Exception e) {
                SDKLog.e(TAG, "loadUrlPicture failed: " + url, e);
                // String.valueOf turns an exception without a message into the text "null".
                postError(callback, ERROR_CODE, String.valueOf(e.getMessage()));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * A null callback drops the error; otherwise onError is posted to the main thread, like
     * onComplete.
     */
    private static void postError(final BambooTaskCallback<Bitmap> callback, final int code, final String message) {
        if (callback == null) {
            return;
        }
        mMainHandler.post(() -> callback.onError(code, message));
    }
}
