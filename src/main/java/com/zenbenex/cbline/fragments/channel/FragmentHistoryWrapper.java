/*
 * Shows FragmentHistory inside the container that FragmentTalkWrapper provides.
 */
package com.zenbenex.cbline.fragments.channel;

public class FragmentHistoryWrapper extends FragmentTalkWrapper {

    @Override
    protected String getContentFragmentName() {
        return FragmentHistory.class.getName();
    }
}
