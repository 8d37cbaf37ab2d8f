/*
 * Standard login option with optional title, icon, background and width; renderable when the title
 * or the icon is set.
 */
package com.selteto.ui.loginlayout

data class BasicLoginItem(
    override val type: String,
    val titleRes: Int? = null,
    val iconRes: Int? = null,
    val background: LoginItemBackground = LoginItemBackground(),
    val itemWidthRes: Int? = null
) : LoginItem {
    override val uiType: LoginItemUiType = LoginItemUiType.BASIC
}
