/*
 * A code and description pair, with the code held as a long.
 */
package com.zenbenex.cbline.domain.models;

import java.io.Serializable;

public class ErrorData implements Serializable {

    public long code;

    public String desc;
}
