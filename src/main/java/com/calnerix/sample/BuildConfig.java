package com.calnerix.sample;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
