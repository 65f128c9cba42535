/*
 * Shows a static connecting layout while FragmentChannel loads channel data and connects; it holds
 * no state or logic of its own.
 */
package com.zenbenex.cbline.fragments.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ru.nortevel.cbline.R;

public class FragmentChannelConnect extends Fragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fmt_channel_connect, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }
}
