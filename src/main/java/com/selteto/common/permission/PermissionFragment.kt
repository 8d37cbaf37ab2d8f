/*
 * Headless fragment that runs runtime permission requests and routes each result to the callback
 * stored under a random request code. requestPermissions stores the callback and then asks the
 * system. onRequestPermissionsResult takes the callback out once and reports either the grant or
 * the denied permissions. It then removes the fragment from its parent manager when no callbacks
 * remain.
 */
package com.selteto.common.permission

import android.content.pm.PackageManager
import android.os.Bundle
import android.util.SparseArray
import androidx.fragment.app.Fragment
import java.util.Random

/**
 * fragment实现权限请求回调
 */
class PermissionFragment : Fragment() {
    private val callbacks = SparseArray<PermissionCallback>()
	private val random = Random()
	
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the instance and its callback map across configuration changes.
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
		grantResults: IntArray,
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// Unknown or already handled codes are ignored. The entry is removed before the activity
		// check, so it is consumed even when the callback is not invoked.
		val callback = callbacks.get(requestCode) ?: return
		callbacks.remove(requestCode)
		val activity = activity
		if (activity == null || activity.isFinishing || activity.isDestroyed) {
			return
		}
		val deniedPermissions = ArrayList<String>()
		// 确保 permissions 和 grantResults 长度匹配
		val length = minOf(permissions.size, grantResults.size)
		for (i in 0 until length) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				deniedPermissions.add(permissions[i])
			}
		}
		if (deniedPermissions.isEmpty()) {
			callback.onGranted()
		} else {
			callback.onDenied(deniedPermissions)
		}
		if (callbacks.size() == 0) {
			try {
				if (isAdded) {
					parentFragmentManager.beginTransaction()
						.remove(this)
						.commitAllowingStateLoss()
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}
	
	/**
	 * 生成请求码
	 */
	private fun makeRequestCode(): Int {
		// 控制生成的随机数在范围内,0xffff是16进制,转换为整数是65535.
		val upperBound = 0xffff
		var requestCode: Int
		var attempts = 0
		
		do {
			// Codes fall in 0..65534; after ten collisions the last code is used as is.
			requestCode = random.nextInt(upperBound)
			attempts++
		} while (callbacks.indexOfKey(requestCode) >= 0 && attempts < 10)
		
		return requestCode
	}
}
