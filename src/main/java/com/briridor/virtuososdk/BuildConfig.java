package com.briridor.virtuososdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.briridor.virtuososdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 12013;
  public static final String VERSION_NAME = "1.5.11";
}
