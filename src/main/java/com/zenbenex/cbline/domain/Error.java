package com.zenbenex.cbline.domain;

import java.util.List;

/**
 * Numeric codes 0 to 9 are the known API error kinds.
 */
public class Error {

    // Unknown error.
    public static final int UNKNOWN_ERROR = 0;

    // Internal server error.
    public static final int INTERNAL_SERVER_ERROR = 1;

    // Error executing query.
    public static final int ERROR_EXECUTING_QUERY = 2;

    // Requested resource not found.
    public static final int RESOURCE_NOT_FOUND = 3;

    // Missing request parameter.
    public static final int MISSING_REQUEST_PARAMETER = 4;

    // Incorrect data at the request parameter.
    public static final int INCORRECT_DATA_AT_THE_REQUEST_PARAMETER = 5;

    // Unauthorized request.
    public static final int UNAUTHORIZED_REQUEST = 6;

    // Session not found.
    public static final int SESSION_NOT_FOUND = 7;

    // Incorrect authentication data.
    public static final int INCORRECT_AUTHENTICATION_DATA = 8;

    // Access denied.
    public static final int ACCESS_DENIED = 9;

    /**
     * Starts at -1, outside the known codes, so an unset code can be told apart from
     * UNKNOWN_ERROR.
     */
    public int code = -1;

    public String message;

    public String description;

    public List<Param> params;

    public class Param {
        public String value;
        public String cause;
    }

    /**
     * Code 9 with message "x" prints as "ERROR 9: x". The description and params are not included.
     */
    public String toString() {
        return "ERROR " + code + ": " + message;
    }
}
