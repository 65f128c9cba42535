/*
 * Invisible fragment that watches the shared ChannelManager and, once a channel is connected,
 * replaces the screen content with FragmentChannel for that channel. It shows an empty view and
 * hides its container, and listens only between onStart and onStop. On start it replays the
 * connection callback if the manager is already connected, so a connection made earlier is not
 * missed. The channel to open is the ChannelData stored under Consts.CHANNEL_DATA in the
 * connection's argument Bundle; all other channel events are ignored.
 */
package com.zenbenex.cbline.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.domain.models.ChannelData;
import com.zenbenex.cbline.fragments.channel.FragmentChannel;
import com.zenbenex.cbline.talk_engine.handlers.ChannelManager;
import com.zenbenex.cbline.talk_engine.model.Channel;
import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.FilteredChannelUser;

public class FragmentChannelInvisible extends Fragment implements ChannelManager.ChannelListener {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return new View(getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View parent = (View) view.getParent();
        // Hiding the parent container keeps this placeholder from taking any space in the layout.
        parent.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        ChannelManager channelManager = ApplicationCBLine.getInstance().getTalkEngine().getChannelManager();
        channelManager.addChannelListener(this);
        if (channelManager.isConnected()) {
            onChannelConnected(channelManager.getChannelData(), channelManager.getChannelUser(),
                    channelManager.getArgs(), channelManager.getConnectionTime());
        }
    }

    private void onChannelConnected(Channel channel, Bundle args) {
        // Nothing is shown when the connection carries no arguments or no ChannelData under
        // Consts.CHANNEL_DATA.
        if (args != null) {
            ChannelData channelData = (ChannelData) args.getSerializable(Consts.CHANNEL_DATA);
            if (channelData != null) {
                showChannel(channelData);
            }
        }
    }

    protected void showChannel(ChannelData channelData) {
        // A fresh Bundle carries only the ChannelData to FragmentChannel; the channel name is
        // passed alongside it to NavigationFragmentHelper.
        Bundle args = new Bundle();
        args.putSerializable(Consts.CHANNEL_DATA, channelData);
        NavigationFragmentHelper.setContent(getContext(),
                FragmentChannel.class.getName(), args, channelData.name);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here pairs with the registration in onStart, so no navigation is triggered
        // while the fragment is stopped.
        ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().removeChannelListener(this);
    }

    @Override
    public void onChannelConnected(Channel channel, ChannelUser channelUser, Bundle args, long connectionTime) {
        onChannelConnected(channel, args);
    }

    @Override
    public void onChannelConnectionError(Throwable error) {

    }

    @Override
    public void onChannelDisconnected(Channel channel, ChannelManager.DisconnectionReason reason) {

    }

    @Override
    public void onChannelReconnection(Channel channel) {

    }

    @Override
    public void onChannelUsers(Channel channel, FilteredChannelUser[] users) {

    }

    @Override
    public void onFilterChanged() {

    }
}
