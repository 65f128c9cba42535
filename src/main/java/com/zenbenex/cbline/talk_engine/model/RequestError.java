/*
 * Error outcome with a numeric code and a description; most of the code constants share their
 * values with HTTP statuses.
 */
package com.zenbenex.cbline.talk_engine.model;

public class RequestError extends RequestBase {
    public static final int NOT_EXIST         = 404;
    public static final int FORBIDDEN         = 403;

    public static final int INVALID_ACCESS    = 401;
    public static final int UNKNOWN_METHOD    = 405;
    public static final int UNKNOWN_ERROR     = 500;
    public static final int CONNECTION_ERROR  = 499;
    public static final int INVALID_REQUEST   = 400;

    public int code;
    public String desc;

    /**
     * Code 500 with a null description.
     */
    public RequestError()
    {
        code = UNKNOWN_ERROR;
    }
    public RequestError(int code, String desc){
        this.code = code;
        this.desc = desc;
    }

    @Override
    public String toString() {
        // For example, code 404 and desc "x" give "api error: , code=404, desc=x".
        return "api error: "+ ", code=" + code + ", desc=" + desc;
    }
}
