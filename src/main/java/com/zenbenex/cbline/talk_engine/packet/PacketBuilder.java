/*
 * Turns model objects into complete frames ready to write to the socket, one method per outgoing
 * message kind; the alive frames carry no payload and declare no IOException.
 */
package com.zenbenex.cbline.talk_engine.packet;

import com.zenbenex.cbline.talk_engine.model.PushTokenData;
import com.zenbenex.cbline.talk_engine.model.User;
import com.zenbenex.cbline.talk_engine.model.UserAudio;

import java.io.IOException;

public interface PacketBuilder {

    byte[] buildUserData(User user) throws IOException;
    byte[] buildUserAudio(UserAudio userAudio) throws IOException;
    byte[] buildUserAudioEnded(UserAudio userAudio) throws IOException;
    byte[] buildUserChangedData(User user) throws IOException;
    byte[] buildUserDisconnectedData(User user) throws IOException;
    byte[] buildUserAudioAcceptedData(UserAudio userAudio) throws IOException;
    byte[] buildPushData(PushTokenData pushTokenData) throws IOException;
    byte[] buildAliveCheck();
    byte[] buildAliveConfirm();
}
