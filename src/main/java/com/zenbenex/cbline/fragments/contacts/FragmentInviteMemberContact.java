/*
 * Picks a contact and returns its id to the calling activity as an OK result, then closes that
 * activity; no per-item view click listener is supplied.
 */
package com.zenbenex.cbline.fragments.contacts;

import android.app.Activity;
import android.content.Intent;

import com.zenbenex.cbline.fragments.Consts;
import com.zenbenex.cbline.viewhelpers.ContactViewHolder;
import com.zenbenex.cbline.viewhelpers.OnItemViewClickListener;

public class FragmentInviteMemberContact extends FragmentContacts {

    @Override
    protected OnItemViewClickListener<ContactViewHolder.ContactViewModel> getItemViewClickListener() {
        return null;
    }

    @Override
    protected void onContactClick(ContactViewHolder.ContactViewModel model) {
        Intent intent = new Intent();
        // The caller reads the chosen id from the MEMBER_ID extra.
        intent.putExtra(Consts.MEMBER_ID, model.id);
        // The result is set before finish so the caller receives it when the activity closes.
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }
}
