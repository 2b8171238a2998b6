package com.telvalio.origen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telvalio.origen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 42;
  public static final String VERSION_NAME = "2.6.5";
  public static final String DISTRIBUTION_CHANNEL = "direct";
  public static final String UPDATE_MANIFEST_URL = "https://updates.example/origen/update/version.json";
}
