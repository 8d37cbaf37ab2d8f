/*
 * Static Android helpers: dp-to-px conversion, saving a bitmap to the shared MediaStore images, a
 * media scan that rewrites image timestamps found in milliseconds as seconds, and a check for
 * whether this is the main process. Most of them get their Context from Common.get();
 * isMainProcess takes one as a parameter.
 */
package com.selteto.common.helper;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.selteto.common.Common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class CommonHelper {


    /**
     * 按当前屏幕密度将 dp 值转换为 px
     */
    public static int doToPx(int dpValue) {
        // Uses the system display density, not the app's resources. For example density 2.75 and
        // 10 dp give 27.5 + 0.5 = 28 px.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    public static void saveBitmapPhoto(Bitmap pickedPhoto){
        ContentResolver resolver = Common.get().getContext().getContentResolver();

        ContentValues values = new ContentValues();
        // Every saved image gets the same display name and the JPEG MIME type.
        values.put(MediaStore.Images.Media.DISPLAY_NAME,"用户名和密码"+".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE,"image/jpeg");

        // insert may return null, and then nothing is written.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);


        try {

            if (uri!=null){
                // Try-with-resources closes the stream; JPEG quality 100 keeps the least
                // compression loss.
                try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                    pickedPhoto.compress(Bitmap.CompressFormat.JPEG,100,outputStream);
                }

            }


        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * Scans one file into MediaStore, then reads its DATE_MODIFIED and DATE_ADDED and divides them
     * by 1000 when their digit count marks them as milliseconds.
     */
    private static void scanSingleFile(File file) {

        Context context = Common.get().getContext();

        MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        long dateModified = 0, dateAdded = 0;

                        ContentResolver resolver = context.getContentResolver();
                        Cursor cursor = resolver.query(uri, null, null, null, null);

                        // If the query finds no row, both values stay 0 and nothing is updated.
                        if (cursor != null && cursor.moveToFirst()) {
                            dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                            dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                            cursor.close();
                        }

                        // 毫秒级时间戳转换为秒
                        ContentValues values = new ContentValues();
                        // Longer than 10 digits is treated as milliseconds, so a 13-digit value is
                        // divided down to 10 digits.
                        if (dateModified > 0 && Long.toString(dateModified).length() > 10) {
                            values.put(MediaStore.Images.Media.DATE_MODIFIED, dateModified / 1000);
                        }
                        // DATE_ADDED is converted only when it has more than 13 digits, so a
                        // 13-digit value is left as it is.
                        if (dateAdded > 0 && Long.toString(dateAdded).length() > 13) {
                            values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded / 1000);
                        }
                        // The row is updated only when at least one value was converted.
                        if (values.size() > 0) {
                            resolver.update(uri, values, null, null);
                        }
                    }
                });
    }


    /**
     * 判断当前进程的名字，是否是主进程
     */
    public static boolean isMainProcess(Context context) {
        String packageName = context.getPackageName();
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Finds this pid among the running processes. Only the process named exactly after the
        // package counts as main, so one named "pkg:remote" gives false.
        for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName != null && processInfo.processName.equals(packageName);
            }
        }
        // If this pid is not listed, the result is false.
        return false;
    }

}
