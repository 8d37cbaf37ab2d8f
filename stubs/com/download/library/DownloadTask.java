package com.download.library;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * Stand-in for the downloader's request builder (com.download.library), returned by
 * {@link DownloadImpl#url(String)}. It also carries the state of the running download.
 */
public class DownloadTask extends Extra {

    enum Status { NEW, RUNNING, PAUSED, DONE }

    enum Stop { NONE, PAUSE, CANCEL }

    private final DownloadImpl downloader;

    volatile DownloadListener listener;
    Status status = Status.NEW;
    Stop stop = Stop.NONE;
    /** Set when resume is asked while a pause is still winding down. */
    boolean resumeAfterPause;
    volatile HttpURLConnection connection;

    DownloadTask(DownloadImpl downloader, String url) {
        super(url);
        this.downloader = downloader;
    }

    /**
     * The file to download into.
     */
    public DownloadTask target(File file) {
        this.file = file;
        return this;
    }

    /**
     * When true and the target file already exists, the download goes to a new file beside it,
     * named with a number: "name(1).ext".
     */
    public DownloadTask setUniquePath(boolean uniquePath) {
        this.uniquePath = uniquePath;
        return this;
    }

    /**
     * When true, an existing target file is discarded and the file is fetched from the start.
     * When false, the bytes already in the target file are kept and the rest is requested.
     */
    public DownloadTask setForceDownload(boolean forceDownload) {
        this.forceDownload = forceDownload;
        return this;
    }

    /**
     * When true, progress is reported after every chunk read; otherwise at most once a second
     * (and always once at the end).
     */
    public DownloadTask setQuickProgress(boolean quickProgress) {
        this.quickProgress = quickProgress;
        return this;
    }

    /**
     * Starts the download on a background thread. If a download of the same URL is already known,
     * this listener takes over from the earlier one and a paused download resumes.
     */
    public void enqueue(DownloadListener listener) {
        downloader.enqueue(this, listener);
    }
}
