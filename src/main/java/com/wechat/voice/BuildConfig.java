package com.wechat.voice;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
