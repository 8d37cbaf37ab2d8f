/*
 * Login option drawn from its own layout resource; renderable only when one is given.
 */
package com.selteto.ui.loginlayout

data class CustomXmlLoginItem(
    override val type: String,
    val customLayoutRes: Int? = null
) : LoginItem {
    override val uiType: LoginItemUiType = LoginItemUiType.CUSTOM_XML
}
