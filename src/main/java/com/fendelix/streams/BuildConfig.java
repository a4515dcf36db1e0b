package com.fendelix.streams;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
