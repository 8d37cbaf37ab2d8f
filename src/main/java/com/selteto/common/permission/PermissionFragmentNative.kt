/*
 * Routes permission results to callbacks on the platform android.app.Fragment, whose
 * fragmentManager is nullable. Each request stores its callback under a random code. The result
 * removes that callback and reports either the grant or the denied subset. checkCleanup then
 * detaches the fragment once no requests are pending.
 */
package com.selteto.common.permission

import android.app.Fragment
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.SparseArray
import java.util.Random

/**
 * fragment实现权限请求回调
 */
class PermissionFragmentNative : Fragment() {
    private val callbacks = SparseArray<PermissionCallback>()
    private val random = Random()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retained so pending callbacks survive configuration changes.
        retainInstance = true
    }

    /**
     * 申请权限
     */
    fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        val requestCode = makeRequestCode()
        callbacks.put(requestCode, callback)
        requestPermissions(permissions, requestCode)
    }

    /**
     * 权限回调
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val callback = callbacks[requestCode] ?: return
        callbacks.remove(requestCode)

        // Activity 不可用时不再回调
        val activity = activity
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            return
        }

        val deniedPermissions = ArrayList<String>()
        // Only paired entries are read; for example, 3 permissions with 2 results checks just the
        // first two.
        val length = permissions.size.coerceAtMost(grantResults.size) // 取两个数组中较小的长度

        for (i in 0 until length) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i])
            }
        }

        // An empty denied list, including one from zero-length arrays, counts as granted.
        if (deniedPermissions.isEmpty()) {
            callback.onGranted()
        } else {
            callback.onDenied(deniedPermissions)
        }

        // 如果没有监听器在等待了，考虑释放这个 Fragment
        checkCleanup()
    }

    /**
     * 检查是否需要自动清理 Fragment
     */
    private fun checkCleanup() {
        // Removal uses commitAllowingStateLoss so it can run after state is saved; exceptions are
        // printed, not thrown.
        if (callbacks.size() == 0) {
            try {
                if (isAdded) {
                    fragmentManager?.beginTransaction()
                        ?.remove(this)
                        ?.commitAllowingStateLoss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 生成动态请求码，尽量不与当前正在请求的 code 冲突
     */
    private fun makeRequestCode(): Int {
        var requestCode: Int
        var attempts = 0

        do {
            // The bound is exclusive, so codes are 0..65534. Up to ten tries avoid codes already
            // in callbacks.
            requestCode = random.nextInt(65535)
            attempts++
        } while (callbacks.indexOfKey(requestCode) >= 0 && attempts < 10)

        return requestCode
    }
}
