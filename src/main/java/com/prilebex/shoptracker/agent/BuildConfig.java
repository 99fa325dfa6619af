package com.prilebex.shoptracker.agent;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prilebex.shoptracker.agent";
  public static final String BUILD_TYPE = "release";
  public static final String DEFAULT_SERVER = "https://backend.example";
  public static final String FLAVOR = "till";
  public static final String FLAVOUR = "till";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "0.5.16";
}
