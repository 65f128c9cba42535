/*
 * Gives each SuccessContainer payload type its own named class, from single objects such as
 * ProfileInfoData to lists such as List<ChannelBaseData>. The empty bodies add only that binding:
 * the type argument is written into the superclass declaration, so reflection can read it through
 * getGenericSuperclass. A SuccessContainer<T> created directly keeps no such record after erasure.
 * Each class inherits status from DataContainer and result from SuccessContainer.
 */
package com.zenbenex.cbline.domain.models;

import com.zenbenex.cbline.domain.SuccessContainer;

import java.util.List;

public class ResponseModels {

    public static class ProfileInfoResponse extends SuccessContainer<ProfileInfoData> {
    }

    /**
     * List payloads bind the full generic type, including the element type, so a reader sees both
     * List and ProfileFieldData.
     */
    public static class ProfileFieldResponse extends SuccessContainer<List<ProfileFieldData>> {
    }

    public static class EventResultResponse extends SuccessContainer<EventResultData> {
    }

    public static class EventsResponse extends SuccessContainer<List<EventData>> {
    }

    public static class MemberProfileResponse extends SuccessContainer<MemberProfile> {
    }

    public static class EventMemberResponse extends SuccessContainer<List<EventMemberData>> {
    }

    public static class MembersResponse extends SuccessContainer<List<MemberData>> {
    }

    public static class MessageDataResponse extends SuccessContainer<String> {
    }

    public static class ServiceMessageResponse extends SuccessContainer<ServiceMessageData> {
    }

    public static class AboutResponse extends SuccessContainer<List<ContentData>> {
    }

    public static class UserPicsResponse extends SuccessContainer<List<ImageData>> {
    }

    public static class ChannelDataResponse extends SuccessContainer<ChannelBaseData> {
    }

    public static class ChannelsResponse extends SuccessContainer<List<ChannelBaseData>> {
    }

    public static class FilterResponse extends SuccessContainer<List<NameIdData>> {
    }

    public static class ChannelEntryDataResponse extends SuccessContainer<ChannelEntryData> {
    }

    public static class PhoneCodeDataResponse extends SuccessContainer<PhoneCodeData> {
    }

    public static class UserSessionDataResponse extends SuccessContainer<UserSessionData> {
    }

    public static class CreateChannelDataResponse extends SuccessContainer<CreateChannelData> {
    }
}
