/*
 * Receives each status change of a download, identified by its URL.
 */
package com.selteto.common.download;

public interface DownloadListener {
    void onStatus(String url, int status, int progress, long downloaded, long total, String path, String message);
}
