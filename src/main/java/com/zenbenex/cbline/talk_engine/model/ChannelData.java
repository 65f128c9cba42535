/*
 * Plain holder for a channel id, a server string and its user count.
 */
package com.zenbenex.cbline.talk_engine.model;

public class ChannelData {
    public String server;
    public int user_count;
    public long channel_id;
}
