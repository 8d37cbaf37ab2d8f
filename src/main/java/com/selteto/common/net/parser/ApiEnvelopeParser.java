/*
 * Turns a JSON response body into an ApiEnvelope of code, msg and data, and logs a one-line
 * summary under the caller's tag and interface name. Any parse failure is logged and returns null,
 * so callers must check for null.
 */
package com.selteto.common.net.parser;

import com.selteto.common.net.model.ApiEnvelope;
import com.selteto.common.util.log.SDKLog;

import org.json.JSONObject;

public class ApiEnvelopeParser {

    private ApiEnvelopeParser() {
    }

    public static ApiEnvelope parse(String interfaceName, String tag, String responseText) {
        try {
            JSONObject json = new JSONObject(responseText);
            // Missing fields fall back: code to -1 and msg to an empty string, and data is null
            // when absent or not a JSON object.
            ApiEnvelope envelope = new ApiEnvelope(
                    json.optInt("code", -1),
                    json.optString("msg", ""),
                    json.optJSONObject("data")
            );
            SDKLog.i(tag, interfaceName + ": " + buildSafeSummary(envelope));
            return envelope;
        } catch (Exception e) {
            SDKLog.e(tag, interfaceName + " parse error: " + e.getMessage());
            return null;
        }
    }

    /**
     * The summary shows only whether data exists, never its contents; for example msg "1234567" is
     * logged as "***4567".
     */
    private static String buildSafeSummary(ApiEnvelope envelope) {
        return "code=" + envelope.getCode()
                + ", msg=" + sanitizeMessage(envelope.getMsg())
                + ", hasData=" + (envelope.getData() != null);
    }

    // Masks every digit that is followed by at least four more digits.
    private static String sanitizeMessage(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return value.replaceAll("\\d(?=\\d{4})", "*");
    }
}
