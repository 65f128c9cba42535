/*
 * Shows members found by a keyword search as a list that grows page by page as the user scrolls.
 * onKeywordFilter stores the keyword, shows the progress state and clears the pager. Pages are
 * requested through MembersLoader, which passes the page size and the count already loaded to the
 * data provider, and each page is added to the list through MembersAdapter.onDataAppended. Tapping
 * a row opens that member's profile in the host activity's content frame or as a dialog. onAttach
 * sets the data provider, session provider and filter presenter, which the loader and the row
 * views read after onViewCreated.
 */
package com.zenbenex.cbline.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.ContentChangeListener;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.appimpl.DataPagerRequest;
import com.zenbenex.cbline.appimpl.PageLoadErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.MemberData;
import com.zenbenex.cbline.domain.models.NameIdData;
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

public class FragmentMemberListSearchResult extends PagedListFragment implements FilterKeywordPresenter.KeywordFilterListener {

    /**
     * Backs the list and also receives each loaded page from the pager.
     */
    private MembersAdapter adapter;
    private NameIdData filterArea;
    private DataProvider dataProvider;
    private SessionProvider sessionProvider;
    /**
     * Built in onViewCreated with a page size of 10, and also registered as the list's scroll
     * listener.
     */
    private DataPagerAsync<MemberData> pager;
    private FilterKeywordPresenter filterPresenter;
    /**
     * Search text read by MembersLoader for every page request; null or empty means no request is
     * sent.
     */
    private String keyWord;
    
    public FragmentMemberListSearchResult() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list starts empty and gets rows only through onDataAppended.
        final ArrayList<MemberData> data = new ArrayList<>();
        adapter = new MembersAdapter(getActivity(), data);
        // Built here rather than in onAttach because it needs the adapter, which needs the
        // activity's view context. MembersLoader reads dataProvider and sessionProvider, which
        // onAttach has already set.
        pager = new DataPagerAsync<MemberData>(adapter, new MembersLoader(), 10, this);
        setListAdapter(adapter);
        //register listener which sign PagerAsync of the last visible item
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setOnScrollListener(pager);

        setHasOptionsMenu(true);
        // The pager exists by now, so this call reaches pager.clear().
        clearData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set here because onAttach runs before onViewCreated, where the loader and the adapter
        // start using these.
        dataProvider = ApplicationCBLine.getInstance().getDataProvider();
        sessionProvider = new AppSessionProvider(getActivity());
        filterPresenter = new FilterKeywordPresenter(context, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        MemberData member = adapter.getItem(position);
        showProfile(member);
    }

    /**
     * Does nothing if the host activity does not implement ContentChangeListener. With a content
     * frame, the wide profile fragment is shown there under the "member" title. Otherwise the
     * profile opens as a dialog in the child fragment manager under the tag "dlg1".
     */
    public void showProfile(MemberData member) {
        Bundle args = FragmentUserProfile.buildArgs(null, member);
        FragmentActivity activity = getActivity();
        if(activity instanceof ContentChangeListener){
            ContentChangeListener contentChangeListener = (ContentChangeListener) activity;
            if(contentChangeListener.hasContentFrame()){
                contentChangeListener.showNewContent(getString(R.string.member),
                    FragmentUserProfileWide.class.getName(), args);
            }else{
                FragmentUserProfile dialog = new FragmentUserProfile();
                dialog.setArguments(args);
                dialog.show(this.getChildFragmentManager(), "dlg1");
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        filterPresenter.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The presenter sees every selected item first, and the return value of super decides
        // whether the event counts as handled.
        filterPresenter.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills a spinner action view with the given string array. If the item's action view is not a
     * Spinner, including when there is none, nothing is changed.
     */
    protected void setupSpinner(MenuItem menuItem, int arrayId) {
        View menuView = menuItem.getActionView();
        if(menuView instanceof Spinner){
            Spinner spinner = (Spinner) menuView;
            ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(getActivity(),
                R.layout.ab_simple_spinner_item, getResources().getStringArray(arrayId));
            spinnerAdapter.setDropDownViewResource(R.layout.ab_simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerAdapter);
        }
    }

    public class MembersAdapter extends ArrayAdapter<MemberData> implements DataPageAdapter<MemberData>{

        public MembersAdapter(Context context, List<MemberData> users) {
            super(context, R.layout.list_item_member, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            MemberData user = getItem(position);
            return MembersViewHelper.getMembersView(R.layout.list_item_member, convertView, parent,
                user, null, false, false, null, dataProvider);
        }

        /**
         * Change notifications are switched off while the page is added, so the list redraws once
         * through the final notifyDataSetChanged and not once for each item. An empty page still
         * causes one notify.
         */
        @Override
        public void onDataAppended(Collection<MemberData> data) {
            setNotifyOnChange(false);
            for(MemberData item : data){
                add(item);
            }
            setNotifyOnChange(true);
            notifyDataSetChanged();
        }
    }

    public class MembersLoader implements PageDataProviderAsync<MemberData> {

        /**
         * The pager's counters go straight to the provider: with 20 members loaded and a page size
         * of 10, getMembers is called with (10, 20, ...) and the current keyword.
         */
        @Override
        public DataPagerBase.Cancelable load(int pageSize, int itemsLoaded, final Callback<MemberData> callback) {
            // nothing to search for without a keyword
            if(TextUtils.isEmpty(keyWord)){
                callback.onLoad(new ArrayList<MemberData>());
                // No request was sent, so there is nothing to cancel and null is returned.
                return null;
            }

            // A null response is reported as a fatal load error, while an empty list goes to
            // onLoad as a normal empty page. Request failures go through PageLoadErrorHandler
            // along with the same callback.
            final ProviderRequest request = dataProvider.getMembers(pageSize, itemsLoaded, null, null, keyWord,
                sessionProvider, new DataProvider.DataListener<List<MemberData>>() {
                        @Override public void onResponse(List<MemberData> response) {
                            if(response != null){
                                callback.onLoad(response);
                            }else{
                                callback.onFatalLoadError();
                            }
                        }
                    }, new PageLoadErrorHandler(getActivity(), callback));
            //use wrapper to interrupt Original ProviderRequest
            return new DataPagerRequest(request);
        }

    }

    /**
     * Checks for null because the pager exists only after onViewCreated.
     */
    private void clearData() {
        if(pager != null){
            pager.clear();
        }
    }

    /**
     * The keyword must be stored before clearData, so requests made after the reset use the new
     * search text. The list is hidden and the progress state is shown while results are pending.
     */
    @Override public void onKeywordFilter(String filter) {
        keyWord = filter;
        setEmptyText(null);
        setListShown(false);
        clearData();
    }

    View.OnClickListener removeListener = new View.OnClickListener() {
        @Override public void onClick(View v) {

        }
    };

    /**
     * Retry only resets the pager and does not call super.
     */
    @Override
    protected void onRetryClick() {
        clearData();
    }
}
