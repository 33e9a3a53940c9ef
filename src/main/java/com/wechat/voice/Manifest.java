/*
 * Holds the custom permission name strings, both under the app's own package.
 */
package com.wechat.voice;

public final class Manifest {

    public static final class permission {
        public static final String MMOAUTH_CALLBACK = "com.wechat.voice.permission.MMOAUTH_CALLBACK";
        public static final String MM_MESSAGE = "com.wechat.voice.permission.MM_MESSAGE";
    }
}
