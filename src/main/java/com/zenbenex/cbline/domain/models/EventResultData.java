/*
 * Reply to checkEvent. It repeats EventData's three type constants, and its data field holds a
 * ChannelData instead of an image string.
 */
package com.zenbenex.cbline.domain.models;

import java.io.Serializable;

public class EventResultData implements Serializable {

    public static final String EVENT_TYPE_CHANNEL_INVITATION = "channel_invitation";
    public static final String EVENT_TYPE_CHANNEL_REQUEST = "channel_request";
    public static final String EVENT_TYPE_CHANNEL_APPROVAL = "channel_approval";

    public long id;
    public String message;
    public ChannelData data;
    public String type;
}
