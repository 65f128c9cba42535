/*
 * Base for response wrappers, carrying only a status string for its subclasses.
 */
package com.zenbenex.cbline.domain.models;

import java.io.Serializable;

public class DataContainer implements Serializable {

    public String status;
}
