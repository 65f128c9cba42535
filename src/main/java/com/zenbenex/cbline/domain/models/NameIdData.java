/*
 * A serializable list item whose identity is its id alone, so two items with one id and different
 * names are equal.
 */
package com.zenbenex.cbline.domain.models;

import java.io.Serializable;

/**
 * A named item of a list, such as a language or an area filter. Items are equal by id and show
 * their name.
 */
public class NameIdData implements Serializable {

    public long id;

    public String name;

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NameIdData && ((NameIdData) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the id into the low 32, the same as Long.hashCode.
        return (int) (id ^ (id >>> 32));
    }
}
