/*
 * Holds process-wide app and identity values in static fields. initDeviceInfo loads the app id,
 * channel and package name from configuration. Device identifiers are set once by setDeviceIds or
 * worked out by initDeviceIds. Callers set the user id, open id, IMEI and OAID directly.
 * initDeviceIds takes the system Android ID when it is usable and no GUID is stored or the stored
 * GUID is the older hashed form of that ID, and otherwise falls back to the stored GUID. Of these
 * values only the IMEI and the chosen GUID are written to preferences.
 */
package com.selteto.common.model;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.helper.PackageHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.util.log.SDKLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class DeviceInfo {

	private static final String TAG = "DeviceInfo";

	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();
	/**
	 * 32 hex characters, that is the first 16 bytes of the 32-byte SHA-256 digest.
	 */
	private static final int LEGACY_ANDROID_ID_HASH_LENGTH = 32;
	private static final String LEGACY_ANDROID_ID_HASH_SALT = "WelneViaAndroidIdSalt:v1";

	private static final String deviceType = "android";

	private static final Object mDeviceLock = new Object();

	private static String appId = "";
	private static String openId = "";
	private static String sdkChannel = "";
	private static String deviceId = "";
	private static String distinctId = "";
	private static String packageName = "";
	private static int userId = 0;
	private static String imei;
	private static String oaid;

	public static String getPackageName() {
		return packageName;
	}

	public static String getAppId() {
		return appId;
	}

	public static String getSdkChannel() {
		return sdkChannel;
	}

	public static String getDeviceId() {
		return deviceId;
	}

	public static String getDistinctId() {
		return distinctId;
	}

	/**
	 * Rebuilds the older identifier by hashing salt, ":" and the Android ID with SHA-256 and
	 * hex-encoding the first 16 bytes in lowercase. Returns true if the stored value equals that,
	 * ignoring case. Empty input or a digest failure gives false.
	 */
	private static boolean isLegacyHashedAndroidId(String storedDeviceId, String androidId) {
		if (TextUtils.isEmpty(storedDeviceId) || TextUtils.isEmpty(androidId)) {
			return false;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] bytes = digest.digest((LEGACY_ANDROID_ID_HASH_SALT + ":" + androidId).getBytes(StandardCharsets.UTF_8));
			StringBuilder buffer = new StringBuilder(LEGACY_ANDROID_ID_HASH_LENGTH);
			for (byte b : bytes) {
				// Each byte adds two characters, so the loop stops after 16 bytes.
				if (buffer.length() >= LEGACY_ANDROID_ID_HASH_LENGTH) {
					break;
				}
				buffer.append(HEX_CHARS[(b >> 4) & 0x0f]);
				buffer.append(HEX_CHARS[b & 0x0f]);
			}
			return storedDeviceId.equalsIgnoreCase(buffer.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Each value is set only while still empty; later calls never overwrite it, and empty
	 * arguments are ignored.
	 */
	public static void setDeviceIds(String androidDeviceId, String clientDeviceId) {
		if (TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(androidDeviceId)) {
			deviceId = androidDeviceId;
		}
		if (TextUtils.isEmpty(distinctId) && !TextUtils.isEmpty(clientDeviceId)) {
			distinctId = clientDeviceId;
		}
	}

	public static String getOpenId() {
		return openId;
	}

	public static void setOpenId(String openId) {
		DeviceInfo.openId = openId;
	}

	public static int getUserId() {
		return userId;
	}

	public static void setUserId(int userId) {
		DeviceInfo.userId = userId;
	}

	/**
	 * The in-memory value comes first; otherwise the value saved under "DeviceId" is read,
	 * defaulting to "".
	 */
	public static String getImei() {
		if (imei != null && imei.length() >= 1) {
			return imei;
		}
		return SPHelper.getParams(Common.get().getContext(), "DeviceId", "");
	}

	/**
	 * Empty values are ignored, so this can't clear the IMEI; a valid one is also persisted for
	 * getImei's fallback.
	 */
	public static void setImei(String newImei) {
		if (newImei != null && newImei.length() > 0) {
			imei = newImei;
			SPHelper.saveParams(Common.get().getContext(), "DeviceId", imei);
		}
	}

	public static String getOaid() {
		return oaid == null ? "" : oaid;
	}

	public static void setOaid(String oaid) {
		if (oaid != null && oaid.length() > 0) {
			DeviceInfo.oaid = oaid;
		}
	}

	public static void initDeviceInfo() {
		sdkChannel = AppConfig.getInstance().getSdkChannel();
		appId = AppConfig.getInstance().getAppId();
		packageName = PackageHelper.getPackageName();
	}

	/**
	 * Returns the existing deviceId if one is set. Otherwise it returns the GUID, which it also
	 * stores as deviceId, so both values match. A null or empty GUID leaves deviceId empty.
	 */
	public static String initDeviceIds() {
		SDKLog.i(TAG, "initDeviceIds:" + deviceId);

		if (!TextUtils.isEmpty(deviceId)) {
			return deviceId;
		}

		String guid = SPHelper.getGUID();
		Context context = Common.get().getContext();
		if (context != null) {
			try {
				String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
				// An Android ID is accepted only if it is non-empty, is not made up solely of
				// zeros, dashes and underscores, and either no GUID is stored or the stored GUID
				// is the legacy hash of this ID, which is then replaced by the raw ID.
				if (!TextUtils.isEmpty(androidId) && !matchesAndroidId(androidId)
						&& (TextUtils.isEmpty(guid) || isLegacyHashedAndroidId(guid, androidId))) {
					deviceId = androidId;
					guid = androidId;
					SPHelper.saveGUID(guid);
				}
				SDKLog.i(TAG, "init android device:" + androidId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (TextUtils.isEmpty(deviceId)) {
			deviceId = guid;
		}

		return guid;
	}

	/**
	 * True when str has at least one character and consists only of '0', '-' and '_', as in
	 * "0000-0000". str must not be null.
	 */
	public static boolean matchesAndroidId(String str) {
		return str.matches("[0\\-_]+");
	}

	public static String getAgent() {
		return "welnevia_android";
	}

	public static String getDeviceType() {
		return deviceType;
	}

	public static String getPlat() {
		return "zhuzi";
	}

}
