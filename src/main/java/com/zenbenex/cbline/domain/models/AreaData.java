/*
 * A named area with a float coverage; toString returns only the name.
 */
package com.zenbenex.cbline.domain.models;

public class AreaData extends NameIdData {

    public float coverage;

    @Override
    public String toString() {
        return name;
    }
}
