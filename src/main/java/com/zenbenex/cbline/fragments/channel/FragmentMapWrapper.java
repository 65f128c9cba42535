/*
 * Shows FragmentChannelMap inside FragmentTalkWrapper's container.
 */
package com.zenbenex.cbline.fragments.channel;

public class FragmentMapWrapper extends FragmentTalkWrapper {

    @Override
    protected String getContentFragmentName() {
        return FragmentChannelMap.class.getName();
    }
}
