/*
 * Shows the same profile card as its parent class, but inflates the landscape card layout.
 */
package com.zenbenex.cbline.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.nortevel.cbline.R;

public class FragmentUserProfileWide extends FragmentUserProfile {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_user_profile_land, container, false);
    }
}
