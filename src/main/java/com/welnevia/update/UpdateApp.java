/*
 * Checks for a newer app version and takes the user through download and install. queryVersion
 * fetches version data. For overseas builds, a forced upgrade shows AppUpdateSimpleDialog;
 * otherwise a non-empty download URL leads to AppUpdateDialog, whose button opens
 * AppDownloadDialog and starts the download into the app's files directory. isStart, shared by the
 * dialog's pause/resume button and the network listener, tracks whether the download is running.
 * On success the button switches to install, and requestInstall first asks for the unknown-sources
 * setting where Android 8 and above need it.
 */
package com.welnevia.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.welnevia.net.HttpClient;
import com.download.library.DownloadImpl;
import com.download.library.DownloadListenerAdapter;
import com.download.library.Extra;
import com.selteto.common.ActivityLifecycleCallback;
import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.NetworkHelper;
import com.selteto.common.helper.PackageHelper;
import com.selteto.common.helper.ToastUtils;
import com.selteto.common.net.HttpCallback;
import com.selteto.common.util.log.SDKLog;

import java.io.File;

public class UpdateApp {

    private DownloadImpl download;
    private String downloadUrl;
    private String downloadPath;
    private String versionName;
    /**
     * True while the download runs; the dialog's button reads it to choose between pause and
     * resume, then flips it.
     */
    private boolean isStart;
    private Activity activity;
    private static final String TAG = "UpdateApp";
    AppDownloadDialog downloadDialog;
    /**
     * Time in milliseconds of the last install launch, used by installApk's 200 ms guard against
     * repeat starts.
     */
    private long lastInstallTime = 0;
    /** Set when a network loss paused a running download, so only that pause resumes with the network. */
    private boolean pausedByNetwork;


    private NetworkHelper.NetworkChangeListener networkChangeListener = new NetworkHelper.NetworkChangeListener() {
        @Override
        public void onNetworkAvailable(Network network) {
            // An available network with no pause of ours pending changes nothing.
            if (!pausedByNetwork) {
                return;
            }
            pausedByNetwork = false;
            // Restarts through download(), which enqueues again on the same URL and target instead
            // of calling resume.
            download();
            downloadDialog.setButtonText("暂停下载");
        }

        @Override
        public void onNetworkLost(Network network) {
            // Records whether a running download is being paused, so that a manual pause is not
            // undone when the network comes back.
            pausedByNetwork = isStart;
            download.pause(downloadUrl);
            // Paused, so the next tap resumes.
            isStart = false;
            downloadDialog.setButtonText("继续下载");
        }
    };

    /**
     * 查询版本
     */
    public void queryVersion(final Activity activity) {
        this.activity = activity;
        HttpClient.checkVersion(new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                JSONHelper checkVersion = new JSONHelper(response);
                JSONHelper data = checkVersion.getJSONObject("data");
                // A missing or empty data object means there is no update, and nothing is shown.
                if (data != null && !data.isEmpty()) {
                    // A missing is_force_upgrade defaults to 0, which never triggers the overseas
                    // dialog.
                    int is_force_upgrade = data.getInt("is_force_upgrade", 0);
                    //强制升级具体时间
                    data.getString("force_upgrade_time");
                    versionName = data.getString("version");
                    downloadUrl = data.getString("download_url");
                    String size = data.getString("size");
                    String remark = data.getString("remark");
                    // Overseas builds never download here and prompt only when the upgrade is
                    // forced; other builds show the download offer for any non-empty URL, whatever
                    // the force flag says.
                    if (AppConfig.getInstance().isOverseas()) {
                        if (is_force_upgrade == 1) {
                            // Dialogs are posted with runOnUiThread because the HTTP callback is
                            // not taken to run on the UI thread.
                            activity.runOnUiThread(() -> {
                                new AppUpdateSimpleDialog(activity).show();
                            });
                        }
                    } else {
                        if (downloadUrl != null && !downloadUrl.isEmpty())
                            activity.runOnUiThread(() -> {
                                        showUpdateDialog(activity, versionName, downloadUrl, size, remark);
                                    }
                            );
                    }
                }
            }

            @Override
            public void onFail(int errorCode, String message) {

            }
        });
    }

    private void showUpdateDialog(Activity activity, String newVersion, String downloadUrl, String size, String remark) {
        AppUpdateDialog appUpdateDialog = new AppUpdateDialog(activity, newVersion, size, remark);
        appUpdateDialog.show();
        appUpdateDialog.setDownloadListener(v -> {
            // Dismissed first so that only the download dialog remains; newVersion becomes the
            // name of the target file.
            appUpdateDialog.dismiss();
            downloadApp(activity, newVersion, downloadUrl);
        });
    }

    private void downloadApp(Activity activity, String newVersion, String downloadUrl) {
        downloadDialog = new AppDownloadDialog(activity);
        downloadDialog.show();
        // Pausing calls download.pause and resuming calls download.resume, both on
        // this.downloadUrl, the field set by queryVersion; isStart then flips so the next tap does
        // the opposite.
        downloadDialog.setClick(v -> {
            if (isStart) {
                downloadDialog.setButtonText("继续下载");
                downloadDialog.setStated("已暂停");
                download.pause(this.downloadUrl);
            } else {
                download.resume(this.downloadUrl);
                downloadDialog.setStated("正在下载");
                downloadDialog.setButtonText("暂停下载");
            }
            isStart = !isStart;
        });
        File file = activity.getFilesDir();
        String fileName = newVersion + ".apk";
        // For version 2.1.0 this gives <filesDir>/2.1.0.apk, the same path installApk later hands
        // to the FileProvider.
        downloadPath = file.getAbsoluteFile() + "/" + fileName;
        download();
        // Registered after the first start, so a later loss pauses the download; the success
        // handler and installApk unregister it.
        NetworkHelper.registerNetworkChangeListener(networkChangeListener);
    }

    private void download() {
        // Marks the download as running before enqueueing, both on the first start and on a
        // restart after the network returns.
        isStart = true;
        downloadDialog.setStated("正在下载");
        downloadDialog.setButtonText("暂停下载");
        download = DownloadImpl.getInstance(activity.getApplicationContext());
        download.url(downloadUrl)
                .target(new File(downloadPath))
                .setUniquePath(false)
                .setForceDownload(true)
                .setQuickProgress(true)
                .enqueue(new DownloadListenerAdapter() {
                    @Override
                    public void onStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength, Extra extra) {
                        super.onStart(url, userAgent, contentDisposition, mimetype, contentLength, extra);
                        SDKLog.e(TAG, "onStart: " + contentLength);
                        // An unknown length, reported as zero or less, skips the total; 5,242,880
                        // bytes shows 5.00MB.
                        if (contentLength > 0) {
                            float sizeMb = (float) contentLength / 1024f / 1024f;
                            String sizeText = String.format("%.2f", sizeMb);
                            downloadDialog.setSpeed(sizeText + "MB", "");
                        }
                    }

                    @Override
                    public void onProgress(String url, long downloaded, long length, long usedTime) {
                        super.onProgress(url, downloaded, length, usedTime);
                        activity.runOnUiThread(() -> {
                            float sizeMb = (float) downloaded / 1024f / 1024f;
                            String sizeText = String.format("%.2f", sizeMb);
                            // The total uses integer division and shows whole MB, while the
                            // downloaded amount shows two decimals: 3,670,016 of 10,485,760 bytes
                            // reads 3.50MB and /10MB, with progress 0.35.
                            downloadDialog.setSpeed(length/ 1024 / 1024 + "MB", sizeText + "MB");
                            downloadDialog.setProgress((float) downloaded / (float) length);
                        });
                    }

                    @Override
                    public boolean onResult(Throwable throwable, Uri path, String url, Extra extra) {
                        // throwable is null on success; path may be null on failure.
                        if (throwable != null) {
                            // A failure only logs, and the dialog keeps its last state.
                            SDKLog.e(TAG, "onResult failed url:" + url, throwable);
                        } else {
                            // Success ends the download even when no progress reported the full length.
                            activity.runOnUiThread(() -> {
                                NetworkHelper.unregisterNetworkChangeListener(networkChangeListener);
                                // The button becomes an install retry, and an install is also
                                // requested right away.
                                downloadDialog.downloadDone(() -> requestInstall());
                                requestInstall();
                            });
                        }
                        SDKLog.i(TAG, "onResult  path:" + path + " url:" + url + " length:" + (path == null ? 0 : new File(path.getPath()).length()));
                        return super.onResult(throwable, path, url, extra);
                    }

                });
    }


    /**
     * From Android 8 an app not yet allowed to install packages opens that setting first, as no
     * runtime permission request can grant it; lifecycleCallback then installs on return, or sends
     * the user to the app's settings when it is still refused.
     */
    private void requestInstall() {
        // Below Android 8, or when the permission is already granted, the install starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            Common.get().registerLifecycleCallback(lifecycleCallback);
            // Request code 1 is what lifecycleCallback matches when the user returns from this
            // screen.
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.fromParts("package", activity.getPackageName(), null)), 1);
            return;
        }
        installApk();
    }

    private void installApk() {
        // Calls within 200 ms of the last one are dropped; for example, a second call 150 ms later
        // returns without opening an installer.
        if (System.currentTimeMillis() - lastInstallTime < 200) {
            return;
        }
        lastInstallTime = System.currentTimeMillis();
        // Unregistered here as well, since an install can also start from the dialog's button or
        // after the settings screen.
        NetworkHelper.unregisterNetworkChangeListener(networkChangeListener);

        String apkPath = downloadPath;
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File sourceFile = new File(Uri.parse(apkPath).getPath());
        install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority is the package name plus .fileprovider, which must match a FileProvider
        // declared in the manifest that covers the files directory, or getUriForFile throws.
        Uri apkUri = FileProvider.getUriForFile(activity,PackageHelper.getPackageName() + ".fileprovider",sourceFile );
        install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        activity.startActivity(install);
    }

    private void toSetting() {
        try {
            ToastUtils.showToast(activity, "需要授予安装权限，才能更新APP");
            // Opens this app's details page so the user can grant the permission by hand; any
            // failure to start it is caught and printed.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ActivityLifecycleCallback lifecycleCallback = new ActivityLifecycleCallback() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            super.onActivityResult(activity, requestCode, resultCode, data);
            // Unregistered on the first matching result, so each settings round trip gets one
            // check, and a refusal leads to the app's settings rather than a second request.
            if (requestCode == 1) {
                Common.get().unregisterLifecycleCallback(lifecycleCallback);
                if (activity.getPackageManager().canRequestPackageInstalls()) {
                    installApk();
                } else {
                    toSetting();
                }
            }
        }
    };
}
