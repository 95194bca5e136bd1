package com.belnovik.gaturro;

public final class BuildConfig
{
  public static final boolean DEBUG = false;
}
