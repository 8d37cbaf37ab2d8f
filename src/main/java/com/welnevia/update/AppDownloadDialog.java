/*
 * Modal progress dialog for an app download that neither back nor an outside tap can close. It
 * shows the total and downloaded size, a progress bar and a state line, and has one button whose
 * action the caller sets with setClick and later replaces with downloadDone. Setters post their
 * view updates through a Handler made in onCreate on the UI thread, so download callbacks may call
 * them, but only after show() has run onCreate. A network listener shows or clears a no-network
 * message while the dialog is up.
 */
package com.welnevia.update;

import android.app.Dialog;
import android.content.Context;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnevia.R;
import com.selteto.common.helper.NetworkHelper;
import com.selteto.common.helper.ToastUtils;

/**
 * 应用下载弹窗
 */
public class AppDownloadDialog extends Dialog {

    private TextView button;

    private TextView totalSizeTv;

    private ProgressBar progressBar;

    private TextView statedTv;

    private TextView downloadInfoTv;

    private Handler handler;

    private static final String TAG = "AppDownloadDialog";

    public AppDownloadDialog(Context context) {
        super(context, R.style.Bamboo_core_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(R.layout.bamboo_core_app_download);
        handler = new Handler();
        button = findViewById(R.id.app_download_btn);
        totalSizeTv = findViewById(R.id.app_download_total_size);
        statedTv = findViewById(R.id.app_download_stated);
        progressBar = findViewById(R.id.app_download_progress);
        progressBar.setProgress(0);
        downloadInfoTv = findViewById(R.id.app_download_progress_tv);
        // Paired with the unregister in dismiss, so the listener lives only while the dialog is
        // shown.
        NetworkHelper.registerNetworkChangeListener(networkChangeListener);
    }


    @Override
    public void dismiss() {
        super.dismiss();
        NetworkHelper.unregisterNetworkChangeListener(networkChangeListener);
    }


    public void setClick(View.OnClickListener onClickListener) {
        findViewById(R.id.app_download_btn).setOnClickListener(v ->{
            // The caller's listener runs only while a network is connected; otherwise a no-network
            // toast shows and the tap is dropped.
            if (!NetworkHelper.isNetworkConnected()){
                ToastUtils.showToast(getContext(),"无网络连接");
                return;
            }
            onClickListener.onClick(v);
        });
    }


    public void setProgress(float progress) {
        // progress is a fraction from 0 to 1 scaled to the bar's max; with the default max of 100,
        // 0.375 sets 37.
        handler.post(() -> progressBar.setProgress((int) (progress * progressBar.getMax())));
    }


    public void downloadDone(InstallClick installClick) {
        button.setText(R.string.bamboo_core_sdk_install);
        // Replaces the listener set by setClick, so from now on the button installs instead of
        // pausing or resuming, with no network check.
        button.setOnClickListener(v -> installClick.install());
    }

    public void setSpeed(String totalSize,String downloadedSize) {
        handler.post(() -> {
            // The total is prefixed with a slash so the two text views read together as
            // downloaded/total, for example 12.50MB followed by /48MB.
            totalSizeTv.setText("/"+totalSize);
            downloadInfoTv.setText(downloadedSize);
        });
    }

    public void setStated(String stated) {
        handler.post(() -> statedTv.setText(stated));
    }

    public void setButtonText(String text) {
        handler.post(() -> button.setText(text));
    }

    /**
     * Only updates the state line; pausing and resuming the download itself is left to the owner
     * of the download.
     */
    NetworkHelper.NetworkChangeListener networkChangeListener = new NetworkHelper.NetworkChangeListener() {
        @Override
        public void onNetworkAvailable(Network network) {
            handler.post(() -> {
                statedTv.setText("");
            });
        }

        @Override
        public void onNetworkLost(Network network) {
            handler.post(() -> {
                statedTv.setText("无网络连接");
            });
        }
    };

    public interface InstallClick {
        void install();
    }
}
