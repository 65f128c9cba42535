/*
 * Carries the channel fields shared by list results and full channel data, building on
 * NameIdData's id and name. type and access are plain strings with matching TYPE_ and ACCESS_
 * constants declared here. Beyond these, the class holds a description, image, favorite flag,
 * coverage, need_location flag and a Meta holding a user id list.
 */
package com.zenbenex.cbline.domain.models;

import java.io.Serializable;
import java.util.List;

public class ChannelBaseData extends NameIdData {

    /**
     * Access values are stored as strings, so comparing them against the access field needs equals
     * rather than ==.
     */
    public static final String ACCESS_FULL = "full";
    public static final String ACCESS_GRANTED = "granted";
    public static final String ACCESS_DENIED = "denied";
    public static final String TYPE_PRIVATE= "private";
    public static final String TYPE_PUBLIC = "public";
    public static final String TYPE_DIRECT = "direct";


    public String type;

    public String access;

    public String description;

    public String img;

    public boolean is_favorite;

    /**
     * Starts at 20005000, as need_location starts at false, until a value is assigned.
     */
    public long coverage = 20005000;

    public boolean need_location = false;

    public Meta meta;

    /**
     * Prints id, name, type, access, description, img, is_favorite, coverage and meta, but not
     * need_location; a null field prints as the word null.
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

    /**
     * Wraps a list of Long user ids; a null list prints as null in toString.
     */
    public static class Meta implements Serializable {

        public List<Long> users;

        @Override
        public String toString() {
            return "Meta{" +
                    "users=" + users +
                    '}';
        }
    }
}
