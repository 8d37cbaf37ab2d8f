package com.selteto.common.model;

/**
 * One account bound to a user, as listed in UserInfo#getBindAccount. No field is read by the SDK
 * core yet.
 */
public class BindUserInfo {
}
