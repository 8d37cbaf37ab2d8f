/*
 * Runs one HTTP request described by an HttpBuilder.Builder over HttpURLConnection and reports the
 * outcome once through the builder's callback. call() picks GET or POST and hands off to realHttp.
 * realHttp opens the connection with prepare, sends and reads through the private call, and
 * retries on the internal code 4004. handleCode then turns the result into success or fail.
 * Interceptors copied from the builder may rewrite the request body, the failure result and the
 * final result, in list order. After either callback the builder reference is cleared, so each
 * instance serves a single request.
 */
package com.selteto.common.net;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.selteto.common.net.interceptor.HttpInterceptor;
import com.selteto.common.util.log.SDKLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class HttpCall {

    private static final String TAG = "BambooCall";

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 15 * 1000;
    /**
     * Counts retries, not attempts: realHttp retries while retry is below 3, so a request can run
     * up to four times before failing with 4004.
     */
    private static final int MaxRetryNum = 3;

    private HttpBuilder.Builder mHttpBuilder;
    private List<HttpInterceptor> interceptors = new ArrayList<>();

    public HttpCall(HttpBuilder.Builder builder) {
        this.mHttpBuilder = builder;
        if (builder.getInterceptors() != null) {
            interceptors.addAll(builder.getInterceptors());
        }
    }

    /**
     * Any method other than GET or POST sends nothing and never calls back. For POST, explicit
     * bytes win over the args string, which is encoded with the platform default charset.
     */
    public void call() {
        if (HttpBuilder.Builder.METHOD_GET.equals(mHttpBuilder.getMethod())) {
            realHttp(false, null,0);
        } else if (HttpBuilder.Builder.METHOD_POST.equals(mHttpBuilder.getMethod())) {
            byte[] bytes = mHttpBuilder.getBytes();
            if (bytes == null) {
                bytes = mHttpBuilder.getRequestArgs().getBytes();
            }
            realHttp(true, bytes,0);
        }
    }

    /**
     * Each attempt opens a fresh connection, and only the internal code 4004 from a write or read
     * exception leads to another attempt; HTTP errors such as 500 go straight to handleCode.
     * Trace: attempts with retry 0, 1 and 2 fail and recurse, then the attempt with retry 3 fails
     * and fail(4004) reports its message.
     */
    public void realHttp(boolean isPost, byte[] bytes, int retry) {
        HttpURLConnection httpURLConnection = prepare(isPost);
        if (httpURLConnection == null) {
            SDKLog.w(TAG, mHttpBuilder.getUrl());
            SDKLog.w(TAG, mHttpBuilder.getRequestArgs());
            fail(4001, "");
            return;
        }
        HttpResponse.Result result = call(httpURLConnection, bytes);

        if(result.code == 4004){
            if(retry<MaxRetryNum){
                SDKLog.i(TAG, "tick retry "+retry);
                retry++;
                realHttp(isPost,bytes,retry);
            }else{
                fail(4004,result.errorMsg);
            }
            return;
        }

        if(retry > 0 && result.code == HttpURLConnection.HTTP_OK){
            SDKLog.i(TAG, "retry "+retry+" success");
        }

        handleCode(result);
    }

    /**
     * Returns null rather than throwing if the URL is malformed or the connection cannot be opened
     * or set up; realHttp reports that as 4001.
     */
    private HttpURLConnection prepare(boolean isPost) {
        try {
            URL url;
            url = new URL(mHttpBuilder.getUrl());

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(isPost ? HttpBuilder.Builder.METHOD_POST : HttpBuilder.Builder.METHOD_GET);
            connection.setDoInput(true);

            ArrayMap<String, String> uniqueMap = mHttpBuilder.buildRequestPropertyMap();

            if (isPost) {
                connection.setDoOutput(true);
                // Checked ignoring case so a caller's content-type header is kept instead of
                // adding a second default.
                if (!mHttpBuilder.hasRequestPropertyIgnoreCase("Content-type")) {
                    uniqueMap.put("Content-type", "application/x-www-form-urlencoded");
                }
            }

            if (uniqueMap != null && !uniqueMap.isEmpty()) {
                for (Map.Entry<String, String> entry : uniqueMap.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            } else {
                if (isPost) {
                    connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                }
            }
            return connection;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a Result rather than throwing: HTTP 200 fills data with the body, other HTTP
     * statuses keep the status with empty data, and any exception becomes 4004 with the exception
     * message.
     */
    private HttpResponse.Result call(HttpURLConnection connection, byte[] body) {

        HttpResponse.Result result = new HttpResponse.Result();

        // Each interceptor receives the body returned by the previous one, so order matters, and a
        // null result means nothing is written.
        for (HttpInterceptor interceptor : interceptors) {
            body = interceptor.beforeRequest(connection, body);
        }

        if (body != null) {
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body);
                os.flush();
            } catch (Exception e) {
                e.printStackTrace();

                // A failed write skips reading and also skips afterResponse; failure interceptors
                // may replace the result, and their exceptions are swallowed so one cannot stop
                // the others.
                result.code = 4004;
                result.errorMsg = e.getMessage();

                for (HttpInterceptor interceptor : interceptors) {
                    try {
                        result = interceptor.onRequestFailure(connection, e, body, result);
                    } catch (Throwable ex) {
                    }
                }
                // 无论什么情况都需要释放connection
                connection.disconnect();
                return result;
            }
        }

        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                result.code = code;
            } else {
                inputStream = connection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String str;
                // readLine drops line terminators, so a body of the two lines "{" and "}" arrives
                // as "{}".
                while ((str = bufferedReader.readLine()) != null) {
                    builder.append(str);
                }
                result.code = HttpURLConnection.HTTP_OK;
                result.data = builder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();

            result.code = 4004;
            result.data = "";
            result.errorMsg = e.getMessage();

            for (HttpInterceptor interceptor : interceptors) {
                try {
                    result = interceptor.onRequestFailure(connection, e, body, result);
                } catch (Throwable ex) {
                }
            }
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 无论什么情况都需要释放connection
        connection.disconnect();

        // Runs after the connection is released, in list order, each interceptor receiving the
        // previous one's result; reached after a read success or read failure but not after a
        // failed write.
        for (HttpInterceptor interceptor : interceptors) {
            result = interceptor.afterResponse(connection, result);
        }

        return result;
    }

    /**
     * Success needs two levels: HTTP must be 200, then the body must be the literal "success" or
     * JSON whose code matches the URL kind. optInt returns 0 for a missing code, so {"data":1}
     * succeeds for ordinary URLs but fails with code 0 for log-data URLs. Unparsable bodies fail
     * with 4003.
     */
    private void handleCode(HttpResponse.Result result) {
        if (result.code != HttpURLConnection.HTTP_OK) {
            SDKLog.e(TAG, mHttpBuilder.getUrl() + " response code:" + result.code
                    + " \n " + mHttpBuilder.getRequestArgs() + " \n " + result.data);
            fail(result.code, "");
            return;
        }
        SDKLog.i(TAG, mHttpBuilder.getUrl() + " \n " + mHttpBuilder.getRequestArgs() + " \n " + result.data);
        if ("success".equals(result.data)) {
            success(result.data);
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result.data);
            int code = jsonObject.optInt("code");
            boolean isLogDataUrl = false;
            // Substring match on the whole URL, so longer paths or query strings containing these
            // fragments also count as log-data URLs.
            for (String path : LOG_DATA_PATHS) {
                if (mHttpBuilder.getUrl().contains(path)) {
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
            e.printStackTrace();
            fail(4003, e.getMessage());
        }
    }

    private void success(String result) {
        if (mHttpBuilder.getCallback() != null) {
            mHttpBuilder.getCallback().onSuccess(result);
        }
        mHttpBuilder = null;
    }

    private void fail(int code, String result) {
        if (mHttpBuilder.getCallback() != null) {
            mHttpBuilder.getCallback().onFail(code, result);
        }
        mHttpBuilder = null;
    }

    private final static ArrayList<String> LOG_DATA_PATHS = new ArrayList<>();

    static {
        LOG_DATA_PATHS.add("/log-data/create");
        LOG_DATA_PATHS.add("/log-data/create-list");
    }
}
