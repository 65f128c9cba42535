/*
 * Holds a session string with the user id, expiry value, refresh token and message; the four TYPE_
 * constants sit here without a type field in this class.
 */
package com.zenbenex.cbline.domain.models;

import java.io.Serializable;

public class UserSessionData implements Serializable {

    public static final String TYPE_PHONE_CODE = "phone_code";
    public static final String TYPE_USER_DATA = "user_data";
    public static final String TYPE_PHONE_GOOGLE = "google";
    public static final String TYPE_REFRESH_TOKEN = "refresh_token";

    public String session;

    public long user_id;

    public long expires_in;

    public String refresh_token;

    public String message;
}
