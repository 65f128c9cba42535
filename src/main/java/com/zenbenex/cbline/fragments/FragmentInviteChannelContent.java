/*
 * Lets the user pick a channel and returns its id to the calling activity. The view holds a
 * ViewPager with two tabs: one lists the channels the user created, the other the channel history.
 * Each tab is a ChannelCheckingList that loads pages from the shared DataProvider through its own
 * page loader, given the page size and the number of items already loaded. Tapping a row in either
 * tab finishes the activity with RESULT_OK and the channel id under CHANNEL_ID.
 */
package com.zenbenex.cbline.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.adapters.ViewPagerAdapter;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.appimpl.DataPagerRequest;
import com.zenbenex.cbline.appimpl.PageLoadErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.ChannelBaseData;
import com.zenbenex.cbline.fragments.channels.FragmentChannelListBase;
import com.zenbenex.datapager.DataPagerBase;
import com.zenbenex.datapager.PageDataProviderAsync;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import ru.nortevel.cbline.R;

public class FragmentInviteChannelContent extends Fragment {

    /**
     * Extra key for the chosen channel id, stored as a long.
     */
    public static final String CHANNEL_ID = "channel_id";

    public FragmentInviteChannelContent() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_tabs_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager viewPager = view.findViewById(R.id.viewpager);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        // Reuses an adapter already set on the pager; clearing it first keeps tabs from being
        // added twice when the view is recreated.
        ViewPagerAdapter adapter = (ViewPagerAdapter) viewPager.getAdapter();
        if (adapter == null) adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.clear();

        // Both tabs receive the same arguments bundle from this fragment.
        Bundle data = getArguments();
        adapter.addFragment(new ChannelCreatedList(), getString(R.string.my_channels), data);
        adapter.addFragment(new ChannelHistoryList(), getString(R.string.history), data);

        viewPager.setAdapter(adapter);
        // Binds the tabs to the pager's pages.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Base for both tabs: it gets the providers on attach and turns a row tap into the activity
     * result.
     */
    public static abstract class ChannelCheckingList extends FragmentChannelListBase {
        private DataProvider dataProvider;
        private SessionProvider sessionProvider;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            dataProvider = ApplicationCBLine.getInstance().getDataProvider();
            // Providers are set on attach, before the loaders read them through getDataProvider
            // and getSessionProvider.
            sessionProvider = new AppSessionProvider(getActivity());
        }

        @Override
        public DataProvider getDataProvider() {
            return dataProvider;
        }

        @Override
        public SessionProvider getSessionProvider() {
            return sessionProvider;
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Takes the item at the tapped row position from the base class adapter.
            ChannelBaseData item = getAdapter().getItem(position);
            onItemClick(item);
        }

        private void onItemClick(ChannelBaseData item){
            long channelId = item.id;

            Intent data = new Intent();
            data.putExtra(CHANNEL_ID, channelId);
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    public static class ChannelCreatedList extends ChannelCheckingList {

        @Override
        protected PageDataProviderAsync<ChannelBaseData> createChannelLoader() {
            return new ChannelLoader();
        }

        @Override
        public void onChannelConnectionError(Throwable error) {

        }

        public class ChannelLoader implements PageDataProviderAsync<ChannelBaseData> {

            @Override
            public DataPagerBase.Cancelable load(int pageSize, int itemsLoaded, final Callback<ChannelBaseData> callback) {
                // Passes the page size and the number of items already loaded, for example 20 and
                // 40 for the third page of 20. A null response is treated as a fatal load error,
                // and request errors reach the same callback through PageLoadErrorHandler.
                ProviderRequest request = getDataProvider().getChannelsCreated(pageSize, itemsLoaded, getSessionProvider(),
                        new DataProvider.DataListener<List<ChannelBaseData>>() {
                            @Override
                            public void onResponse(List<ChannelBaseData> response) {
                                if (response != null) {
                                    callback.onLoad(response);
                                } else {
                                    callback.onFatalLoadError();
                                }
                            }
                        }, new PageLoadErrorHandler<ChannelBaseData>(getActivity(), callback));
                // Wrapped so the pager can cancel the pending request.
                return new DataPagerRequest(request);
            }
        }
    }

    public static class ChannelHistoryList extends ChannelCheckingList {

        @Override
        protected PageDataProviderAsync<ChannelBaseData> createChannelLoader() {
            return new ChannelLoader();
        }

        @Override
        public void onChannelConnectionError(Throwable error) {

        }

        public class ChannelLoader implements PageDataProviderAsync<ChannelBaseData> {

            @Override
            public DataPagerBase.Cancelable load(int pageSize, int itemsLoaded, final Callback<ChannelBaseData> callback) {

                // Same flow as the created-channels loader, but using the channel history request.
                ProviderRequest request = getDataProvider().getChannelsHistory(pageSize, itemsLoaded, getSessionProvider(),
                        new DataProvider.DataListener<List<ChannelBaseData>>() {
                            @Override
                            public void onResponse(List<ChannelBaseData> response) {
                                if (response != null) {
                                    callback.onLoad(response);
                                } else {
                                    callback.onFatalLoadError();
                                }
                            }
                        }, new PageLoadErrorHandler<ChannelBaseData>(getActivity(), callback));
                return new DataPagerRequest(request);
            }
        }
    }
}
