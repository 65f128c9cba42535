package com.zenbenex.cbline.activities;

import android.os.Bundle;

import com.zenbenex.cbline.fragments.about.FragmentAboutNavList;

import ru.nortevel.cbline.R;

/**
 * About pages: their titles in the navigation frame; a chosen page opens FragmentAboutContent.
 */
public class ActivityAbout extends ActivityContented {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.about);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null)
            setNavFrame(R.id.navFrame);
    }

    @Override
    public void setNavFrame(int container) {
        setContentFragment(container, FragmentAboutNavList.class.getName(), "about", null);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
