/*
 * Response wrapper whose result field holds the typed payload next to status.
 */
package com.zenbenex.cbline.domain;

import com.zenbenex.cbline.domain.models.DataContainer;

public class SuccessContainer<T> extends DataContainer{

    public T result;
}
