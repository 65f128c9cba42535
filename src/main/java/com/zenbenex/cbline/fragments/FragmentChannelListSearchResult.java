/*
 * Channel list that shows the results of a keyword search. FilterKeywordPresenter, created on
 * attach, adds its entry to the options menu and reports each keyword through onKeywordFilter,
 * which stores it and clears the loaded data. ChannelLoader reads the current keyword on every
 * page request, and selecting a result opens FragmentChannel.
 */
package com.zenbenex.cbline.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.zenbenex.cbline.appimpl.DataPagerRequest;
import com.zenbenex.cbline.appimpl.PageLoadErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.models.ChannelBaseData;
import com.zenbenex.cbline.fragments.channel.FragmentChannel;
import com.zenbenex.cbline.fragments.channels.FragmentChannelList;
import com.zenbenex.cbline.fragments.utils.FilterKeywordPresenter;
import com.zenbenex.datapager.DataPagerBase;
import com.zenbenex.datapager.PageDataProviderAsync;

import java.util.ArrayList;
import java.util.List;

public class FragmentChannelListSearchResult extends FragmentChannelList implements
        FilterKeywordPresenter.KeywordFilterListener {

    private String keyWord;
    private FilterKeywordPresenter filterPresenter;

    @Override
    protected PageDataProviderAsync<ChannelBaseData> createChannelLoader() {
        return new ChannelLoader();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        filterPresenter = new FilterKeywordPresenter(context, this);
    }

    @Override
    public void onKeywordFilter(String keyword) {
        keyWord = keyword;
        clearData(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        filterPresenter.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The presenter sees every selected item first, but the returned result always comes from
        // the superclass.
        filterPresenter.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loaded data is cleared on every resume as well as on each keyword change.
        clearData(false);
    }

    /**
     * Non-static inner class, so it reads the fragment's keyWord, data provider and session
     * provider at the moment each page is requested.
     */
    public class ChannelLoader implements PageDataProviderAsync<ChannelBaseData> {

        @Override
        public DataPagerBase.Cancelable load(int pageSize, int itemsLoaded,
                                             final PageDataProviderAsync.Callback<ChannelBaseData> listener) {
            // With no keyword yet (null or empty), no request is made: the pager gets an empty
            // page at once and a null Cancelable.
            if (TextUtils.isEmpty(keyWord)) {
                listener.onLoad(new ArrayList<ChannelBaseData>());
                return null;
            }
            // The two null arguments leave those parameters unset; itemsLoaded is passed unchanged
            // as the offset, e.g. 40 after two pages of 20.
            ProviderRequest request = getDataProvider().getChannels(pageSize, itemsLoaded, null, null, keyWord, getSessionProvider(),
                    new DataProvider.DataListener<List<ChannelBaseData>>() {

                        @Override
                        public void onResponse(List<ChannelBaseData> channelList) {
                            // A null list is treated as a fatal load error, while request failures
                            // go to PageLoadErrorHandler.
                            if (channelList != null) {
                                listener.onLoad(channelList);
                            } else {
                                listener.onFatalLoadError();
                            }
                        }
                    },
                    new PageLoadErrorHandler<ChannelBaseData>(getActivity(), listener));
            return new DataPagerRequest(request);
        }
    }

    /**
     * The empty body means channel connection errors produce no reaction on this screen.
     */
    @Override
    public void onChannelConnectionError(Throwable error) {
    }

    @Override
    protected void showChannel(ChannelBaseData channel) {
        Bundle args = new Bundle();
        args.putSerializable(Consts.CHANNEL_DATA, channel);
        NavigationFragmentHelper.setContent(getContext(),
                FragmentChannel.class.getName(), args, channel.name);
    }
}
