package com.zenbenex.cbline.adapters;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of fragments with titles for a TabLayout. Callers clear the adapter, add the pages again
 * and set it on the ViewPager again, which destroys the old pages before it creates the new ones.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    /**
     * Set by clear: the pages and saved states the base class keeps by position belong to the old
     * fragments and are dropped before the first new page is created.
     */
    private boolean cleared;

    public ViewPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * A null args keeps the fragment's own arguments.
     */
    public void addFragment(Fragment fragment, String title, Bundle args) {
        if (args != null) {
            fragment.setArguments(args);
        }
        fragments.add(fragment);
        titles.add(title);
    }

    public void clear() {
        fragments.clear();
        titles.clear();
        cleared = true;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * Every page is rebuilt on notifyDataSetChanged, since the fragment at a position may change.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (cleared) {
            cleared = false;
            // An empty state empties the base class's fragment and saved-state lists.
            restoreState(new Bundle(), getClass().getClassLoader());
        }
        return super.instantiateItem(container, position);
    }
}
