/*
 * Turns login outcomes into LoginResult values. success builds a JSON string from the user's
 * fields through JSONHelper and puts empty strings in place of null text fields. cancel returns
 * the shared Cancel object, and failed passes the given message through as the payload.
 */
package com.mibelix.game

import com.welnevia.Sdk
import com.welnevia.utils.Storage
import com.selteto.common.helper.JSONHelper
import com.selteto.common.model.UserInfo
import kotlin.jvm.JvmStatic

object LoginResultMapper {

  @JvmStatic
  fun success(userInfo: UserInfo): LoginResult {
    val jsonHelper = JSONHelper()
    jsonHelper.put("userName", userInfo.userName ?: "")
    jsonHelper.put("token", userInfo.token ?: "")
    jsonHelper.put("open_id", userInfo.openId ?: "")
    jsonHelper.put("channel_user_id", userInfo.channelUserId ?: "")
    jsonHelper.put("uid", userInfo.getUserID())
    jsonHelper.put("is_guest", userInfo.getIsGuest())
    jsonHelper.put("age", userInfo.getAge())
    jsonHelper.put("msg", "success")
    var accountType = userInfo.accountType ?: ""
    // If accountType is null or empty, a non-empty stored login_type is used and also written back
    // onto userInfo. Otherwise account_type stays empty.
    if (accountType.isEmpty()) {
      //逻辑兼容本地存在，内存不存在的情况
      var type = Storage.getString("login_type", "")
      if (!type.isNullOrEmpty()) {
        userInfo.accountType = type
        accountType = type
      }
    }
    jsonHelper.put("account_type", accountType)
    // A cloud service package signs in on the player's device and has no backend account info here.
    jsonHelper.put("is_white", Sdk.getInstance().bambooUserInfo?.isWhite ?: false)
    return LoginResult.Success(jsonHelper.toString())
  }

  @JvmStatic
  fun cancel(): LoginResult {
    return LoginResult.Cancel
  }

  @JvmStatic
  fun failed(msg: String): LoginResult {
    return LoginResult.Failed(msg)
  }
}
