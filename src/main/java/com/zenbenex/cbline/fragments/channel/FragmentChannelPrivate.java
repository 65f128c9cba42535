/*
 * Shows a request screen for a private channel. Tapping the request button asks the server for
 * access to the channel passed in the arguments under Consts.CHANNEL_DATA. While the call runs a
 * progress dialog is shown, and the server's text answer is then shown as a long toast. onAttach
 * prepares the session and data providers that onEnterClick needs, and onStop cancels the call and
 * hides the dialog.
 */
package com.zenbenex.cbline.fragments.channel;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.ChannelBaseData;
import com.zenbenex.cbline.fragments.Consts;

import ru.nortevel.cbline.R;

public class FragmentChannelPrivate extends Fragment {
  private ProgressDialog progress;
  private DataProvider dataProvider;
  private SessionProvider sessionProvider;
  /**
   * Last access request sent. It is cancelled before a new one starts and when the fragment stops.
   */
  private ProviderRequest request;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fmt_channel_private, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    view.findViewById(R.id.request).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onEnterClick();
      }
    });
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Built from the activity, so it depends on the fragment being attached.
    sessionProvider = new AppSessionProvider(getActivity());
    dataProvider = ApplicationCBLine.getInstance().getDataProvider();

  }

  @Override
  public void onStop() {
    super.onStop();
    cancelRequest();
  }

  protected void onEnterClick() {
    // Any earlier request and its dialog are dropped first, so repeated taps leave one call and
    // one dialog at a time.
    cancelRequest();
    Bundle arguments = getArguments();
    // Without arguments, or without a ChannelBaseData under Consts.CHANNEL_DATA, the tap only
    // cancels and does nothing else.
    if (arguments != null) {
      ChannelBaseData channelData = (ChannelBaseData) arguments.getSerializable(Consts.CHANNEL_DATA);
      if (channelData != null) {
        // Indeterminate progress dialog. It is dismissed in the response callback, in the final
        // error callback and when the request is cancelled.
        progress = ProgressDialog.show(
            getActivity(), getString(R.string.request_to_add),
            getString(R.string.please_wait), true);
        // The channel is identified to the server only by its id, and the call is sent with the
        // session from onAttach.
        request = dataProvider.accessChannel(channelData.id, sessionProvider,
            new DataProvider.DataListener<String>() {

              @Override
              public void onResponse(String result) {
                progress.dismiss();
                Toast.makeText(getActivity(), result,
                    Toast.LENGTH_LONG).show();
              }
        }, new ToastedErrorHandler(getActivity()) {
          @Override
          public void onFinallyError() {
            super.onFinallyError();
            progress.dismiss();
          }
        });
      }
    }
  }

  /**
   * Both steps check for null, so this can run before any request was made, e.g. on a stop without
   * a tap.
   */
  private void cancelRequest() {
    if (request != null) request.cancel();
    if (progress != null) progress.dismiss();
  }
}
