package com.cyrara.tienlen;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
