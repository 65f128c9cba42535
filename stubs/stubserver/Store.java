// Part of the stand-in server for tests and the start command: all REST data in memory (users,
// sessions, refresh tokens, profiles, channels with members and roles, favourites, history,
// events, invitations and access requests, files, filters, userpics, about pages, the service
// message), seeded from stubs/seed.json. Every method is synchronized; results are plain maps
// and lists that Gson writes with the app's field names.
package stubserver;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class Store {

    // Role ids (the app's RoleProcessor numbers 1..5; the owner is 0)
    static final int ROLE_OWNER = 0;
    static final int ROLE_ADMIN = 1;
    static final int ROLE_MODERATOR = 2;
    static final int ROLE_REGULAR = 3;
    static final int ROLE_MUTED = 4;
    static final int ROLE_BANNED = 5;
    private static final String[] ROLE_NAMES = {"owner", "admin", "moderator", "regular", "muted", "banned"};

    static final String EVENT_INVITATION = "channel_invitation";
    static final String EVENT_REQUEST = "channel_request";
    static final String EVENT_APPROVAL = "channel_approval";

    private static final long SESSION_SECONDS = 24 * 3600;

    /** What a test gets back from createUser. */
    public static final class Account {
        public final long id;
        public final String session;
        public final String refreshToken;

        Account(long id, String session, String refreshToken) {
            this.id = id;
            this.session = session;
            this.refreshToken = refreshToken;
        }
    }

    private static final class User {
        long id;
        String name = "";
        String phone;
        String email;
        String googleId;
        String img;
        String description = "";
        String status = "";
        boolean fresh;
        long lastActive;
    }

    private static final class Channel {
        long id;
        String name;
        String type;
        String description = "";
        String img;
        long language;
        long ownerId;
        // user id -> role id, in joining order
        final Map<Long, Integer> members = new LinkedHashMap<>();
    }

    private static final class Event {
        long id;
        long userId;      // who gets it
        long fromId;      // who caused it
        long channelId;
        String type;
        String message;
        String img;
        String decision;  // null until answered
    }

    private static final class Code {
        String phone;
        String code;
        String session;
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final String fileBase;
    private final Map<String, byte[]> generated = new HashMap<>();

    // seed
    private List<Map<String, Object>> languages;
    private Map<String, Object> about;
    private List<Map<String, Object>> userpics;
    private Map<String, Object> serviceMessage;

    // data
    private long nextUser, nextChannel, nextEvent, nextFile;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, Long> refreshTokens = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Set<String> verified = new HashSet<>();
    private final Map<Long, Channel> channels = new LinkedHashMap<>();
    private final Map<Long, LinkedList<Long>> favorites = new HashMap<>();
    private final Map<Long, LinkedList<Long>> history = new HashMap<>();
    private final Map<Long, Event> events = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    Store(String fileBase) {
        this.fileBase = fileBase;
        reset();
    }

    /** Back to the seed: every user, session, channel, event and file is dropped. */
    @SuppressWarnings("unchecked")
    public synchronized void reset() {
        Map<String, Object> seed = readSeed();
        languages = (List<Map<String, Object>>) seed.get("languages");
        about = (Map<String, Object>) seed.get("about");
        userpics = (List<Map<String, Object>>) seed.get("userpics");
        serviceMessage = (Map<String, Object>) seed.get("service_message");
        nextUser = nextChannel = nextEvent = nextFile = 1;
        users.clear();
        sessions.clear();
        refreshTokens.clear();
        codes.clear();
        verified.clear();
        channels.clear();
        favorites.clear();
        history.clear();
        events.clear();
        files.clear();
    }

    // Seed file: stubs/seed.json of the working dir (the project root).
    @SuppressWarnings("unchecked")
    private Map<String, Object> readSeed() {
        try {
            File file = new File("stubs/seed.json");
            return gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Map.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the seed", e);
        }
    }

    // ---- test helpers ----

    /** Makes a user with a phone and a session, as signing in would. */
    public synchronized Account createUser(String name, String phone) {
        User user = newUser(name);
        user.phone = phone;
        Map<String, Object> data = sessionData(user, "Signed in");
        return new Account(user.id, (String) data.get("session"), (String) data.get("refresh_token"));
    }

    /** Edits the user's profile as profile/edit would: field id -> value, "userpic" -> userpic id. */
    public synchronized void setProfile(long userId, Map<String, String> values) {
        try {
            editProfile(userId, values, null);
        } catch (ApiError e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** Makes every session unknown (code 7); refresh tokens stay valid. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** Makes a channel owned by the user, as channel/create would (no image). */
    public synchronized long createChannel(long ownerId, String name, boolean isPublic, long languageId) {
        return addChannel(ownerId, name, isPublic ? "public" : "private", "", languageId).id;
    }

    /** Sets the address of the channel's picture, as the server sends it in lists. */
    public synchronized void setChannelImage(long channelId, String img) {
        channels.get(channelId).img = img;
    }

    /** The user's role id in the channel (0 owner .. 5 banned), or null when not a member. */
    public synchronized Integer role(long channelId, long userId) {
        Channel channel = channels.get(channelId);
        return channel == null ? null : channel.members.get(userId);
    }

    /** Every event recorded: id, type, user_id (recipient), from_id, channel_id, decision. */
    public synchronized List<Map<String, Object>> events() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Event e : events.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", e.id);
            m.put("type", e.type);
            m.put("user_id", e.userId);
            m.put("from_id", e.fromId);
            m.put("channel_id", e.channelId);
            m.put("message", e.message);
            m.put("decision", e.decision);
            list.add(m);
        }
        return list;
    }

    /** A channel as stored: id, name, type, description, img, language, owner_id, or null. */
    public synchronized Map<String, Object> channelRecord(long channelId) {
        Channel c = channels.get(channelId);
        if (c == null) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("name", c.name);
        m.put("type", c.type);
        m.put("description", c.description);
        m.put("img", c.img);
        m.put("language", c.language);
        m.put("owner_id", c.ownerId);
        return m;
    }

    /** A user as stored: id, name, phone, email, img, description, status, or null. */
    public synchronized Map<String, Object> userRecord(long userId) {
        User u = users.get(userId);
        if (u == null) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("name", u.name);
        m.put("phone", u.phone);
        m.put("email", u.email);
        m.put("img", u.img);
        m.put("description", u.description);
        m.put("status", u.status);
        return m;
    }

    /** The user's favourite channel ids, newest first. */
    public synchronized List<Long> favoriteIds(long userId) {
        return new ArrayList<>(list(favorites, userId));
    }

    /** Replaces the service message; a null type means there is none. */
    public synchronized void setServiceMessage(long id, String type, String message) {
        if (type == null) {
            serviceMessage = null;
            return;
        }
        serviceMessage = new LinkedHashMap<>();
        serviceMessage.put("id", id);
        serviceMessage.put("type", type);
        serviceMessage.put("message", message);
    }

    // ---- for the talk part ----

    /** name and img of the user (empty when unknown). */
    public synchronized Map<String, Object> userParams(long userId) {
        Map<String, Object> m = new LinkedHashMap<>();
        User u = users.get(userId);
        if (u != null) {
            m.put("name", u.name);
            m.put("img", u.img);
        }
        return m;
    }

    /** Public channels: anyone not banned; private ones: members not banned. */
    public synchronized boolean canConnect(long userId, long channelId) {
        Channel c = channels.get(channelId);
        if (c == null || !users.containsKey(userId)) {
            return false;
        }
        Integer role = c.members.get(userId);
        if (role != null) {
            return role != ROLE_BANNED;
        }
        return "public".equals(c.type);
    }

    // ---- sessions and sign-in ----

    synchronized Long userForSession(String session) {
        return session == null ? null : sessions.get(session);
    }

    synchronized void touch(long userId) {
        User u = users.get(userId);
        if (u != null) {
            u.lastActive = System.currentTimeMillis();
        }
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private Map<String, Object> sessionData(User user, String message) {
        String session = newToken();
        sessions.put(session, user.id);
        String refresh = newToken();
        refreshTokens.put(refresh, user.id);
        user.lastActive = System.currentTimeMillis();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("session", session);
        m.put("user_id", user.id);
        m.put("expires_in", SESSION_SECONDS);
        m.put("refresh_token", refresh);
        m.put("message", message);
        return m;
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    private static boolean samePhone(String a, String b) {
        String da = digits(a);
        String db = digits(b);
        if (da.isEmpty() || db.isEmpty()) {
            return false;
        }
        if (da.length() >= 10 && db.length() >= 10) {
            return da.substring(da.length() - 10).equals(db.substring(db.length() - 10));
        }
        return da.equals(db);
    }

    private User userByPhone(String phone) {
        for (User u : users.values()) {
            if (samePhone(u.phone, phone)) {
                return u;
            }
        }
        return null;
    }

    private User newUser(String name) {
        User user = new User();
        user.id = nextUser++;
        user.name = name != null && !name.isEmpty() ? name : "User " + user.id;
        users.put(user.id, user);
        return user;
    }

    /** Makes a 4-digit code for the phone; returns the SMS text. */
    synchronized String makeCode(String phone, String session) {
        Code code = new Code();
        code.phone = phone;
        code.code = String.valueOf(1000 + random.nextInt(9000));
        code.session = session == null ? "" : session;
        codes.put(digits(phone), code);
        return "Your code: " + code.code;
    }

    /** grant_type phone_code with the code: the user of that phone (made when new). */
    synchronized Map<String, Object> signInCode(String phone, String pass) throws ApiError {
        Code code = codes.get(digits(phone));
        if (code == null || !code.code.equals(pass.trim())) {
            throw ApiError.auth("Wrong code");
        }
        codes.remove(digits(phone));
        if (!code.session.isEmpty()) {
            verified.add(digits(phone) + "|" + code.session);
        }
        User user = userByPhone(phone);
        if (user == null) {
            user = newUser(null);
            user.phone = phone;
            user.fresh = true;
        }
        return sessionData(user, "Signed in");
    }

    /** grant_type phone_code without a code: the phone must have been verified under session. */
    synchronized Map<String, Object> signInVerified(String phone, String session) throws ApiError {
        if (session == null || !verified.contains(digits(phone) + "|" + session)) {
            throw ApiError.auth("The phone number is not verified");
        }
        User user = userByPhone(phone);
        if (user == null) {
            user = newUser(null);
            user.phone = phone;
            user.fresh = true;
        }
        return sessionData(user, "Signed in");
    }

    /** grant_type google: the user of the Google id (or of the phone), made when new. */
    synchronized Map<String, Object> signInGoogle(String phone, String googleId, String email) {
        User user = null;
        for (User u : users.values()) {
            if (googleId.equals(u.googleId)) {
                user = u;
            }
        }
        if (user == null && phone != null) {
            user = userByPhone(phone);
        }
        if (user == null) {
            String name = email != null && email.contains("@") ? email.substring(0, email.indexOf('@')) : null;
            user = newUser(name);
            user.fresh = true;
        }
        user.googleId = googleId;
        if (phone != null && !phone.isEmpty()) {
            user.phone = phone;
        }
        if (email != null && !email.isEmpty()) {
            user.email = email;
        }
        return sessionData(user, "Signed in");
    }

    /** grant_type refresh_token: a new session and a new refresh token. */
    synchronized Map<String, Object> refresh(String token) throws ApiError {
        Long userId = token == null ? null : refreshTokens.get(token);
        if (userId == null || !users.containsKey(userId)) {
            throw ApiError.auth("Unknown refresh token");
        }
        return sessionData(users.get(userId), "Session renewed");
    }

    // ---- profile and members ----

    private static String lastActivity(User u) {
        return u.lastActive == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(u.lastActive));
    }

    private User user(long id) throws ApiError {
        User u = users.get(id);
        if (u == null) {
            throw ApiError.notFound("User not found");
        }
        return u;
    }

    private List<Map<String, Object>> fields(User u) {
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(field("name", "Name", u.name, true));
        list.add(field("email", "E-mail", u.email, false));
        list.add(field("description", "About me", u.description, false));
        list.add(field("status", "Status", u.status, false));
        return list;
    }

    private static Map<String, Object> field(String id, String name, String value, boolean required) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", name);
        m.put("value", value == null ? "" : value);
        m.put("is_required", required);
        return m;
    }

    synchronized Map<String, Object> profileInfo(long userId) throws ApiError {
        User u = user(userId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("img", u.img);
        m.put("name", u.name);
        m.put("email", u.email);
        m.put("phone", u.phone);
        m.put("fields", fields(u));
        m.put("is_fresh", u.fresh);
        m.put("analytics", true);
        return m;
    }

    synchronized List<Map<String, Object>> profileFields(long userId) throws ApiError {
        return fields(user(userId));
    }

    /** Applies name/email/description/status fields, a userpic id and a picked image. */
    synchronized String editProfile(long userId, Map<String, String> values, byte[] image) throws ApiError {
        User u = user(userId);
        String name = values.get("name");
        if (name != null && name.trim().isEmpty()) {
            throw ApiError.incorrect("The name is required");
        }
        String userpic = values.get("userpic");
        String userpicImg = null;
        if (userpic != null && !userpic.isEmpty()) {
            userpicImg = userpicUrl(userpic);
            if (userpicImg == null) {
                throw ApiError.incorrect("Unknown userpic " + userpic);
            }
        }
        if (name != null) {
            u.name = name.trim();
        }
        if (values.containsKey("email")) {
            u.email = values.get("email").trim();
        }
        if (values.containsKey("description")) {
            u.description = values.get("description");
        }
        if (values.containsKey("status")) {
            u.status = values.get("status");
        }
        if (userpicImg != null) {
            u.img = userpicImg;
        }
        if (image != null && image.length > 0) {
            u.img = storeFile(image);
        }
        u.fresh = false;
        return "Profile saved";
    }

    private Map<String, Object> member(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("name", u.name);
        m.put("img", u.img);
        m.put("last_activity", lastActivity(u));
        return m;
    }

    synchronized Map<String, Object> memberProfile(long me, long id) throws ApiError {
        User u = user(id);
        Map<String, Object> m = member(u);
        m.put("description", u.description);
        m.put("status", u.status);
        m.put("editable", me == id);
        m.put("profile", fields(u));
        return m;
    }

    /** Users other than me whose name, phone or e-mail holds the keyword. */
    synchronized List<Map<String, Object>> members(long me, String keyword, int offset, int limit) {
        String key = keyword == null ? "" : keyword.trim().toLowerCase();
        List<Map<String, Object>> list = new ArrayList<>();
        for (User u : users.values()) {
            if (u.id == me) {
                continue;
            }
            if (!key.isEmpty() && !contains(u.name, key) && !contains(u.email, key)
                    && !(u.phone != null && !digits(key).isEmpty() && digits(u.phone).contains(digits(key)))) {
                continue;
            }
            list.add(member(u));
        }
        return page(list, offset, limit);
    }

    private static boolean contains(String text, String lowerKey) {
        return text != null && text.toLowerCase().contains(lowerKey);
    }

    static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, list.size()));
        int to = limit <= 0 ? list.size() : (int) Math.min((long) from + limit, list.size());
        return new ArrayList<>(list.subList(from, to));
    }

    /** The users among these phones: [{id, name, img, last_activity, available, contact_id}]. */
    synchronized List<Map<String, Object>> contacts(long me, List<Map<String, Object>> request) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> contact : request) {
            Object phone = contact.get("phone");
            User u = phone == null ? null : userByPhone(phone.toString());
            if (u != null && u.id != me) {
                Map<String, Object> m = member(u);
                m.put("available", true);
                Object contactId = contact.get("contact_id");
                m.put("contact_id", contactId instanceof Number ? ((Number) contactId).intValue() : 0);
                list.add(m);
            }
        }
        return list;
    }

    // ---- channels ----

    private Channel channel(long id) throws ApiError {
        Channel c = channels.get(id);
        if (c == null) {
            throw ApiError.notFound("Channel not found");
        }
        return c;
    }

    private Channel addChannel(long ownerId, String name, String type, String description, long language) {
        Channel c = new Channel();
        c.id = nextChannel++;
        c.name = name;
        c.type = type;
        c.description = description == null ? "" : description;
        c.language = language;
        c.ownerId = ownerId;
        c.members.put(ownerId, ROLE_OWNER);
        channels.put(c.id, c);
        return c;
    }

    private String access(Channel c, long userId) {
        Integer role = c.members.get(userId);
        if (role != null && role == ROLE_BANNED) {
            return "denied";
        }
        if (role != null && role <= ROLE_ADMIN) {
            return "full";
        }
        return role != null || "public".equals(c.type) ? "granted" : "denied";
    }

    /** ChannelData as the user sees it. */
    private Map<String, Object> channelData(Channel c, long userId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("name", c.name);
        m.put("type", c.type);
        m.put("access", access(c, userId));
        m.put("description", c.description);
        m.put("img", c.img);
        m.put("is_favorite", list(favorites, userId).contains(c.id));
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("users", new ArrayList<>(c.members.keySet()));
        m.put("meta", meta);
        Integer role = c.members.get(userId);
        int roleId = role == null ? ROLE_REGULAR : role;
        m.put("role", ROLE_NAMES[roleId]);
        m.put("role_id", roleId);
        m.put("filter_language", c.language);
        return m;
    }

    private static LinkedList<Long> list(Map<Long, LinkedList<Long>> lists, long userId) {
        return lists.computeIfAbsent(userId, k -> new LinkedList<>());
    }

    private static boolean matchesId(long channelValue, String filter) {
        if (filter == null || filter.trim().isEmpty()) {
            return true;
        }
        long id;
        try {
            id = Long.parseLong(filter.trim());
        } catch (NumberFormatException e) {
            return true;
        }
        // 0 on either side means any
        return id == 0 || channelValue == 0 || channelValue == id;
    }

    /** types: "public", "private" or null for both. */
    synchronized List<Map<String, Object>> channels(long userId, String type, String language, String keyword,
                                                    int offset, int limit) {
        String key = keyword == null ? "" : keyword.trim().toLowerCase();
        List<Channel> found = new ArrayList<>();
        for (Channel c : channels.values()) {
            if (type != null && !type.equals(c.type)) {
                continue;
            }
            if (!matchesId(c.language, language)) {
                continue;
            }
            if (!key.isEmpty() && !contains(c.name, key) && !contains(c.description, key)) {
                continue;
            }
            found.add(c);
        }
        Collections.reverse(found); // newest first
        return channelPage(found, userId, offset, limit);
    }

    private List<Map<String, Object>> channelPage(List<Channel> found, long userId, int offset, int limit) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Channel c : page(found, offset, limit)) {
            result.add(channelData(c, userId));
        }
        return result;
    }

    synchronized List<Map<String, Object>> channelsCreated(long userId, int offset, int limit) {
        List<Channel> found = new ArrayList<>();
        for (Channel c : channels.values()) {
            if (c.ownerId == userId) {
                found.add(c);
            }
        }
        Collections.reverse(found);
        return channelPage(found, userId, offset, limit);
    }

    synchronized List<Map<String, Object>> channelsOf(long userId, boolean favorite, int offset, int limit) {
        List<Channel> found = new ArrayList<>();
        for (long id : list(favorite ? favorites : history, userId)) {
            Channel c = channels.get(id);
            if (c != null) {
                found.add(c);
            }
        }
        return channelPage(found, userId, offset, limit);
    }

    /** ChannelData; entering a channel one may connect to puts it first in the history. */
    synchronized Map<String, Object> channelInfo(long userId, long channelId, boolean enter) throws ApiError {
        Channel c = channel(channelId);
        if (enter && canConnect(userId, channelId)) {
            LinkedList<Long> h = list(history, userId);
            h.remove(c.id);
            h.addFirst(c.id);
        }
        return channelData(c, userId);
    }

    /** channel/{id}/entry: ChannelEntryData {user}; the channel enters the history. */
    synchronized Map<String, Object> entry(long userId, long channelId) throws ApiError {
        channel(channelId);
        if (!canConnect(userId, channelId)) {
            throw ApiError.denied("No access to this channel");
        }
        channelInfo(userId, channelId, true);
        User u = user(userId);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", u.id);
        user.put("name", u.name);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user", user);
        return m;
    }

    private static String type(String type) throws ApiError {
        if (type == null || type.isEmpty()) {
            return "public";
        }
        if (!type.equals("public") && !type.equals("private")) {
            throw ApiError.incorrect("The type must be public or private");
        }
        return type;
    }

    private static long language(String language) throws ApiError {
        if (language == null || language.trim().isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(language.trim());
        } catch (NumberFormatException e) {
            throw ApiError.incorrect("Unknown language " + language);
        }
    }

    private Map<String, Object> created(String message, Channel c, long userId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("message", message);
        m.put("channel", channelData(c, userId));
        return m;
    }

    synchronized Map<String, Object> createChannel(long userId, String name, String type, String language,
                                                   String description, byte[] image) throws ApiError {
        if (name == null || name.trim().isEmpty()) {
            throw ApiError.missing("name");
        }
        Channel c = addChannel(userId, name.trim(), type(type), description, language(language));
        if (image != null && image.length > 0) {
            c.img = storeFile(image);
        }
        return created("Channel " + c.name + " created", c, userId);
    }

    /** The owner and admins may edit; absent values stay as they are. */
    synchronized Map<String, Object> editChannel(long userId, long channelId, String name, String type,
                                                 String language, String description, byte[] image)
            throws ApiError {
        Channel c = channel(channelId);
        Integer role = c.members.get(userId);
        if (role == null || role > ROLE_ADMIN) {
            throw ApiError.denied("Only the owner and admins can edit the channel");
        }
        if (name != null && name.trim().isEmpty()) {
            throw ApiError.incorrect("The name is required");
        }
        String newType = type == null || type.isEmpty() ? c.type : type(type);
        long newLanguage = language == null || language.isEmpty() ? c.language : language(language);
        if (name != null) {
            c.name = name.trim();
        }
        c.type = newType;
        c.language = newLanguage;
        if (description != null) {
            c.description = description;
        }
        if (image != null && image.length > 0) {
            c.img = storeFile(image);
        }
        return created("Channel " + c.name + " saved", c, userId);
    }

    /** Only the owner; returns the message. */
    synchronized String removeChannel(long userId, long channelId) throws ApiError {
        Channel c = channel(channelId);
        if (c.ownerId != userId) {
            throw ApiError.denied("Only the owner can remove the channel");
        }
        channels.remove(channelId);
        for (LinkedList<Long> l : favorites.values()) {
            l.remove(channelId);
        }
        for (LinkedList<Long> l : history.values()) {
            l.remove(channelId);
        }
        events.values().removeIf(e -> e.channelId == channelId && e.decision == null);
        return "Channel " + c.name + " removed";
    }

    synchronized Map<String, Object> setFavorite(long userId, long channelId, boolean favorite) throws ApiError {
        Channel c = channel(channelId);
        LinkedList<Long> l = list(favorites, userId);
        l.remove(channelId);
        if (favorite) {
            l.addFirst(channelId);
        }
        return created(favorite ? "Added to favorites" : "Removed from favorites", c, userId);
    }

    private int roleOf(Channel c, long userId) {
        Integer role = c.members.get(userId);
        return role == null ? ROLE_REGULAR : role;
    }

    /** The actor must outrank both the member's role and the new one (muted/banned may not). */
    synchronized String changeRole(long userId, long channelId, long memberId, long roleId) throws ApiError {
        Channel c = channel(channelId);
        user(memberId);
        if (roleId < ROLE_ADMIN || roleId > ROLE_BANNED) {
            throw ApiError.incorrect("Unknown role " + roleId);
        }
        Integer actor = c.members.get(userId);
        if (actor == null || actor >= ROLE_MUTED || memberId == userId
                || actor >= roleOf(c, memberId) || actor >= roleId) {
            throw ApiError.denied("You cannot give this role");
        }
        c.members.put(memberId, (int) roleId);
        return "Role changed to " + ROLE_NAMES[(int) roleId];
    }

    /** A member may leave; owner, admins and moderators may remove lower members. */
    synchronized String removeMember(long userId, long channelId, long memberId) throws ApiError {
        Channel c = channel(channelId);
        User u = user(memberId);
        if (memberId == c.ownerId) {
            throw ApiError.denied("The owner cannot be removed");
        }
        if (memberId != userId) {
            Integer actor = c.members.get(userId);
            if (actor == null || actor > ROLE_MODERATOR || actor >= roleOf(c, memberId)) {
                throw ApiError.denied("You cannot remove this member");
            }
        }
        c.members.remove(memberId);
        return u.name + " removed from " + c.name;
    }

    // ---- events ----

    private Event addEvent(long userId, long fromId, Channel c, String type, String message, String img) {
        Event e = new Event();
        e.id = nextEvent++;
        e.userId = userId;
        e.fromId = fromId;
        e.channelId = c.id;
        e.type = type;
        e.message = message;
        e.img = img;
        events.put(e.id, e);
        return e;
    }

    private Event openEvent(long userId, long fromId, long channelId, String type) {
        for (Event e : events.values()) {
            if (e.decision == null && e.userId == userId && e.fromId == fromId && e.channelId == channelId
                    && e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }

    private static Map<String, Object> eventData(Event e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", e.id);
        m.put("message", e.message);
        m.put("img", e.img);
        m.put("type", e.type);
        return m;
    }

    /** member/{id}/invite: an invitation event for the invitee. */
    synchronized String invite(long userId, long memberId, long channelId) throws ApiError {
        Channel c = channel(channelId);
        User invitee = user(memberId);
        User inviter = user(userId);
        if (!canConnect(userId, channelId)) {
            throw ApiError.denied("No access to this channel");
        }
        Integer role = c.members.get(memberId);
        if (role != null && role != ROLE_BANNED) {
            throw ApiError.incorrect(invitee.name + " is already a member of " + c.name);
        }
        if (openEvent(memberId, userId, channelId, EVENT_INVITATION) == null) {
            addEvent(memberId, userId, c, EVENT_INVITATION,
                    inviter.name + " invites you to the channel " + c.name, inviter.img);
        }
        return "Invitation sent to " + invitee.name;
    }

    /** channel/{id}/access: a request pending for the owner, as an event for the owner. */
    synchronized String requestAccess(long userId, long channelId) throws ApiError {
        Channel c = channel(channelId);
        User u = user(userId);
        if (canConnect(userId, channelId)) {
            return "You already have access to " + c.name;
        }
        if (roleOf(c, userId) == ROLE_BANNED) {
            throw ApiError.denied("You are banned in " + c.name);
        }
        if (openEvent(c.ownerId, userId, channelId, EVENT_REQUEST) != null) {
            return "The request has already been sent";
        }
        addEvent(c.ownerId, userId, c, EVENT_REQUEST, u.name + " asks to join the channel " + c.name, u.img);
        return "The request has been sent to the owner of " + c.name;
    }

    /** Open access requests of the channel (owner and admins). */
    synchronized List<Map<String, Object>> pending(long userId, long channelId) throws ApiError {
        Channel c = channel(channelId);
        Integer role = c.members.get(userId);
        if (role == null || role > ROLE_ADMIN) {
            throw ApiError.denied("Only the owner and admins see the requests");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Event e : events.values()) {
            if (e.decision == null && e.channelId == channelId && EVENT_REQUEST.equals(e.type)) {
                User from = users.get(e.fromId);
                if (from != null) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("event", eventData(e));
                    m.put("member", member(from));
                    list.add(m);
                }
            }
        }
        return list;
    }

    /** Open events of the user newer than lastEvent, newest first. */
    synchronized List<Map<String, Object>> eventsFor(long userId, long lastEvent) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Event e : events.values()) {
            if (e.userId == userId && e.decision == null && e.id > lastEvent) {
                list.add(0, eventData(e));
            }
        }
        return list;
    }

    /** Makes the user a regular member unless already in (a banned user is let in again). */
    private static void admit(Channel c, long userId) {
        Integer role = c.members.get(userId);
        if (role == null || role == ROLE_BANNED) {
            c.members.put(userId, ROLE_REGULAR);
        }
    }

    /**
     * Records the decision. yes on an invitation makes the user a member; yes on a request makes
     * the requester a member and sends the requester an approval event.
     */
    synchronized Map<String, Object> decide(long userId, long eventId, String decision) throws ApiError {
        Event e = events.get(eventId);
        if (e == null || e.userId != userId) {
            throw ApiError.notFound("Event not found");
        }
        if (decision == null || decision.isEmpty()) {
            throw ApiError.missing("decision");
        }
        if (!decision.equals("yes") && !decision.equals("no")) {
            throw ApiError.incorrect("The decision must be yes or no");
        }
        if (e.decision != null) {
            throw ApiError.incorrect("The event has already been answered");
        }
        Channel c = channels.get(e.channelId);
        if (c == null && !EVENT_APPROVAL.equals(e.type)) {
            e.decision = decision;
            throw ApiError.notFound("The channel no longer exists");
        }
        e.decision = decision;
        boolean yes = decision.equals("yes");
        User from = users.get(e.fromId);
        String fromName = from == null ? "" : from.name;
        String message;
        switch (e.type) {
            case EVENT_INVITATION:
                if (yes) {
                    admit(c, userId);
                    message = "You joined the channel " + c.name;
                } else {
                    message = "Invitation declined";
                }
                break;
            case EVENT_REQUEST:
                if (yes) {
                    admit(c, e.fromId);
                    addEvent(e.fromId, userId, c, EVENT_APPROVAL,
                            "Your request to join the channel " + c.name + " was approved", c.img);
                    message = fromName + " can now enter the channel " + c.name;
                } else {
                    message = "Request of " + fromName + " declined";
                }
                break;
            default:
                message = c == null ? "OK" : (yes ? "Welcome to the channel " + c.name : "OK");
                break;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", e.id);
        m.put("message", message);
        m.put("data", c == null ? null : channelData(c, userId));
        m.put("type", e.type);
        return m;
    }

    // ---- files, filters, pages ----

    /** Stores the bytes; returns the URL the server serves them at. */
    private String storeFile(byte[] bytes) {
        String name = (nextFile++) + ".jpg";
        files.put(name, bytes);
        return fileBase + name;
    }

    synchronized byte[] file(String name) {
        byte[] bytes = files.get(name);
        if (bytes == null && name.startsWith("userpic_")) {
            for (Map<String, Object> pic : userpics) {
                if (name.equals("userpic_" + num(pic.get("id")) + ".jpg")) {
                    bytes = generated.computeIfAbsent(name, k -> paint((String) pic.get("color")));
                }
            }
        }
        return bytes;
    }

    // A userpic: a square of the seed's colour, as JPEG.
    private static byte[] paint(String color) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(color).getRGB();
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static long num(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }

    private String userpicUrl(String id) {
        for (Map<String, Object> pic : userpics) {
            if (String.valueOf(num(pic.get("id"))).equals(id.trim())) {
                return fileBase + "userpic_" + num(pic.get("id")) + ".jpg";
            }
        }
        return null;
    }

    synchronized List<Map<String, Object>> userpics(int offset, int limit) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> pic : userpics) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", num(pic.get("id")));
            m.put("img", userpicUrl(String.valueOf(num(pic.get("id")))));
            list.add(m);
        }
        return page(list, offset, limit);
    }

    private static List<Map<String, Object>> nameIds(List<Map<String, Object>> items) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> item : items) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", num(item.get("id")));
            m.put("name", item.get("name"));
            list.add(m);
        }
        return list;
    }

    synchronized List<Map<String, Object>> languages() {
        return nameIds(languages);
    }

    /** The about pages in the language, else in English. */
    synchronized Object about(String lang) {
        Object pages = lang == null ? null : about.get(lang);
        return pages != null ? pages : about.get("en");
    }

    /** The current service message, or null when there is none. */
    synchronized Map<String, Object> serviceMessage() {
        if (serviceMessage == null) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>(serviceMessage);
        m.put("id", num(m.get("id")));
        return m;
    }
}
