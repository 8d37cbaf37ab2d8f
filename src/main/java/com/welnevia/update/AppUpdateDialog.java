/*
 * Non-cancellable dialog that offers an update. The constructor keeps the new version, package
 * size and description, and onCreate shows them beside the installed version from PackageHelper.
 * The caller wires up the update button through setDownloadListener.
 */
package com.welnevia.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welnevia.R;
import com.selteto.common.helper.PackageHelper;

/**
 * 版本更新弹窗
 */
public class AppUpdateDialog extends Dialog {

    private String version;

    private String packSize;

    private String describe;

    public AppUpdateDialog(Context context, String version, String packSize, String describe) {
        super(context, R.style.Bamboo_core_Dialog);
        this.version = version;
        this.packSize = packSize;
        this.describe = describe;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(R.layout.bamboo_core_app_update);
        TextView packSizeTv = findViewById(R.id.app_update_pack_size);
        TextView currentTv = findViewById(R.id.app_update_current_version);
        TextView newTv = findViewById(R.id.app_update_new_version);
        currentTv.setText(PackageHelper.getAppVersion());
        newTv.setText(version);
        packSizeTv.setText(packSize);
        TextView describeTv = findViewById(R.id.bamboo_update_describe);
        describeTv.setText(describe);
    }


    /**
     * Call after show(), as UpdateApp does, so that onCreate has already set the content view that
     * holds the button.
     */
    public void setDownloadListener(View.OnClickListener onClickListener) {
        findViewById(R.id.app_update_btn).setOnClickListener(onClickListener);
    }

}
