/*
 * Closed set of login options; isRenderable checks, for each subtype, that the resource it needs
 * to draw is present.
 */
package com.selteto.ui.loginlayout

sealed interface LoginItem {
    val type: String
    val uiType: LoginItemUiType
}

val LoginItem.isRenderable: Boolean
    get() = when (this) {
        is BasicLoginItem -> titleRes != null || iconRes != null
        is ImageLoginItem -> iconRes != null
        is CustomXmlLoginItem -> customLayoutRes != null
    }
