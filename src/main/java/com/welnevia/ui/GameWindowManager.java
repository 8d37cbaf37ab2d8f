package com.welnevia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welnevia.R;
import com.welnevia.ChannelInterface;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.net.HttpClient;
import com.selteto.common.ActivityManager;
import com.selteto.common.Common;
import com.selteto.common.helper.SystemHelper;
import com.selteto.common.helper.ToastUtils;
import com.selteto.common.net.HttpCallback;
import com.selteto.common.util.log.SDKLog;

import org.json.JSONObject;

/**
 * Shows the SDK windows over the game: the loading window, the anti-addiction dialog and the SDK
 * screens. Every method may be called from any thread; the work is done on the main thread.
 */
public class GameWindowManager {

    private static final String TAG = "GameWindowManager";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The activity current when the manager was created; used only when the caller's activity
     * and the tracked current one are both gone. May be null.
     */
    private final Activity mActivity;

    private Dialog mLoadingDialog;

    /**
     * The state last asked for. show and hide may come from different threads and reach the main
     * thread in either order, so the main thread applies this state rather than the call order.
     */
    private volatile boolean mLoadingWanted;

    public GameWindowManager(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * 显示加载窗口
     */
    public void showLoading(Activity activity) {
        mLoadingWanted = true;
        runOnMain(() -> {
            if (mLoadingWanted) {
                openLoading(activity);
            }
        });
    }

    /**
     * 隐藏加载窗口
     */
    public void hideLoading() {
        mLoadingWanted = false;
        runOnMain(() -> {
            if (!mLoadingWanted) {
                closeLoading();
            }
        });
    }

    /**
     * 显示防沉迷提示，确认后回调 callback.onExit()
     */
    public void showAntiAddictionDialog(Activity activity, ChannelInterface.AntiAddictionCallback callback) {
        runOnMain(() -> {
            Activity target = resolveActivity(activity);
            if (target == null) {
                SDKLog.e(TAG, "showAntiAddictionDialog: no valid activity");
                return;
            }
            AntiAddictionDialog dialog = new AntiAddictionDialog(target, callback);
            // Only the dialog's own buttons close it.
            dialog.setCancelable(false);
            dialog.show();
        });
    }

    /**
     * 打开网页
     */
    public void showWebViewFragment(Activity activity, String url, String title) {
        showFragment(activity, WebViewFragment.create(url, title));
    }

    /**
     * 打开协议列表页（协议链接、注销账号）
     */
    public void showAgreementListFragment(Activity activity) {
        showFragment(activity, new AgreementListFragment());
    }

    /**
     * 打开注销账号页
     */
    public void showDeleteAccountFragment(Activity activity) {
        showFragment(activity, new DeleteAccountFragment());
    }

    /**
     * Asks for the inherit code of the account to take over: the code, then a confirmation that the account on
     * this device is switched, then listener.onComplete(code); either cancel gives onError.
     */
    public void showReferrerInput(Activity activity, WelneViaListener<String> listener) {
        runOnMain(() -> {
            Activity target = resolveActivity(activity);
            if (target == null) {
                listener.onError(-1, "no valid activity");
                return;
            }
            Dialog dialog = new Dialog(target, R.style.Bamboo_core_Dialog);
            dialog.setContentView(R.layout.bamboo_core_sdk_referrer_input);
            dialog.setCancelable(false);
            EditText input = dialog.findViewById(R.id.game_sdk_referrer_et);
            View inputStep = dialog.findViewById(R.id.zhuzi_game_sdk_referrer_input_ll);
            View hintStep = dialog.findViewById(R.id.zhuzi_game_sdk_referrer_hint_ll);
            View.OnClickListener cancel = v -> {
                dialog.dismiss();
                listener.onError(-1, "canceled");
            };
            dialog.findViewById(R.id.game_sdk_referrer_cancel).setOnClickListener(cancel);
            dialog.findViewById(R.id.game_sdk_referrer_cancel2).setOnClickListener(cancel);
            dialog.findViewById(R.id.game_sdk_referrer_confirm).setOnClickListener(v -> {
                if (input.getText().toString().trim().isEmpty()) {
                    ToastUtils.showToast(target, target.getString(R.string.bamboo_core_sdk_referrer_empty));
                    return;
                }
                inputStep.setVisibility(View.GONE);
                hintStep.setVisibility(View.VISIBLE);
            });
            dialog.findViewById(R.id.game_sdk_referrer_confirm2).setOnClickListener(v -> {
                dialog.dismiss();
                listener.onComplete(input.getText().toString().trim());
            });
            dialog.show();
        });
    }

    /**
     * SDK screens are laid over the activity content and put on the back stack, because they close
     * themselves with popBackStack.
     */
    public void showFragment(Activity activity, Fragment fragment) {
        runOnMain(() -> {
            Activity target = resolveActivity(activity);
            if (target == null) {
                SDKLog.e(TAG, "showFragment: no valid activity for " + fragment.getClass().getSimpleName());
                return;
            }
            target.getFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        });
    }

    private void openLoading(Activity activity) {
        Activity target = resolveActivity(activity);
        if (target == null) {
            SDKLog.e(TAG, "showLoading: no valid activity");
            return;
        }
        if (mLoadingDialog != null && mLoadingDialog.isShowing()
                && mLoadingDialog.getOwnerActivity() == target) {
            return;
        }
        closeLoading();
        Dialog dialog = new Dialog(target, R.style.Bamboo_core_Dialog);
        dialog.setOwnerActivity(target);
        dialog.setContentView(R.layout.bamboo_core_sdk_loading);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        mLoadingDialog = dialog;
    }

    private void closeLoading() {
        Dialog dialog = mLoadingDialog;
        mLoadingDialog = null;
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            // The owner activity's window is already gone.
            SDKLog.e(TAG, "hideLoading: " + e.getMessage());
        }
    }

    /**
     * The caller's activity, else the one Common tracks as current, else the one given at
     * creation; null when none of them is still valid.
     */
    private Activity resolveActivity(Activity activity) {
        if (ActivityManager.isValid(activity)) {
            return activity;
        }
        Activity current = Common.get().getActivityManager().getActivity();
        if (ActivityManager.isValid(current)) {
            return current;
        }
        return ActivityManager.isValid(mActivity) ? mActivity : null;
    }

    private void runOnMain(Runnable runnable) {
        if (SystemHelper.isMainThread()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    /**
     * 注销账号：确认后请求后台注销当前账号，返回、取消则关闭本页。
     */
    public static class DeleteAccountFragment extends BambooBaseFragment implements View.OnClickListener {

        private View mConfirm;

        public DeleteAccountFragment() {
        }

        @Override
        public View onChildCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // With a container given, inflate returns the base fragment's frame.
            View view = inflater.inflate(R.layout.bamboo_core_delete_account, container);
            // The root listener matches no branch; it only keeps taps from reaching views
            // underneath.
            view.setOnClickListener(this);
            view.findViewById(R.id.bamboo_core_delete_back).setOnClickListener(this);
            view.findViewById(R.id.bamboo_core_delete_back_iv).setOnClickListener(this);
            view.findViewById(R.id.bamboo_core_delete_cancel).setOnClickListener(this);
            mConfirm = view.findViewById(R.id.bamboo_core_delete_confirm);
            mConfirm.setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.bamboo_core_delete_back || viewId == R.id.bamboo_core_delete_back_iv
                    || viewId == R.id.bamboo_core_delete_cancel) {
                closeFragment();
            } else if (viewId == R.id.bamboo_core_delete_confirm) {
                erase();
            }
        }

        private void erase() {
            // Disabled while the request runs, so one tap sends one request.
            mConfirm.setEnabled(false);
            loadBarVisibility(true);
            // userErase answers on the main thread, or at once on this one when there is no user.
            HttpClient.userErase(new HttpCallback() {
                @Override
                public void onSuccess(String result) {
                    SDKLog.i(TAG, "userErase success: " + result);
                    if (getView() == null) {
                        return;
                    }
                    loadBarVisibility(false);
                    String msg = null;
                    try {
                        msg = new JSONObject(result).optString("msg");
                    } catch (Exception e) {
                        SDKLog.e(TAG, "userErase response: " + e.getMessage());
                    }
                    if (!TextUtils.isEmpty(msg)) {
                        showToast(msg);
                    }
                    closeFragment();
                }

                @Override
                public void onFail(int code, String msg) {
                    SDKLog.e(TAG, "userErase fail: " + code + " " + msg);
                    if (getView() == null) {
                        return;
                    }
                    loadBarVisibility(false);
                    mConfirm.setEnabled(true);
                    if (TextUtils.isEmpty(msg)) {
                        showToast(R.string.bamboo_core_sdk_net_error);
                    } else {
                        showToast(msg);
                    }
                }
            });
        }
    }
}
