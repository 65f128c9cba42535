/*
 * Three strings, from, to and message, wrapped by PhoneCodeDataResponse.
 */
package com.zenbenex.cbline.domain.models;

import java.io.Serializable;

public class PhoneCodeData implements Serializable {

    public String from;
    public String to;
    public String message;
}
