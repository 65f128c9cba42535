/*
 * Shows the device contacts that ContactProcessor accepts, below an invite header, in a
 * RecyclerView fed by one AdapterGroup. When the view is created, the header is added and a
 * permission check starts. Once READ_CONTACTS is granted, a ContactProcessor request loads the
 * contacts. The first result creates the contacts adapter and later results update it. The running
 * request is cancelled in onStop and started again in onStart while no contacts have arrived. A
 * refusal or a load error shows a retry view that starts the flow over.
 */
package com.zenbenex.cbline.fragments.contacts;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.negusoft.compountadapter.recyclerview.AdapterGroup;
import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.PermissionChecker;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.fragments.FragmentRecycler;
import com.zenbenex.cbline.viewhelpers.ContactViewHolder;
import com.zenbenex.cbline.viewhelpers.OnItemClickListener;
import com.zenbenex.cbline.viewhelpers.OnItemViewClickListener;

import java.util.List;

import ru.nortevel.cbline.R;

/**
 * Lists the device contacts that are members of the service (the accepted contacts of
 * ContactProcessor). A header row above them opens FragmentInviteContacts to invite the others by
 * SMS. Subclasses decide what a tap on a contact and on its options button does.
 */
public abstract class FragmentContacts extends FragmentRecycler {

    /**
     * Every permission result is forwarded to the checker, so other requests here need another
     * code.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 556;

    /**
     * Checks and asks only for READ_CONTACTS, under the request code above.
     */
    private PermissionChecker contactsPermissionChecker = new PermissionChecker(
            PERMISSIONS_REQUEST_READ_CONTACTS,
            new String[]{Manifest.permission.READ_CONTACTS});

    /**
     * The invite header comes first; the contacts adapter joins below it on the first result.
     */
    private AdapterGroup adapterGroup = new AdapterGroup();
    /**
     * Null until the first result. onStart and the error handler use a null value to tell that no
     * contacts are shown yet.
     */
    private ContactsAdapter listAdapter;

    /**
     * Read from the application when the fragment is constructed, not on attach.
     */
    private DataProvider dataProvider = ApplicationCBLine.getInstance().getDataProvider();
    /**
     * Set in onAttach, before onViewCreated can start a load.
     */
    private SessionProvider sessionProvider;
    /**
     * Handle of the running load, or null when none is running; cancelContactsRequest clears it.
     */
    private ProviderRequest contactsRequest;

    /**
     * Passes item taps on to the subclass's onContactClick.
     */
    private OnItemClickListener<ContactViewHolder.ContactViewModel> onItemClickListener = new OnItemClickListener<ContactViewHolder.ContactViewModel>() {

        @Override
        public void onItemClick(ContactViewHolder.ContactViewModel model) {
            onContactClick(model);
        }
    };

    /**
     * Listener for a contact's options button; null hides the button.
     */
    protected abstract OnItemViewClickListener<ContactViewHolder.ContactViewModel> getItemViewClickListener();

    protected abstract void onContactClick(ContactViewHolder.ContactViewModel model);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        sessionProvider = new AppSessionProvider(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        HeaderAdapter inviteAdapter = new HeaderAdapter(R.layout.list_section_header_contacts,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onInviteFriendsClick();
                    }
                }) {
            @Override
            public void onBindViewHolder(HeaderViewHolder headerViewHolder, int position) {
                super.onBindViewHolder(headerViewHolder, position);
                // The header layout must contain a TextView with id R.id.title; without one this
                // line throws NullPointerException.
                TextView title = headerViewHolder.itemView.findViewById(R.id.title);
                title.setText(R.string.invite_friends);
            }
        };
        adapterGroup.addAdapter(inviteAdapter);

        // The group becomes the adapter before any contacts arrive, so at first only the header
        // shows.
        getRecyclerView().setAdapter(adapterGroup);

        // Each new view starts its own permission check and load.
        requestContacts();
    }

    /**
     * Loading starts once READ_CONTACTS is granted. A refusal shows the retry text, which asks
     * again.
     */
    private void requestContacts() {
        // The list stays hidden until a result, a refusal or an error makes it shown.
        setListShown(false);
        contactsPermissionChecker.processPermissions(this, new PermissionChecker.PermissionCheckerListener() {
            @Override
            public void onSuccess() {
                loadContacts();
            }

            @Override
            public void omDenied() {
                // The refusal may come after the fragment was removed, so views are touched only
                // while it is added.
                if (isAdded()) {
                    setListShown(true);
                    setErrorView(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestContacts();
                        }
                    });
                }
            }
        });
    }

    private void loadContacts() {
        // Any load already running is cancelled first, so only one request at a time delivers
        // results.
        cancelContactsRequest();
        ContactProcessor contactProcessor = ApplicationCBLine.getInstance().getContactProcessor();

        contactsRequest = contactProcessor.requestContacts(dataProvider, sessionProvider,
                new DataProvider.DataListener<ContactProcessor.ContactProcessingResult>() {
                    @Override
                    public void onResponse(ContactProcessor.ContactProcessingResult data) {
                        // Results that arrive after the fragment is detached are dropped.
                        if (isAdded()) {
                            onContactsReceived(data);
                        }
                    }
                },
                new ToastedErrorHandler(getContext()) {
                    @Override
                    public void onFinallyError() {
                        super.onFinallyError();

                        // A cached result may already be shown; the retry text is shown only
                        // when nothing is.
                        if (isAdded() && listAdapter == null) {
                            setListShown(true);
                            setErrorView(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Hides the list again before the retry, the same state
                                    // requestContacts starts from.
                                    setListShown(false);
                                    loadContacts();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Called up to twice per load: with the cached result, then with the fresh one.
     */
    private void onContactsReceived(ContactProcessor.ContactProcessingResult result) {
        List<ContactViewHolder.ContactViewModel> contacts = result.acceptedContacts;

        // On the first result the contacts adapter joins the group below the header; later results
        // only replace its data.
        if (listAdapter == null) {
            listAdapter = new ContactsAdapter(contacts, onItemClickListener, getItemViewClickListener());
            adapterGroup.addAdapter(listAdapter);
        } else {
            listAdapter.setDataList(contacts);
        }

        setListShown(true);
        // The invite header stays above the empty text.
        if (contacts.size() == 0) {
            setEmptyView();
        }
    }

    protected void onInviteFriendsClick() {
        ActivitySubEvented.startSubActivity(getActivity(), FragmentInviteContacts.class.getName(),
                "invite_contacts", null, R.string.invite_friends, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load that onStop cancelled before any contacts came starts again.
        if (contactsRequest == null && listAdapter == null && contactsPermissionChecker.hasPermissions(getContext())) {
            loadContacts();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling here keeps responses from reaching a stopped fragment; onStart starts again
        // only if nothing was shown.
        cancelContactsRequest();
    }

    private void cancelContactsRequest() {
        if (contactsRequest != null) {
            contactsRequest.cancel();
            // Cleared after cancelling so onStart sees that no request is running.
            contactsRequest = null;
        }
    }

    @Override
    protected CharSequence getEmptyText() {
        return getString(R.string.list_is_empty);
    }

    @Override
    protected CharSequence getErrorText() {
        return getString(R.string.retry);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so that the check started in requestContacts receives its answer.
        contactsPermissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
