/*
 * Channel message stamped with its time, sender account, channel account and message id, built
 * from an existing base message.
 */
package com.zenbenex.cbline.talk_engine.model;

public class ChannelServiceMessage extends ChannelMessageBase {
    public long timestamp;
    public String user_account;
    public String channel_account;
    public String message_id;
    public long id;

    /**
     * The message_account argument is stored in message_id, while id is not set and stays 0;
     * importance and message are shared references to the base message's values.
     */
    public ChannelServiceMessage(ChannelMessageBase channelMessageBase,
                                 String channel_account,
                                 String message_account,
                                 String user_account,
                                 long timestamp){
        this.message_id = message_account;
        this.channel_account = channel_account;
        this.user_account = user_account;
        this.timestamp = timestamp;
        this.importance = channelMessageBase.importance;
        this.message = channelMessageBase.message;
    }
}
