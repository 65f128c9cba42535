/*
 * Declares the app's data operations as callback-style calls. Each call returns a ProviderRequest
 * that the caller keeps so it can cancel the call. The typed result goes to a DataListener, and
 * failures go to an ErrorHandler whose callbacks separate failures by kind. Almost every call also
 * takes a SessionProvider for the signed-in user; getServiceMessage, getLanguageFilters,
 * remindPassword, getUserpics and getAbout take none. The nested types carry request data into the
 * calls and define the listener shapes and the YES or NO answer used by checkEvent.
 */
package com.zenbenex.cbline.domain;

import android.graphics.Bitmap;

import com.zenbenex.cbline.domain.models.ChannelBaseData;
import com.zenbenex.cbline.domain.models.ChannelData;
import com.zenbenex.cbline.domain.models.ChannelEntryData;
import com.zenbenex.cbline.domain.models.ContactRequestData;
import com.zenbenex.cbline.domain.models.ContactResultData;
import com.zenbenex.cbline.domain.models.ContentData;
import com.zenbenex.cbline.domain.models.CreateChannelData;
import com.zenbenex.cbline.domain.models.EventData;
import com.zenbenex.cbline.domain.models.EventMemberData;
import com.zenbenex.cbline.domain.models.EventResultData;
import com.zenbenex.cbline.domain.models.ImageData;
import com.zenbenex.cbline.domain.models.MemberData;
import com.zenbenex.cbline.domain.models.MemberProfile;
import com.zenbenex.cbline.domain.models.NameIdData;
import com.zenbenex.cbline.domain.models.ProfileFieldData;
import com.zenbenex.cbline.domain.models.ProfileInfoData;
import com.zenbenex.cbline.domain.models.ServiceMessageData;

import java.util.Collection;
import java.util.List;

public interface DataProvider {

    /**
     * Takes the app version, the system and the system version as plain strings. It needs no
     * session, so it can run before any sign-in.
     */
    ProviderRequest getServiceMessage(String appVersion, String os, String osVersion, DataListener<ServiceMessageData> listener,
                                      ErrorHandler errorListener);

    /**
     * Delivers one ProfileInfoData. Its fields list uses the same ProfileFieldData element type
     * that getProfileFields returns.
     */
    ProviderRequest getProfileInfo(SessionProvider sessionProvider, DataListener<ProfileInfoData> listener,
                                   ErrorHandler errorListener);

    /**
     * Delivers a list of ProfileFieldData, each holding an id, name, value and is_required flag.
     */
    ProviderRequest getProfileFields(SessionProvider sessionProvider, DataListener<List<ProfileFieldData>> listener,
                                     ErrorHandler errorListener);

    /**
     * Each DataField is a name and value pair. The userpic id and picture file are passed apart
     * from the field collection.
     */
    ProviderRequest editProfile(Collection<DataField> fields, String userpicID, String userPicFile,
                                SessionProvider sessionProvider, DataListener<String> listener, ErrorHandler errorListener);

    /**
     * Sends a code string under the session; on success it delivers a plain string.
     */
    ProviderRequest check(String code, SessionProvider sessionProvider, DataListener<String> listener,
                          ErrorHandler errorListener);

    /**
     * last_event_id is a long of the same type as EventData.id, and the results arrive as a list
     * of EventData.
     */
    ProviderRequest getEvents(long last_event_id, SessionProvider sessionProvider, DataListener<List<EventData>> listener,
                              ErrorHandler errorListener);

    /**
     * eventId names one event and decision is YES or NO; the reply is an EventResultData whose
     * data field carries a ChannelData.
     */
    ProviderRequest checkEvent(long eventId, EventDecision decision, SessionProvider sessionProvider, DataListener<EventResultData> listener,
                               ErrorHandler errorListener);

    /**
     * Here member_id comes before channel_id, while changeRole and removeMember take channel_id
     * first; swapping two long arguments compiles without any warning.
     */
    ProviderRequest inviteMember(long member_id, long channel_id, SessionProvider sessionProvider,
                                 DataListener<String> listener, ErrorHandler errorListener);

    /**
     * Delivers a MemberProfile, which adds description, status, an editable flag and a profile
     * field list to MemberData.
     */
    ProviderRequest getMemberProfile(long member_id, SessionProvider sessionProvider, DataListener<MemberProfile> listener,
                                     ErrorHandler errorListener);

    /**
     * Delivers a list in which each item pairs an EventData with a MemberData.
     */
    ProviderRequest getChannelPending(long id, SessionProvider sessionProvider, DataListener<List<EventMemberData>> listener,
                                      ErrorHandler errorListener);

    /**
     * role_id is an int, as ChannelData.role_id is, and not one of the ROLE_ strings declared in
     * ChannelData.
     */
    ProviderRequest changeRole(long channel_id, long member_id, int role_id, SessionProvider sessionProvider,
                               DataListener<String> listener, ErrorHandler errorListener);

    /**
     * Takes one channel id and replies with a plain string.
     */
    ProviderRequest accessChannel(long id, SessionProvider sessionProvider, DataListener<String> listener,
                               ErrorHandler errorListener);

    /**
     * Takes channel_id then member_id, the reverse of the order inviteMember uses.
     */
    ProviderRequest removeMember(long channel_id, long member_id, SessionProvider sessionProvider,
                                 DataListener<String> listener, ErrorHandler errorListener);

    ProviderRequest removeChannel(long channel_id, SessionProvider sessionProvider,
                                  DataListener<String> listener, ErrorHandler errorListener);

    /**
     * Needs no session and delivers a list of NameIdData entries.
     */
    ProviderRequest getLanguageFilters(DataListener<List<NameIdData>> listener, ErrorHandler errorListener);

    /**
     * The channel fields travel in ChannelCreateRequestData and the image as a separate file
     * string; the reply wraps the channel in CreateChannelData together with a message.
     */
    ProviderRequest createChannel(ChannelCreateRequestData channel, String imageFile, SessionProvider sessionProvider,
                                  DataListener<CreateChannelData> listener, ErrorHandler errorListener);

    /**
     * Takes the same inputs as createChannel plus the id of the channel, and gives the same
     * CreateChannelData reply.
     */
    ProviderRequest editChannel(long id, ChannelCreateRequestData channel, String imageFile,
                                SessionProvider sessionProvider, DataListener<CreateChannelData> listener,
                                ErrorHandler errorListener);

    /**
     * Delivers a ChannelEntryData that holds a single NameIdData user.
     */
    ProviderRequest getChannelEntry(long channel_id, SessionProvider sessionProvider, DataListener<ChannelEntryData> listener,
                                    ErrorHandler errorListener);

    /**
     * The reply type is ChannelData, which adds role and role_id to the base channel fields that
     * the list calls deliver.
     */
    ProviderRequest getChannelData(long id,  SessionProvider sessionProvider, DataListener<ChannelData> listener,
                                    ErrorHandler errorListener);

    /**
     * isFavorite carries the wanted flag state either way; the reply is a CreateChannelData, as
     * with createChannel.
     */
    ProviderRequest setChannelFavorite(long id, boolean isFavorite,  SessionProvider sessionProvider,
                                       DataListener<CreateChannelData> listener, ErrorHandler errorListener);

    /**
     * Takes only an email and no session.
     */
    ProviderRequest remindPassword(String email, DataListener<String> listener, ErrorHandler errorListener);

    /**
     * Paged list calls take the page size, then the offset. For example, limitCount 10 with
     * startPos 20 asks for the third page of ten.
     */
    ProviderRequest getChannelsHistory(int limitCount, int startPos, SessionProvider  sessionProvider, DataListener<List<ChannelBaseData>> listener,
                                       ErrorHandler errorListener);

    /**
     * Uses the same paging order as getChannelsHistory: page size first, then offset.
     */
    ProviderRequest getChannelsFavorites(int limitCount, int startPos, SessionProvider  sessionProvider, DataListener<List<ChannelBaseData>> listener,
                                         ErrorHandler errorListener);

    /**
     * Same paging order as getChannelsHistory.
     */
    ProviderRequest getChannelsCreated(int limitCount, int startPos, SessionProvider sessionProvider, DataListener<List<ChannelBaseData>> listener,
                                       ErrorHandler errorListener);

    /**
     * The public, private and general lookups add area, language and search strings on top of
     * paging.
     */
    ProviderRequest getChannelsPublic(int limitCount, int startPos, String area, String language, String searchTerm, SessionProvider sessionProvider,
                                      DataListener<List<ChannelBaseData>> listener, ErrorHandler errorListener);

    ProviderRequest getChannelsPrivate(int limitCount, int startPos, String area, String language, String searchTerm,
                                       SessionProvider  sessionProvider, DataListener<List<ChannelBaseData>> listener,
                                       ErrorHandler errorListener);

    /**
     * Takes the area, language and search strings in the same order as getChannelsPublic and
     * getChannelsPrivate.
     */
    ProviderRequest getChannels(int limitCount, int startPos, String area, String language, String searchTerm,
                                SessionProvider  sessionProvider, DataListener<List<ChannelBaseData>> listener,
                                ErrorHandler errorListener);

    /**
     * This overload pages and filters like getChannels but delivers MemberData; the List<Long>
     * overload further down looks up members by id instead.
     */
    ProviderRequest getMembers(int limitCount, int startPos, String area, String language, String searchTerm,
                               SessionProvider  sessionProvider, DataListener<List<MemberData>> listener,
                               ErrorHandler errorListener);

    /**
     * Pages like the channel lists but needs no session.
     */
    ProviderRequest getUserpics(int limitCount, int startPos, DataListener<List<ImageData>> listener,
                                ErrorHandler errorListener);

    /**
     * Needs no session and takes no arguments besides the two callbacks.
     */
    ProviderRequest getAbout(DataListener<List<ContentData>> listener,
                             ErrorHandler errorListener);

    /**
     * This overload looks up a member's connection by the member's id. The one below matches a
     * list of contact requests.
     */
    ProviderRequest getContacts(long member_id, SessionProvider sessionProvider, DataListener<ChannelData> listener,
                                ErrorHandler errorListener);

    /**
     * Each ContactResultData in the reply has its own contact_id field, like ContactRequestData,
     * plus an available flag that starts as true.
     */
    ProviderRequest getContacts(List<ContactRequestData> contacts, SessionProvider sessionProvider,
                                DataListener<List<ContactResultData>> listener, ErrorHandler errorListener);

    /**
     * Takes explicit member ids instead of paging and gives the same MemberData result as the
     * paged getMembers.
     */
    ProviderRequest getMembers(List<Long> ids, SessionProvider sessionProvider,
                               DataListener<List<MemberData>> listener, ErrorHandler errorListener);

    /**
     * Answer passed to checkEvent; these are its only two values.
     */
    enum EventDecision {
        YES,
        NO
    }

    /**
     * Name and value pair passed to editProfile; the empty constructor leaves both fields null.
     */
    class DataField {

        public String name;

        public String value;

        public DataField(){}

        /**
         * super() here calls Object's constructor and does nothing beyond what Java already does
         * implicitly.
         */
        public DataField(String name, String value) {
            super();
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Holds the accessByRefreshToken flag next to both a username and pass pair and a
     * refreshToken; nothing in the class forces only one of these sets to be filled.
     */
    class AccessRequestData {
        public boolean accessByRefreshToken;
        public String username;
        public String pass;
        public String refreshToken;
    }

    /**
     * Has a single method, so a lambda can implement it; T is the payload type of each
     * DataProvider call.
     */
    interface DataListener<T> {
        void onResponse(T response);
    }

    /**
     * Unlike DataListener, it hands over an Android Bitmap together with a boolean progress flag.
     */
    interface BitmapListener {
        void onResponse(Bitmap bitmap, boolean progress);
    }

    /**
     * Input for createChannel and editChannel. languageFilterId is a String, while
     * getLanguageFilters delivers its entries as NameIdData.
     */
    class ChannelCreateRequestData {
        public String name;
        public String description;
        public boolean isPublic;
        public String languageFilterId;
    }
}
