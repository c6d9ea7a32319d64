package com.dravatix.magazine_phone.von;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
