/*
 * Pairs an event with a member; getChannelPending delivers lists of these.
 */
package com.zenbenex.cbline.domain.models;

import java.io.Serializable;

public class EventMemberData implements Serializable {

    public EventData event;

    public MemberData member;
}
