// Part of the stand-in server for tests and the start command: the REST routes of the app's
// WebApi (and the sign-in calls of AuthDataProvider). Each route reads its query, calls the
// Store and, where the talk must follow (removal, ban), the TalkServer.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Api {

    private static final String CHANNEL = "channel/(\\d+)";

    private Api() {
    }

    static void register(StubServer server) {
        final Store store = server.store();
        final Gson gson = new Gson();

        // ---- sign-in ----
        server.route("GET", "access", true, req -> {
            String grant = req.need("grant_type");
            switch (grant) {
                case "phone_code": {
                    String phone = req.need("username");
                    String pass = req.q("pass");
                    if (pass != null && !pass.isEmpty()) {
                        return store.signInCode(phone, pass);
                    }
                    return store.signInVerified(phone, req.need("session"));
                }
                case "google":
                    return store.signInGoogle(req.q("username"), req.need("google_id"), req.q("email"));
                case "refresh_token":
                    return store.refresh(req.need("refresh_token"));
                default:
                    throw ApiError.incorrect("Unknown grant_type " + grant);
            }
        });
        server.route("GET", "access/sms", true, req -> {
            String phone = req.need("phone");
            String text = store.makeCode(phone, req.q("session"));
            server.sendSms(phone, text);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("from", "SMS");
            m.put("to", phone);
            m.put("message", "A code has been sent to " + phone);
            return m;
        });

        // ---- profile ----
        server.route("GET", "profile/info", true, req -> store.profileInfo(req.requireUser()));
        server.route("GET", "profile/fields", true, req -> store.profileFields(req.requireUser()));
        server.route("POST", "profile/edit", true, req -> {
            long me = req.requireUser();
            return store.editProfile(me, fields(req), req.parts.get("image"));
        });
        server.route("GET", "userpics", true, req ->
                store.userpics((int) req.num("offset", 0), (int) req.num("limit", 0)));
        server.route("GET", "check", true, req -> {
            req.requireUser();
            return "ok";
        });

        // ---- members ----
        server.route("GET", "member/(\\d+)", true, req -> store.memberProfile(req.requireUser(), req.group(0)));
        server.route("GET", "member/(\\d+)/invite", true, req -> {
            long me = req.requireUser();
            req.need("channel");
            return store.invite(me, req.group(0), req.num("channel", 0));
        });
        server.route("GET", "members", true, req -> store.members(req.requireUser(), req.q("keyword"),
                (int) req.num("offset", 0), (int) req.num("limit", 0)));
        server.route("POST", "contacts", true, req -> {
            long me = req.requireUser();
            List<Map<String, Object>> contacts;
            try {
                contacts = gson.fromJson(new String(req.body, StandardCharsets.UTF_8),
                        new TypeToken<List<Map<String, Object>>>() { }.getType());
            } catch (JsonParseException e) {
                throw ApiError.incorrect("The body must be a list of contacts");
            }
            return store.contacts(me, contacts == null ? new ArrayList<>() : contacts);
        });

        // ---- filters, pages ----
        server.route("GET", "filter/language", true, req -> store.languages());
        server.route("GET", "about", true, req -> store.about(req.q("lang")));
        server.route("GET", "service/message", true, req -> store.serviceMessage());
        server.route("GET", "files/([^/]+)", false, req -> {
            byte[] bytes = store.file(req.groups[0]);
            if (bytes == null) {
                throw ApiError.notFound("No such file");
            }
            return new StubServer.Raw("image/jpeg", bytes);
        });

        // ---- channels ----
        server.route("GET", "channels", true, req -> channels(store, req, null));
        server.route("GET", "channels/public", true, req -> channels(store, req, "public"));
        server.route("GET", "channels/private", true, req -> channels(store, req, "private"));
        server.route("GET", "channels/created", true, req -> store.channelsCreated(req.requireUser(),
                (int) req.num("offset", 0), (int) req.num("limit", 0)));
        server.route("GET", "channels/favorites", true, req -> store.channelsOf(req.requireUser(), true,
                (int) req.num("offset", 0), (int) req.num("limit", 0)));
        server.route("GET", "channels/history", true, req -> store.channelsOf(req.requireUser(), false,
                (int) req.num("offset", 0), (int) req.num("limit", 0)));
        server.route("POST", "channel/create", true, req -> store.createChannel(req.requireUser(),
                req.q("name"), req.q("type"), req.q("filter_language"), req.q("description"),
                req.parts.get("image")));
        server.route("POST", CHANNEL + "/edit", true, req -> store.editChannel(req.requireUser(), req.group(0),
                req.q("name"), req.q("type"), req.q("filter_language"), req.q("description"),
                req.parts.get("image")));
        // The app reads the channel right before it connects: that counts as entering it.
        server.route("GET", CHANNEL, true, req -> store.channelInfo(req.requireUser(), req.group(0), true));
        server.route("GET", CHANNEL + "/entry", true, req -> store.entry(req.requireUser(), req.group(0)));
        server.route("POST", CHANNEL + "/favorite", true, req ->
                store.setFavorite(req.requireUser(), req.group(0), true));
        server.route("DELETE", CHANNEL + "/favorite", true, req ->
                store.setFavorite(req.requireUser(), req.group(0), false));
        server.route("GET", CHANNEL + "/access", true, req -> store.requestAccess(req.requireUser(), req.group(0)));
        server.route("GET", CHANNEL + "/pending", true, req -> store.pending(req.requireUser(), req.group(0)));
        server.route("GET", CHANNEL + "/remove", true, req -> {
            long channelId = req.group(0);
            String message = store.removeChannel(req.requireUser(), channelId);
            for (Map<String, Object> user : TalkServer.get().connectedUsers(channelId)) {
                TalkServer.get().removeUser(channelId, ((Number) user.get("user_id")).longValue());
            }
            return message;
        });
        server.route("PUT", CHANNEL + "/role/(\\d+)/(\\d+)", true, req -> {
            long channelId = req.group(0);
            long memberId = req.group(1);
            long roleId = req.group(2);
            String message = store.changeRole(req.requireUser(), channelId, memberId, roleId);
            if (roleId == Store.ROLE_BANNED) {
                TalkServer.get().removeUser(channelId, memberId);
            }
            return message;
        });
        server.route("DELETE", CHANNEL + "/member/(\\d+)", true, req -> {
            long channelId = req.group(0);
            long memberId = req.group(1);
            String message = store.removeMember(req.requireUser(), channelId, memberId);
            TalkServer.get().removeUser(channelId, memberId);
            return message;
        });

        // ---- events ----
        server.route("GET", "events", true, req -> store.eventsFor(req.requireUser(), req.num("last_event", -1)));
        server.route("GET", "event/(\\d+)", true, req ->
                store.decide(req.requireUser(), req.group(0), req.q("decision")));
    }

    private static Object channels(Store store, Req req, String type) throws ApiError {
        return store.channels(req.requireUser(), type, req.q("filter_language"), req.q("keyword"),
                (int) req.num("offset", 0), (int) req.num("limit", 0));
    }

    /** The profile values of a request: every query field but the session and the language. */
    private static Map<String, String> fields(Req req) {
        Map<String, String> values = new LinkedHashMap<>(req.query);
        values.remove("user");
        values.remove("lang");
        return values;
    }
}
