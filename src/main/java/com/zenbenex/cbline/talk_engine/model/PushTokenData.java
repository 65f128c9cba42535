/*
 * Plain holder for a push token with its topic, application id and platform strings.
 */
package com.zenbenex.cbline.talk_engine.model;

public class PushTokenData {
    public String token;
    public String topic;
    public String application_id;
    public String platform;
}
