/*
 * Walks up the parent chain recursively and returns the topmost fragment, or the given fragment
 * itself when it has no parent.
 */
package com.zenbenex.cbline.fragments.utils;

import androidx.fragment.app.Fragment;

public class FragmentUtils {

    public static Fragment getRootParent(Fragment fragment) {
        Fragment parentFragment = fragment.getParentFragment();
        if (parentFragment == null) {
            return fragment;
        }
        return getRootParent(parentFragment);
    }

}
