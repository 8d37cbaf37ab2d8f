package com.selteto.act;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.selteto.lvmeng.op.bilibili";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bilibiliCb";
  public static final int VERSION_CODE = 10693;
  public static final String VERSION_NAME = "0.22.3";
  // Field from product flavor: bilibili
  public static final String FLAVOR_channel = "bilibili";
  // Field from product flavor: cb
  public static final String FLAVOR_env = "cb";
}
