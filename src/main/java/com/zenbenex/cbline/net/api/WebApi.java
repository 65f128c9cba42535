/*
 * Retrofit declarations for the server's account, profile, event, member and channel endpoints.
 * Every method returns an unexecuted Call whose body is wrapped in SuccessContainer. Nearly every
 * method sends a lang query parameter and most also send user, so callers supply both on each
 * call. Retrofit omits query parameters whose value is null, which is how the optional String and
 * boxed arguments are left out, while primitive int and long arguments are always sent. Multipart
 * methods put scalar fields in the query string and uploads in a part map.
 */
package com.zenbenex.cbline.net.api;

import com.zenbenex.cbline.domain.SuccessContainer;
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
import com.zenbenex.cbline.domain.models.UserSessionData;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * API интерфейс Сервера для работы с пользовательскими данными и др.
 */

public interface WebApi {

    /**
     * Interface fields are implicitly public static final. No parameter here is typed to restrict
     * values to these two, so callers pass them as plain strings.
     */
    String DECISION_NO = "no";
    String DECISION_YES = "yes";

    @GET("about")
    Call<SuccessContainer<List<ContentData>>> getAbout(
            @Query("lang") String lang
    );

    /**
     * All credentials go in the query string of a GET. Arguments a caller does not use can be null
     * and are then dropped from the URL.
     */
    @GET("access")
    Call<SuccessContainer<UserSessionData>> obtainSession(
            @Query("grant_type") String grantType,
            @Query("username") String username,
            @Query("pass") String password,
            @Query("refresh_token") String refreshToken,
            @Query("lang") String lang
    );

    /**
     * Account fields travel as query parameters while the map supplies the multipart parts. OkHttp
     * refuses to build a multipart body with no parts, so an empty map makes the request fail
     * before it is sent.
     */
    @Multipart
    @POST("register")
    Call<SuccessContainer<UserSessionData>> registerUser(
            @Query("username") String username,
            @Query("pass") String password,
            @Query("email") String email,
            @Query("userpic") String userPic,
            @PartMap Map<String, RequestBody> map,
            @Query("lang") String lang
    );

    @GET("access/remind")
    Call<SuccessContainer<String>> remindPassword(
            @Query("email") String email,
            @Query("lang") String lang
    );

    @GET("profile/info")
    Call<SuccessContainer<ProfileInfoData>> getProfileInfo(
            @Query("user") String profileUrl,
            @Query("lang") String lang
    );

    @GET("profile/fields")
    Call<SuccessContainer<List<ProfileFieldData>>> getProfileFields(
            @Query("user") String profileUrl,
            @Query("lang") String lang
    );

    /**
     * Channel, target user and role id are all path segments, so each is always sent. The user
     * query string is a separate value from the numeric user_id segment.
     */
    @PUT("channel/{channel_id}/role/{user_id}/{role_id}")
    Call<SuccessContainer<String>> changeRole(
        @Path("channel_id") long channelId,
        @Path("user_id") long userId,
        @Path("role_id") long role,
        @Query("user") String user,
        @Query("lang") String lang
    );

    /**
     * Arbitrary profile fields come from the query map and uploads from the part map. Retrofit
     * rejects a null key or null value in a QueryMap with IllegalArgumentException, so leave
     * absent fields out rather than mapping them to null.
     */
    @Multipart
    @POST("profile/edit")
    Call<SuccessContainer<String>> editProfile(
            @QueryMap Map<String, String> query,
            @Query("user") String user,
            @PartMap Map<String, RequestBody> map,
            @Query("lang") String lang
    );

    /**
     * Offset and limit page through the list; as primitives they are always sent.
     */
    @GET("userpics")
    Call<SuccessContainer<List<ImageData>>> getUserpics(
            @Query("offset") int offset,
            @Query("limit") int limit,
            @Query("lang") String lang
    );

    /**
     * last_event is a primitive long and is always sent, so a caller must always supply some
     * value.
     */
    @GET("events")
    Call<SuccessContainer<List<EventData>>> getEvents(
            @Query("last_event") long eventId,
            @Query("user") String user,
            @Query("lang") String lang
    );

    /**
     * Sends the app version, OS, OS version and a test flag. Any of them may be null, and a null
     * one is omitted.
     */
    @GET("service/message")
    Call<SuccessContainer<ServiceMessageData>> getServiceMessage(
            @Query("app_version") String appVersion,
            @Query("os") String os,
            @Query("os_version") String osVersion,
            @Query("test") String test,
            @Query("lang") String lang
    );

    @GET("check")
    Call<SuccessContainer<String>> check(
        @Query("status") String status,
        @Query("user") String user,
        @Query("lang") String lang
    );

    /**
     * The event id is in the path, and the decision is a free-form string query value.
     */
    @GET("event/{id}")
    Call<SuccessContainer<EventResultData>> checkEvent(
        @Path("id") long eventId,
        @Query("decision") String decision,
        @Query("user") String user,
        @Query("lang") String lang
    );

    /**
     * Changes are sent through a query map on a GET. As with editProfile, no entry may have a null
     * value.
     */
    @GET("member/{id}/edit")
    Call<SuccessContainer<String>> editMemberProfile(
        @Path("id") long memberId,
        @QueryMap Map<String, String> query,
        @Query("user") String user,
        @Query("lang") String lang
    );

    @GET("member/{id}")
    Call<SuccessContainer<MemberProfile>> getMemberProfile(
        @Path("id") long memberId,
        @Query("user") String user,
        @Query("lang") String lang
    );

    @GET("member/{id}/connection")
    Call<SuccessContainer<ChannelData>> getMemberConnection(
        @Path("id") long memberId,
        @Query("user") String user,
        @Query("lang") String lang
    );

    /**
     * All ids travel in one id string, so the caller must already have joined several ids into it.
     */
    @GET("members/list")
    Call<SuccessContainer<List<MemberData>>> getMemberList(
        @Query("id") String ids,
        @Query("user") String user,
        @Query("lang") String lang
    );

    /**
     * Unlike getChannels, offset and limit are boxed here, so passing null leaves paging out of
     * the request entirely. The id string can also be passed to narrow the results.
     */
    @GET("members")
    Call<SuccessContainer<List<MemberData>>> getMembers(
        @Query("offset") Integer offset,
        @Query("limit") Integer limit,
        @Query("filter_language") String languageFilter,
        @Query("filter_area") String areaFilter,
        @Query("keyword") String keyword,
        @Query("id") String ids,
        @Query("user") String user,
        @Query("lang") String lang
    );

    /**
     * Channel fields go in the query string and any file parts in the map. An empty map fails when
     * the body is built, as with registerUser.
     */
    @Multipart
    @POST("channel/create")
    Call<SuccessContainer<CreateChannelData>> createChannel(
    @Query("name")               String name,
    @Query("type")               String type,
    @Query("filter_language")    String filterLanguage,
    @Query("description")        String description,
    @PartMap                     Map<String, RequestBody> map,
    @Query("user")               String user,
    @Query("lang")               String lang
    );

    /**
     * Takes the same fields and follows the same part rules as createChannel, with the channel id
     * added in the path. It also returns CreateChannelData.
     */
    @Multipart
    @POST("channel/{id}/edit")
    Call<SuccessContainer<CreateChannelData>> editChannel(
    @Path("id")                  long channelId,
    @Query("name")               String name,
    @Query("type")               String type,
    @Query("filter_language")    String filterLanguage,
    @Query("description")        String description,
    @PartMap                     Map<String, RequestBody> map,
    @Query("user")               String user,
    @Query("lang")               String lang
    );

    @GET("filter/language")
    Call<SuccessContainer<List<NameIdData>>> getLanguageFilters(
    @Query("lang")               String lang
    );

    @GET("filter/area")
    Call<SuccessContainer<List<NameIdData>>> getAreaFilters(
    @Query("lang")               String lang
    );

    @GET("channel/{id}")
    Call<SuccessContainer<ChannelData>> getChannelData(
    @Path("id") long channelId,
    @Query("user") String user,
    @Query("lang") String lang);

    /**
     * Uses the same path as unsetChannelFavorite. Only the HTTP method differs: POST here, DELETE
     * there.
     */
    @POST("channel/{id}/favorite")
    Call<SuccessContainer<CreateChannelData>> setChannelFavorite(
    @Path("id") long channelId,
    @Query("user") String user,
    @Query("lang") String lang
    );

    @DELETE("channel/{id}/favorite")
    Call<SuccessContainer<CreateChannelData>> unsetChannelFavorite(
    @Path("id") long channelId,
    @Query("user") String user,
    @Query("lang") String lang
    );

    @GET("channel/{channelId}/access")
    Call<SuccessContainer<String>> accessChannel(
    @Path("channelId") long channelId,
    @Query("user") String user,
    @Query("lang") String lang
    );

    @GET("channel/{id}/entry")
    Call<SuccessContainer<ChannelEntryData>> getChannelEntry(
    @Path("id") long channelId,
    @Query("user") String user,
    @Query("lang") String lang
    );

    @GET("channel/{id}/pending")
    Call<SuccessContainer<List<EventMemberData>>> getChannelPending(
    @Path("id") long channelId,
    @Query("user") String user,
    @Query("lang") String lang
    );

    /**
     * Removal is a GET, so it carries no body; only the path id, user and lang identify the
     * request.
     */
    @GET("channel/{id}/remove")
    Call<SuccessContainer<String>> removeChannel(
    @Path("id") long channelId,
    @Query("user") String user,
    @Query("lang") String lang
    );

    /**
     * getChannels, getChannelsPrivate and getChannelsPublic take identical parameters and differ
     * only in path. Null filters and a null keyword are omitted, while offset and limit are always
     * sent.
     */
    @GET("channels")
    Call<SuccessContainer<List<ChannelBaseData>>> getChannels(
    @Query("offset") int offset,
    @Query("limit") int limit,
    @Query("filter_language") String languageFilter,
    @Query("filter_area") String areaFilter,
    @Query("keyword") String keyword,
    @Query("user") String user,
    @Query("lang") String lang
    );

    @GET("channels/private")
    Call<SuccessContainer<List<ChannelBaseData>>> getChannelsPrivate(
    @Query("offset") int offset,
    @Query("limit") int limit,
    @Query("filter_language") String languageFilter,
    @Query("filter_area") String areaFilter,
    @Query("keyword") String keyword,
    @Query("user") String user,
    @Query("lang") String lang
    );

    @GET("channels/public")
    Call<SuccessContainer<List<ChannelBaseData>>> getChannelsPublic(
    @Query("offset") int offset,
    @Query("limit") int limit,
    @Query("filter_language") String languageFilter,
    @Query("filter_area") String areaFilter,
    @Query("keyword") String keyword,
    @Query("user") String user,
    @Query("lang") String lang
    );

    /**
     * The created, favorites and history lists take no filters or keyword, only paging, user and
     * lang.
     */
    @GET("channels/created")
    Call<SuccessContainer<List<ChannelBaseData>>> getChannelsCreated(
    @Query("offset") int offset,
    @Query("limit") int limit,
    @Query("user") String user,
    @Query("lang") String lang
    );

    @GET("channels/favorites")
    Call<SuccessContainer<List<ChannelBaseData>>> getChannelsFavorites(
    @Query("offset") int offset,
    @Query("limit") int limit,
    @Query("user") String user,
    @Query("lang") String lang
    );

    @GET("channels/history")
    Call<SuccessContainer<List<ChannelBaseData>>> getChannelsHistory(
    @Query("offset") int offset,
    @Query("limit") int limit,
    @Query("user") String user,
    @Query("lang") String lang
    );

    /**
     * The contact list is the request body and is serialized by whatever converter the Retrofit
     * instance was built with.
     */
    @POST("contacts")
    Call<SuccessContainer<List<ContactResultData>>> getContacts(
        @Body List<ContactRequestData> contacts,
        @Query("user") String user,
        @Query("lang") String lang
    );

    /**
     * The member id is a path segment and the target channel a query value. Both are primitives
     * and always sent.
     */
    @GET("member/{memberId}/invite")
    Call<SuccessContainer<String>> inviteMember(
        @Path("memberId") long memberId,
        @Query("channel") long channelId,
        @Query("user") String user,
        @Query("lang") String lang
    );

    @DELETE("channel/{channelId}/member/{memberId}")
    Call<SuccessContainer<String>> removeMember(
        @Path("channelId") long channelId,
        @Path("memberId") long memberId,
        @Query("user") String user,
        @Query("lang") String lang
    );


};
