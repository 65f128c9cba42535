/*
 * Retrofit declarations for channel endpoints. Each method returns an unexecuted Call that the
 * caller must execute or enqueue, with the ids substituted into the URL path.
 */
package com.zenbenex.cbline.net.api;

import com.zenbenex.cbline.talk_engine.model.ChannelData;
import com.zenbenex.cbline.talk_engine.model.ChannelMembers;
import com.zenbenex.cbline.talk_engine.model.ConnectionData;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ChannelsAPI {

    @GET("channels/{id}/connection")
    Call<ConnectionData> getConnectionData(@Path("id") long channelId);

    @GET("channels/members")
    Call<ChannelMembers[]> getChannelMembers();

    /**
     * Both ids fill path segments, and the response body is read as ChannelData.
     */
    @DELETE("channels/{channel_id}/users/{user_id}")
    Call<ChannelData> deleteChannelUser(@Path("channel_id") long channelId, @Path("user_id") long userId);
}
