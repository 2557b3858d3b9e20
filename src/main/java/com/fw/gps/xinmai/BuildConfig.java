package com.fw.gps.xinmai;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
