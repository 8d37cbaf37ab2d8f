/*
 * Reports network error events for failed or suspicious HTTP exchanges, while always passing the
 * request body and the result through unchanged. afterResponse flags non-200 responses and 200
 * bodies that are neither the literal success nor a JSON object. onRequestFailure flags transport
 * failures. Both go through reportError, which builds the event and hands it to EventUtil.
 */
package com.selteto.common.net.interceptor;

import com.selteto.common.helper.EventUtil;
import com.selteto.common.net.HttpResponse;
import com.selteto.common.util.log.SDKLog;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class HttpLogReportInterceptor implements HttpInterceptor {

    @Override
    public byte[] beforeRequest(HttpURLConnection connection, byte[] requestBody) {
        return requestBody;
    }

    @Override
    public HttpResponse.Result afterResponse(HttpURLConnection connection, HttpResponse.Result result) {
        if (result == null) {
            return result;
        }
        // Any failure while checking or reporting is swallowed, so it never changes the returned
        // result.
        try {
            // Example: status 500 reports its body. Status 200 with body [1] or plain text fails
            // JSONObject parsing and is reported with the parse message and the body. A null body
            // or exactly success is not reported.
            if (result.code != HttpURLConnection.HTTP_OK) {
                reportError(connection, result.code, result.data);
            } else {
                if (result.data != null && !"success".equals(result.data)) {
                    try {
                        new JSONObject(result.data);
                    } catch (Exception e) {
                        reportError(connection, result.code, "JSON Parse Error: " + e.getMessage() + "---body_" + result.data);
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Every error while building or sending the event is caught and only logged, so reporting
     * never throws into the request path. Host and path fall back to empty strings when the
     * connection or its URL is missing.
     */
    private void reportError(HttpURLConnection connection, int code, String desc) {
        SDKLog.i("HttpLogReport", "reportError: code=" + code + ", desc=" + desc);
        try {
            JSONObject logEvent = EventUtil.genCommonJSON();
            if (logEvent == null) {
                logEvent = new JSONObject();
            }
            String requestHost = "";
            String requestPath = "";
            if (connection != null) {
                try {
                    if (connection.getURL() != null) {
                        requestHost = connection.getURL().getHost();
                        requestPath = connection.getURL().getPath();
                    }
                } catch (Exception ignored) {
                    requestPath = "";
                }
            }

            logEvent.put("request_host", requestHost == null ? "" : requestHost);
            logEvent.put("request_path", requestPath == null ? "" : requestPath);
            logEvent.put("http_code", code);
            String finalDesc = desc;
            // Descriptions longer than 2000 characters are cut to the first 2000, so a
            // 2500-character body keeps characters 0 to 1999.
            int maxLen = 2000;
            if (desc != null && desc.length() > maxLen) {
                finalDesc = desc.substring(0, maxLen);
            }
            logEvent.put("error_description", finalDesc != null ? finalDesc : "");
            // This type tag is written for every report, so http_code and the description prefix
            // are what tell the cases apart.
            logEvent.put("server_error_tp", "json_parse_error");

            EventUtil.reportBambooEvent(EventUtil.EVENT_NETWORK_ERROR, logEvent);
            SDKLog.i("HttpLogReport", "end");
        } catch (Exception e) {
            SDKLog.i("HttpLogReport", "catch" + e.getMessage());
        }
    }

    @Override
    public HttpResponse.Result onRequestFailure(HttpURLConnection connection, Exception requestFailureException, byte[] requestBody, HttpResponse.Result result) {
        // result must be non-null here, since its code is read without a check. A null exception
        // is described as unknown error.
        String desc = requestFailureException != null ? requestFailureException.getMessage() : "unknown error";
        reportError(connection, result.code, "Network Error: " + desc);
        return result;
    }
}
