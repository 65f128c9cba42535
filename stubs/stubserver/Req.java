// Part of the stand-in server for tests and the start command: one REST request as the routes
// see it (decoded query, path groups, body, multipart parts).
package stubserver;

import java.util.Map;

public final class Req {

    /** URL-decoded query parameters. */
    public final Map<String, String> query;
    /** The groups of the route's path regex. */
    public final String[] groups;
    public final byte[] body;
    /** Multipart parts by name (may be empty). */
    public final Map<String, byte[]> parts;

    Req(Map<String, String> query, String[] groups, byte[] body, Map<String, byte[]> parts) {
        this.query = query;
        this.groups = groups;
        this.body = body;
        this.parts = parts;
    }

    /** User of the `user=<session>` query parameter, or null. */
    public Long userId() {
        return StubServer.get().store().userForSession(query.get("user"));
    }

    /** Error code 7 when the session is unknown or expired. */
    public long requireUser() throws ApiError {
        Long id = userId();
        if (id == null) {
            throw new ApiError(401, 7, "Session not found");
        }
        StubServer.get().store().touch(id);
        return id;
    }

    // Small readers for the routes

    String q(String name) {
        return query.get(name);
    }

    String need(String name) throws ApiError {
        String value = query.get(name);
        if (value == null || value.isEmpty()) {
            throw ApiError.missing(name);
        }
        return value;
    }

    long num(String name, long def) throws ApiError {
        String value = query.get(name);
        if (value == null || value.trim().isEmpty()) {
            return def;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw ApiError.incorrect("Incorrect value of " + name + ": " + value);
        }
    }

    long group(int index) {
        return Long.parseLong(groups[index]);
    }
}
