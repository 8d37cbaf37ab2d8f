package com.selteto.common.helper

/**
 * 封装 CPS 归因信息。
 */
class CpsInfoData(
    val cps: String = "",
    val cpsGroup: String = "",
    val cpsGroupSub: String = "",
    val rCps: String = "",
    val rCpsGroup: String = "",
    /**
     * 巨量 SDK 初始化状态 0 未初始化 1 已初始化
     */
    val bytedanceInstalled: Int = 0,
    /**
     * 热云SDK初始化状态 0 未初始化 1 已初始化
     */
    val reyunInstalled: Int = 0
)
