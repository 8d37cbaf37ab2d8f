package com.selteto.common.model;

/**
 * Account data a third-party (channel) login hands back, held by UserInfo and passed to
 * ThirdPartyAccountCallback. No field is read by the SDK core yet.
 */
public class ThirdPartyUserInfo {
}
