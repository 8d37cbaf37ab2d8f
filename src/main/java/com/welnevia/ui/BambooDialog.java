/*
 * Configurable SDK dialog that shows either a plain message or a title with content, and either
 * one button or a cancel/confirm pair. Callers chain the setters and then call show. Dialog runs
 * onCreate on first show, and it reads those fields once to pick the layout and wire the buttons,
 * so values set afterwards don't reach the views. onCreate also registers a lifecycle callback
 * that dismisses the dialog when its host activity is destroyed, and dismiss removes it again.
 * show and dismiss may be called from any thread.
 */
package com.welnevia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnevia.R;
import com.selteto.common.ActivityLifecycleCallback;
import com.selteto.common.Common;
import com.selteto.common.helper.SystemHelper;

public class BambooDialog extends Dialog {

    /**
     * 单按钮模式
     */
    public static final int BTN_SINGLE = 1;
    /**
     * 双按钮-取消
     */
    public static final int BTN_CANCEL = 2;
    /**
     * 双按钮-确认
     */
    public static final int BTN_CONFIRM = 3;

    private static final String TAG = "BambooDialog";

    private String mTitleText;
    private String mContentText;
    private String mSingleText;
    private String mCancelText;
    private String mConfirmText;

    /**
     * Read at click time by the button lambdas and nulled in dismiss, so a tap reaching a
     * dismissed dialog calls nothing.
     */
    private ClickListener mSingleClickListener;
    private ClickListener mCancelClickListener;
    private ClickListener mConfirmClickListener;

    /**
     * Registered in onCreate and unregistered in dismiss.
     */
    private ActivityLifecycleCallback activityLifecycleCallback;
    private String mTipsText;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public BambooDialog(Context context) {
        super(context, R.style.Bamboo_core_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bamboo_core_dialog);

        showText();
        showButton();

        // Taps outside the dialog do not cancel it.
        setCanceledOnTouchOutside(false);

        this.activityLifecycleCallback = new ActivityLifecycleCallback() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                Context context = getContext();
                // The Dialog(Context, int) constructor wraps the context in a ContextThemeWrapper,
                // so the activity is normally found as the wrapper's base context; this direct
                // comparison covers an unwrapped context.
                if (activity == context) {
                    dismiss();
                } else if (getContext() instanceof ContextWrapper) {
                    //被包装过
                    if (activity == ((ContextWrapper) getContext()).getBaseContext()) {
                        dismiss();
                    }
                }
            }
        };
        Common.get().registerLifecycleCallback(activityLifecycleCallback);

    }

    private void showText() {
        // An empty title counts as none; either way exactly one of the two content areas is
        // visible.
        if (mTitleText == null || mTitleText.length() < 1) {//单文本样式
            LinearLayout ll = findViewById(R.id.bamboo_core_dialog_content_ll);
            ll.setVisibility(View.GONE);
            TextView tv = findViewById(R.id.bamboo_core_dialog_single_content);
            tv.setText(mContentText);
            tv.setVisibility(View.VISIBLE);
        } else {
            LinearLayout ll = findViewById(R.id.bamboo_core_dialog_content_ll);
            ll.setVisibility(View.VISIBLE);
            TextView tvTitle = findViewById(R.id.bamboo_core_dialog_title);
            TextView tvContent = findViewById(R.id.bamboo_core_dialog_content);
            tvTitle.setText(mTitleText);
            tvContent.setText(mContentText);
            findViewById(R.id.bamboo_core_dialog_single_content).setVisibility(View.GONE);
        }
        // Tips are set only when given; otherwise the tips view keeps whatever the layout gives
        // it.
        if (mTipsText != null) {
            TextView tvTips = findViewById(R.id.bamboo_core_dialog_tips);
            tvTips.setText(mTipsText);
        }
    }

    private void showButton() {
        // A non-empty single text wins and the cancel and confirm settings are then ignored.
        // Example: setSingleBtn("OK", a) plus setConfirmBtn("Yes", b) shows only "OK".
        if (mSingleText != null && mSingleText.length() > 0) {//单按钮样式
            Button btn = findViewById(R.id.bamboo_core_dialog_single);
            btn.setText(mSingleText);

            findViewById(R.id.bamboo_core_dialog_double_ll).setVisibility(View.GONE);
            findViewById(R.id.bamboo_core_dialog_single).setVisibility(View.VISIBLE);
            btn.setOnClickListener(v -> {
                if (mSingleClickListener != null) {
                    mSingleClickListener.onClick();
                }
            });

        } else {//双按钮
            // The pair is shown whenever single text is missing, even if cancel or confirm text
            // was never set, in which case that button shows no text.
            Button btnCancel = findViewById(R.id.bamboo_core_dialog_cancel);
            Button btnConfirm = findViewById(R.id.bamboo_core_dialog_confirm);
            btnCancel.setText(mCancelText);
            btnConfirm.setText(mConfirmText);
            findViewById(R.id.bamboo_core_dialog_double_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.bamboo_core_dialog_single).setVisibility(View.GONE);
            // The listener field is read at click time, not captured, so after dismiss nulls it
            // the tap does nothing.
            btnCancel.setOnClickListener(v -> {
                if (mCancelClickListener != null) {
                    mCancelClickListener.onClick();
                }
            });
            btnConfirm.setOnClickListener(v -> {
                if (mConfirmClickListener != null) {
                    mConfirmClickListener.onClick();
                }
            });
        }
    }

    /**
     * Returns the button for BTN_SINGLE, BTN_CANCEL or BTN_CONFIRM, and null for any other value.
     */
    public Button getButton(int whichButton) {
        Button btn;
        switch (whichButton) {
            case BTN_SINGLE:
                btn = findViewById(R.id.bamboo_core_dialog_single);
                break;
            case BTN_CANCEL:
                btn = findViewById(R.id.bamboo_core_dialog_cancel);
                break;
            case BTN_CONFIRM:
                btn = findViewById(R.id.bamboo_core_dialog_confirm);
                break;
            default:
                btn = null;
        }
        return btn;
    }


    /**
     * 设置标题
     *
     * @param title String
     * @return BambooDialog
     */
    public BambooDialog setTitle(String title) {
        this.mTitleText = title;
        return this;
    }

    /**
     * 设置内容
     *
     * @param content String
     * @return BambooDialog
     */
    public BambooDialog setContent(String content) {
        this.mContentText = content;
        return this;
    }

    /**
     * Resolves the string resource with the dialog's context and delegates.
     */
    public BambooDialog setSingleBtn(int text, ClickListener listener) {
        return this.setSingleBtn(getContext().getString(text), listener);
    }

    /**
     * 添加按钮
     * 如果点击按钮后关闭弹窗，请在ClickListener接口中调用BambooDialog.dismiss()方法
     *
     * @param text     String
     * @param listener ClickListener
     * @return BambooDialog
     */
    public BambooDialog setSingleBtn(String text, ClickListener listener) {
        this.mSingleText = text;
        this.mSingleClickListener = listener;
        return this;
    }

    /**
     * 添加按钮
     * 如果点击按钮后关闭弹窗，请在ClickListener接口中调用BambooDialog.dismiss()方法
     *
     * @param text     String
     * @param listener ClickListener
     * @return BambooDialog
     */
    public BambooDialog setCancelBtn(String text, ClickListener listener) {
        this.mCancelText = text;
        this.mCancelClickListener = listener;
        return this;
    }

    /**
     * 添加按钮
     * 如果点击按钮后关闭弹窗，请在ClickListener接口中调用BambooDialog.dismiss()方法
     *
     * @param text     String
     * @param listener ClickListener
     * @return BambooDialog
     */
    public BambooDialog setConfirmBtn(String text, ClickListener listener) {
        this.mConfirmText = text;
        this.mConfirmClickListener = listener;
        return this;
    }

    public BambooDialog setTips(String tips) {
        this.mTipsText = tips;
        return this;
    }

    @Override
    public void show() {
        // Window work has to happen on the main thread; from any other thread the show is posted,
        // and this method returns before the dialog appears.
        if (!SystemHelper.isMainThread()) {
            mMainHandler.post(() -> {
                super.show();
            });
        } else {
            super.show();
        }
    }

    @Override
    public void dismiss() {
        // Unregistering happens first and on the calling thread, even when the dismiss itself is
        // posted.
        Common.get().unregisterLifecycleCallback(activityLifecycleCallback);
        if (!SystemHelper.isMainThread()) {
            mMainHandler.post(() -> {
                super.dismiss();
            });
        } else {
            super.dismiss();
        }

        // Listeners are cleared at once, before a posted dismiss has run.
        mSingleClickListener = null;
        mCancelClickListener = null;
        mConfirmClickListener = null;
    }


    /**
     * Takes no arguments, so one listener shared by several buttons cannot tell which of them
     * fired it.
     */
    public interface ClickListener {

        void onClick();
    }
}
