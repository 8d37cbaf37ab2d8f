/*
 * Optional background color and corner radius resource used by basic and image login items.
 */
package com.selteto.ui.loginlayout

data class LoginItemBackground(
    val color: Int? = null,
    val cornerRadiusRes: Int? = null
)
