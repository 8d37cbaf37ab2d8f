/*
 * Resolves the MobPush app key, preferring the trimmed explicit key.
 */
@file:JvmName("PushConfigKt")

package com.selteto.api.push

private val MOB_PUSH_APP_KEY_PATTERN = Regex("^[0-9A-Za-z]{8,64}$")

fun PushConfig.resolvedMobPushAppKey(): String {
    mobPushAppKey.trim().takeIf { it.isNotBlank() }?.let { return it }
    // Otherwise uses the trimmed appId, but only if it is 8 to 64 ASCII letters or digits;
    // anything else gives an empty string.
    return appId.trim().takeIf { MOB_PUSH_APP_KEY_PATTERN.matches(it) }.orEmpty()
}
