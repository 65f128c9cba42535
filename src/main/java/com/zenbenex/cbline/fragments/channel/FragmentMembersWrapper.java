/*
 * Shows FragmentChannelMemberGroupList inside the container that FragmentTalkWrapper provides.
 */
package com.zenbenex.cbline.fragments.channel;

public class FragmentMembersWrapper extends FragmentTalkWrapper {

    @Override
    protected String getContentFragmentName() {
        return FragmentChannelMemberGroupList.class.getName();
    }
}
