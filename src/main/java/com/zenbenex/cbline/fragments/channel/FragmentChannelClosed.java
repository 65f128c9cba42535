/*
 * Shows the closed-channel screen inside FragmentChannel: its enter button restarts the parent's
 * connection flow, and on stop it disconnects the talk engine while still Connecting, unless the
 * user asked to reconnect.
 */
package com.zenbenex.cbline.fragments.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.talk_engine.handlers.ClientManager;

import ru.nortevel.cbline.R;

public class FragmentChannelClosed extends Fragment {
  private boolean isReconnecting;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fmt_channel_closed, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    view.findViewById(R.id.enter).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onEnterClick();
      }
    });
  }

  /**
   * The cast assumes the parent is a FragmentChannel; without a parent nothing restarts, yet the
   * flag is still set.
   */
  protected void onEnterClick() {
    Fragment fragment = getParentFragment();
    if (fragment != null) {
      ((FragmentChannel) fragment).startChannelConnection();
    }
    isReconnecting = true;
  }

  @Override
  public void onStop() {
    super.onStop();
    // Once set, isReconnecting stays true, so after pressing enter this instance never drops a
    // pending connection on stop.
    if (  !isReconnecting
        && ApplicationCBLine.getInstance().getTalkEngine().getConnectionStatus() == ClientManager.ConnectionStatus.Connecting) {
      ApplicationCBLine.getInstance().getTalkEngine().disconnect();
    }
  }
}
