/*
 * Catches any uncaught exception, uploads its stack trace as a crash report through
 * ErrorReporter.reportCrash, and then hands the crash to the handler that was the default before
 * this one. The crashing thread waits up to three seconds for the upload. If no result has arrived
 * by then, it writes the stored logs to the cache file. Two atomic flags are shared between the
 * HTTP callback and the crashing thread, so caching and forwarding each happen at most once,
 * whichever side gets there first.
 */
package com.selteto.common.exception;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selteto.common.Common;
import com.selteto.common.R;
import com.selteto.common.helper.SystemHelper;
import com.selteto.common.helper.ToastUtils;
import com.selteto.common.net.HttpCallback;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Description: 捕获全局异常，上报至服务器
 */
public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "UncaughtException";


    /**
     * The default handler that was in place when ErrorReporter.setUncaughtExceptionHandler ran;
     * every path through uncaughtException ends by passing the crash to it.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;


    public DefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // forwarded ensures the previous handler gets the crash only once, from a callback or from
        // the timeout path; settled marks that the upload outcome is known, so cacheLog is not
        // repeated.
        final AtomicBoolean forwarded = new AtomicBoolean(false);
        final AtomicBoolean settled = new AtomicBoolean(false);
        try {
            ErrorReporter.reportCrash("Crash", throwable, new HttpCallback() {
                @Override
                public void onSuccess(String result) {
                    // Success only sets the flag and does not cache, because report has already
                    // removed this log from storage and rewritten the file.
                    settled.set(true);
                    // Callbacks forward only when they run on the main thread; otherwise
                    // forwarding is left to the code after the sleep.
                    if (SystemHelper.isMainThread() && forwarded.compareAndSet(false, true)) {
                        uncaughtExceptionHandler.uncaughtException(thread, throwable);
                    }
                }

                @Override
                public void onFail(int code, String errorinfo) {
                    if (settled.compareAndSet(false, true)) {
                        ErrorReporter.cacheLog();
                    }
                    if (SystemHelper.isMainThread() && forwarded.compareAndSet(false, true)) {
                        uncaughtExceptionHandler.uncaughtException(thread, throwable);
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Gives the upload up to 3000 ms. In dev mode report returns without calling back, so
            // the wait always runs out and the steps below cache and forward.
            Thread.sleep(3 * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // If the upload has not finished yet, keep the in-memory log in the cache file.
        if (settled.compareAndSet(false, true)) {
            ErrorReporter.cacheLog();
        }

        // Reached even if reporting threw or the sleep was interrupted; forwards unless a
        // callback already did.
        if (forwarded.compareAndSet(false, true)) {
            uncaughtExceptionHandler.uncaughtException(thread, throwable);
        }

    }

    /**
     * Message codes dispatched by handleMessage below.
     */
    private static final int MSG_TERMINATION = 100;
    private static final int MSG_SHOW_TOAST = 101;

    /**
     * Bound to the main looper, so termination and showToast run on the main thread whichever
     * thread sends the message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_TERMINATION) {
                termination();
            } else if (msg.what == MSG_SHOW_TOAST) {
                showToast();
            }
        }
    };

    private void showToast() {
        Context context = Common.get().getContext();
        // Needs Common to hold a context; the text comes from a string resource.
        ToastUtils.showToast(context, context.getString(R.string.zhuzisdk_common_crash_toast));
    }

    private void termination() {
        // Ends this app's own process at once, without running any further handlers.
        android.os.Process.killProcess(android.os.Process.myPid());
    }


}
