package com.download.library;

import android.net.Uri;

/**
 * Stand-in for the downloader's empty listener (com.download.library) that callers extend and
 * override only what they need.
 */
public class DownloadListenerAdapter implements DownloadListener {

    @Override
    public void onStart(String url, String userAgent, String contentDisposition, String mimetype,
                        long contentLength, Extra extra) {
    }

    @Override
    public void onProgress(String url, long downloaded, long length, long usedTime) {
    }

    @Override
    public boolean onResult(Throwable throwable, Uri path, String url, Extra extra) {
        return false;
    }
}
