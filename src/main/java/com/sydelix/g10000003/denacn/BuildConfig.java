package com.sydelix.g10000003.denacn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
