/*
 * Decides whether a user's audio may be played and whether it may be shown.
 */
package com.zenbenex.cbline.talk_engine.handlers;

import com.zenbenex.cbline.talk_engine.model.UserAudio;

public interface UserAudioChecker {
    boolean canPlayUserAudio(UserAudio remoteAudio);

    boolean canShowUserAudio(UserAudio audio);
}
