/*
 * A member as a name and id plus img and last_activity strings.
 */
package com.zenbenex.cbline.domain.models;

public class MemberData extends NameIdData {

    public String img;

    public String last_activity;
}
