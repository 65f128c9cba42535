/*
 * Push-to-talk panel: pressing the talk area calls TalkManager.startTalk, and releasing or
 * cancelling the gesture calls stopTalk. The fragment is a TalkManager listener only between
 * onStart and onStop. Its callbacks show a progress bar while the local user or another member is
 * talking. When a member talks, the talk area is swapped for a member panel with that member's
 * name and picture, and it is swapped back when they finish. Close and expand start hidden. Close
 * disconnects the talk engine, and expand opens the channel fragment using the args saved by the
 * channel manager.
 */
package com.zenbenex.cbline.fragments.panels;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.domain.models.ChannelData;
import com.zenbenex.cbline.fragments.Consts;
import com.zenbenex.cbline.fragments.NavigationFragmentHelper;
import com.zenbenex.cbline.fragments.channel.FragmentChannel;
import com.zenbenex.cbline.talk_engine.handlers.ChannelManager;
import com.zenbenex.cbline.talk_engine.handlers.TalkManager;
import com.zenbenex.cbline.talk_engine.model.UserAudio;
import com.squareup.picasso.Picasso;

import ru.nortevel.cbline.R;

public class FragmentTalkPanel extends Fragment implements TalkManager.TalkManagerListener{
	
	private View talkPanel;
	private View memberPanel;
	
	private ImageView userpic;
	private TextView memberName;
	private TextView memberDesc;
	
	private View close;
	private View expand;
	private Drawable placeholder;
	/**
	 * Both managers are read from the application singleton when the fragment object is
	 * constructed, before any lifecycle callback runs.
	 */
	private TalkManager talkManager= ApplicationCBLine.getInstance().getTalkEngine().getTalkManager();
	private final ChannelManager channelManager= ApplicationCBLine.getInstance().getTalkEngine().getChannelManager();
	
	private View progressBar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fmt_talk_panel2, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		progressBar= view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		
		memberPanel= view.findViewById(R.id.memberPanel);
		userpic= view.findViewById(R.id.userpic);
		// The drawable the layout puts in the picture view is kept and used as the Picasso
		// placeholder for every member picture.
		placeholder= userpic.getDrawable();
		
		memberName= view.findViewById(R.id.member_name);
		memberDesc= view.findViewById(R.id.member_desc);
		
		close= view.findViewById(R.id.close);
		expand= view.findViewById(R.id.expand);
		expand.setVisibility(View.GONE);
		close.setVisibility(View.GONE);
		
		talkPanel= view.findViewById(R.id.talkPanel);
		// Each touch asks the parent not to intercept, so a scrolling parent does not take over
		// the gesture between press and release. Press starts talking, release or a cancelled
		// gesture stops it, and other actions are ignored.
		talkPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((ViewGroup)v.getParent()).requestDisallowInterceptTouchEvent(true);
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					onTalkStart();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					onTalkStop();
					break;

				}
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// also runs.
				return false;
			}		
		});
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplicationCBLine.getInstance().getTalkEngine().disconnect();
			}
		});
		
		expand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChannel();
			}
		});
		switchPanels(true);
	}
	
	/**
	 * When the channel manager has no saved args, nothing happens. Otherwise the channel data is
	 * read and stored back under the same key, and the channel fragment opens with the channel
	 * name as its title.
	 */
	private void showChannel(){
		Bundle args= channelManager.getArgs();
		if(args!= null){
			ChannelData channelData= (ChannelData) args.getSerializable(Consts.CHANNEL_DATA);
			args.putSerializable(Consts.CHANNEL_DATA, channelData);
			NavigationFragmentHelper.setContent(
					getContext(), 
					FragmentChannel.class.getName(), 
					args, 
					channelData.name);
		}
	}

	/**
	 * The two panels are always toggled together, so exactly one of them is visible.
	 */
	private void switchPanels(boolean talk){
		talkPanel.setVisibility(talk? View.VISIBLE: View.GONE);
		memberPanel.setVisibility(talk? View.GONE: View.VISIBLE);
	}
	
	protected void onTalkStop() {
		talkManager.stopTalk();
	}

	protected void onTalkStart() {
		talkManager.startTalk();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering in onStart and removing in onStop limits UI updates to when the fragment is
		// started.
		talkManager.addTalkManagerListener(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		talkManager.removeTalkManagerListener(this);
	}

	@Override
	public void onStreamError(Throwable e) {
	}
	
	@Override
	public void onUserTalking(long talkStartTime) {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onUserTalkCompleted() {
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onMemberTalking(UserAudio audio) {
		String name= audio.getUserName();
		String img= audio.getUserImg();
		// Picasso rejects an empty path but accepts null and then shows just the placeholder, so a
		// blank image URL becomes null.
		if(TextUtils.isEmpty(img))img=null;
		Picasso.get()
			.load(img)
			.placeholder(placeholder)
			.into(userpic);
		
		memberName.setText(name);
		memberDesc.setVisibility(View.GONE);
		
		progressBar.setVisibility(View.VISIBLE);
		// The member panel replaces the talk area while the member speaks; onMemberTalkCompleted
		// switches back to the talk area.
		switchPanels(false);
	}

	@Override
	public void onMemberTalkCompleted(UserAudio audio) {
		progressBar.setVisibility(View.INVISIBLE);
		switchPanels(true);
	}
}
