/*
 * Retrofit declaration that fetches one page of a channel's messages as a list.
 */
package com.zenbenex.cbline.net.api;

import com.zenbenex.cbline.talk_engine.model.ChannelServiceMessage;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MessagesAPI {

    /**
     * Retrofit leaves null query values out of the URL, so the four boxed Long bounds are
     * optional. The limit is a primitive int, so it is always sent.
     */
    @GET("channels/{channel_id}/messages")
    Call<List<ChannelServiceMessage>> getMessages(
            @Path("channel_id") String channelId,
            @Query("limit") int limit,
            @Query("before_id") Long beforeId,
            @Query("after_id") Long afterId,
            @Query("before") Long before,
            @Query("after") Long after
    );
}
