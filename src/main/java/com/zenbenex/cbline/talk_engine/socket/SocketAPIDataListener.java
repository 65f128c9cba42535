/*
 * Callbacks for events read from the socket link: channel user lists replaced, added or removed,
 * one user changed or exited, user audio, keep-alive check and confirm, and any data arrival.
 */
package com.zenbenex.cbline.talk_engine.socket;

import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.UserAudio;

public interface SocketAPIDataListener {
    void onChannelUsers(ChannelUser[] list);
    void onChannelUsersAdd(ChannelUser[] list);
    void onChannelUserRemove(ChannelUser[] list);
    void onChannelUserChanged(ChannelUser user);
    void onChannelUserExit(ChannelUser user);
    void onUserAudio(UserAudio userAudio);
    void onAliveCheck();
    void onAliveConfirm();
    void onDataReceived();
}
