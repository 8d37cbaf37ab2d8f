package com.welnevia.oaid;

import android.content.Context;

import com.welnevia.advert.OAIDHelper;
import com.selteto.common.util.log.SDKLog;

/**
 * Fetches the OAID for the channels that report it through this adapter. The lookup goes through
 * OAIDHelper; an empty result (no OAID service, no certificate, lookup error) is reported as
 * onError, a real OAID as onSuccess. Exactly one of the two is called per lookup.
 */
public class OAID1025Adapter {
    private static final String TAG = "OAID1025Adapter";

    public interface Listener {
        void onSuccess(String oaid);

        void onError();
    }

    public static void getOAID(Context context, Listener listener) {
        // Set once the helper has answered, so a failure thrown by the listener itself is not
        // reported a second time as onError.
        final boolean[] answered = {false};
        try {
            new OAIDHelper(context, oaid -> {
                answered[0] = true;
                if (oaid != null && !oaid.isEmpty()) {
                    listener.onSuccess(oaid);
                } else {
                    SDKLog.w(TAG, "getOAID: no oaid");
                    listener.onError();
                }
            });
        } catch (RuntimeException e) {
            SDKLog.e(TAG, "getOAID: " + e.getMessage());
            if (answered[0]) {
                throw e;
            }
            listener.onError();
        }
    }
}
