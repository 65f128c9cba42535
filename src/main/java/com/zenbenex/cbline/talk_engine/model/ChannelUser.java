/*
 * User placed in a particular channel, identified by channel_id.
 */
package com.zenbenex.cbline.talk_engine.model;

import java.util.Map;

public class ChannelUser extends User{

    public long channel_id;

    public ChannelUser(){
    }

    /**
     * Both int ids are widened to long; params is handed to User unchanged.
     */
    public ChannelUser(int channel_id, int user_id, Map<String, String> params){
        super(user_id, params);

        this.channel_id = channel_id;
    }

    /**
     * For channel 3, user 7 and params {name=a}, this gives "channel 3 user_id 7 params {name=a}".
     */
    public String toString(){
        return String.format("channel %d user_id %d params %s",channel_id,user_id,params);
    }
}
