/*
 * Lists the channels returned by getChannelsCreated, lets the user remove them, and adds a
 * floating button that calls createChannel. The button hides while the list scrolls down and shows
 * again on scroll up. On every start the list is cleared so the pager reloads it.
 */
package com.zenbenex.cbline.fragments.channels;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.zenbenex.cbline.appimpl.DataPagerRequest;
import com.zenbenex.cbline.appimpl.PageLoadErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.models.ChannelBaseData;
import com.zenbenex.datapager.DataPagerBase;
import com.zenbenex.datapager.PageDataProviderAsync;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import ru.nortevel.cbline.R;

public class FragmentChannelListCreated extends FragmentChannelList {
    private FloatingActionButton fab;
    private int mLastFirstVisibleItem;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The button is inflated into listFragmentView and added after the parent has built its
        // view.
        fab = (FloatingActionButton) inflater.inflate(R.layout.fab, listFragmentView, false);
        listFragmentView.addView(fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createChannel();
            }
        });
        return view;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Calling super keeps the pager receiving scroll events. The first visible position is
        // then compared with its value at the previous state change: going from 3 to 8 hides the
        // button, going from 8 to 2 shows it, and an unchanged position leaves it alone.
        super.onScrollStateChanged(view, scrollState);
        final int currentFirstVisibleItem = view.getFirstVisiblePosition();
        if (currentFirstVisibleItem > mLastFirstVisibleItem) {
            if (fab.isShown()) {
                fab.hide();
            }
            Log.i("a", "scrolling down...");
        } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
            if (!fab.isShown()) {
                fab.show();
            }
            Log.i("a", "scrolling up...");
        }
        mLastFirstVisibleItem = currentFirstVisibleItem;
    }

    @Override
    protected PageDataProviderAsync<ChannelBaseData> createChannelLoader() {
        return new ChannelLoader();
    }

    public class ChannelLoader implements PageDataProviderAsync<ChannelBaseData> {
        @Override
        public DataPagerBase.Cancelable load(int pageSize,
                                             int itemsLoaded,
                                             final Callback<ChannelBaseData> callback) {
            // Each call issues one provider request wrapped in a DataPagerRequest. A null list is
            // reported as a fatal load error, and request failures go to PageLoadErrorHandler,
            // which also holds the pager callback.
            return new DataPagerRequest(getDataProvider().getChannelsCreated(pageSize, itemsLoaded, getSessionProvider(),
                    new DataProvider.DataListener<List<ChannelBaseData>>() {
                        @Override
                        public void onResponse(List<ChannelBaseData> data) {
                            if (data != null) {
                                callback.onLoad(data);
                            } else {
                                callback.onFatalLoadError();
                            }
                        }
                    }, new PageLoadErrorHandler(getActivity(), callback)
            ));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after the parent's onStart and clears without the progress view, so the list
        // reloads on every start even if rows were already present.
        clearData(false);
    }

    @Override
    protected boolean canRemoveChannel() {
        // Gives each row a remove action, guarded by the parent's confirmation dialog.
        return true;
    }

    @Override
    public void onChannelConnectionError(Throwable e) {
    }

    @Override
    public void onFilterChanged() {
    }
}
