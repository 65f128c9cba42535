/*
 * Unit tests that run without the app. They check that RingBufferShort keeps its order when
 * wrapping past its end, first with block writes and then with a block read. They also check that
 * a MemoryFile reader gets everything its writer wrote once the writer closes, and that
 * Packet.readPacket fails on a stream that ends too early.
 */
package com.zenbenex.cbline.talk_engine;

import com.zenbenex.cbline.talk_engine.audio.MemoryFile;
import com.zenbenex.cbline.talk_engine.audio.RingBufferShort;
import com.zenbenex.cbline.talk_engine.packet.Packet;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** The talk engine's buffers and packets, each by its own rule. */
public class TalkPartsTest {

    @Test
    public void aRingWrittenInBlocksAcrossItsEndKeepsTheOrder() {
        RingBufferShort ring = new RingBufferShort(8);
        ring.write(new short[]{1, 2, 3, 4, 5, 6}, 0, 6);
        // Writing and then reading six values leaves both positions near the end of the eight
        // slots, so the next writes have to wrap around to the start.
        ring.read(new short[6], 0, 6);
        ring.write(new short[]{7, 8, 9, 10}, 0, 4);
        ring.write(new short[]{11, 12}, 0, 2);
        short[] read = new short[6];
        for (int i = 0; i < read.length; i++)
            read[i] = ring.read();
        assertArrayEquals(new short[]{7, 8, 9, 10, 11, 12}, read);
    }

    @Test
    public void aRingReadInOneBlockAcrossItsEndKeepsTheOrder() {
        RingBufferShort ring = new RingBufferShort(8);
        ring.write(new short[]{1, 2, 3, 4, 5, 6}, 0, 6);
        ring.read(new short[6], 0, 6);
        // The single writes wrap across the end, so one block read has to join the tail and the
        // head in order; its return value is the number of values read.
        for (short value = 7; value <= 10; value++)
            ring.write(value);
        short[] read = new short[4];
        assertEquals(4, ring.read(read, 0, 4));
        assertArrayEquals(new short[]{7, 8, 9, 10}, read);
    }

    @Test
    public void aMemoryFileEndsWhereItsWriterStopped() throws IOException {
        MemoryFile file = new MemoryFile();
        // The reader is taken before anything is written, so it has to see data written later and
        // reach its end only when the writer closes.
        InputStream in = file.getInputStream();
        byte[] data = new byte[1500];
        Arrays.fill(data, (byte) 7);
        try (OutputStream out = file.getOutputStream()) {
            out.write(data, 0, data.length);
        }
        assertArrayEquals(data, in.readAllBytes());
    }

    @Test
    public void aPacketCutShortIsAnIOException() {
        // The stream ends partway through a packet, and readPacket must throw IOException rather
        // than return a partial packet.
        byte[] cut = {0, 0, 0, 10, 0, 0, 0, 4, 1};
        assertThrows(IOException.class, () -> Packet.readPacket(new ByteArrayInputStream(cut)));
    }
}
