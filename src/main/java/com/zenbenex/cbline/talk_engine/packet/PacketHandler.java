/*
 * Decodes frames arriving on the socket into model objects and hands each to the
 * SocketAPIDataListener; it also builds outgoing frames from model objects as Gson JSON. An
 * incoming block is read as size, type and then a length-prefixed UTF-8 JSON string. An outgoing
 * frame carries the bare JSON bytes as its payload through Packet.getFullData. One Gson instance
 * serves every read and write.
 */
package com.zenbenex.cbline.talk_engine.packet;

import android.util.Log;

import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.PushTokenData;
import com.zenbenex.cbline.talk_engine.model.User;
import com.zenbenex.cbline.talk_engine.model.UserAudio;
import com.zenbenex.cbline.talk_engine.socket.SocketAPIDataListener;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PacketHandler implements PacketReader, PacketBuilder {

    /**
     * Receives every decoded block and the per-frame onDataReceived notice; set once in the
     * constructor.
     */
    private SocketAPIDataListener packetDataListener;
    private Gson gson = new Gson();

    public PacketHandler(SocketAPIDataListener packetDataListener) {
        this.packetDataListener = packetDataListener;
    }

    /**
     * Handles exactly one frame per call; onDataReceived fires afterwards even when the block was
     * empty, had an unhandled type, or was dropped after an OutOfMemoryError.
     */
    @Override
    public void readPacket(InputStream stream) throws IOException {
        readDataBlock(new DataInputStream(stream));
        packetDataListener.onDataReceived();
    }

    public void readDataBlock(DataInputStream stream) throws IOException {

        try {
            int dataBlockSize = stream.readInt();
            // Only the upper bound throws here; a size of zero or below skips the body and reads
            // nothing more.
            if (dataBlockSize >= Packet.MAX_PACKET_SIZE) {
                throw new IOException("Client protocol error.");
            }
            if (dataBlockSize > 0) {
                byte[] bytes = new byte[dataBlockSize];
                // readFully blocks until the whole block has arrived, or throws EOFException if
                // the stream ends first.
                stream.readFully(bytes);
                ByteArrayInputStream captureBuffer = new ByteArrayInputStream(bytes);

                DataInputStream in = new DataInputStream(captureBuffer);
                int type = in.readInt();
                readTypedDataBlock(type,in);
            }
        } catch (OutOfMemoryError e){
            e.printStackTrace();
            Log.e("readDataBlock","OutOfMemoryError");
        }



    }

    private void readTypedDataBlock(int type,DataInputStream stream){
        // Types with no case here, such as user entrance or push data, are dropped without notice.
        switch (type){
            case Packet.BLOCK_TYPE_AUDIO_LINK: {
                UserAudio audio = readUserAudio(stream);
                packetDataListener.onUserAudio(audio);
                break;
            }
            case Packet.BLOCK_TYPE_CHANNEL_USERS: {
                ChannelUser[] users = readChannelUsers(stream);
                packetDataListener.onChannelUsers(users);
                break;
            }
            case Packet.BLOCK_TYPE_CHANNEL_USERS_ADD: {
                ChannelUser[] users = readChannelUsers(stream);
                packetDataListener.onChannelUsersAdd(users);
                break;
            }
            case Packet.BLOCK_TYPE_CHANNEL_USERS_REMOVE: {
                ChannelUser[] users = readChannelUsers(stream);
                packetDataListener.onChannelUserRemove(users);
                break;
            }
            case Packet.BLOCK_TYPE_USER_CHANGED: {
                ChannelUser user = readChannelUser(stream);
                packetDataListener.onChannelUserChanged(user);
                break;
            }
            case Packet.BLOCK_TYPE_USER_EXIT: {
                ChannelUser user = readChannelUser(stream);
                packetDataListener.onChannelUserExit(user);
                break;
            }
            // Alive blocks carry nothing after the type, so only the callback fires.
            case Packet.BLOCK_TYPE_ALIVE_CHECK: {
                packetDataListener.onAliveCheck();
                break;
            }
            case Packet.BLOCK_TYPE_ALIVE_CONFIRM: {
                packetDataListener.onAliveConfirm();
                break;
            }
        }
    }

    private UserAudio readUserAudio(DataInputStream stream){
        String dataString = readString(stream);
        return gson.fromJson(dataString,UserAudio.class);
    }

    /**
     * Takes a plain InputStream because readString wraps whatever it gets in a DataInputStream.
     */
    private ChannelUser[] readChannelUsers(InputStream stream){
        String dataString = readString(stream);
        return gson.fromJson(dataString,ChannelUser[].class);
    }


    private ChannelUser readChannelUser(InputStream stream){
        String dataString = readString(stream);
        return gson.fromJson(dataString,ChannelUser.class);
    }

    private String readString(InputStream stream){
        DataInputStream is = new DataInputStream(stream);
        try {
            int length = is.readInt();
            // The stream sits over the block's byte array, so available gives the bytes left in
            // the block: with 20 bytes after the length int, a length of 20 is read and 21 gives
            // null.
            if (length < 0 || length > is.available()) {
                // A null string goes on to Gson, which returns null for it, so the listener can be
                // handed null.
                return null;
            }
            byte[] stringBuffer = new byte[length];
            is.read(stringBuffer);
            return new String(stringBuffer,"UTF-8");
        } catch (IOException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the user as a user-entrance frame; the builders below differ only in type code and
     * model.
     */
    @Override
    public byte[] buildUserData(User user) throws IOException {
        Packet packet = new Packet();
        packet.setType(Packet.BLOCK_TYPE_USER_ENTRANCE);
        packet.setPayloadData(gson.toJson(user).getBytes("UTF-8"));
        return packet.getFullData();
    }

    @Override
    public byte[] buildUserAudio(UserAudio userAudio) throws IOException {
        Packet packet = new Packet();
        // Outgoing audio start uses USER_AUDIO_STARTED, not AUDIO_LINK, which is handled only on
        // the incoming side.
        packet.setType(Packet.BLOCK_TYPE_USER_AUDIO_STARTED);
        packet.setPayloadData(gson.toJson(userAudio).getBytes("UTF-8"));
        return packet.getFullData();
    }

    @Override
    public byte[] buildUserAudioEnded(UserAudio userAudio) throws IOException {
        Packet packet = new Packet();
        packet.setType(Packet.BLOCK_TYPE_USER_AUDIO_ENDED);
        packet.setPayloadData(gson.toJson(userAudio).getBytes("UTF-8"));
        return packet.getFullData();
    }

    @Override
    public byte[] buildUserChangedData(User user) throws IOException {
        Packet packet = new Packet();
        packet.setType(Packet.BLOCK_TYPE_USER_CHANGED);
        packet.setPayloadData(gson.toJson(user).getBytes("UTF-8"));
        return packet.getFullData();
    }

    @Override
    public byte[] buildUserDisconnectedData(User user) throws IOException {
        Packet packet = new Packet();
        packet.setType(Packet.BLOCK_TYPE_USER_EXIT);
        packet.setPayloadData(gson.toJson(user).getBytes("UTF-8"));
        return packet.getFullData();
    }

    @Override
    public byte[] buildUserAudioAcceptedData(UserAudio userAudio) throws IOException {
        Packet packet = new Packet();
        packet.setType(Packet.BLOCK_TYPE_AUDIO_LINK_ACCEPTED);
        packet.setPayloadData(gson.toJson(userAudio).getBytes("UTF-8"));
        return packet.getFullData();
    }

    @Override
    public byte[] buildPushData(PushTokenData pushTokenData) throws IOException {
        Packet packet = new Packet();
        packet.setType(Packet.BLOCK_TYPE_PUSH_DATA);
        packet.setPayloadData(gson.toJson(pushTokenData).getBytes("UTF-8"));
        return packet.getFullData();
    }

    /**
     * Returns null if framing fails, so callers must check the result before writing it.
     */
    @Override
    public byte[] buildAliveCheck(){
        try {
            Packet packet = new Packet();
            packet.setType(Packet.BLOCK_TYPE_ALIVE_CHECK);
            return packet.getFullData();
        } catch (IOException e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public byte[] buildAliveConfirm(){
        try {
            Packet packet = new Packet();
            packet.setType(Packet.BLOCK_TYPE_ALIVE_CONFIRM);
            return packet.getFullData();
        } catch (IOException e){
            e.printStackTrace();
        }
        return null;
    }
}
