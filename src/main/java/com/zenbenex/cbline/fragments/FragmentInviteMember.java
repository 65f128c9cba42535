/*
 * Lets the user search members by keyword and returns the tapped member to the calling activity. A
 * DataPagerAsync loads pages of 10 through MembersLoader into MembersAdapter, driven by list
 * scrolling. A new keyword from FilterKeywordPresenter is stored and the pager cleared, so later
 * loads query with that keyword. With no keyword the loader yields an empty page without a
 * request. A tap finishes the activity with RESULT_OK, the member and its id.
 */
package com.zenbenex.cbline.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.appimpl.DataPagerRequest;
import com.zenbenex.cbline.appimpl.PageLoadErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.MemberData;
import com.zenbenex.cbline.fragments.utils.FilterKeywordPresenter;
import com.zenbenex.cbline.fragments.utils.PagedListFragment;
import com.zenbenex.cbline.viewhelpers.MembersViewHelper;
import com.zenbenex.datapager.DataPageAdapter;
import com.zenbenex.datapager.DataPagerAsync;
import com.zenbenex.datapager.DataPagerBase;
import com.zenbenex.datapager.PageDataProviderAsync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.nortevel.cbline.R;

public class FragmentInviteMember extends PagedListFragment implements FilterKeywordPresenter.KeywordFilterListener {
    private DataProvider dataProvider;
    private SessionProvider sessionProvider;

    /**
     * Current search filter; when it is null or empty, no member request is made.
     */
    private String keyWord;
    private MenuItem searchMenuItem;
    private SearchView searchView;

    private DataPagerAsync<MemberData> pager;

    private MembersAdapter adapter;

    private FilterKeywordPresenter filterPresenter;


    public FragmentInviteMember() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayList<MemberData> data = new ArrayList<>();
        adapter = new MembersAdapter(getActivity(), data);
        // Page size is 10; the pager is also set as the scroll listener below, so scrolling drives
        // further loads.
        pager = new DataPagerAsync<>(adapter, new MembersLoader(), 10, this);

        setListAdapter(adapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setOnScrollListener(pager);
        setHasOptionsMenu(true);

        // Resets the pager on each view creation.
        clearData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        dataProvider = ApplicationCBLine.getInstance().getDataProvider();
        sessionProvider = new AppSessionProvider(getActivity());
        // Created on attach, before the options menu is built, because onCreateOptionsMenu calls
        // into it.
        filterPresenter = new FilterKeywordPresenter(context, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        MemberData member = adapter.getItem(position);

        // A null item leaves the activity running with no result set.
        if (member != null) {
            Intent data = new Intent();
            data.putExtra(Consts.MEMBER_DATA, member);
            data.putExtra(Consts.MEMBER_ID, member.id);
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    public class MembersAdapter extends ArrayAdapter<MemberData> implements DataPageAdapter<MemberData> {

        public MembersAdapter(Context context, List<MemberData> members) {
            super(context, R.layout.list_item_member, members);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MemberData member = getItem(position);
            return MembersViewHelper.getMembersView(R.layout.list_item_member, convertView, parent, member, null, false, false, null, dataProvider);
        }

        @Override
        public void onDataAppended(Collection<MemberData> data) {
            // Notification is paused while the page is added, so the list redraws once: a page of
            // 10 gives one notify instead of 10.
            setNotifyOnChange(false);
            for (MemberData item : data) {
                add(item);
            }
            setNotifyOnChange(true);
            notifyDataSetChanged();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search, menu);
        searchMenuItem = menu.findItem(R.id.searcher);

        // Opens the search field expanded and swaps in the app's search icon when the support
        // library's search button is found.
        searchView = (SearchView)searchMenuItem.getActionView();
        ImageView button = searchView.findViewById(androidx.appcompat.R.id.search_button);
        if (button != null)
            button.setImageResource(R.drawable.ic_action_search);
        searchView.setQueryHint(getString(R.string.enter_user_name));
        searchView.setIconified(false);

        filterPresenter.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The presenter sees every selected item first; its handling does not change the return
        // value.
        filterPresenter.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    public class MembersLoader implements PageDataProviderAsync<MemberData> {

        @Override
        public DataPagerBase.Cancelable load(int pageSize, int itemsLoaded, final Callback<MemberData> callback) {
            DataPagerBase.Cancelable result = null;
            // With no keyword, an empty page is delivered at once and null is returned, as there
            // is no request to cancel.
            if (TextUtils.isEmpty(keyWord)) {
                callback.onLoad(new ArrayList<MemberData>());
            } else {
                // Searches by keyWord only, with the two other filters null. A null response is a
                // fatal error, and request errors reach the callback through PageLoadErrorHandler.
                ProviderRequest request = dataProvider.getMembers(pageSize, itemsLoaded, null, null, keyWord, sessionProvider, new DataProvider.DataListener<List<MemberData>>() {
                    @Override
                    public void onResponse(List<MemberData> response) {
                        if (response != null) {
                            callback.onLoad(response);
                        } else {
                            callback.onFatalLoadError();
                        }
                    }
                }, new PageLoadErrorHandler<MemberData>(getActivity(), callback));
                result = new DataPagerRequest(request);
            }
            return result;
        }
    }

    private void clearData() {
        // pager is null until onViewCreated, while the presenter exists from onAttach, so a
        // keyword may arrive before the pager does.
        if (pager != null) pager.clear();
    }

    @Override
    public void onKeywordFilter(String keyWord) {
        // Stored before clearing so any reload uses the new keyword.
        this.keyWord = keyWord;
        clearData();
    }

    @Override
    protected void onRetryClick() {
        // A retry restarts from an empty pager with the current keyword.
        clearData();
    }
}
