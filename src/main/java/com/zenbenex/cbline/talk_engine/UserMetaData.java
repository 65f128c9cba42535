/*
 * A serializable user identity that createChannelUser turns into a ChannelUser.
 */
package com.zenbenex.cbline.talk_engine;

import java.io.Serializable;

public class UserMetaData implements Serializable {

    public String userName;
    public long userId;
    public String img;

    public UserMetaData() {
    }

    public UserMetaData(String userName, long userId, String img) {
        this.userName = userName;
        this.userId = userId;
        this.img = img;
    }


    /**
     * Equality uses userId only, ignoring name and image; other types fall back to identity.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj instanceof UserMetaData) {
            return userId == ((UserMetaData) obj).userId;
        }

        return super.equals(obj);
    }
}
