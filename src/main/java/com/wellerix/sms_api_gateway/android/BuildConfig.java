package com.wellerix.sms_api_gateway.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example_owner.sms_api_gateway.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cloudProduction";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.9.0";
  public static final String API_HOST = "https://www.sms-api-gateway.example";
  public static final String WEB_HOST = "https://www.sms-api-gateway.example";
}
