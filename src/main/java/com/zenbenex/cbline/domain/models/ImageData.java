/*
 * An image entry with an id and img; toString returns img as it is, so a null img gives null.
 */
package com.zenbenex.cbline.domain.models;

import java.io.Serializable;

public class ImageData implements Serializable {

    public long id;

    public String img;

    @Override
    public String toString() {
        return img;
    }
}
