/*
 * Delivered by createChannel, editChannel and setChannelFavorite: a message plus the channel.
 */
package com.zenbenex.cbline.domain.models;

import java.io.Serializable;

public class CreateChannelData implements Serializable {

    public String message;

    public ChannelData channel;
}
