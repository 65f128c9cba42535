/*
 * The identity of a field: a string id, a name and an is_required flag.
 */
package com.zenbenex.cbline.domain.models;

import java.io.Serializable;

public class ProfileFieldNameData implements Serializable {

    public String id;
    public String name;
    public boolean is_required;
}
