/*
 * Profile returned by getProfileInfo, with its field list; analytics starts true and is_fresh
 * starts false until they are set.
 */
package com.zenbenex.cbline.domain.models;

import java.io.Serializable;
import java.util.List;

public class ProfileInfoData implements Serializable {

    public long id;
    public String img;
    public String name;
    public String email;
    public String phone;
    public List<ProfileFieldData> fields;
    public boolean is_fresh;
    public boolean analytics = true;
}
