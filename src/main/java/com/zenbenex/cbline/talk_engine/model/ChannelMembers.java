/*
 * Serializable pair of a channel id and its member count.
 */
package com.zenbenex.cbline.talk_engine.model;

import java.io.Serializable;

public class ChannelMembers implements Serializable {
    public long id;
    public int members;


    /**
     * Leaves id and members at zero for later filling.
     */
    public ChannelMembers(){
    }

    public ChannelMembers(long id, int members){
        this.id = id;
        this.members = members;
    }
}
