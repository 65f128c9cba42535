/*
 * Token payload: access token, expires_in value, refresh token and a message.
 */
package com.zenbenex.cbline.domain.models;

import java.io.Serializable;

public class AuthData implements Serializable {

    public String access_token;

    public long expires_in;

    public String refresh_token;

    public String message;
}
