/*
 * Shows a full-screen confirm dialog with a title, a message, and cancel and confirm buttons over
 * a dark mask. Setters store text and listeners in fields. If the views already exist, the setters
 * also update them at once. Otherwise onCreate finds the views and initViews applies the stored
 * values. initWindow makes the window a transparent, undimmed full-screen layer with system bars
 * hidden and adds window blur where the device supports it. Tapping the mask dismisses only when
 * setCanCancelOnTouchOutside(true) was called.
 */
package com.selteto.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.selteto.common.helper.SystemHelper;
import com.selteto.ui.R;

public class CommonConfirmDialog extends Dialog {
    private View mContainerView;
    private TextView mTvTitle, mTvContent;
    private TextView mBtnCancel, mBtnConfirm;

    private String mTitle;
    private String mContent;
    private String mCancelText;
    private String mConfirmText;
    /**
     * Defaults to true, so the confirm button closes the dialog unless setConfirmButton is called
     * with autoDismiss false.
     */
    private boolean mConfirmAutoDismiss = true;

    private View.OnClickListener mCancelListener;
    private View.OnClickListener mConfirmListener;

    // 遮罩层视图用于处理点击外部关闭
    private View mRootView;
    /**
     * Read by the mask click handler to decide whether a tap on the mask dismisses; the Dialog's
     * own outside-touch setting is not what that handler checks.
     */
    private boolean mCanceledOnTouchOutsideFlag;

    public CommonConfirmDialog(Context context) {
        super(context, R.style.BambooDialog);

        // The local flag and the Dialog setting both start false, so outside taps keep the dialog
        // open until setCanCancelOnTouchOutside(true).
        mCanceledOnTouchOutsideFlag = false;
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zhuzi_sdk_common_confirm_dialog);

        // System UI is hidden first, then initWindow applies its own layout and visibility flags
        // to the same decor view.
        if (getWindow() != null) {
            SystemHelper.hideSystemUI(getWindow());
            initWindow(getWindow());
        }

        mRootView = findViewById(R.id.zhuzi_sdk_common_confirm_dialog_root);
        mContainerView = findViewById(R.id.zhuzi_sdk_common_confirm_dialog_container);

        mTvTitle = findViewById(R.id.zhuzi_sdk_common_dialog_title);
        mTvContent = findViewById(R.id.zhuzi_sdk_common_dialog_content);
        mBtnCancel = findViewById(R.id.zhuzi_sdk_common_dialog_cancel);
        mBtnConfirm = findViewById(R.id.zhuzi_sdk_common_dialog_confirm);

        // 处理根布局点击事件实现点击外部关闭
        if (mRootView != null) {
            mRootView.setClickable(true);

            // 为遮罩层背景设置
            updateMaskBackground(mRootView);

            // 点击遮罩层尝试关闭（受 setCanCancelOnTouchOutside 控制）
            mRootView.setOnClickListener(v -> {
                if (mCanceledOnTouchOutsideFlag) {
                    dismiss();
                }
            });
        }

        // 容器消费点击，避免触发遮罩层的关闭
        if (mContainerView != null) {
            mContainerView.setOnClickListener(v -> {});
        }

        // Runs after every view lookup, so text and listeners given to setters before the dialog
        // was shown are applied here.
        initViews();
    }

    private void initViews() {
        updateTitle();
        updateContent();
        setupCancelButton();
        setupConfirmButton();
    }

    /**
     * Null or empty titles are skipped, which keeps the layout's default text; setTitle, by
     * contrast, writes any value straight to the view.
     */
    private void updateTitle() {
        if (mTvTitle != null && !TextUtils.isEmpty(mTitle)) {
            mTvTitle.setText(mTitle);
        }
    }

    private void updateContent() {
        if (mTvContent != null && !TextUtils.isEmpty(mContent)) {
            mTvContent.setText(mContent);
        }
    }

    private void setupCancelButton() {
        if (mBtnCancel == null) {
            return;
        }

        if (!TextUtils.isEmpty(mCancelText)) {
            mBtnCancel.setText(mCancelText);
        }

        // The dialog is dismissed before the cancel listener runs.
        mBtnCancel.setOnClickListener(v -> {
            dismiss();
            if (mCancelListener != null) {
                mCancelListener.onClick(v);
            }
        });
    }

    private void setupConfirmButton() {
        if (mBtnConfirm == null) {
            return;
        }

        if (!TextUtils.isEmpty(mConfirmText)) {
            mBtnConfirm.setText(mConfirmText);
        }

        // With autoDismiss false the dialog stays open after the click, and closing it is left to
        // the caller.
        mBtnConfirm.setOnClickListener(v -> {
            if (mConfirmAutoDismiss) {
                dismiss();
            }

            if (mConfirmListener != null) {
                mConfirmListener.onClick(v);
            }
        });
    }

    /**
     * Before onCreate the view is null, so only the field is stored for initViews; after it, the
     * text changes at once.
     */
    public void setTitle(String title) {
        mTitle = title;
        if (mTvTitle != null) {
            mTvTitle.setText(title);
        }
    }

    public void setContent(String content) {
        mContent = content;
        if (mTvContent != null) {
            mTvContent.setText(content);
        }
    }

    /**
     * Before onCreate, setupCancelButton returns early because mBtnCancel is still null; initViews
     * applies the stored text and listener later.
     */
    public void setCancelButton(String cancelText, View.OnClickListener listener) {
        mCancelText = cancelText;
        mCancelListener = listener;
        setupCancelButton();
    }

    public void setConfirmButton(String confirmText, View.OnClickListener listener) {
        this.setConfirmButton(confirmText, true, listener);
    }

    public void setConfirmButton(String confirmText, boolean autoDismiss, View.OnClickListener listener) {
        mConfirmText = confirmText;
        mConfirmAutoDismiss = autoDismiss;
        mConfirmListener = listener;
        setupConfirmButton();
    }

    /**
     * Updates both the platform setting and the flag read by the mask click handler.
     */
    public void setCanCancelOnTouchOutside(boolean can) {
        setCanceledOnTouchOutside(can);
        mCanceledOnTouchOutsideFlag = can;
    }

    /**
     * Clears the system dialog background and dimming so that the dark color and any blur come
     * only from the root view's background and the window blur.
     */
    private void initWindow(Window window) {
        // 让 Window 铺满屏幕
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 透明背景，避免系统 Dialog 默认背景
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 清除系统的背景变暗标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // 不使用系统的变暗效果
        window.setDimAmount(0f);
        // Zero decor padding and FLAG_LAYOUT_NO_LIMITS let the layout reach the screen edges
        // instead of being inset.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // 允许内容延伸到刘海/挖孔区域
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // The attributes object is changed in place and has to be set back for the cutout mode
            // to apply.
            window.setAttributes(lp);
        }

        // 状态栏和导航栏透明
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        applyBackgroundBlur(window);
    }

    private void applyBackgroundBlur(Window window) {
        if (!isBlurAvailable()) {
            return;
        }

        // Converts 20 dp to pixels: at density 2.75 the radius is 55 px, at density 1.5 it is 30
        // px.
        int blurRadius = (int) (20f * getContext().getResources().getDisplayMetrics().density);
        // Any failure while setting the radius is ignored, and the dialog is then shown without
        // blur.
        try {
            window.setBackgroundBlurRadius(blurRadius);
        } catch (Throwable ignored) {}
    }

    /**
     * The mask always gets the same color resource; blur, when present, is added on the window in
     * applyBackgroundBlur.
     */
    private void updateMaskBackground(View rootView) {
        isBlurAvailable();
        rootView.setBackgroundResource(R.color.c_black_rate70);
    }

    private boolean isBlurAvailable() {
        // Cross-window blur needs API 31 (S) and must be enabled on the device; any error during
        // the check counts as unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }

        try {
            WindowManager windowService = getContext().getSystemService(WindowManager.class);
            return windowService != null && Boolean.TRUE.equals(windowService.isCrossWindowBlurEnabled());
        } catch (Throwable ignored) {
            return false;
        }
    }
}
