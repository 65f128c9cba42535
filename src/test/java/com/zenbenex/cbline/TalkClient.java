/*
 * Plays a second user in a channel for tests: it talks to the talk server over a TCP socket,
 * uploads voice to the voice relay and fetches voices it is linked to. The constructor connects
 * and starts a daemon reader thread that answers ALIVE_CHECK itself and queues every other packet.
 * expect and take consume that queue from the test thread, while received keeps every packet for
 * later checks. join must come before set or talk, since it sets the channel every user packet
 * carries. The static helpers make, encode, decode and measure the audio.
 */
package com.zenbenex.cbline;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import stubserver.TalkServer;
import stubserver.VoiceRelay;

/**
 * A second talk client in the test, the other user in a channel: it speaks the talk server's TCP
 * protocol, uploads its voice to the voice relay and fetches the voices it is linked to, as the
 * app would on another phone.
 */
public class TalkClient implements AutoCloseable {

    /**
     * Packet type codes of the talk protocol; they must match the codes the server sends and
     * reads.
     */
    public static final int USER_ENTRANCE = 1;
    public static final int USER_CHANGED = 2;
    public static final int CHANNEL_USERS = 3;
    public static final int AUDIO_LINK = 4;
    public static final int ALIVE_CHECK = 5;
    public static final int ALIVE_CONFIRM = 6;
    public static final int CHANNEL_USERS_ADD = 7;
    public static final int CHANNEL_USERS_REMOVE = 8;
    public static final int USER_AUDIO_STARTED = 13;
    public static final int USER_AUDIO_ENDED = 14;

    /** A packet the server sent: its type and JSON. */
    public static class Packet {
        public final int type;
        public final JsonElement json;

        Packet(int type, JsonElement json) {
            this.type = type;
            this.json = json;
        }

        @Override
        public String toString() {
            return type + " " + json;
        }
    }

    private final Gson gson = new Gson();
    private final long userId;
    /**
     * Sent in every user packet; LinkedHashMap keeps keys in the order they were added.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    /**
     * Stays 0 until join sets it.
     */
    private long channelId;
    private final Socket socket;
    private final DataOutputStream out;
    /**
     * Consumed by expect and take; packets they skip are dropped from here but remain in received.
     */
    private final LinkedBlockingQueue<Packet> packets = new LinkedBlockingQueue<>();
    /** Every packet the server sent, ALIVE_CHECKs left out, for checks over all of them. */
    public final List<Packet> received = new CopyOnWriteArrayList<>();

    public TalkClient(long userId, String name) throws IOException {
        this.userId = userId;
        params.put("name", name);
        params.put("client_id", "test-" + userId);
        params.put("connection_id", "test-" + userId);
        params.put("coverage", "2.0E7"); // the whole earth, as the app sets by default
        // Only host and port of the server's URL are used; its path plays no part in the socket.
        URL server = new URL(TalkServer.get().url());
        socket = new Socket(server.getHost(), server.getPort());
        out = new DataOutputStream(socket.getOutputStream());
        Thread reader = new Thread(this::readLoop, "talk-client-" + name);
        // A daemon reader never keeps the JVM running after the test ends.
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                // Each incoming frame is read as three ints, the first ignored, then the type,
                // then the JSON length, followed by that many bytes.
                in.readInt();
                int type = in.readInt();
                byte[] json = new byte[in.readInt()];
                in.readFully(json);
                if (type == ALIVE_CHECK) {
                    // Keep-alive checks are answered from the reader thread and never queued; send
                    // is synchronized, so this reply cannot interleave with a packet the test
                    // thread is sending.
                    send(ALIVE_CONFIRM, null);
                    continue;
                }
                String text = new String(json, StandardCharsets.UTF_8);
                // An empty body gives a packet with null json rather than a parse error.
                Packet packet = new Packet(type, text.isEmpty() ? null : JsonParser.parseString(text));
                received.add(packet);
                packets.add(packet);
            }
        } catch (IOException e) {
            // closed
        }
    }

    private synchronized void send(int type, Object data) throws IOException {
        // An outgoing frame is an int of 4 plus the JSON length, the type, then the JSON, with no
        // separate length; null data sends no body, so ALIVE_CONFIRM goes out as the ints 4 and 6.
        byte[] json = data == null ? new byte[0] : gson.toJson(data).getBytes(StandardCharsets.UTF_8);
        out.writeInt(4 + json.length);
        out.writeInt(type);
        out.write(json);
        out.flush();
    }

    /**
     * extra overrides stored keys for this one packet only, since it is merged into a copy of
     * params.
     */
    private Map<String, Object> user(Map<String, String> extra) {
        Map<String, String> params = new LinkedHashMap<>(this.params);
        params.putAll(extra);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("channel_id", channelId);
        user.put("user_id", userId);
        user.put("params", params);
        return user;
    }

    /** Joins the channel; the server answers with the channel's users. */
    public JsonArray join(long channelId) throws IOException {
        // channelId is set before sending so the entrance packet carries it; the call then blocks
        // up to 20 s for CHANNEL_USERS, discarding other packets meanwhile.
        this.channelId = channelId;
        send(USER_ENTRANCE, user(new LinkedHashMap<>()));
        return expect(CHANNEL_USERS).json.getAsJsonArray();
    }

    /** Changes one of the user's parameters (a place, a role) and tells the server, as the app does. */
    public void set(String param, String value) throws IOException {
        // Unlike talk's extra keys, the change is kept and sent again in every later packet.
        params.put(param, value);
        send(USER_CHANGED, user(new LinkedHashMap<>()));
    }

    /** The next packet of the type, skipping others; fails after the timeout. */
    public Packet expect(int type) {
        // One 20-second deadline covers all polls, however many other packets are skipped.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                // Once the deadline has passed, the wait becomes 1 ms, so a final poll still
                // happens before failing.
                Packet packet = packets.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (packet == null)
                    throw new AssertionError("no packet of type " + type + " from the talk server");
                if (packet.type == type)
                    return packet;
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The next packet of the type that has come, skipping others; null when none has. */
    public Packet take(int type) {
        Packet packet;
        // Never blocks; packets of other types found on the way are discarded from the queue.
        while ((packet = packets.poll()) != null) {
            if (packet.type == type)
                return packet;
        }
        return null;
    }

    /**
     * Talks: announces the stream to the channel (or to one receiver when above zero), uploads
     * the MP3 at the pace of speech and ends the talk, as a talker's phone does.
     */
    public void talk(byte[] mp3, long receiverId) throws IOException {
        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("format", "mp3");
        if (receiverId > 0)
            extra.put("receiver_id", "" + receiverId);
        Map<String, Object> audio = user(extra);
        // The stream URL is made unique by the current time in milliseconds and the user id.
        String url = VoiceRelay.get().dataUrl() + "/streams/" + System.currentTimeMillis() + "_" + userId + ".mp3";
        audio.put("url", url);
        audio.put("format", "mp3");
        HttpURLConnection upload = (HttpURLConnection) new URL(url).openConnection();
        upload.setDoOutput(true);
        upload.setRequestMethod("POST");
        // Chunked streaming sends each chunk as it is written, so listeners can fetch the voice
        // while it is still uploading.
        upload.setChunkedStreamingMode(1024);
        OutputStream body = upload.getOutputStream();
        // USER_AUDIO_STARTED goes out once the upload stream is open and before any audio is
        // written, so a listener's fetch finds the stream already begun.
        send(USER_AUDIO_STARTED, audio);
        // 1024 bytes every 100 ms: a 12 000-byte file is sent in 12 chunks over about 1.2 s.
        for (int i = 0; i < mp3.length; i += 1024) {
            body.write(mp3, i, Math.min(1024, mp3.length - i));
            body.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        body.close();
        // The relay answers with JSON whose duration is copied into the end packet.
        JsonObject answer = JsonParser.parseString(new String(upload.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        upload.disconnect();
        audio.put("duration", answer.get("duration").getAsLong());
        send(USER_AUDIO_ENDED, audio);
    }

    /** The bytes of a voice stream, read until its upload ends. */
    public static byte[] fetch(String url) throws IOException {
        // A non-200 status fails at once; otherwise readAllBytes blocks until the talker's upload
        // ends.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() != 200)
            throw new IOException("voice stream answered " + connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** 16-bit mono PCM of a sine tone. */
    public static short[] tone(int frequency, int sampleRate, int millis) {
        // Sample count is sampleRate times millis over 1000: 22050 Hz for 1500 ms gives 33075.
        short[] samples = new short[sampleRate * millis / 1000];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (short) (12000 * Math.sin(2 * Math.PI * frequency * i / sampleRate));
        return samples;
    }

    public static byte[] encodeMp3(short[] pcm, int sampleRate) {
        LameEncoder encoder = new LameEncoder(new AudioFormat(sampleRate, 16, 1, true, false), 32,
                LameEncoder.CHANNEL_MODE_MONO, 4, false);
        // Samples are laid out little-endian, low byte first, to match the AudioFormat's false
        // bigEndian flag.
        byte[] in = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            in[2 * i] = (byte) pcm[i];
            in[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        byte[] buffer = new byte[encoder.getMP3BufferSize()];
        int chunk = encoder.getPCMBufferSize();
        // PCM is fed in chunks of the encoder's own buffer size; the last chunk may be shorter.
        for (int pos = 0; pos < in.length; pos += chunk) {
            int written = encoder.encodeBuffer(in, pos, Math.min(chunk, in.length - pos), buffer);
            mp3.write(buffer, 0, written);
        }
        // encodeFinish flushes frames still held in the encoder, which would otherwise be lost
        // from the end of the MP3.
        mp3.write(buffer, 0, encoder.encodeFinish(buffer));
        encoder.close();
        return mp3.toByteArray();
    }

    /** Decodes MP3 to 16-bit PCM (the first channel). */
    public static short[] decodeMp3(byte[] mp3) throws Exception {
        Bitstream bitstream = new Bitstream(new ByteArrayInputStream(mp3));
        Decoder decoder = new Decoder();
        ShortArrayBuilder pcm = new ShortArrayBuilder();
        Header header;
        // readFrame returns null at the end of the stream, which ends decoding.
        while ((header = bitstream.readFrame()) != null) {
            SampleBuffer frame = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            short[] buffer = frame.getBuffer();
            // Stepping by the channel count keeps only the first channel of interleaved samples.
            for (int i = 0; i < frame.getBufferLength(); i += frame.getChannelCount())
                pcm.add(buffer[i]);
            bitstream.closeFrame();
        }
        return pcm.toArray();
    }

    /**
     * The frequency of a tone in the signal: upward swings through zero (from below -1000 to above
     * +1000, so quiet noise does not count) over the time between the first and the last.
     */
    public static double frequency(short[] pcm, int sampleRate) {
        // Example: upward crossings at samples 0, 50, 100 and 150 give first 0, last 150 and 3
        // counted, so 3 × 22050 / 150 = 441 Hz; fewer than two crossings give 0.
        int crossings = 0;
        int first = -1;
        int last = -1;
        boolean low = false;
        for (int i = 0; i < pcm.length; i++) {
            if (pcm[i] < -1000) {
                low = true;
            } else if (low && pcm[i] > 1000) {
                low = false;
                if (first < 0)
                    first = i;
                else
                    crossings++;
                last = i;
            }
        }
        return crossings == 0 ? 0 : crossings * (double) sampleRate / (last - first);
    }

    /**
     * A growable buffer of shorts, synchronized because the app's audio threads add to it while
     * the test reads it.
     */
    public static class ShortArrayBuilder {
        private short[] data = new short[4096];
        private int size;

        public synchronized void add(short value) {
            if (size == data.length)
                data = java.util.Arrays.copyOf(data, size * 2);
            data[size++] = value;
        }

        public synchronized void add(short[] values, int offset, int count) {
            for (int i = 0; i < count; i++)
                add(values[offset + i]);
        }

        public synchronized int size() {
            return size;
        }

        public synchronized void clear() {
            // Clearing keeps the allocated capacity and only resets the count.
            size = 0;
        }

        public synchronized short[] toArray() {
            // Returns a copy trimmed to size, so later adds do not change it.
            return java.util.Arrays.copyOf(data, size);
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the socket makes the reader's blocking read throw, which ends its loop.
        socket.close();
    }
}
