/*
 * Rendering style that each login item subtype reports through uiType.
 */
package com.selteto.ui.loginlayout

enum class LoginItemUiType {
    BASIC,
    IMAGE,
    CUSTOM_XML
}
