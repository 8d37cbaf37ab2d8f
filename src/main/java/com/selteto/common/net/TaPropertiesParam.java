/*
 * Supplies the encrypted, URL-encoded ta_properties value from a provider set at runtime. It
 * returns an empty string when no provider is set, when the provider returns empty text, or when
 * encryption fails.
 */
package com.selteto.common.net;

import android.text.TextUtils;

import com.selteto.common.util.log.SDKLog;

public final class TaPropertiesParam {

    private static final String TAG = "TaPropertiesParam";
    private static volatile Provider provider;

    private TaPropertiesParam() {
    }

    public static void setProvider(Provider taPropertiesProvider) {
        provider = taPropertiesProvider;
    }

    public static String getUrlEncodedValue() {
        // Read once into a local so a concurrent setProvider cannot swap providers between the
        // null check and the call.
        Provider current = provider;
        if (current == null) {
            return "";
        }
        try {
            String taProperties = current.getTaProperties();
            if (TextUtils.isEmpty(taProperties)) {
                return "";
            }
            return RequestParamEncryptor.encryptUrlEncoded("ta_properties", taProperties);
        } catch (Throwable throwable) {
            SDKLog.e(TAG, "ta_properties encrypt failed: " + throwable.getMessage());
            return "";
        }
    }

    public interface Provider {
        String getTaProperties();
    }
}
