/*
 * Shows the public channel list filtered by one language, and asks for pages only after a language
 * has been chosen. The language can come from two places: FilterLanguagePresenter through
 * onLanguageFilter, or the FilterHelper listener created in onStart. Either one stores it in
 * filterLanguage and calls clearData(true), and ChannelLoader reads that field on every page
 * request. The presenter is built in onAttach and follows onStart/onStop, while a new FilterHelper
 * is made in each onStart and unregistered in onStop, so onStop needs onStart to have run.
 * Activating a channel arms a flag that makes the next onStart run FeedbackProcessor.checkIt once.
 */
package com.zenbenex.cbline.fragments.channels;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zenbenex.cbline.account.FeedbackProcessor;
import com.zenbenex.cbline.appimpl.DataPagerRequest;
import com.zenbenex.cbline.appimpl.PageLoadErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.models.AreaData;
import com.zenbenex.cbline.domain.models.ChannelBaseData;
import com.zenbenex.cbline.domain.models.NameIdData;
import com.zenbenex.cbline.fragments.utils.FilterHelper;
import com.zenbenex.cbline.fragments.utils.FilterLanguagePresenter;
import com.zenbenex.datapager.DataPagerBase;
import com.zenbenex.datapager.PageDataProviderAsync;

import java.util.List;

import ru.nortevel.cbline.R;

public class FragmentChannelListMain extends FragmentChannelList implements FilterLanguagePresenter.LanguageFilterListener{

    /**
     * Set in activateChannel and read then cleared in onStart, so coming back after opening a
     * channel runs the feedback check once, not on every later start.
     */
    private boolean canShowRateDialog = false;
    /**
     * Null until a language is picked; while it is null, ChannelLoader returns no rows.
     */
    protected NameIdData filterLanguage;
    private FilterHelper filterHelper;

    private FilterLanguagePresenter filterPresenter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Built here because it needs the Context, so it exists before onStart, the menu methods
        // or onStop use it.
        filterPresenter = new FilterLanguagePresenter(context, getDataProvider(), this);
    }

    @Override
    protected PageDataProviderAsync<ChannelBaseData> createChannelLoader() {
        return new ChannelLoader();
    }

    @Override
    public void onStop() {
        super.onStop();
        filterPresenter.onStop();
        // Unregisters the helper made by the matching onStart, since each onStart builds a new
        // one.
        filterHelper.unregister();
    }

    @Override
    public void onStart() {
        super.onStart();
        filterPresenter.onStart();
        filterHelper = new FilterHelper(getContext(), new FilterHelper.EventsListener() {
            @Override
            public void onFilterLanguage(NameIdData value) {
                filterLanguage = value;
                clearData(true);
            }

            @Override
            public void onFilterDistance(AreaData value) {

            }

            @Override
            public void onFilterKeyWord(String value) {
            }
        });

        if(canShowRateDialog){
            FeedbackProcessor.checkIt(getActivity());
        }
        canShowRateDialog = false;
    }

    @Override
    protected void activateChannel(ChannelBaseData channel) {
        super.activateChannel(channel);
        canShowRateDialog = true;
    }

    @Override
    public void onFilterChanged() {
    }

    @Override
    public void onLanguageFilter(NameIdData value) {
        filterLanguage = value;
        // The value is kept even when the fragment is not added, so the next load uses it; only
        // the clear is skipped.
        if (isAdded()) {
            clearData(true);
        }
    }

    private boolean setLanguageFilter(NameIdData newValue){
        // True only for a non-null value that differs from the current one: picking the same
        // language again gives false, and null gives false but still clears the stored filter.
        boolean result = newValue != null && !newValue.equals(filterLanguage);
        filterLanguage = newValue;
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = super.onOptionsItemSelected(item);
        // Short-circuits, so the presenter sees the item only when the base class did not handle
        // it.
        result = result || filterPresenter.onOptionsItemSelected(item);
        return  result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflated before the presenter is called, so the channel_list items are already in the
        // menu it receives.
        inflater.inflate(R.menu.channel_list, menu);
        filterPresenter.onCreateOptionsMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public class ChannelLoader implements PageDataProviderAsync<ChannelBaseData> {

        @Override
        public DataPagerBase.Cancelable load(int pageSize, int itemsLoaded, final Callback<ChannelBaseData> callback) {
            // With no language, no request is sent and the callback is never called; the pager
            // gets a Cancelable that does nothing.
            if (filterLanguage == null) {
                return new DataPagerBase.Cancelable() {
                    @Override
                    public void cancel() {
                    }
                };
            }

            // filterLanguage is non-null past the check above, so this is always the id as text,
            // e.g. id 7 gives "7".
            String languageId = filterLanguage != null ? "" + filterLanguage.id : null;
            ProviderRequest request = getDataProvider().getChannelsPublic(pageSize, itemsLoaded,
                    "", languageId, null,
                    getSessionProvider(), new DataProvider.DataListener<List<ChannelBaseData>>() {
                @Override
                public void onResponse(List<ChannelBaseData> result) {
                    // A null list counts as a fatal load error, while failed requests reach the
                    // callback through PageLoadErrorHandler.
                    if (result != null) {
                        callback.onLoad(result);
                    } else {
                        callback.onFatalLoadError();
                    }
                }
            }, new PageLoadErrorHandler<ChannelBaseData>(FragmentChannelListMain.this.getActivity(), callback)
            );
            // Wraps the provider request so the pager's Cancelable can reach the network call.
            return new DataPagerRequest(request);
        }
    }

    @Override
    public void onChannelConnectionError(Throwable err) {
    }
}
