/*
 * Keeps error logs that are waiting to be sent in an in-memory list, mirrored to a file named
 * CommonLog in the app cache dir, one serialized BambooLog per line. The constructor registers the
 * object for activity lifecycle callbacks. On resume it merges the file's lines into the list. On
 * save-instance-state it rewrites the file from the list. ErrorReporter adds entries with save,
 * removes them with delete after an upload succeeds, and calls reportLocalLogger to resend each
 * one. Each resend uses a LogHttpCallback that deletes that entry on success.
 */
package com.selteto.common.exception;

import android.app.Activity;
import android.os.Bundle;

import com.selteto.common.ActivityLifecycleCallback;
import com.selteto.common.Common;
import com.selteto.common.net.HttpCallback;
import com.selteto.common.net.HttpClient;
import com.selteto.common.util.log.SDKLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/*
 * 日志保存本地机制
 * 1. onActivitySaveInstanceState 时将缓存日志写入本地文件
 * 2. onActivityResumed 时从本地文件读取日志
 * */
public class LoggerStorage extends ActivityLifecycleCallback {

    private static final String FILE_NAME = "CommonLog";
    private static final String TAG = "LoggerStorage";

    /**
     * Tied to one log. Success removes it and rewrites the file; failure leaves it in place for
     * the next resend.
     */
    public class LogHttpCallback implements HttpCallback {

        private BambooLog bambooLog;

        public LogHttpCallback(BambooLog log) {
            this.bambooLog = log;
        }

        @Override
        public void onSuccess(String result) {
            delete(bambooLog);
        }

        @Override
        public void onFail(int errorCode, String errorMsg) {

        }
    }

    /**
     * Pending logs. save, delete and reportLocalLogger hold this object's lock while using it.
     */
    private final ArrayList<BambooLog> bambooLogList = new ArrayList<>();

    public LoggerStorage() {
        Common.get().registerLifecycleCallback(this);
    }


    public synchronized void save(BambooLog bambooLog) {
        // contains uses BambooLog.equals, so an equal entry is kept only once.
        if (!bambooLogList.contains(bambooLog))
            bambooLogList.add(bambooLog);
        testPrint("保存日志", bambooLogList);
    }

    public synchronized void delete(BambooLog bambooLog) {
        // Removes the first equal entry, then rewrites the file at once so the deleted log is not
        // reloaded on the next resume.
        bambooLogList.remove(bambooLog);
        saveToFile();
        testPrint("删除日志", bambooLogList);
    }


    public synchronized void reportLocalLogger() {
        testPrint("上报缓存日志", bambooLogList);
        // Each entry is sent separately; a success removes only that entry.
        for (BambooLog log : bambooLogList) {
            HttpClient.errorReport(log, new LogHttpCallback(log));
        }
    }


    @Override
    public void onActivityResumed(Activity activity) {
        // Merges instead of replacing, so entries held only in memory survive, and lines already
        // present are not added twice.
        getLogFromFile();
        SDKLog.i(TAG, "本地缓存日志数量：" + bambooLogList.size());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        saveToFile();
    }


    private void getLogFromFile() {

        testPrint("文件读取之前", bambooLogList);

        File file = getFile();
        BufferedReader reader = null;
        try {
            FileReader fileReader = new FileReader(file);
            reader = new BufferedReader(fileReader);
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line holds one serialized log, as written by saveToFile.
                BambooLog log = BambooLog.create(line);
                if (!bambooLogList.contains(log))
                    bambooLogList.add(log);
            }

            testPrint("文件读取之后", bambooLogList);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public void saveToFile() {

        testPrint("需要保存到磁盘的日志", bambooLogList);

        File file = getFile();
        String content;
        StringBuilder stringBuilder = new StringBuilder();

        // An empty list writes empty content, which truncates the file so removed logs do not come
        // back.
        if (bambooLogList.size() > 0) {
            for (BambooLog bambooLog : bambooLogList) {
                stringBuilder.append(bambooLog.serialization()).append("\n");
            }
            content = stringBuilder.toString();
        } else {
            content = "";
        }


        FileOutputStream out = null;
        try {
            // Opened without append, so the old file contents are replaced.
            out = new FileOutputStream(file);
            // Uses the platform default charset, as FileReader does when the file is read back.
            byte[] contentBytes = content.getBytes();
            out.write(contentBytes, 0, contentBytes.length);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private File getFile() {
        // The file lives in the app cache dir, which the system may clear.
        File dir = Common.get().getContext().getCacheDir();
        File file = new File(dir.getAbsolutePath(), FILE_NAME);
        try {
            // The file is created empty if missing, so the first read on resume finds a file.
            if (!file.exists()) file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Empty body, so the calls to it have no effect.
     */
    private void testPrint(String info, ArrayList<BambooLog> list) {
    }
}
