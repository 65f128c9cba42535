/*
 * Hosts the search screen: a tab bar over a ViewPager with a channel results tab and a member
 * results tab, plus a search action view in the options menu. Both tabs receive this fragment's
 * arguments.
 */
package com.zenbenex.cbline.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenbenex.cbline.adapters.ViewPagerAdapter;
import com.google.android.material.tabs.TabLayout;

import ru.nortevel.cbline.R;

public class FragmentSearchNav extends Fragment {

    private SearchView searchView;
    private MenuItem searchMenuItem;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_tabs_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager tabViewPager = view.findViewById(R.id.viewpager);
        TabLayout tabLayout = view.findViewById(R.id.tabs);


        // An adapter already on the pager is reused and emptied first, so the two tabs are never
        // added twice.
        ViewPagerAdapter adapter = (ViewPagerAdapter) tabViewPager.getAdapter();
        if(adapter == null){
            adapter = new ViewPagerAdapter(getChildFragmentManager());
        }
        adapter.clear();

        // Both tabs receive the same arguments Bundle.
        Bundle args = getArguments();
        adapter.addFragment(new FragmentChannelListSearchResult(), getString(R.string.channels), args);
        adapter.addFragment(new FragmentMemberListSearchResult(), getString(R.string.members), args);
        tabViewPager.setAdapter(adapter);
        // Comes after setAdapter so the tabs are built from the adapter's titles.
        tabLayout.setupWithViewPager(tabViewPager);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search, menu);
        // The cast requires the menu item's action view to be the appcompat SearchView.
        searchMenuItem = menu.findItem(R.id.searcher);
        //Setting up search view
        searchView = (SearchView) searchMenuItem.getActionView();
        //replace the search button icon
        final ImageView searchButton = searchView.findViewById(androidx.appcompat.R.id.search_button);
        // The icon is looked up by appcompat's own view id; if it is not found, the default icon
        // stays.
        if (searchButton != null)
            searchButton.setImageResource(R.drawable.ic_action_search);

    }
}
