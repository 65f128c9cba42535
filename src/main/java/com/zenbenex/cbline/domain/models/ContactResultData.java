/*
 * A member returned for a contact, with an available flag that starts true and a contact_id.
 */
package com.zenbenex.cbline.domain.models;

public class ContactResultData extends MemberData {

    public boolean available = true;

    public int contact_id;
}
