/*
 * Adapts a ProviderRequest to the data pager's Cancelable so a pager can cancel the underlying
 * provider request; a null request makes cancel do nothing.
 */
package com.zenbenex.cbline.appimpl;

import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.datapager.DataPagerBase;

public class DataPagerRequest implements DataPagerBase.Cancelable {

    private ProviderRequest providerRequest;

    public DataPagerRequest(ProviderRequest providerRequest) {
        this.providerRequest = providerRequest;
    }

    @Override
    public void cancel() {
        if (providerRequest != null) {
            providerRequest.cancel();
        }
    }
}
