/*
 * Splits the device's contacts into those the server reports as available and the rest, and caches
 * that split as JSON in SharedPreferences. requestContacts works on an AsyncTask thread. It first
 * posts any cached result to the listener on the main thread. Then, if READ_CONTACTS is granted,
 * it reads the contacts, sorts them by name and sends their phones to dataProvider.getContacts,
 * each tagged with its list position. processContactsResult matches the response back by that
 * position, builds both lists on another background thread, saves them and posts them to the main
 * thread. A listener can therefore be called twice, cached then fresh; cancel() only stops
 * delivery, not the reading or the network call.
 */
package com.zenbenex.cbline.fragments.contacts;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ErrorHandler;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.ContactRequestData;
import com.zenbenex.cbline.domain.models.ContactResultData;
import com.zenbenex.cbline.viewhelpers.ContactViewHolder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ContactProcessor {

    /**
     * Used both as the SharedPreferences file name and as the key of the cached JSON inside it.
     */
    public static final String CONTACTS = "contacts";
    private Context context;
    /**
     * Tied to the main looper, so both the cached and the fresh listener results arrive on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private static Gson gson = new Gson();

    public ContactProcessor(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    private ContactProcessingResult loadContactsProcessingResult(){
        // Gives null when nothing has been saved yet or the saved string is empty.
        String json = getPrefs().getString(CONTACTS, null);
        if(!TextUtils.isEmpty(json)){
            return gson.fromJson(json, ContactProcessingResult.class);
        }

        return null;
    }

    private void saveContactsProcessingResult(ContactProcessingResult contacts){
        String json = gson.toJson(contacts);
        // apply() writes the prefs in the background and does not report failure.
        getPrefs().edit().putString(CONTACTS, json).apply();
    }

    private SharedPreferences getPrefs(){
        return context.getSharedPreferences(CONTACTS, Context.MODE_PRIVATE);
    }

    public ProviderRequest requestContacts(final DataProvider dataProvider,
                                           final SessionProvider sessionProvider,
                                           final DataProvider.DataListener<ContactProcessingResult> listener,
                                           final ErrorHandler errorHandler){
        // Returned at once, before any work runs; its flag is checked on the main thread just
        // before each delivery to the listener.
        final ContactProviderRequest contactProviderRequest = new ContactProviderRequest();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ContactProcessingResult result = loadContactsProcessingResult();
                if(result != null){
                    // The cached result is posted first, so the listener can show old data while
                    // the fresh contact check runs.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(!contactProviderRequest.isCancelled()){
                                listener.onResponse(result);
                            }
                        }
                    });
                    result.acceptedContacts.size();
                    result.notAcceptedContacts.size();
                }

                // read contacts and do network operation
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Read on the AsyncTask thread, after the cached result has been posted.
                    final List<ContactsUtils.ContactModel> contactModels = ContactsUtils.getContacts(getContext());
                    processContacts(contactModels, dataProvider, sessionProvider, new DataProvider.DataListener<ContactProcessingResult>() {
                        @Override
                        public void onResponse(ContactProcessingResult result) {
                            if(!contactProviderRequest.isCancelled() ){
                                listener.onResponse(result);
                            }
                        }
                    }, errorHandler);
                } else {
                    // Without the permission, only a cached result (if any) reaches the listener;
                    // this error call runs on the background thread, not the main one.
                    errorHandler.onUnknownError("has no permission");
                }
            }
        });

        return contactProviderRequest;
    }

    private void processContacts(final List<ContactsUtils.ContactModel> contacts,
                                 final DataProvider dataProvider,
                                 final SessionProvider sessionProvider,
                                 final DataProvider.DataListener<ContactProcessingResult> listener,
                                 final ErrorHandler errorHandler
    ){

        // sort
        Collections.sort(contacts, new Comparator<ContactsUtils.ContactModel>() {
            @Override
            public int compare(ContactsUtils.ContactModel o1, ContactsUtils.ContactModel o2) {
                return o1.name.compareTo(o2.name);
            }
        });

        List<ContactRequestData> phones = new ArrayList<>();
        // A LinkedHashMap keeps the sorted order, so the contacts left over after matching stay
        // sorted by name.
        final HashMap<Integer, ContactsUtils.ContactModel> contactsMap = new LinkedHashMap<>();
        // The position after sorting becomes both the contact_id sent to the server and the map
        // key; e.g. the third contact goes out as 2 and is stored under 2.
        for (int i = 0; i < contacts.size(); i++) {
            ContactsUtils.ContactModel contactModel = contacts.get(i);
            phones.add(mapContactRequestItem(contactModel, i));
            contactsMap.put(i, contactModel);
        }

        // The response is handed to processContactsResult; failures go to errorHandler and never
        // reach the listener.
        dataProvider.getContacts(phones, sessionProvider, new DataProvider.DataListener<List<ContactResultData>>() {
            @Override
            public void onResponse(final List<ContactResultData> response) {
                processContactsResult(response, contactsMap, listener);
            }
        }, errorHandler);
    }

    private void processContactsResult(final List<ContactResultData> response,
                                       final HashMap<Integer, ContactsUtils.ContactModel> contacts,
                                       final DataProvider.DataListener<ContactProcessingResult> listener){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<ContactViewHolder.ContactViewModel> acceptedContacts = new ArrayList<>();
                for (ContactResultData contactResult : response) {
                    if(contactResult.available){
                        // Removing each available match leaves only unmatched contacts in the map.
                        // With 5 contacts sent and ids 0 and 3 returned available, contacts 1, 2
                        // and 4 become not accepted, including any the server listed as
                        // unavailable.
                        ContactsUtils.ContactModel source = contacts.remove(contactResult.contact_id);
                        acceptedContacts.add(mapContactItem(source, contactResult));
                    }
                }

                // map remaining - not accepted
                List<ContactViewHolder.ContactViewModel> notAcceptedContacts = new ArrayList<>();
                for (ContactsUtils.ContactModel contactModel : contacts.values()) {
                    notAcceptedContacts.add(mapContactItem(contactModel));
                }

                // set result
                final ContactProcessingResult result = new ContactProcessingResult();
                result.acceptedContacts = acceptedContacts;
                result.notAcceptedContacts = notAcceptedContacts;

                // save processing result
                saveContactsProcessingResult(result);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // send processing result
                        listener.onResponse(result);
                    }
                });

            }
        });

    }

    /**
     * Accepted row: name and phone come from the device contact, while image, description, id,
     * last activity and availability come from the server record.
     */
    private ContactViewHolder.ContactViewModel mapContactItem(ContactsUtils.ContactModel model, ContactResultData response) {
        ContactViewHolder.ContactViewModel contact = new ContactViewHolder.ContactViewModel();
        contact.img = response.img;
        contact.name = model.name;
        contact.description = response.name;
        contact.phone = model.phone;

        contact.lastActivity = response.last_activity;
        contact.id = response.id;
        contact.available = response.available;
        return contact;
    }

    /**
     * Only the phone and the position tag are sent; the position is what processContactsResult
     * uses to find the device contact again.
     */
    private ContactRequestData mapContactRequestItem(ContactsUtils.ContactModel model, int position) {
        ContactRequestData contact = new ContactRequestData();
        contact.contact_id = position;
        contact.phone = model.phone;
        return contact;
    }

    /**
     * Not-accepted row: built from the device contact alone, with the phone as its description and
     * no server id or activity.
     */
    private ContactViewHolder.ContactViewModel mapContactItem(ContactsUtils.ContactModel model) {
        ContactViewHolder.ContactViewModel contact = new ContactViewHolder.ContactViewModel();
        contact.img = model.photoURI;
        contact.name = model.name;
        contact.description = model.phone;
        contact.phone = model.phone;
        return contact;
    }

    /**
     * Serialized by Gson as the cached JSON, so renaming these fields changes the stored format
     * and stops older cached strings from filling them.
     */
    public static class ContactProcessingResult{
        public List<ContactViewHolder.ContactViewModel> acceptedContacts;
        public List<ContactViewHolder.ContactViewModel> notAcceptedContacts;
    }

    public static class ContactProviderRequest implements ProviderRequest{
        /**
         * Read inside the main-thread posts just before each delivery.
         */
        private boolean isCancelled;

        @Override
        public void cancel() {
            isCancelled = true;
        }

        public boolean isCancelled() {
            return isCancelled;
        }
    }
}
