/*
 * Lists history channels page by page, supplying the parent's pager with a loader built on
 * getChannelsHistory. Connection errors and filter changes are ignored.
 */
package com.zenbenex.cbline.fragments.channels;

import com.zenbenex.cbline.appimpl.DataPagerRequest;
import com.zenbenex.cbline.appimpl.PageLoadErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.models.ChannelBaseData;
import com.zenbenex.datapager.DataPagerBase;
import com.zenbenex.datapager.PageDataProviderAsync;

import java.util.List;

public class FragmentChannelListHistory
        extends FragmentChannelList
{
    public FragmentChannelListHistory() {
    }

    @Override
    protected PageDataProviderAsync<ChannelBaseData> createChannelLoader() {
        return new ChannelLoader();
    }

    @Override
    public void onChannelConnectionError(Throwable e) {
    }

    @Override
    public void onFilterChanged() {
    }

    /**
     * Created through createChannelLoader when the parent builds its pager. Each load call sends
     * one request for a single page.
     */
    public class ChannelLoader implements PageDataProviderAsync<ChannelBaseData> {
        @Override
        public DataPagerBase.Cancelable load(int pageSize,
                                             int itemsLoaded,
                                             final Callback<ChannelBaseData> callback) {
            // Loads the page of history channels after the items already loaded. The request is
            // wrapped so the pager can cancel it. A null list is reported as a fatal load error
            // rather than an empty page.
            return new DataPagerRequest(getDataProvider().getChannelsHistory(pageSize, itemsLoaded, getSessionProvider(),
                    new DataProvider.DataListener<List<ChannelBaseData>>() {
                        @Override
                        public void onResponse(List<ChannelBaseData> data) {
                            if(data != null) {
                                callback.onLoad(data);
                            } else {
                                callback.onFatalLoadError();
                            }
                        }
                    }, new PageLoadErrorHandler(getActivity(), callback)
            ));
        }
    }
}
