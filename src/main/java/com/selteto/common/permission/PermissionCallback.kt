package com.selteto.common.permission

/**
 * 权限请求回调接口
 */
interface PermissionCallback {
    /**
     * 点击允许之后回调
     */
    fun onGranted()
    
    /**
     * 点击拒绝之后回调
     * @param deniedPermissions 被拒绝的权限列表
     */
    fun onDenied(deniedPermissions: List<String>)
}
