/*
 * A profile field with its value; the four-argument constructor fills the inherited id, name and
 * is_required, and the empty one leaves all of them null or false.
 */
package com.zenbenex.cbline.domain.models;

public class ProfileFieldData extends ProfileFieldNameData {

    public String value;

    public ProfileFieldData(){
        super();
    }

    public ProfileFieldData(String id, String name, String value, boolean is_required) {
        this.name = name;
        this.id = id;
        this.value = value;
        this.is_required = is_required;
    }
}
