/*
 * A NameIdData entry with an added description string.
 */
package com.zenbenex.cbline.domain.models;

public class FilterItemData extends NameIdData {

    public String description;
}
