/*
 * Frames typed messages for a byte stream: each frame is a 4-byte size, a 4-byte type code and
 * then the payload, with both ints big-endian as DataOutputStream and DataInputStream handle them.
 * getFullData turns the type and payload fields into one frame. The readPacket overloads parse one
 * frame back into a new Packet, after checking its size against a limit.
 */
package com.zenbenex.cbline.talk_engine.packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Struct
 * 4 byte: size
 * 4 bytes: type
 * others payload
 */
public class Packet {

    /**
     * Exclusive upper bound on the size field for the overloads without a limit argument; being
     * non-final, it is read at each call, so a new value affects later reads.
     */
    public static int MAX_PACKET_SIZE = 100 * 1024;

    public static final int BLOCK_TYPE_USER_ENTRANCE = 1;
    public static final int BLOCK_TYPE_USER_CHANGED = 2;
    public static final int BLOCK_TYPE_CHANNEL_USERS = 3;
    public static final int BLOCK_TYPE_AUDIO_LINK = 4;
    public static final int BLOCK_TYPE_ALIVE_CHECK = 5;
    public static final int BLOCK_TYPE_ALIVE_CONFIRM = 6;
    public static final int BLOCK_TYPE_CHANNEL_USERS_ADD = 7;
    public static final int BLOCK_TYPE_CHANNEL_USERS_REMOVE = 8;
    public static final int BLOCK_TYPE_USER_EXIT = 10;
    public static final int BLOCK_TYPE_AUDIO_LINK_ACCEPTED = 11;
    public static final int BLOCK_TYPE_PUSH_DATA = 12;
    public static final int BLOCK_TYPE_USER_AUDIO_STARTED = 13;
    public static final int BLOCK_TYPE_USER_AUDIO_ENDED = 14;


    private int m_type; //identifier
    /**
     * May be null when building, which gives a type-only frame; after readPacket it is never null,
     * only empty when the size is 4.
     */
    private byte[] m_payloadData;

    public int getType() {
        return m_type;
    }

    public void setType(int type) {
        this.m_type = type;
    }

    public byte[] getPayloadData() {
        return m_payloadData;
    }

    public void setPayloadData(byte[] payloadData) {
        this.m_payloadData = payloadData;
    }

    public byte[] getFullData() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(baos);
        byte[] payload = getPayloadData();
        if (payload != null) {
            // The size counts the type int as well as the payload: a 10-byte payload gives size 14
            // and an 18-byte frame.
            stream.writeInt(payload.length + 4); // int size
            stream.writeInt(getType());
            stream.write(getPayloadData());
        } else {
            stream.writeInt(4); // int size
            stream.writeInt(getType());
        }
        stream.flush();
        stream.close();
        return baos.toByteArray();
    }

    public static Packet readPacket(DataInputStream stream, int maxPacketSize) throws IOException {
        int totalSize = stream.readInt();
        // Zero, negative sizes and anything at or above the limit are rejected before any buffer
        // is allocated.
        if (totalSize <= 0 || totalSize >= maxPacketSize) {
            throw new IOException("Client protocol error.");
        }
        
        int readSize = 0;

        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while (readSize < totalSize) {
            // read returns whatever is ready, so the loop asks for at most 1024 bytes at a time
            // until totalSize is reached; size 2500 takes at least three reads.
            int needRead = Math.min(1024, totalSize - readSize); // left bytes
            int tempLength = stream.read(buffer, 0, needRead);
            if (tempLength < 0) {
                throw new EOFException("Connection closed in the middle of a packet.");
            }
            readSize += tempLength;
            bos.write(buffer, 0, tempLength);
        }
        byte[] data = bos.toByteArray();
        Packet packet = new Packet();
        DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
        packet.m_type = dataStream.readInt();

        // Everything after the type int is payload, so size 14 leaves a 10-byte array.
        byte[] payload = new byte[totalSize - 4];
        packet.m_payloadData = payload;
        dataStream.read(payload, 0, payload.length);

        return packet;
    }

    public static Packet readPacket(DataInputStream stream) throws IOException {
        return readPacket(stream, MAX_PACKET_SIZE);
    }

    public static Packet readPacket(InputStream stream) throws IOException {
        return readPacket(new DataInputStream(stream), MAX_PACKET_SIZE);
    }
}
