/*
 * Channel user that carries one audio item: its URL, format and duration.
 */
package com.zenbenex.cbline.talk_engine.model;

import java.util.Map;

public class UserAudio extends ChannelUser {
    public String format;
    public String url;
    public long duration;

    /**
     * The given params map is stored as it is, not copied; duration is left at 0.
     */
    public UserAudio(long channel_id, long user_id, String url, String format, Map<String, String> params) {
        this.format = format;
        this.channel_id = channel_id;
        this.user_id = user_id;
        this.url = url;
        this.params = params;
    }
}
