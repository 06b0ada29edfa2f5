package com.peldarel.skyfi;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
