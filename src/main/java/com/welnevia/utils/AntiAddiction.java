package com.welnevia.utils;

import android.os.Handler;
import android.os.Looper;

import com.welnevia.net.HttpClient;
import com.selteto.common.net.HttpCallback;
import com.selteto.common.util.log.SDKLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 防沉迷：向后台查询本设备剩余的游戏时长，时长用完时通知 listener。
 * <p>
 * The backend answers /user/playLog/get with data.remain_time, the seconds of play left. An
 * absent or null remain_time means the device is not limited and nothing happens. A value of 0
 * or less ends play at once; a positive value ends it when that many seconds have passed.
 */
public class AntiAddiction {

    private static final String TAG = "AntiAddiction";

    // Shared by every instance, so a new check drops the timer that an earlier one left pending.
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public AntiAddiction() {
    }

    /**
     * @param type     查询类型. The play-time request takes no parameter, so it is only logged.
     * @param listener 游戏时长用完时回调
     */
    public void antiAddiction(int type, AntiAddictionListener listener) {
        SDKLog.i(TAG, "antiAddiction type: " + type);
        cancel();
        // checkPlayTime posts its results to the main thread, so the timer below runs there too.
        HttpClient.checkPlayTime(new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                long remainSeconds;
                try {
                    JSONObject data = new JSONObject(result).optJSONObject("data");
                    if (data == null || data.isNull("remain_time")) {
                        SDKLog.i(TAG, "no play time limit");
                        return;
                    }
                    remainSeconds = data.getLong("remain_time");
                } catch (JSONException e) {
                    SDKLog.e(TAG, "checkPlayTime bad response: " + e.getMessage());
                    return;
                }
                SDKLog.i(TAG, "remain_time: " + remainSeconds);
                if (remainSeconds <= 0) {
                    listener.onPlayEnd();
                } else {
                    MAIN_HANDLER.postDelayed(listener::onPlayEnd, remainSeconds * 1000L);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                // A failed check does not end play.
                SDKLog.e(TAG, "checkPlayTime fail: " + code + " " + msg);
            }
        });
    }

    /**
     * Drops the pending end of play, as when the account signs out.
     */
    public static void cancel() {
        MAIN_HANDLER.removeCallbacksAndMessages(null);
    }

    public interface AntiAddictionListener {
        void onPlayEnd();
    }
}
