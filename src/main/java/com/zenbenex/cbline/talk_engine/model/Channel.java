/*
 * Serializable channel record holding its id, name, the user's role in it, and whether the channel
 * needs the user's location.
 */
package com.zenbenex.cbline.talk_engine.model;

import java.io.Serializable;

public class Channel implements Serializable {
    public int id;
    public String name;
    public String userRole;
    public boolean needLocation;

    public Channel(int id, String name, String userRole, boolean needLocation) {
        this.id = id;
        this.name = name;
        this.userRole = userRole;
        this.needLocation = needLocation;
    }
}
