// Part of the stand-in server for tests and the start command: an error answer of the REST API.
// Written as {"status":"error","error":{"code":..,"message":..,"description":..,"params":[]}}
// (params is a list: the app's Error.params is a List).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApiError extends Exception {

    public final int httpStatus;
    public final int code;

    public ApiError(int httpStatus, int code, String message) {
        super(message);
        this.httpStatus = httpStatus;
        this.code = code;
    }

    /** The body the app parses as ErrorContainer. */
    Map<String, Object> body() {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", getMessage());
        error.put("description", getMessage());
        error.put("params", new ArrayList<>());
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", "error");
        body.put("error", error);
        return body;
    }

    // Common errors (codes as the app's domain.Error names them)

    static ApiError missing(String name) {
        return new ApiError(400, 4, "Missing request parameter: " + name);
    }

    static ApiError incorrect(String message) {
        return new ApiError(400, 5, message);
    }

    static ApiError notFound(String message) {
        return new ApiError(404, 3, message);
    }

    static ApiError denied(String message) {
        return new ApiError(403, 9, message);
    }

    static ApiError auth(String message) {
        return new ApiError(400, 8, message);
    }
}
