package com.pridatec.snakelivewallpaper;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
