package com.evvirio.neckmassager;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evvirio.neckmassager.aoxim";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gd136";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.4.01";
  public static final String BLUE_PREFIX_FROM = "APEX_BLE";
  public static final String BLUE_PREFIX_TO = "GD-M136";
}
