/*
 * App-wide compile-time switches. Because they are static final constants, their values are
 * inlined into the classes that use them, which must be recompiled after a change.
 */
package com.zenbenex.cbline;

public class Constants {

    public static final boolean USE_ADS = true;
    public static final boolean IS_ACTIVATED = true;
    public static final boolean CHECK_SERVICE_MESSAGE = true;

    public static final boolean REQUEST_DEBUG_LOG = false;
    public static final boolean SERVER_DEBUG_INTERFACE = false;
    public static final boolean REQUEST_DEBUG_URL = false;

    public static final String CHANNEL_SERVICE_NAME = "";

    public static final int AUDIO_PUSH_METHOD_TOKEN = 1;
    public static final int AUDIO_PUSH_METHOD_TOPIC = 2;
    /**
     * Selects topic-based audio push; AUDIO_PUSH_METHOD_TOKEN is the other choice.
     */
    public static final int AUDIO_PUSH_METHOD = AUDIO_PUSH_METHOD_TOPIC;
}
