package com.garvitra.sqliteeditorlite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
