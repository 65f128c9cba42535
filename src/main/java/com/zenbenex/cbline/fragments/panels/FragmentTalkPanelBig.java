/*
 * Extends the talk panel with a channel name and visible close and expand controls, and shows or
 * hides its whole view according to the channel connection. It is a ChannelManager listener
 * between onStart and onStop. onStart also reads the current connection state, so the panel
 * reflects a connection that already exists, not only later callbacks.
 */
package com.zenbenex.cbline.fragments.panels;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.talk_engine.handlers.ChannelManager;
import com.zenbenex.cbline.talk_engine.model.Channel;
import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.FilteredChannelUser;

import ru.nortevel.cbline.R;

public class FragmentTalkPanelBig extends FragmentTalkPanel implements ChannelManager.ChannelListener {
	
	private TextView channelName;
	/**
	 * The parent's channelManager is private, so this class takes its own from the same
	 * application getter.
	 */
	protected final ChannelManager channelManager= ApplicationCBLine.getInstance().getTalkEngine().getChannelManager();
	
	public FragmentTalkPanelBig() {
		super();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		channelName= view.findViewById(R.id.channelName);
		channelName.setVisibility(View.VISIBLE);
		
		// super.onViewCreated has already hidden these controls, and this runs after it, so here
		// they are made visible again.
		View close= view.findViewById(R.id.close);
		View expand= view.findViewById(R.id.expand);
		expand.setVisibility(View.VISIBLE);
		close.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		channelManager.addChannelListener(this);
		// The channel name is read only while connected; when disconnected the old text stays, and
		// the whole view is hidden anyway.
		if(channelManager.isConnected()){
			Channel channelData= channelManager.getChannelData();
			channelName.setText(channelData.name);
		}
		switchVisibility(channelManager.isConnected());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		channelManager.removeChannelListener(this);
	}
	
	private void switchVisibility(boolean visible) {
		// getView is null before the view is created or after it is destroyed; then the call does
		// nothing.
		View v= getView();
		if(v!= null)
			v.setVisibility(visible? View.VISIBLE: View.GONE);
	}
	

	@Override
	public void onFilterChanged() {
	}
	
	@Override
	public void onChannelConnectionError(Throwable e) {
	}

	@Override
	public void onChannelReconnection(Channel channelData) {		
	}

	@Override
	public void onChannelConnected(Channel channelData, ChannelUser user, Bundle args, long connectionTime) {
		channelName.setText(channelData.name);
		switchVisibility(true);
	}

	@Override
	public void onChannelDisconnected(Channel channelData, ChannelManager.DisconnectionReason reason) {
		switchVisibility(false);
	}

	@Override
	public void onChannelUsers(Channel channelData, FilteredChannelUser[] users) {
		
	}

}
