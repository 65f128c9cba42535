/*
 * Turns each outgoing message into bytes with a PacketBuilder and hands them to a
 * SocketStreamManager, which queues the write on its single worker thread. start and stop only
 * forward to that stream manager. Sends made before its output stream exists are dropped there
 * without error. An IOException from building a packet is printed and that message is discarded,
 * so callers never learn of a failure. The two keep-alive packets are built outside any catch.
 */
package com.zenbenex.cbline.talk_engine.socket;

import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.PushTokenData;
import com.zenbenex.cbline.talk_engine.model.User;
import com.zenbenex.cbline.talk_engine.model.UserAudio;
import com.zenbenex.cbline.talk_engine.packet.PacketBuilder;

import java.io.IOException;

public class SocketAPIStreamManager implements SocketAPIDataSender {

    private final SocketStreamManager socketStreamManager;
    private PacketBuilder packetBuilder;

    public SocketAPIStreamManager(SocketStreamManager socketStreamManager, PacketBuilder packetBuilder) {
        this.socketStreamManager = socketStreamManager;
        this.packetBuilder = packetBuilder;
    }

    /**
     * Returns at once: the connection is opened on a new thread, so the socket may not be
     * connected yet when this returns.
     */
    public void start() {
        socketStreamManager.start();
    }

    /**
     * Only asks the reader loop to end; the input shutdown runs later on the send thread, queued
     * behind writes already waiting.
     */
    public void stop() {
        socketStreamManager.stop();
    }

    @Override
    public void sendUserChangedData(ChannelUser channelUserUpdate) {
        try {
            // Only packet building can throw here: sendData queues the write, and write failures
            // are printed on the worker thread.
            byte[] cmd = packetBuilder.buildUserChangedData(channelUserUpdate);
            socketStreamManager.sendData(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendAliveConfirm() {
        byte[] cmd = packetBuilder.buildAliveConfirm();
        socketStreamManager.sendData(cmd);
    }

    @Override
    public void sendAliveCheck() {
        byte[] cmd = packetBuilder.buildAliveCheck();
        socketStreamManager.sendData(cmd);
    }

    @Override
    public void sendUserData(User user) {
        try {
            byte[] cmd = packetBuilder.buildUserData(user);
            socketStreamManager.sendData(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendUserAudio(UserAudio userAudio) {
        try {
            byte[] cmd = packetBuilder.buildUserAudio(userAudio);
            socketStreamManager.sendData(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Not part of SocketAPIDataSender, so a caller needs this concrete type to report that user
     * audio has ended.
     */
    public void sendUserAudioEnded(UserAudio userAudio) {
        try {
            byte[] cmd = packetBuilder.buildUserAudioEnded(userAudio);
            socketStreamManager.sendData(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void sendPushData(PushTokenData pushToken) {
        try {
            byte[] cmd = packetBuilder.buildPushData(pushToken);
            socketStreamManager.sendData(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendAudioAccepted(UserAudio userAudio) {
        try {
            byte[] cmd = packetBuilder.buildUserAudioAcceptedData(userAudio);
            socketStreamManager.sendData(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendUserDisconnected(User user) {
        try {
            byte[] cmd = packetBuilder.buildUserDisconnectedData(user);
            socketStreamManager.sendData(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
