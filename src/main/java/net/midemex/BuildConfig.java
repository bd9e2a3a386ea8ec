package net.midemex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.midemex.coopertaxigo";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "8.5.1";
  public static final int VERSION_CODE = 112;
}
