package com.welnevia.advert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.selteto.common.permission.PermissionHelper;
import com.selteto.common.util.log.SDKLog;

/**
 * Reads the device id (IMEI) for advert activation. Returns "" whenever it cannot be read: no
 * READ_PHONE_STATE permission, no telephony, or the system refusing it (Android 10 and above
 * refuse ordinary apps).
 */
public class IMEIUtil {
    private static final String TAG = "IMEIUtil";

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        if (context == null || !PermissionHelper.hasReadPhoneStatePermission(context)) {
            return "";
        }
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return "";
            }
            String imei;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = telephonyManager.getImei();
            } else {
                imei = telephonyManager.getDeviceId();
            }
            return imei == null ? "" : imei;
        } catch (RuntimeException e) {
            SDKLog.w(TAG, "getIMEI: " + e.getMessage());
            return "";
        }
    }
}
