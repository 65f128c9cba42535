/*
 * Outgoing messages on the socket link: user and channel-user changes, user audio and its
 * acceptance, disconnection, push token data, and the keep-alive check and confirm pair;
 * SocketAPIStreamManager implements it.
 */
package com.zenbenex.cbline.talk_engine.socket;

import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.PushTokenData;
import com.zenbenex.cbline.talk_engine.model.User;
import com.zenbenex.cbline.talk_engine.model.UserAudio;

public interface SocketAPIDataSender {

    void sendUserChangedData(ChannelUser channelUserUpdate);
    void sendAliveConfirm();
    void sendAliveCheck();
    void sendUserData(User user);
    void sendUserAudio(UserAudio userAudio);
    void sendUserDisconnected(User user);
    void sendAudioAccepted(UserAudio userAudio);
    void sendPushData(PushTokenData pushToken);
}
