/*
 * A member with a description, status, editable flag and profile field list, returned by
 * getMemberProfile.
 */
package com.zenbenex.cbline.domain.models;

import java.util.List;

public class MemberProfile extends MemberData {

    public String description;
    public String status;

    public boolean editable;

    public List<ProfileFieldData> profile;
}
