/*
 * Rewrites the body of any request whose URL path contains /log/error into a JSON error report.
 * The report is built from the BambooLog given at construction plus app and device details. Every
 * other request and all responses pass through untouched. The Content-type is switched to JSON
 * only when the body is replaced, so this must run before the connection connects.
 */
package com.selteto.common.net.interceptor;

import android.net.Uri;

import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.exception.BambooLog;
import com.selteto.common.helper.DeviceHelper;
import com.selteto.common.helper.PackageHelper;
import com.selteto.common.net.HttpResponse;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorLogInterceptor implements HttpInterceptor {
    private static final String ERROR_LOG_URL_PATH = "/log/error";
    private final BambooLog bambooLog;

    public ErrorLogInterceptor(BambooLog bambooLog) {
        this.bambooLog = bambooLog;
    }

    @Override
    public byte[] beforeRequest(HttpURLConnection connection, byte[] body) {
        URL url = connection.getURL();
        // The match is on a substring of the path, so longer paths that embed /log/error are
        // rewritten too.
        if (url.getPath().contains(ERROR_LOG_URL_PATH)) {
            JSONObject jsonObject = new JSONObject();
            try {
                // putOpt skips null values, so a missing field is left out of the report rather
                // than written as null.
                jsonObject.putOpt("zz_module", bambooLog.getModel());
                jsonObject.putOpt("zz_app_id", AppConfig.getInstance().getAppId());
                jsonObject.putOpt("zz_device_id", Common.get().getDeviceId());
                jsonObject.putOpt("zz_os", "Android");
                jsonObject.putOpt("zz_app_version", PackageHelper.getAppVersion());
                jsonObject.putOpt("zz_os_version", DeviceHelper.getOsVersion());
                // Board and model are joined with no separator, so board abc and model X1 give
                // abcX1.
                jsonObject.putOpt("zz_device_model", DeviceHelper.getBoard() + DeviceHelper.getDeviceModel());
                jsonObject.putOpt("zz_tag", bambooLog.getTag());
                jsonObject.putOpt("zz_log_level", bambooLog.getErrorType().toString().toLowerCase());
                // The log text is URI-encoded before it goes into the JSON. The whole JSON string
                // is then encoded with the platform default charset.
                jsonObject.putOpt("zz_msg", Uri.encode(bambooLog.getLogs()));
                connection.setRequestProperty("Content-type", "application/json");
                return jsonObject.toString().getBytes();
            } catch (JSONException e) {
                e.printStackTrace();
                // On a JSON error the original body goes out unchanged and the Content-type is not
                // switched.
                return body;
            }
        }
        return body;
    }

    @Override
    public HttpResponse.Result afterResponse(HttpURLConnection connection, HttpResponse.Result result) {
        return result;
    }

    @Override
    public HttpResponse.Result onRequestFailure(HttpURLConnection connection, Exception requestFailureException, byte[] requestBody, HttpResponse.Result result) {
        return result;
    }
}
