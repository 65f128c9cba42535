/*
 * Extends the base channel with a role, kept both as one of the ROLE_ strings and as an int id
 * defined by RoleProcessor.
 */
package com.zenbenex.cbline.domain.models;

import com.zenbenex.cbline.RoleProcessor;

public class ChannelData extends ChannelBaseData {

    public static final String ROLE_OWNER = "owner";
    public static final String ROLE_ADMIN = "admin";
    public static final String ROLE_MODERATOR = "moderator";
    public static final String ROLE_REGULAR = "regular";
    public static final String ROLE_MUTED = "muted";
    public static final String ROLE_BANNED = "banned";


    /**
     * Both role fields start at the regular value, but each one is assigned on its own, so
     * changing one leaves the other unchanged.
     */
    public String role = ROLE_REGULAR;

    public int role_id = RoleProcessor.ROLE_REGULAR;

    /**
     * Produces the same output as the parent's toString, so role and role_id never appear in it.
     */
    @Override
    public String toString() {
        return "ChannelData{" +
                "id='" + id +
                "'name='" + name +
                "'type='" + type + '\'' +
                ", access='" + access + '\'' +
                ", description='" + description + '\'' +
                ", img='" + img + '\'' +
                ", is_favorite=" + is_favorite +
                ", coverage=" + coverage +
                ", meta=" + meta +
                '}';
    }


}
