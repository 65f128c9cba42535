/*
 * One contact sent to getContacts: a phone, a numeric contact_id and a contact_name.
 */
package com.zenbenex.cbline.domain.models;

public class ContactRequestData {

    public String phone;

    public int contact_id;

    public String contact_name;
}
