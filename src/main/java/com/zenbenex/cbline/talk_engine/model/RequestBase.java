package com.zenbenex.cbline.talk_engine.model;

import java.io.Serializable;

/**
 * Base Web Service request/response
 *
 */
public class RequestBase implements Serializable {
    /**
     * Has no fields. Subclasses add their own.
     */
    public RequestBase() {
    }
}
