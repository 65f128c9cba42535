// Part of the stand-in server for tests and the start command: the talk server (socket_server).
// A TCP server on loopback that keeps who is connected to which channel and relays the packets
// of the app's talk engine between the connections. Client to server: int32 size (4 + payload),
// int32 type, UTF-8 JSON. Server to client: int32 size, int32 type, int32 jsonLength, JSON.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class TalkServer {

    // Packet types, as the app's Packet class numbers them.
    static final int USER_ENTRANCE = 1;
    static final int USER_CHANGED = 2;
    static final int CHANNEL_USERS = 3;
    static final int AUDIO_LINK = 4;
    static final int ALIVE_CHECK = 5;
    static final int ALIVE_CONFIRM = 6;
    static final int CHANNEL_USERS_ADD = 7;
    static final int CHANNEL_USERS_REMOVE = 8;
    static final int USER_EXIT = 10;
    static final int AUDIO_LINK_ACCEPTED = 11;
    static final int PUSH_DATA = 12;
    static final int USER_AUDIO_STARTED = 13;
    static final int USER_AUDIO_ENDED = 14;

    private static final int MAX_PACKET_SIZE = 100 * 1024;

    /** A ChannelUser as the app sends and reads it; params is always an object. */
    static class TalkUser {
        long channel_id;
        long user_id;
        Map<String, String> params = new HashMap<>();

        String param(String name) {
            return params.get(name);
        }

        long receiverId() {
            try {
                return Long.parseLong(params.get("receiver_id"));
            } catch (RuntimeException e) {
                return -1;
            }
        }
    }

    /** A UserAudio: a ChannelUser with the link to the voice stream. */
    static class TalkAudio extends TalkUser {
        String format;
        String url;
        long duration;
    }

    private static TalkServer instance;

    private final Gson gson = new Gson();
    private final ServerSocket serverSocket;
    private final List<Conn> conns = new ArrayList<>();

    public static synchronized TalkServer start() {
        if (instance == null) {
            try {
                instance = new TalkServer(18081);
            } catch (IOException e) {
                throw new IllegalStateException("talk server cannot start", e);
            }
        }
        return instance;
    }

    public static synchronized TalkServer get() {
        return start();
    }

    /** REST routes of the talk part, on the REST server (raw JSON, no envelope). */
    public static void register() {
        StubServer rest = StubServer.get();
        // ConnectionData: where the app connects for the given channel.
        rest.route("GET", "channels/(\\d+)/connection", false, req -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("socket_server", get().url());
            data.put("data_server", VoiceRelay.get().dataUrl());
            data.put("message_server", VoiceRelay.get().messageUrl());
            return data;
        });
        // [ChannelMembers]: how many users are connected to each channel that has any.
        rest.route("GET", "channels/members", false, req -> get().channelMembers());
        // Takes the user out of the channel's talk; answers ChannelData.
        rest.route("DELETE", "channels/(\\d+)/users/(\\d+)", false, req -> {
            long channelId = req.group(0);
            long userId = req.group(1);
            TalkServer talk = get();
            talk.removeUser(channelId, userId);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("server", talk.url());
            data.put("user_count", talk.connectedUsers(channelId).size());
            data.put("channel_id", channelId);
            return data;
        });
    }

    private TalkServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        serverSocket.setReuseAddress(true);
        Thread acceptor = new Thread(this::acceptLoop, "talk-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String url() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    /** Drops every connection; the clients see the connection closed. */
    public void reset() {
        List<Conn> old;
        synchronized (this) {
            old = new ArrayList<>(conns);
            conns.clear();
        }
        for (Conn conn : old) {
            conn.close();
        }
    }

    /** The ChannelUser maps of the users connected to the channel. */
    public synchronized List<Map<String, Object>> connectedUsers(long channelId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Conn conn : conns) {
            if (conn.user != null && conn.user.channel_id == channelId) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("channel_id", conn.user.channel_id);
                map.put("user_id", conn.user.user_id);
                map.put("params", new LinkedHashMap<>(conn.user.params));
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Sends USER_EXIT to each connection of the user in the channel and CHANNEL_USERS_REMOVE to
     * the others.
     */
    public synchronized void removeUser(long channelId, long userId) {
        for (Conn conn : new ArrayList<>(conns)) {
            if (conn.user != null && conn.user.channel_id == channelId && conn.user.user_id == userId) {
                TalkUser user = conn.user;
                leave(conn);
                conn.send(USER_EXIT, user);
            }
        }
    }

    synchronized List<Map<String, Object>> channelMembers() {
        Map<Long, Set<Long>> users = new LinkedHashMap<>();
        for (Conn conn : conns) {
            if (conn.user != null) {
                users.computeIfAbsent(conn.user.channel_id, k -> new LinkedHashSet<>()).add(conn.user.user_id);
            }
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> entry : users.entrySet()) {
            Map<String, Object> members = new LinkedHashMap<>();
            members.put("id", entry.getKey());
            members.put("members", entry.getValue().size());
            list.add(members);
        }
        return list;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                Conn conn = new Conn(socket);
                synchronized (this) {
                    conns.add(conn);
                }
                Thread reader = new Thread(conn, "talk-conn");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (serverSocket.isClosed()) {
                    return;
                }
            }
        }
    }

    private synchronized void onPacket(Conn conn, int type, String json) {
        switch (type) {
            case USER_ENTRANCE:
                join(conn, parse(json, TalkUser.class));
                break;
            case USER_CHANGED:
                change(conn, parse(json, TalkUser.class));
                break;
            case USER_AUDIO_STARTED:
                audioStarted(conn, parse(json, TalkAudio.class));
                break;
            case USER_AUDIO_ENDED: {
                TalkAudio audio = parse(json, TalkAudio.class);
                if (conn.user != null && audio != null) {
                    audio.channel_id = conn.user.channel_id;
                    audio.user_id = conn.user.user_id;
                    VoiceRelay.get().addTalkMessage(audio);
                }
                break;
            }
            case ALIVE_CHECK:
                conn.send(ALIVE_CONFIRM, null);
                break;
            case USER_EXIT:
                // The client leaves the channel; it is not answered.
                leave(conn);
                break;
            default:
                // ALIVE_CONFIRM, AUDIO_LINK_ACCEPTED and PUSH_DATA need no answer.
                break;
        }
    }

    private <T extends TalkUser> T parse(String json, Class<T> type) {
        try {
            T user = gson.fromJson(json, type);
            if (user != null && user.params == null) {
                user.params = new HashMap<>();
            }
            if (user != null) {
                user.params.values().removeIf(Objects::isNull);
            }
            return user;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private void join(Conn conn, TalkUser user) {
        if (user == null) {
            return;
        }
        if (conn.user != null) {
            leave(conn);
        }
        if (!StubServer.get().store().canConnect(user.user_id, user.channel_id)) {
            conn.send(USER_EXIT, user);
            return;
        }
        fillUserParams(user);
        user.params.put("entrance_time", "" + System.currentTimeMillis());
        // An older connection of the same client (a reconnect) is replaced without a removal.
        for (Conn other : new ArrayList<>(conns)) {
            if (other != conn && other.user != null && other.user.channel_id == user.channel_id
                    && other.user.user_id == user.user_id
                    && String.valueOf(other.user.param("client_id")).equals(String.valueOf(user.param("client_id")))) {
                other.user = null;
                conns.remove(other);
                other.close();
            }
        }
        conn.user = user;
        List<TalkUser> list = new ArrayList<>();
        for (Conn other : conns) {
            if (other.user != null && other.user.channel_id == user.channel_id) {
                list.add(other.user);
            }
        }
        conn.send(CHANNEL_USERS, list);
        sendToOthers(conn, CHANNEL_USERS_ADD, new TalkUser[]{user});
    }

    private void change(Conn conn, TalkUser changed) {
        if (changed == null || conn.user == null) {
            return;
        }
        TalkUser user = conn.user;
        String entrance = user.param("entrance_time");
        user.params = changed.params;
        fillUserParams(user);
        if (entrance != null) {
            user.params.put("entrance_time", entrance);
        }
        // The changer hears of it too: the app shows its own entry (its location on the map) as
        // the server keeps it.
        sendToOthers(conn, USER_CHANGED, user);
        conn.send(USER_CHANGED, user);
    }

    private void audioStarted(Conn conn, TalkAudio audio) {
        if (audio == null || conn.user == null) {
            return;
        }
        audio.channel_id = conn.user.channel_id;
        audio.user_id = conn.user.user_id;
        long receiverId = audio.receiverId();
        for (Conn other : conns) {
            if (other != conn && other.user != null && other.user.channel_id == audio.channel_id
                    && (receiverId <= 0 || other.user.user_id == receiverId)) {
                other.send(AUDIO_LINK, audio);
            }
        }
    }

    /** Takes the connection out of its channel and tells the others. */
    private void leave(Conn conn) {
        TalkUser user = conn.user;
        if (user != null) {
            conn.user = null;
            sendToOthers(conn, CHANNEL_USERS_REMOVE, new TalkUser[]{user});
        }
    }

    private void sendToOthers(Conn conn, int type, Object data) {
        long channelId = data instanceof TalkUser ? ((TalkUser) data).channel_id : ((TalkUser[]) data)[0].channel_id;
        for (Conn other : conns) {
            if (other != conn && other.user != null && other.user.channel_id == channelId) {
                other.send(type, data);
            }
        }
    }

    private synchronized void onClosed(Conn conn) {
        if (conns.remove(conn)) {
            leave(conn);
        }
    }

    /** Name and image come from the stored profile when the client left them out. */
    private static void fillUserParams(TalkUser user) {
        Map<String, Object> stored = StubServer.get().store().userParams(user.user_id);
        for (Map.Entry<String, Object> entry : stored.entrySet()) {
            String value = user.params.get(entry.getKey());
            if (entry.getValue() != null && (value == null || value.isEmpty() || "null".equals(value))) {
                user.params.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }

    /** One client connection: reads its packets on its own thread. */
    private final class Conn implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        /** The joined user, or null while the connection is in no channel. */
        TalkUser user;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int size = in.readInt();
                    if (size < 4 || size >= MAX_PACKET_SIZE) {
                        throw new IOException("protocol error: size " + size);
                    }
                    int type = in.readInt();
                    byte[] payload = new byte[size - 4];
                    in.readFully(payload);
                    onPacket(this, type, new String(payload, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // end of stream or broken connection
            } finally {
                close();
                onClosed(this);
            }
        }

        void send(int type, Object data) {
            byte[] json = data == null ? new byte[0] : gson.toJson(data).getBytes(StandardCharsets.UTF_8);
            synchronized (out) {
                try {
                    out.writeInt(8 + json.length);
                    out.writeInt(type);
                    out.writeInt(json.length);
                    out.write(json);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
