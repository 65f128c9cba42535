// Part of the stand-in server for tests and the start command: the voice relay (data_server)
// and the message server (message_server), one JDK HttpServer on loopback.
// POST /streams/<key>.<format>: the talker uploads its voice (chunked) and gets
// {"url","duration","interrupted"} when the upload ends. GET of the same path: listeners get
// the bytes as they arrive, until the upload ends (and the whole recording afterwards).
// GET /channels/{id}/messages?limit,before_id,after_id: the channel's history,
// one message per finished talk, oldest first.
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VoiceRelay {

    /** How long a listener waits for an upload that has not begun yet. */
    private static final long WAIT_FOR_UPLOAD_MS = 5000;
    private static final Pattern MESSAGES_PATH = Pattern.compile("/channels/(\\d+)/messages/?");

    /** One uploaded voice stream; grows while the upload runs. */
    private static final class Stream {
        byte[] data = new byte[16 * 1024];
        int size;
        boolean done;
        final long started = System.currentTimeMillis();

        synchronized void append(byte[] buffer, int len) {
            if (size + len > data.length) {
                data = Arrays.copyOf(data, Math.max(data.length * 2, size + len));
            }
            System.arraycopy(buffer, 0, data, size, len);
            size += len;
            notifyAll();
        }

        synchronized void finish() {
            done = true;
            notifyAll();
        }
    }

    private static VoiceRelay instance;

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, Stream> streams = new HashMap<>();
    /** History messages of each channel, in the order they were made. */
    private final Map<Long, List<Map<String, Object>>> messages = new HashMap<>();
    private long nextMessageId = 1;

    public static synchronized VoiceRelay start() {
        if (instance == null) {
            try {
                instance = new VoiceRelay(18082);
            } catch (IOException e) {
                throw new IllegalStateException("voice relay cannot start", e);
            }
        }
        return instance;
    }

    public static synchronized VoiceRelay get() {
        return start();
    }

    private VoiceRelay(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/streams/", this::handleStream);
        server.createContext("/channels/", this::handleMessages);
        // Listeners hold their request open while the talk lasts, so threads are not pooled to a
        // fixed size.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "voice-relay");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Base of the stream urls; the app appends "/streams/...". */
    public String dataUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Base url of the message server; ends in '/'. */
    public String messageUrl() {
        return dataUrl() + "/";
    }

    /** Forgets every stream and all history. */
    public void reset() {
        List<Stream> old;
        synchronized (this) {
            old = new ArrayList<>(streams.values());
            streams.clear();
            messages.clear();
            nextMessageId = 1;
        }
        for (Stream stream : old) {
            stream.finish();
        }
    }

    /** The channel's history messages, oldest first (copies of the stored maps). */
    public synchronized List<Map<String, Object>> messages(long channelId) {
        List<Map<String, Object>> list = messages.get(channelId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * A finished talk (the USER_AUDIO_ENDED the talker sends) becomes a history message of its
     * channel. Talk to a single receiver stays out of the channel's history.
     */
    synchronized void addTalkMessage(TalkServer.TalkAudio audio) {
        if (audio.receiverId() > 0) {
            return;
        }
        long id = nextMessageId++;
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("user_id", audio.user_id);
        user.put("name", audio.param("name"));
        user.put("img", audio.param("img"));

        Map<String, Object> block = new LinkedHashMap<>();
        block.put("type", "user_audio");
        block.put("content", audio);
        Map<String, String> blockParams = new LinkedHashMap<>();
        blockParams.put("format", audio.format != null ? audio.format : audio.param("format"));
        block.put("params", blockParams);

        Map<String, Object> message = new LinkedHashMap<>();
        message.put("user", user);
        message.put("data", new Object[]{block});

        Map<String, Object> serviceMessage = new LinkedHashMap<>();
        serviceMessage.put("id", id);
        serviceMessage.put("message_id", "" + id);
        serviceMessage.put("timestamp", System.currentTimeMillis());
        serviceMessage.put("user_account", "" + audio.user_id);
        serviceMessage.put("channel_account", "" + audio.channel_id);
        serviceMessage.put("importance", "middle");
        serviceMessage.put("message", message);
        messages.computeIfAbsent(audio.channel_id, k -> new ArrayList<>()).add(serviceMessage);
    }

    private void handleStream(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if ("POST".equals(method)) {
                upload(exchange);
            } else if ("GET".equals(method)) {
                listen(exchange);
            } else {
                respond(exchange, 405, "method not allowed", "text/plain");
            }
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath();
        Stream stream = new Stream();
        Stream replaced;
        synchronized (this) {
            // A retried upload starts the stream again.
            replaced = streams.put(key, stream);
            notifyAll();
        }
        if (replaced != null) {
            replaced.finish();
        }
        boolean interrupted = false;
        InputStream body = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        try {
            int len;
            while ((len = body.read(buffer)) != -1) {
                stream.append(buffer, len);
            }
        } catch (IOException e) {
            interrupted = true;
        } finally {
            stream.finish();
        }
        long duration;
        synchronized (stream) {
            duration = mp3Duration(stream.data, stream.size);
        }
        if (duration < 0) {
            duration = System.currentTimeMillis() - stream.started;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("url", dataUrl() + exchange.getRequestURI().getRawPath());
        result.put("duration", duration);
        result.put("interrupted", interrupted);
        // Answered even when the body broke off, in case the talker still reads.
        respond(exchange, 200, gson.toJson(result), "application/json");
    }

    private void listen(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath();
        Stream stream;
        synchronized (this) {
            long deadline = System.currentTimeMillis() + WAIT_FOR_UPLOAD_MS;
            while ((stream = streams.get(key)) == null && System.currentTimeMillis() < deadline) {
                try {
                    wait(Math.max(1, deadline - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        if (stream == null) {
            respond(exchange, 404, "stream not found", "text/plain");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", key.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        int position = 0;
        while (true) {
            byte[] chunk;
            synchronized (stream) {
                while (position >= stream.size && !stream.done) {
                    try {
                        stream.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (position >= stream.size) {
                    break;
                }
                chunk = Arrays.copyOfRange(stream.data, position, stream.size);
            }
            position += chunk.length;
            out.write(chunk);
            out.flush();
        }
        out.close();
    }

    private void handleMessages(HttpExchange exchange) throws IOException {
        try {
            Matcher m = MESSAGES_PATH.matcher(exchange.getRequestURI().getPath());
            if (!"GET".equals(exchange.getRequestMethod()) || !m.matches()) {
                respond(exchange, 404, "not found", "text/plain");
                return;
            }
            Map<String, String> query = StubServer.parseQuery(exchange.getRequestURI().getRawQuery());
            long limit = number(query.get("limit"), 20);
            long beforeId = number(query.get("before_id"), -1);
            long afterId = number(query.get("after_id"), -1);
            List<Map<String, Object>> all = messages(Long.parseLong(m.group(1)));
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> message : all) {
                long id = (Long) message.get("id");
                if ((beforeId > 0 && id >= beforeId) || (afterId > 0 && id <= afterId)) {
                    continue;
                }
                found.add(message);
            }
            // The newest `limit` of them, oldest first: the app takes the first element as the
            // oldest (its next cursor) and appends or prepends the list as it comes.
            if (limit >= 0 && found.size() > limit) {
                found = found.subList(found.size() - (int) limit, found.size());
            }
            respond(exchange, 200, gson.toJson(found), "application/json");
        } finally {
            exchange.close();
        }
    }

    private static long number(String value, long fallback) {
        try {
            return value == null ? fallback : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void respond(HttpExchange exchange, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    /** Playing time in ms of the MP3 (layer III) frames in the data; -1 when there are none. */
    static long mp3Duration(byte[] data, int size) {
        int i = 0;
        if (size >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            i = 10 + (((data[6] & 0x7f) << 21) | ((data[7] & 0x7f) << 14) | ((data[8] & 0x7f) << 7) | (data[9] & 0x7f));
        }
        double seconds = 0;
        int frames = 0;
        while (i + 4 <= size) {
            int b1 = data[i + 1] & 0xff;
            int b2 = data[i + 2] & 0xff;
            int version = (b1 >> 3) & 3;  // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
            int layer = (b1 >> 1) & 3;    // 1: layer III
            int bitrateIndex = b2 >> 4;
            int rateIndex = (b2 >> 2) & 3;
            if ((data[i] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || layer != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                i++;
                continue;
            }
            int bitrate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
            int sampleRate = SAMPLE_RATES[rateIndex] / (version == 3 ? 1 : version == 2 ? 2 : 4);
            int samples = version == 3 ? 1152 : 576;
            int length = samples / 8 * bitrate / sampleRate + ((b2 >> 1) & 1);
            seconds += (double) samples / sampleRate;
            frames++;
            i += Math.max(length, 4);
        }
        return frames > 0 ? Math.round(seconds * 1000) : -1;
    }
}
