package com.download.library;

import android.net.Uri;

/**
 * Stand-in for the callback interface of the file downloader (com.download.library) that the
 * app-update screen uses; that library is served by no Maven registry. Every callback is made on
 * the download's background thread.
 */
public interface DownloadListener {

    /**
     * The server has answered and the body is about to be read.
     *
     * @param contentLength total size of the file in bytes, or -1 when the server does not say
     */
    void onStart(String url, String userAgent, String contentDisposition, String mimetype,
                 long contentLength, Extra extra);

    /**
     * @param downloaded bytes in the target file so far
     * @param length     total size in bytes, or -1 when unknown
     * @param usedTime   milliseconds since this run of the download started
     */
    void onProgress(String url, long downloaded, long length, long usedTime);

    /**
     * The download has ended: {@code throwable} is null on success and says why otherwise.
     * {@code path} is the target file.
     *
     * @return whether the listener handled the result
     */
    boolean onResult(Throwable throwable, Uri path, String url, Extra extra);
}
