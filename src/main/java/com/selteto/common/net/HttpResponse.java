/*
 * Turns a finished Result into one callback on the builder it receives, using the same rules as
 * HttpCall.handleCode. HTTP 200 is required and the literal body "success" passes; otherwise the
 * JSON code must be 1 for log-data URLs or 0 for others. receive must run before success or fail,
 * since they read the stored builder and then clear it.
 */
package com.selteto.common.net;

import android.text.TextUtils;

import com.selteto.common.util.log.SDKLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {
    private static final String TAG = "BambooNetwork";

    private HttpBuilder.Builder mHttpBuilder;

    /**
     * Holds one response: code is an HTTP status or an internal value such as 4004 or 4003, while
     * data and errorMsg start empty rather than null.
     */
    public static class Result {
        public int code;
        public String data = "";
        public String errorMsg = "";
    }

    public void receive(HttpBuilder.Builder builder, Result result) {
        mHttpBuilder = builder;
        SDKLog.w(TAG, builder.getUrl() + " \n "
                + builder.getRequestArgs() + "\ncode:" + result.code + " \n ");
        if (result.code != HttpURLConnection.HTTP_OK) {
            fail(result.code, "");
            return;
        }

        if ("success".equals(result.data)) {
            success(result.data);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(result.data);
            int code = jsonObject.optInt("code");
            boolean isLogDataUrl = false;
            for (String path : LOG_DATA_PATHS) {
                if (builder.getUrl().contains(path)) {
                    isLogDataUrl = true;
                    break;
                }
            }

            if (isLogDataUrl && code == 1) {
                success(result.data);
            } else if (!isLogDataUrl && code == 0) {
                success(result.data);
            } else {
                String msg = jsonObject.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    fail(code, msg);
                } else {
                    fail(code, "");
                }
            }
        } catch (JSONException e) {
            // Line breaks are removed so the unparsable body lands on one log line before failing
            // with 4003.
            SDKLog.e(TAG, "JSONException data: "+result.data.replace("\n",""));
            fail(4003, e.getMessage());
        }

    }

    private void success(String result) {
        if (mHttpBuilder.getCallback() != null) {
            mHttpBuilder.getCallback().onSuccess(result);
        }
        mHttpBuilder = null;
    }

    private void fail(int code, String msg) {
        if (mHttpBuilder.getCallback() != null) {
            mHttpBuilder.getCallback().onFail(code, msg);
        }
        mHttpBuilder = null;
    }

    private final static ArrayList<String> LOG_DATA_PATHS = new ArrayList<>();

    static {
        LOG_DATA_PATHS.add("/log-data/create");
        LOG_DATA_PATHS.add("/log-data/create-list");
    }
}
