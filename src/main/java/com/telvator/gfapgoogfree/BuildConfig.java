package com.telvator.gfapgoogfree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
