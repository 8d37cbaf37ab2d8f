/*
 * Runs Android runtime permission requests from any Context. It moves to the main thread, finds
 * the hosting Activity and hands the request to a headless fragment, either the support or the
 * platform kind, which reports back through PermissionCallback. Before each fragment request, the
 * permissions are recorded in a private SharedPreferences file. That record later lets
 * isPermissionPermanentlyDenied tell a never-asked permission from a blocked one. Version checks
 * decide whether notification and legacy storage requests are made at all, and when they are not,
 * the callback is answered directly. The exact-alarm and app-settings helpers open system settings
 * screens instead of permission dialogs.
 */
package com.selteto.common.permission

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.selteto.common.helper.DeviceHelper
import kotlin.jvm.JvmStatic

object PermissionHelper {

    /**
     * These are the tags under which the headless fragment is looked up, so later requests in the
     * same activity reuse it.
     */
    private const val TAG = "PermissionFragment"
    private const val TAG_NATIVE = "PermissionFragmentNative"
    /**
     * This is the preference file and key prefix for the asked-before flags; each key is the
     * prefix plus the full permission name, such as requested_android.permission.CAMERA.
     */
    private const val PREF_NAME = "sdk_permission_helper"
    private const val KEY_REQUESTED_PREFIX = "requested_"

    /**
     * This main-looper handler moves callbacks and requests onto the UI thread and retries them
     * after a fragment transaction clash.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun request(context: Context, permission: String, callback: PermissionCallback) {
        request(context, arrayOf(permission), callback)
    }

    @JvmStatic
    fun requestNotification(context: Context, callback: PermissionCallback) {
        // When no runtime grant is needed, the callback is answered as granted without a request,
        // still on the main thread, so callers see the same threading as on the dialog path.
        if (!shouldRequestNotificationPermission()) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post { callback.onGranted() }
            } else {
                callback.onGranted()
            }
            return
        }
        request(context, SdkPermissions.notification(), callback)
    }

    @JvmStatic
    fun requestCamera(context: Context, callback: PermissionCallback) {
        request(context, SdkPermissions.camera(), callback)
    }

    @JvmStatic
    fun requestReadPhoneState(context: Context, callback: PermissionCallback) {
        request(context, SdkPermissions.readPhoneState(), callback)
    }

    @JvmStatic
    fun requestLegacyExternalStorage(context: Context, callback: PermissionCallback) {
        // On API 33 and above, the legacy storage pair is reported as denied with both names
        // instead of being requested.
        if (!isLegacyExternalStorageRequestSupported()) {
            val deniedPermissions = SdkPermissions.legacyExternalStorage().toList()
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post { callback.onDenied(deniedPermissions) }
            } else {
                callback.onDenied(deniedPermissions)
            }
            return
        }
        request(context, SdkPermissions.legacyExternalStorage(), callback)
    }

    /**
     * This lambda overload wraps the two lambdas in a PermissionCallback; onDenied defaults to a
     * no-op, so a caller passing only onGranted ignores denials.
     */
    inline fun request(
        context: Context,
        permissions: Array<String>,
        crossinline onGranted: () -> Unit,
        crossinline onDenied: (List<String>) -> Unit = {}
    ) {
        request(context, permissions, object : PermissionCallback {
            override fun onGranted() {
                onGranted.invoke()
            }

            override fun onDenied(deniedPermissions: List<String>) {
                onDenied.invoke(deniedPermissions)
            }
        })
    }

    @JvmStatic
    fun request(context: Context, permissions: Array<String>, callback: PermissionCallback) {
        // Fragment transactions and permission dialogs need the main thread, so an off-main call
        // re-posts itself and returns; the callback therefore always fires on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { request(context, permissions, callback) }
            return
        }
        // An empty request has nothing to ask, so it counts as granted.
        if (permissions.isEmpty()) {
            callback.onGranted()
            return
        }

        // Duplicates are dropped, so [CAMERA, CAMERA] becomes [CAMERA], and each permission
        // appears once in the request and in any denied list.
        val requestedPermissions = permissions.distinct().toTypedArray()

        val activity = findActivity(context)
        // Without a live Activity no dialog can be shown, so every requested permission is
        // reported as denied.
        if (activity == null) {
            callback.onDenied(requestedPermissions.toList())
            return
        }

        if (activity.isFinishing || activity.isDestroyed) {
            callback.onDenied(requestedPermissions.toList())
            return
        }

        // A FragmentActivity host uses the support fragment manager; any other Activity falls back
        // to the platform fragment manager.
        if (activity is FragmentActivity) {
            requestSupport(activity, requestedPermissions, callback)
        } else {
            requestNative(activity, requestedPermissions, callback)
        }
    }

    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        return permissions.all { hasPermission(context, it) }
    }

    @JvmStatic
    fun hasNotificationPermission(context: Context): Boolean {
        // On versions where notifications need no runtime grant, they are treated as allowed.
        if (!shouldRequestNotificationPermission()) {
            return true
        }

        return hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)
    }

    @JvmStatic
    fun shouldRequestNotificationPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true
        }

        // Huawei/Honor/HarmonyOS devices also gate notifications on Android 12 and 12L
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isHuaweiFamilyDevice()
    }

    @JvmStatic
    fun hasCameraPermission(context: Context): Boolean {
        return hasPermission(context, Manifest.permission.CAMERA)
    }

    @JvmStatic
    fun hasReadPhoneStatePermission(context: Context): Boolean {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE)
    }

    @JvmStatic
    fun isLegacyExternalStorageRequestSupported(): Boolean {
        // Below API 33 the storage pair can still be requested; from 33 on,
        // requestLegacyExternalStorage reports it as denied instead.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
    }

    @JvmStatic
    fun hasRequestedBefore(context: Context, permission: String): Boolean {
        // This reads the flag written by markPermissionsRequested, and it is false for a
        // permission that never went through requestSupport or requestNative.
        val prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_REQUESTED_PREFIX + permission, false)
    }

    @JvmStatic
    fun gotoAppDetailSetting(context: Context) {
        // Failures, such as no activity handling the settings intent, are only printed and not
        // reported to the caller.
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${context.packageName}")
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun canScheduleExactAlarms(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        // A missing AlarmManager gives false through the null-safe comparison.
        val am = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        return am?.canScheduleExactAlarms() == true
    }

    /**
     * This returns true only below API 31 or when exact alarms are already allowed. Otherwise it
     * opens the system grant screen, falls back to the app details page if that fails, and returns
     * false, because the outcome is not yet known.
     */
    @JvmStatic
    fun requestExactAlarmPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        if (canScheduleExactAlarms(context)) return true
        try {
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                data = Uri.parse("package:${context.packageName}")
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            gotoAppDetailSetting(context)
        }
        return false
    }

    /**
     * Permanent denial is inferred from three facts: the permission is not granted, the stored
     * flag says it was asked before, and the system no longer asks for a rationale. The flag is
     * needed because shouldShowRationale is also false before the first request, so a fresh
     * install would otherwise look permanently denied.
     */
    @JvmStatic
    fun isPermissionPermanentlyDenied(activity: Activity, permission: String): Boolean {
        if (hasPermission(activity, permission)) {
            return false
        }

        if (!hasRequestedBefore(activity, permission)) {
            return false
        }

        return !shouldShowRationale(activity, permission)
    }

    @JvmStatic
    fun shouldShowRationale(activity: Activity, permission: String): Boolean {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    private fun requestSupport(
        activity: FragmentActivity,
        permissions: Array<String>,
        callback: PermissionCallback
    ) {
        val fragmentManager = activity.supportFragmentManager
        // An attached fragment under TAG is reused; if the tag holds a fragment of another type,
        // that fragment is removed first so the new one can take the tag.
        val existingFragment = fragmentManager.findFragmentByTag(TAG)
        val fragment = existingFragment as? PermissionFragment
            ?: run {
                if (existingFragment != null) {
                    try {
                        fragmentManager.beginTransaction().remove(existingFragment).commitNowAllowingStateLoss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                PermissionFragment().also {
                    try {
                        // commitNow attaches the fragment synchronously so it can start the
                        // request straight away, and allowing state loss lets this work after
                        // onSaveInstanceState.
                        fragmentManager.beginTransaction().add(it, TAG).commitNowAllowingStateLoss()
                    } catch (e: IllegalStateException) {
                        // Retry on the next loop pass when another transaction is in progress
                        if (e.message?.contains("already executing transactions") == true) {
                            mainHandler.post { request(activity, permissions, callback) }
                            return
                        }
                        e.printStackTrace()
                        // Any other failure to add the fragment ends the request with every
                        // permission denied.
                        callback.onDenied(permissions.toList())
                        return
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback.onDenied(permissions.toList())
                        return
                    }
                }
            }
        // The asked-before flags are written before the request starts, so they are set even if
        // the dialog is never answered.
        markPermissionsRequested(activity, permissions)
        fragment.requestPermissions(permissions, callback)
    }

    private fun requestNative(
        activity: Activity,
        permissions: Array<String>,
        callback: PermissionCallback
    ) {
        val fragmentManager = activity.fragmentManager
        val existingFragment = fragmentManager.findFragmentByTag(TAG_NATIVE)
        val fragment = existingFragment as? PermissionFragmentNative
            ?: run {
                if (existingFragment != null) {
                    try {
                        fragmentManager.beginTransaction().remove(existingFragment).commitAllowingStateLoss()
                        // executePendingTransactions makes the commit run now, which gives the
                        // same synchronous attach as commitNow in requestSupport.
                        fragmentManager.executePendingTransactions()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                PermissionFragmentNative().also {
                    try {
                        fragmentManager.beginTransaction().add(it, TAG_NATIVE).commitAllowingStateLoss()
                        fragmentManager.executePendingTransactions()
                    } catch (e: IllegalStateException) {
                        // Retry on the next loop pass when another transaction is in progress
                        if (e.message?.contains("already executing transactions") == true) {
                            mainHandler.post { request(activity, permissions, callback) }
                            return
                        }
                        e.printStackTrace()
                        callback.onDenied(permissions.toList())
                        return
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback.onDenied(permissions.toList())
                        return
                    }
                }
            }
        markPermissionsRequested(activity, permissions)
        fragment.requestPermissions(permissions, callback)
    }

    private fun findActivity(context: Context): Activity? {
        var ctx: Context? = context
        var i = 0
        // The loop unwraps ContextWrapper layers until an Activity appears; i takes the values 0
        // through 20 in the check, so at most 21 contexts are examined before the method gives up
        // with null.
        while (i++ <= 20) {
            if (ctx is Activity) {
                return ctx
            } else if (ctx is ContextWrapper) {
                ctx = ctx.baseContext
            } else {
                // A context that is neither an Activity nor a wrapper cannot lead to one.
                return null
            }
        }

        return null
    }

    private fun markPermissionsRequested(context: Context, permissions: Array<String>) {
        val editor = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
        permissions.forEach { permission ->
            editor.putBoolean(KEY_REQUESTED_PREFIX + permission, true)
        }
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new values for a following hasRequestedBefore.
        editor.apply()
    }


    private fun isHuaweiFamilyDevice(): Boolean {
        val manufacturer = normalizeBuildField(Build.MANUFACTURER)
        val brand = normalizeBuildField(Build.BRAND)
        // The build fields are trimmed and lowercased, so differences in case or surrounding
        // spaces in MANUFACTURER or BRAND still match; any one match, or
        // DeviceHelper.isHarmonyOS(), is enough.
        return "huawei" == manufacturer ||
                "huawei" == brand ||
                "honor" == manufacturer ||
                "honor" == brand ||
                DeviceHelper.isHarmonyOS()
    }

    private fun normalizeBuildField(value: String?): String {
        // Null becomes an empty string, which matches none of the names compared in
        // isHuaweiFamilyDevice.
        return value?.trim()?.lowercase().orEmpty()
    }
}
