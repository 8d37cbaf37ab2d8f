/*
 * Names the runtime permissions as constants and returns them in ready-made arrays, one per
 * request kind, for PermissionHelper's request methods.
 */
package com.selteto.common.permission

import android.Manifest
import kotlin.jvm.JvmStatic

object SdkPermissions {
    const val POST_NOTIFICATIONS: String = Manifest.permission.POST_NOTIFICATIONS

    const val CAMERA: String = Manifest.permission.CAMERA

    const val READ_PHONE_STATE: String = Manifest.permission.READ_PHONE_STATE

    const val READ_EXTERNAL_STORAGE: String = Manifest.permission.READ_EXTERNAL_STORAGE

    const val WRITE_EXTERNAL_STORAGE: String = Manifest.permission.WRITE_EXTERNAL_STORAGE

    @JvmStatic
    fun notification(): Array<String> {
        return arrayOf(POST_NOTIFICATIONS)
    }

    @JvmStatic
    fun camera(): Array<String> {
        return arrayOf(CAMERA)
    }

    @JvmStatic
    fun readPhoneState(): Array<String> {
        return arrayOf(READ_PHONE_STATE)
    }

    @JvmStatic
    fun legacyExternalStorage(): Array<String> {
        // Both storage permissions are asked together, and PermissionHelper reports the pair as
        // denied from API 33 on.
        return arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    }
}
