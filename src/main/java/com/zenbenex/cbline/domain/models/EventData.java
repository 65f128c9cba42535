/*
 * One event from getEvents: a long id, message, image and type string, with three EVENT_TYPE_
 * constants declared beside the type field.
 */
package com.zenbenex.cbline.domain.models;

import java.io.Serializable;

public class EventData implements Serializable {

    public static final String EVENT_TYPE_CHANNEL_INVITATION = "channel_invitation";
    public static final String EVENT_TYPE_CHANNEL_REQUEST = "channel_request";
    public static final String EVENT_TYPE_CHANNEL_APPROVAL = "channel_approval";

    public long id;
    public String message;
    public String img;
    public String type;
}
