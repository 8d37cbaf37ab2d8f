/*
 * Icon-only login option that is renderable only when iconRes is set.
 */
package com.selteto.ui.loginlayout

data class ImageLoginItem(
    override val type: String,
    val iconRes: Int? = null,
    val background: LoginItemBackground = LoginItemBackground(),
    val itemWidthRes: Int? = null
) : LoginItem {
    override val uiType: LoginItemUiType = LoginItemUiType.IMAGE
}
