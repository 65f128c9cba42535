/*
 * Bundles a title, image and message with the ChannelData they refer to.
 */
package com.zenbenex.cbline.domain.models;

import java.io.Serializable;

public class ServiceEventData implements Serializable {

    public String title;
    public String img;
    public String message;
    public ChannelData channel;

}
