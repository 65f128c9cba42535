/*
 * Builds the UserAudio descriptor for audio this client streams, and forwards start and end
 * notices to ClientManager. The URL and params come from the current ChannelUser held by
 * ChannelManager, so no descriptor can be made before a channel user exists.
 */
package com.zenbenex.cbline.talk_engine.handlers;

import com.zenbenex.cbline.talk_engine.HttpUtils;
import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.UserAudio;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChannelAudioMessageProcessor implements TalkManager.StreamServiceProvider {
    public static final String TAG = "ChannelStreamProvider";
    private ClientManager clientManager;
    private ChannelManager channelManager;

    public ChannelAudioMessageProcessor(ClientManager clientManager, ChannelManager channelManager) {
        this.clientManager = clientManager;
        this.channelManager = channelManager;
    }

    /**
     * Returns null when there is no channel user. The user's params are copied, so the added
     * format, receiver_id and timestamp stay out of the shared ChannelUser. Example: timestamp
     * 1000 and receiverId 0 give streamServiceUrl + "/streams/" + URL-encoded("1000_" + name) +
     * "." + format, with no receiver_id param because 0 is not above 0.
     */
    @Override
    public UserAudio createUserAudio(long timestamp, long receiverId, String format, String streamServiceUrl) {
        ChannelUser channelUser = channelManager.getChannelUser();
        if (channelUser != null) {
            Map<String, String> copy = new HashMap<>(channelUser.params);
            copy.put("format", format);
            if (receiverId > 0) {
                copy.put("receiver_id", "" + receiverId);
            }
            String data_id = createDataId(channelUser, receiverId, timestamp);
            try {
                data_id = URLEncoder.encode(data_id, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // This param is the clock at creation time, separate from the timestamp argument used
            // in the file name.
            copy.put("timestamp", "" + System.currentTimeMillis());
            String fileName = "/streams/" + data_id + "." + format;
            String url = streamServiceUrl + fileName;
            return new UserAudio(channelUser.channel_id, channelUser.user_id, url, format, copy);
        }
        return null;
    }


    /**
     * A LinkedHashMap passes channel_id, user_id and receiver_id to createName in that fixed
     * order. receiver_id is always included here, even as "0".
     */
    private String createDataId(ChannelUser channelUser, long receiverId, long timestamp) {
        Map<String, String> myUserMap = new LinkedHashMap<>();
        myUserMap.put("channel_id", "" + channelUser.channel_id);
        myUserMap.put("user_id", "" + channelUser.user_id);
        myUserMap.put("receiver_id", "" + receiverId);
        return timestamp + "_" + HttpUtils.createName(myUserMap);
    }

    @Override
    public void sendUserAudioStarted(UserAudio userAudio) {
        clientManager.sendUserAudio(userAudio);
    }

    @Override
    public void sendUserAudioEnded(UserAudio userAudio) {
        clientManager.sendUserAudioEnded(userAudio);
    }


}
