package com.zenbenex.cbline.activities;

import android.os.Bundle;

import com.zenbenex.cbline.fragments.FragmentSearchNav;
import com.zenbenex.cbline.fragments.NavigationFragment;

import ru.nortevel.cbline.R;

/**
 * Search for channels and members: FragmentSearchNav in the navigation frame.
 */
public class ActivitySearch extends ActivityContented {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.search);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null)
            setNavFrame(R.id.navFrame);
    }

    @Override
    public void setNavFrame(int container) {
        setContentFragment(container, NavigationFragment.class.getName(), "navigation",
                NavigationFragment.createBundle(FragmentSearchNav.class.getName(), null));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
