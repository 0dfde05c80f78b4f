package com.fendaza.watchassistant;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
