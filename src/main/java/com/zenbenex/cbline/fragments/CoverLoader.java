/*
 * Adapts DataProvider's paged user-picture request to the PageDataProviderAsync interface used by
 * the data pager. Each load asks the provider for one page of images, wraps every ImageData in a
 * CoverFlowAdapter.CoverItem and hands the list to the pager callback. A null list is reported as
 * a fatal error, and request failures go through PageLoadErrorHandler. The returned
 * DataPagerRequest wraps the provider request for the pager.
 */
package com.zenbenex.cbline.fragments;

import android.content.Context;

import com.zenbenex.cbline.adapters.CoverFlowAdapter;
import com.zenbenex.cbline.appimpl.DataPagerRequest;
import com.zenbenex.cbline.appimpl.PageLoadErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.models.ImageData;
import com.zenbenex.datapager.DataPagerBase;
import com.zenbenex.datapager.PageDataProviderAsync;

import java.util.ArrayList;
import java.util.List;

public class CoverLoader implements PageDataProviderAsync<CoverFlowAdapter.CoverItem> {

    private Context context;
    private DataProvider dataProvider;

    public CoverLoader(Context context, DataProvider dataProvider) {
        this.context = context;
        this.dataProvider = dataProvider;
    }

    @Override
    public DataPagerBase.Cancelable load(int pageSize, int itemsLoaded,
                                         final PageDataProviderAsync.Callback<CoverFlowAdapter.CoverItem> listener) {
        // The offset passed is one less than the number of items already loaded, so after 20 items
        // the provider receives 19.
        ProviderRequest request = dataProvider.getUserpics(pageSize, itemsLoaded - 1,
                new DataProvider.DataListener<List<ImageData>>() {

                    @Override
                    public void onResponse(List<ImageData> images) {
                        if (images != null) {
                            List<CoverFlowAdapter.CoverItem> coverItems = new ArrayList<>();
                            for (ImageData image : images) {
                                coverItems.add(new CoverFlowAdapter.CoverItem(image));
                            }
                            listener.onLoad(coverItems);
                        } else {
                            listener.onFatalLoadError();
                        }
                    }
                },
                new PageLoadErrorHandler<CoverFlowAdapter.CoverItem>(context, listener));
        return new DataPagerRequest(request);
    }
}
