/*
 * Shows the notAcceptedContacts of a contact-processing result under a section header, lets the
 * user send each one an SMS invite, and offers a share menu item for a general invite. Once the
 * view exists, the permission checker handles READ_CONTACTS, and on success loadContacts asks the
 * contact processor for results. onContactsReceived then creates or refills the list adapter
 * inside the shared adapter group. onStop cancels a pending request and onStart restarts it only
 * when no contacts have arrived yet. Text typed in the field filters the list adapter once it
 * exists.
 */
package com.zenbenex.cbline.fragments.contacts;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.PermissionChecker;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.fragments.FragmentRecycler;
import com.zenbenex.cbline.sharer.Sharer;
import com.zenbenex.cbline.viewhelpers.ContactViewHolder;
import com.zenbenex.cbline.viewhelpers.OnItemClickListener;
import com.negusoft.compountadapter.recyclerview.AdapterGroup;

import java.util.ArrayList;
import java.util.List;

import ru.nortevel.cbline.R;

public class FragmentInviteContacts extends FragmentRecycler {

    /**
     * Request code the checker uses when it asks for READ_CONTACTS; the answer comes back through
     * onRequestPermissionsResult, which hands it to the checker.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 555;

    private PermissionChecker contactsPermissionChecker = new PermissionChecker(
            PERMISSIONS_REQUEST_READ_CONTACTS,
            new String[]{Manifest.permission.READ_CONTACTS});
    private List<ContactsUtils.ContactModel> contacts = new ArrayList<>();
    /**
     * Null until the first successful response, so the watcher and onStart read null as "no
     * contacts shown yet".
     */
    private ContactsAdapter listAdapter;
    /**
     * The section header is added first and the list adapter is appended after the first result,
     * so the header sits above the contact rows.
     */
    private AdapterGroup adapterGroup = new AdapterGroup();
    private SearchView searchView;
    private MenuItem searchMenuItem;

    private DataProvider dataProvider = ApplicationCBLine.getInstance().getDataProvider();
    /**
     * Set in onAttach, which runs before onViewCreated, so it is ready before any load starts.
     */
    private SessionProvider sessionProvider;
    /**
     * Kept so onStop can cancel a pending load. It stays null until READ_CONTACTS is granted and
     * the first load starts, and again once onStop has cancelled it.
     */
    private ProviderRequest contactsRequest;

    private OnItemClickListener<ContactViewHolder.ContactViewModel> onItemClickListener = new OnItemClickListener<ContactViewHolder.ContactViewModel>() {

        @Override
        public void onItemClick(ContactViewHolder.ContactViewModel model) {
            onInviteClick(model);
        }
    };
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Typing before the first result has no effect, since there is no adapter to filter
            // yet.
            if (listAdapter != null) {
                listAdapter.getFilter().filter(charSequence);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_invite_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EditText field = view.findViewById(R.id.field);
        field.addTextChangedListener(watcher);

        SectionAdapter unavailableUsersAdapter = new SectionAdapter(
                R.layout.list_section_header_contacts,
                R.string.unavailable_contacts);

        adapterGroup.addAdapter(unavailableUsersAdapter);

        getRecyclerView().setAdapter(adapterGroup);

        // The list area stays visible with the progress bar on until onContactsReceived or the
        // error handler replaces it.
        setListShown(true);
        setProgressBarVisibility(true);
        contactsPermissionChecker.processPermissions(this, new PermissionChecker.PermissionCheckerListener() {
            @Override
            public void onSuccess() {
                loadContacts();
            }

            @Override
            public void omDenied() {
                setProgressBarVisibility(true);
                setListShown(false);
            }
        });

        // Enables onCreateOptionsMenu, which adds the share item handled in onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    private void loadContacts() {
        ContactProcessor contactProcessor = ApplicationCBLine.getInstance().getContactProcessor();

        // The handle is stored so onStop can cancel it; a retry from the error view calls this
        // method again and replaces the stored handle.
        contactsRequest = contactProcessor.requestContacts(dataProvider, sessionProvider,
                new DataProvider.DataListener<ContactProcessor.ContactProcessingResult>() {
                    @Override
                    public void onResponse(ContactProcessor.ContactProcessingResult data) {
                        onContactsReceived(data);
                    }
                },
                new ToastedErrorHandler(getContext()){
                    @Override
                    public void onFinallyError() {
                        super.onFinallyError();

                        // The error may arrive after the fragment has been detached, so the retry
                        // view is only set while it is attached; clicking it starts a new load.
                        if(isAdded()) {
                            setErrorView(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadContacts();
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Built from the host activity on attach, so loadContacts always has a session provider to
        // pass on.
        sessionProvider = new AppSessionProvider(getActivity());
    }

    private void onContactsReceived(ContactProcessor.ContactProcessingResult result) {
        List<ContactViewHolder.ContactViewModel> notAcceptedContacts = result.notAcceptedContacts;

        // Only the first response creates the adapter and appends it to the group; later responses
        // such as a retry just swap its data, so the group never holds more than one list adapter.
        if (listAdapter == null) {
            listAdapter = new ContactsAdapter(notAcceptedContacts, onItemClickListener, null);
            adapterGroup.addAdapter(listAdapter);
        } else {
            listAdapter.setDataList(notAcceptedContacts);
        }

        setProgressBarVisibility(false);

        // For example, a result with zero not-accepted contacts hides the progress bar and shows
        // the empty view with the list_is_empty text.
        if (notAcceptedContacts.size() > 0) {
            setListShown(true);
        } else {
            setEmptyView();
        }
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
        // The load is cancelled when the fragment stops; onStart starts it again.
        cancelContactsRequest();
    }

    private void cancelContactsRequest() {
        if (contactsRequest != null) {
            // Nulling the field after cancelling lets onStart see that no load is pending and
            // start a new one.
            contactsRequest.cancel();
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
        // Forwarded so the checker can match the request code and call onSuccess or omDenied.
        contactsPermissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.share, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.share) {
            onShareClick();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onShareClick() {
        String shareTitle = getResources().getString(R.string.invite_friends);
        Sharer.shareBroadcast(getActivity(), getShareData(), shareTitle);

    }

    private Sharer.ShareData getShareData() {
        String title = getResources().getString(R.string.app_name);
        String message = getMessageString();

        // Title is the app name, message is the same invite text used for SMS, and the middle
        // argument is left null.
        return new Sharer.ShareData(title, null, message);
    }

    private String getMessageString() {
        return getResources().getString(R.string.invite_message);
    }

    protected void onInviteClick(ContactViewHolder.ContactViewModel model) {
        String number = model.phone;

        // Builds an sms: URI for the contact's phone number and prefills the body through the
        // sms_body extra with the shared invite message.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null));
        smsIntent.putExtra("sms_body", getMessageString());

        startActivity(smsIntent);
    }
}
