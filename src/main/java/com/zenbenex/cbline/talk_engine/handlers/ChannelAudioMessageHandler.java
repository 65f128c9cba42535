/*
 * Turns incoming channel audio into playback requests on TalkManager. playMessage scans a channel
 * message's blocks and plays the first one that yields a URL and a format. processUserAudio plays
 * a UserAudio only if the UserAudioChecker allows it, and processUserAudioMessage plays one with
 * no check. Each returns the PlayerRequest from playMemberAudio, or an empty one when nothing
 * plays.
 */
package com.zenbenex.cbline.talk_engine.handlers;

import android.text.TextUtils;
import android.util.Log;

import com.zenbenex.cbline.talk_engine.audio.AudioPlayer;
import com.zenbenex.cbline.talk_engine.model.ChannelMessageBase;
import com.zenbenex.cbline.talk_engine.model.ChannelServiceMessage;
import com.zenbenex.cbline.talk_engine.model.UserAudio;
import com.google.gson.Gson;

public class ChannelAudioMessageHandler {

    private static Gson gson = new Gson();
    private ClientManager clientManager;
    private TalkManager talkManager;
    private UserAudioChecker userAudioChecker;


    public ChannelAudioMessageHandler(ClientManager clientManager, TalkManager talkManager, UserAudioChecker userAudioChecker) {
        this.clientManager = clientManager;
        this.talkManager = talkManager;
        this.userAudioChecker = userAudioChecker;
    }

    public TalkManager.PlayerRequest playMessage(ChannelServiceMessage channelMessage, final AudioPlayer.AudioPlayerListener playerListener) {
        ChannelMessageBase.Message message = channelMessage.message;
        ChannelMessageBase.MessageBlock[] data = message.data;
        if (data != null && data.length > 0) {
            // Blocks are tried in order and the first playable one returns, so later blocks are
            // never read. For example, with blocks [text, audio_stream with a format] the stream
            // plays, while a user_audio block that has no format in either place is skipped and
            // the scan goes on.
            for (ChannelMessageBase.MessageBlock block : data) {
                if ("user_audio".equals(block.type)) {
                    // The block content is JSON for a UserAudio; its params map must be present,
                    // since the format falls back to it.
                    UserAudio userAudio = gson.fromJson(block.content, UserAudio.class);
                    if (userAudio != null && userAudio.params != null) {
                        String format = userAudio.format;
                        if (TextUtils.isEmpty(format)) {
                            format = userAudio.params.get("format");
                        }
                        // A user_audio block plays only while the client has connection data;
                        // otherwise the scan moves on to later blocks.
                        if (clientManager.getConnectionData() != null && !TextUtils.isEmpty(format)) {
                            Log.e("TAG", "onChannelMessage!!! " + block.content + " " + format);
                            String url = userAudio.url;
                            Log.e("TAG", "url " + url);
                            return talkManager.playMemberAudio(url, format, playerListener);
                        }
                    }
                }
                if ("audio_stream".equals(block.type)) {
                    // Here the content is a JSON string literal holding the stream URL, and the
                    // format comes from the block's own params, not from the content.
                    String audioStreamUrl = gson.fromJson(block.content, String.class);
                    String format = block.params.get("format");
                    if (!TextUtils.isEmpty(format)) {
                        Log.e("TAG", "onChannelMessage!!! " + block.content + " " + format);
                        return talkManager.playMemberAudio(audioStreamUrl, format, playerListener);
                    }
                }
            }
        }
        // When no block is playable, the listener still gets a stop callback with true, and an
        // empty request is returned.
        playerListener.onAudioPlayStopped(true);
        return new TalkManager.PlayerRequest();
    }

    public TalkManager.PlayerRequest processUserAudio(UserAudio userAudio, TalkManager.AudioPlaybackListener audioPlaybackListener) {
        // Unlike playMessage, refused audio gets no listener callback, only an empty request.
        if (userAudioChecker.canPlayUserAudio(userAudio)) {
            String format = userAudio.format;
            if (TextUtils.isEmpty(format)) {
                format = userAudio.params.get("format");
            }
            return talkManager.playMemberAudio(userAudio.url, format, userAudio, audioPlaybackListener);
        }
        return new TalkManager.PlayerRequest();
    }

    /**
     * No checker and no connection test: the audio plays as given, with the same fallback from the
     * format field to params.
     */
    public TalkManager.PlayerRequest processUserAudioMessage(UserAudio userAudio, AudioPlayer.AudioPlayerListener audioPlayerListener) {
        String format = userAudio.format;
        if (TextUtils.isEmpty(format)) {
            format = userAudio.params.get("format");
        }
        Log.e("UserAudio", "" + userAudio.duration);
        return talkManager.playMemberAudio(userAudio.url, format, audioPlayerListener);
    }
}
