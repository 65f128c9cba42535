/*
 * Result of getChannelEntry, holding only a user as a NameIdData.
 */
package com.zenbenex.cbline.domain.models;

import java.io.Serializable;

public class ChannelEntryData implements Serializable {

    public NameIdData user;

}
