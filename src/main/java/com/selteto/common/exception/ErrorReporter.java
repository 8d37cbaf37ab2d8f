/*
 * Static entry points that turn crashes, caught exceptions and error strings into BambooLog
 * entries, keep them in one shared LoggerStorage and send them with HttpClient.errorReport. Each
 * entry is stored before it is sent. A successful send removes it, passes the result to the
 * caller's callback and resends whatever is still stored. A failure leaves the entry stored for
 * later. In dev mode nothing is stored or sent, and no callback is called.
 */
package com.selteto.common.exception;

import com.selteto.common.AppConfig;
import com.selteto.common.net.HttpCallback;
import com.selteto.common.net.HttpClient;
import com.selteto.common.util.log.SDKLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * 失败上报
 */

public class ErrorReporter {

    private static final String TAG = "ErrorReporter";
    /**
     * One storage is shared by all reports. Its constructor registers lifecycle callbacks through
     * Common.get(), so Common must be set up before this class is first used.
     */
    private static final LoggerStorage loggerStorage = new LoggerStorage();

    /**
     * 替换系统的异常捕获器
     */
    public static void setUncaughtExceptionHandler() {
        //设置该CrashHandler为系统默认的

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        // The previous default is wrapped, not discarded, so it still runs after the crash is
        // reported.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultUncaughtExceptionHandler(handler));
    }

    public static void cacheLog() {
        try {
            // Rewrites the whole cache file from the in-memory list; any failure is swallowed.
            loggerStorage.saveToFile();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * 上报崩溃
     *
     * @param title 异常标题
     */
    public static void reportCrash(String title, Throwable throwable, HttpCallback httpCallback) {
        // A null throwable is ignored, and then the callback is never called.
        if (throwable != null) {
            // Crashes carry an empty description.
            uploadExceptionToServer(title, ErrorType.CRASH, "", throwable, httpCallback);
        }
    }

    /**
     * 上报异常
     *
     * @param title 异常标题
     */
    public static void reportException(String title, String description, Exception e) {
        // Needs a non-empty title and a non-null exception; description is passed through even if
        // null.
        if (notEmpty(title) && e != null) {
            uploadExceptionToServer(title, ErrorType.EXCEPTION, description, e, null);
        }
    }

    /**
     * 上报错误
     *
     * @param title 标题
     * @param description 附加描述
     * @param error 错误消息
     */
    public static void reportError(String title, String description, String error) {
        // Both title and error text must be non-null and non-empty; description may be anything.
        if (notEmpty(title) && notEmpty(error)) {
            report(title, ErrorType.ERROR, description, error, null);
        }
    }

    /**
     * 上报日志（按错误类型上报）
     */
    public static void reportLog(String tag, String description, String error) {
        if (notEmpty(tag) && notEmpty(error)) {
            // Sent as ERROR, with the tag as the title, description as the description and error as
            // the error text.
            report(tag, ErrorType.ERROR, description, error, null);
        }
    }


    /**
     * Null or zero length gives false; whitespace such as " " counts as non-empty.
     */
    private static boolean notEmpty(CharSequence value) {
        return value != null && value.length() > 0;
    }

    //----------------------------------Private Method--------------------------


    private static void uploadExceptionToServer(String title, ErrorType errorType, String description, Throwable e, HttpCallback httpCallback) {
        try {
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            // The full stack trace, including causes, is rendered into a string and becomes the
            // error text of the log.
            e.printStackTrace(printWriter);
            printWriter.flush();
            writer.flush();
            String errorMsg = writer.toString();
            printWriter.close();
            writer.close();

            report(title, errorType, description, errorMsg, httpCallback);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 开始上报
     */
    private static void report(final String title, final ErrorType errorType, final String description, final String error, final HttpCallback callback) {
        // Returns before saving, so in dev mode nothing reaches storage and the callback is not
        // called.
        if (AppConfig.getInstance().getIsDev()) {
            SDKLog.i(TAG, "Debug模式 忽略日志上报");
            return;
        }
        final BambooLog bambooLog = new BambooLog(title, errorType, description, error);

        //先将错误保存在本地缓存
        loggerStorage.save(bambooLog);

        // On success the order is: delete from storage (which rewrites the file), notify the
        // caller, then resend the other stored logs.
        HttpClient.errorReport(bambooLog, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                //上报成功后从本地缓存中删除
                loggerStorage.delete(bambooLog);
                if (callback != null)
                    callback.onSuccess(result);

                //继续上报缓存中的其它日志
                loggerStorage.reportLocalLogger();
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                // The log stays in storage, so a later successful report or reportLocalLogger
                // sends it again.
                SDKLog.e(TAG, "onFail: " + errorCode + "  " + errorMsg);
                if (callback != null)
                    callback.onFail(errorCode, errorMsg);
            }
        });
    }

    public enum ErrorType {
        CRASH, EXCEPTION, ERROR
    }
}
