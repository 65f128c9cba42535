/*
 * Response wrapper that carries a domain Error next to the inherited status.
 */
package com.zenbenex.cbline.domain;

import com.zenbenex.cbline.domain.models.DataContainer;

public class ErrorContainer extends DataContainer {

    public Error error;
}
