package com.ralsaren.bluetooth.messenger;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralsaren.bluetooth.messenger.free";
  public static final String BUILD_TYPE = "evaluation";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.1.128 (Trial)";
  // Fields from default config.
  public static final boolean EVALUATION = true;
  public static final boolean MINT_ENABLED = true;
}
