package com.selteto.api.push

/**
 * push token 上传实现。
 */
fun interface PushTokenUploader {
    /**
     * Returning normally marks the token uploaded. Throwing lets it retry later.
     */
    fun upload(token: String)
}
