package com.galravio.bysk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galravio.bysk_fleetview";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "FC62B";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "21.06.15.1.0";
  public static final String UPDATE_URL = "http://203.0.113.10:8411/";
  public static final String CUSTOMER_CODE = "FC62B";
  public static final int DATA_PORT = 8900;
  public static final String FILE_PATH = "/fleetview";
  public static final String VIDEO_IP = "203.0.113.20";
  public static final int VIDEO_PORT = 8901;
}
