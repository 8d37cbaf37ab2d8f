package com.selteto.common.constant

/**
 * 自定义事件名常量，用于普通数据的上报，如记录用户查看，按钮点击等行为。
 */
object EventConstant {

    // 手机号登录界面展示
    val EVENT_ZHUZI_PHONE_REG_SHOW = "zhuzi_phone_reg_show"
}
