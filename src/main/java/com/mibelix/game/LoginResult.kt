/*
 * Login outcomes, each pairing the unityMethod name to call with a payload string.
 */
package com.mibelix.game

sealed class LoginResult(val unityMethod: String, val payload: String) {
  class Success(payload: String) : LoginResult("onLoginSuccess", payload)
  class Failed(payload: String) : LoginResult("onLoginFailed", payload)
  object Cancel : LoginResult("onLoginCancel", "")

}
