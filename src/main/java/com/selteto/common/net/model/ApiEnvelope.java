package com.selteto.common.net.model;

import org.json.JSONObject;

/**
 * The common {code, msg, data} wrapper of a server response. data is null when the response has
 * no data object.
 */
public class ApiEnvelope {

    private final int code;
    private final String msg;
    private final JSONObject data;

    public ApiEnvelope(int code, String msg, JSONObject data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public JSONObject getData() {
        return data;
    }
}
