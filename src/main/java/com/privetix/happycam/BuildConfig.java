package com.privetix.happycam;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
