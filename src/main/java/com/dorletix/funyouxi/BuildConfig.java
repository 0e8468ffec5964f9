package com.dorletix.funyouxi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
