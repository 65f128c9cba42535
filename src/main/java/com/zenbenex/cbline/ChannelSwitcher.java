/*
 * Steps through the user's favorite channels and connects the talk engine to the chosen one.
 * Moving up, down or to a set position wraps the index around the cached list and requests full
 * data for that channel. When the data arrives, it connects only if the record-audio permission is
 * held and the channel's access allows it. The list starts empty and is filled by updateChannels,
 * which every switch calls again, so switching does nothing until a favorites response has
 * arrived. Each new switch cancels the previous channel-data request.
 */
package com.zenbenex.cbline;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zenbenex.cbline.appimpl.SilentErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.AreaData;
import com.zenbenex.cbline.domain.models.ChannelBaseData;
import com.zenbenex.cbline.domain.models.ChannelData;
import com.zenbenex.cbline.domain.models.ProfileInfoData;
import com.zenbenex.cbline.fragments.utils.FilterAreaPresenter;
import com.zenbenex.cbline.talk_engine.UserMetaData;
import com.zenbenex.cbline.talk_engine.model.Channel;

import java.util.ArrayList;
import java.util.List;

public class ChannelSwitcher {

    private static final boolean DIRECT_CONNECTION = false;

    private Context context;
    private DataProvider dataProvider;
    private SessionProvider sessionProvider;

    /**
     * Index into channels of the last activated channel. It is -1 before any switch, so the first
     * upChannel goes to position 0.
     */
    private int channelPosition = -1;
    private List<ChannelBaseData> channels = new ArrayList<>();
    private Handler handler = new Handler();
    private PermissionChecker recordAudioPermissionChecker = new PermissionChecker(777, Manifest.permission.RECORD_AUDIO);

    private ProviderRequest request;

    public ChannelSwitcher(Context context, DataProvider dataProvider, SessionProvider sessionProvider) {
        this.context = context;
        this.dataProvider = dataProvider;
        this.sessionProvider = sessionProvider;
    }

    public void upChannel() {
        activateChannel(channelPosition + 1);
    }

    public void downChannel() {
        activateChannel(channelPosition - 1);
    }

    public void setChannel(int position) {
        activateChannel(position);
    }

    public DataProvider getDataProvider() {
        return dataProvider;
    }

    public SessionProvider getSessionProvider() {
        return sessionProvider;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The position is wrapped once by channelCount. With 5 channels, -1 becomes 4 and 5 becomes 0,
     * which is what downChannel and upChannel produce at either end of the list.
     */
    public void activateChannel(int position) {
        int channelCount = channels.size();

        // With no cached favorites there is nothing to select, and channelPosition stays
        // unchanged.
        if(channelCount == 0)
            return;

        // Wrap the position around the list
        if(position < 0)
            position += channelCount;
        if(position >= channelCount)
            position -= channelCount;

        Log.e("activateChannel1", channelCount + " " + position +" "+this);
        ChannelBaseData channel = channels.get(position);
        activateChannel(channel, position);
    }

    private void activateChannel(ChannelBaseData channel, final int channelPosition) {
        if(channel != null)
        {
            // The position is recorded before the data arrives, so further up or down presses step
            // from it even if this request is later cancelled.
            this.channelPosition = channelPosition;
            // Cancels the earlier request so that only the response for the most recently chosen
            // channel is meant to lead to a connection.
            if(request != null) {
                request.cancel();
            }
            request = dataProvider.getChannelData(channel.id, sessionProvider, new DataProvider.DataListener<ChannelData>() {
                @Override
                public void onResponse(ChannelData data) {
                    checkAndConnect(data);
                }
            }, new SilentErrorHandler());
            // Refreshes the favorites so the next switch works on a current list.
            updateChannels();
        }
    }

    /**
     * Without the permission, or without access, the switch ends with no connection and no error
     * shown.
     */
    private void checkAndConnect(ChannelData data) {
        if(recordAudioPermissionChecker.hasPermissions(context)) {
            if(hasAccess(data)) {
                connect(data);
            }
        }
    }

    private void connect(ChannelData data) {
        // When an area applies, its coverage, cast to int, becomes the talk engine's distance
        // filter; otherwise the existing filter is kept.
        AreaData areaData = FilterAreaPresenter.getCurrentArea(getContext(), data);
        if(areaData != null){
            ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().setDistanceFilter((int)areaData.coverage);
        }

        ProfileInfoData profileInfoData = ApplicationCBLine.getInstance().getProfileData();
        final UserMetaData userData = new UserMetaData(
                profileInfoData.name,
                profileInfoData.id,
                profileInfoData.img
        );
        final Bundle channelParams = new Bundle();
        // The full channel data travels under CHANNEL_DATA, the same key EventBroadcastReceiver
        // defines for channel extras.
        channelParams.putSerializable(EventBroadcastReceiver.CHANNEL_DATA, data);
        ApplicationCBLine.getInstance().getTalkEngine().connectToChannel(
                new Channel((int)data.id, data.name, data.role, data.need_location),
                userData, RoleProcessor.buildTalkRights(data.role_id),
                channelParams
        );
    }

    /**
     * A null access field counts as allowed. Otherwise only full or granted access passes, and
     * every other value blocks the connection.
     */
    private boolean hasAccess(ChannelBaseData data) {
        if(data.access != null){
            switch (data.access){
                case ChannelBaseData.ACCESS_FULL:
                case ChannelBaseData.ACCESS_GRANTED:
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    public void updateChannels() {
        // Fetches up to 1000 favorites from offset 0. A null or empty response keeps the previous
        // list instead of clearing it, and errors are dropped silently.
        getDataProvider().getChannelsFavorites(1000, 0, getSessionProvider(), new DataProvider.DataListener<List<ChannelBaseData>>() {
            @Override
            public void onResponse(List<ChannelBaseData> data) {
                if (data != null && data.size() > 0) {
                    channels = data;
                }
            }
        }, new SilentErrorHandler());
    }
}
