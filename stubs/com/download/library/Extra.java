package com.download.library;

import java.io.File;

/**
 * Stand-in for the downloader's per-download settings (com.download.library), handed back to the
 * listener with every callback. It holds what the request was built with.
 */
public class Extra {

    final String url;
    File file;
    boolean uniquePath;
    boolean forceDownload;
    boolean quickProgress;

    Extra(String url) {
        this.url = url;
    }
}
