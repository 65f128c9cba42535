/*
 * Supplies the audio stream type used for beep playback.
 */
package com.zenbenex.cbline.talk_engine.handlers;

public interface StreamTypeProvider {

    int getPlayerStreamType();
}
