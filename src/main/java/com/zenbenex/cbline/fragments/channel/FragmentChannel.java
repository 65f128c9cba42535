/*
 * Hosts a channel screen that swaps child fragments in R.id.subContent (connecting, private,
 * closed and content views) as a connection moves between states. When the view is created it
 * registers as a channel listener and runs the flow from the CHANNEL_DATA argument: access check,
 * interstitial ad, then either fresh channel data or the manager's stored args, a permission
 * prompt, and finally the talk engine's connectToChannel. Channel manager callbacks then decide
 * which child screen shows, with the field channel holding the connected channel currently on
 * screen. Listeners registered in onViewCreated are released in onDestroyView, so the two must
 * stay paired.
 */
package com.zenbenex.cbline.fragments.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenbenex.cbline.AdsProcessor;
import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.PermissionChecker;
import com.zenbenex.cbline.RoleProcessor;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.AreaData;
import com.zenbenex.cbline.domain.models.ChannelBaseData;
import com.zenbenex.cbline.domain.models.ChannelData;
import com.zenbenex.cbline.domain.models.EventResultData;
import com.zenbenex.cbline.domain.models.ProfileInfoData;
import com.zenbenex.cbline.fragments.Consts;
import com.zenbenex.cbline.fragments.NavigationFragmentHelper;
import com.zenbenex.cbline.fragments.dialogs.EventResultHelper;
import com.zenbenex.cbline.fragments.utils.ChannelProcessingHelper;
import com.zenbenex.cbline.fragments.utils.FilterAreaPresenter;
import com.zenbenex.cbline.talk_engine.TalkEngine;
import com.zenbenex.cbline.talk_engine.UserMetaData;
import com.zenbenex.cbline.talk_engine.handlers.ChannelManager;
import com.zenbenex.cbline.talk_engine.handlers.UserLocationHandler;
import com.zenbenex.cbline.talk_engine.model.Channel;
import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.FilteredChannelUser;
import com.zenbenex.utils.SLog;

import ru.nortevel.cbline.R;

/**
 * Receives connection events as a ChannelManager.ChannelListener and channel approval results as
 * an EventResultHelper.EventsListener.
 */
public class FragmentChannel extends Fragment implements ChannelManager.ChannelListener, EventResultHelper.EventsListener {
  /**
   * Child fragment tags, so a closed or connecting screen already shown is found and reused
   * instead of being recreated.
   */
  public final static String CHANNEL_CLOSED = "channel_closed";
  public final static String CHANNEL_CONNECT = "channel_connect";

  private boolean adsShowed;

  /**
   * The channel last reported connected and shown as content, or null once its disconnection is
   * handled; it is compared by reference, not by id.
   */
  private Channel channel;

  /**
   * Pending channel data fetch, cancelled in onDestroyView.
   */
  private ProviderRequest request;
  private ChannelProcessingHelper channelProcessingHelper;
  private AdsProcessor adsProcessor = ApplicationCBLine.getInstance().getAdsProcessor();
  private DataProvider dataProvider;
  private SessionProvider sessionProvider;
  private EventResultHelper eventResultHelper;
  /**
   * Shared by the posted ad continuation and the delayed disconnection handling, so
   * removeCallbacksAndMessages(null) in onChannelConnected drops both.
   */
  private Handler handler = new Handler();
  /**
   * Requests location, audio and notification permissions under request code 777; results reach it
   * through onRequestPermissionsResult.
   */
  private PermissionChecker locationPermissionChecker = new PermissionChecker(777, new String[]{
      "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
      "android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS"});

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fmt_simple, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    dataProvider = ApplicationCBLine.getInstance().getDataProvider();
    sessionProvider = new AppSessionProvider(getActivity());
    eventResultHelper = new EventResultHelper(getActivity(), this);
    // Removed again in onDestroyView; from here on connection events can arrive before the flow
    // started below finishes.
    ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().addChannelListener(this);
    channelProcessingHelper = new ChannelProcessingHelper(getContext(), new ChannelProcessingHelper.EventsListener() {
      @Override
      public void onChannelNew(ChannelData channelData) {

      }

      @Override
      public void onChannelEdited(ChannelData channelData) {
        // Keeps the argument in sync with the edit, so a later reconnect from arguments uses the
        // edited channel.
        getArguments().putSerializable(Consts.CHANNEL_DATA, channelData);
        setTitle(channelData.name);
      }

      @Override
      public void onChannelRemoved(ChannelData channelData) {

      }
    });
    // Runs on every view creation, so a recreated view reconnects from its arguments.
    startChannelConnection();
  }

  @Override
  public void onStart() {
    super.onStart();

  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (request != null) {
      request.cancel();
    }
    channelProcessingHelper.unregister();
    ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().removeChannelListener(this);
    eventResultHelper.unregister();
  }

  /**
   * Public entry point, also used by the closed screen's enter button and after location is
   * enabled; it does nothing without arguments or CHANNEL_DATA.
   */
  public void startChannelConnection(){
    SLog.d("setChannelReConnect", "start");

    Bundle args = getArguments();
    if (args != null) {
      ChannelBaseData channelData = (ChannelBaseData) args.getSerializable(Consts.CHANNEL_DATA);
      if (channelData != null) {
        if (hasAccess(channelData)) {
          showAdsAndConnect(channelData);
        } else {
          setChannelPrivate();
        }
      }
    }
  }

  /**
   * Nested in a parent fragment, the navigation helper hides the content; otherwise the whole
   * hosting activity finishes.
   */
  public void closeScreen() {
    if (getParentFragment() != null){
      NavigationFragmentHelper.hideContent(getContext());
    } else {
      getActivity().finish();
    }
  }

  // Only "full" and "granted" allow connecting; an unset access value is treated as allowed
  private boolean hasAccess(ChannelBaseData channelData) {
    if (channelData.access != null) {
      switch (channelData.access) {
        case ChannelBaseData.ACCESS_GRANTED:
        case ChannelBaseData.ACCESS_FULL:
          return true;

        default:
          return false;
      }
    }
    return true;
  }

  private void showAdsAndConnect(ChannelBaseData channelData) {
    // The connecting screen is installed first, so it is what shows while the ad runs and the data
    // loads.
    setChannelConnectFragment();
    adsShowed = adsProcessor.showInterstitial(getActivity(), new AdsProcessor.AdsCallback() {
      @Override
      public void onContinue() {
        // Connecting is posted rather than run inline. onChannelConnected clears this handler, so
        // a still pending post is dropped by a connection event, and a view destroyed meanwhile
        // drops it too.
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (getView() != null) updateDataAndConnectToChannel(channelData);
          }
        });
      }

      // Does nothing, so a cancelled ad leaves the connecting screen up with no connection
      // attempt.
      @Override
      public void onCancel() {
      }
    });
  }

  /**
   * If the manager already has a connection for this id and has args, those args are reused
   * without a fetch. Otherwise fresh ChannelData is fetched and access is checked again on it, so
   * access changed on the server to anything but granted or full now leads to the private screen.
   */
  private void updateDataAndConnectToChannel(ChannelBaseData channelData) {
    // Captured once so the callback writes into the bundle that later reconnects read.
    final Bundle arguments = getArguments();
    if (ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().hasConnection(channelData.id)) {
      Bundle args = ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().getArgs();
      if (args != null) {
        checkPermissionAndConnect(args);
        return;
      }
    }
    request = dataProvider.getChannelData(channelData.id, sessionProvider, new DataProvider.DataListener<ChannelData>() {
      @Override
      public void onResponse(ChannelData data) {
        // Stored before the isAdded check, so the arguments stay current even when the screen is
        // no longer attached.
        arguments.putSerializable(Consts.CHANNEL_DATA, data);
        if (isAdded()) {
          if (hasAccess(data)) {
            checkPermissionAndConnect(arguments);
          } else {
            setChannelPrivate();
          }
        }
      }
    }, new ToastedErrorHandler(getContext()) {
      @Override
      public void onFinallyError() {
        super.onFinallyError();
        // A final fetch error shows the closed screen, which offers a retry.
        if (isAdded()) setChannelClosedFragment();
      }
    });


  }

  private void updateArgs(ChannelBaseData channelData) {
    Bundle args = new Bundle();
    args.putSerializable(Consts.CHANNEL_DATA, channelData);
    setArguments(args);
  }

  /**
   * Both the granted and denied outcomes call connect, so the permissions never block a connection
   * attempt.
   */
  private void checkPermissionAndConnect(final Bundle connectionArgs) {
    SLog.e("checkPermissionAndConnect", "" + connectionArgs);
    locationPermissionChecker.processPermissions(this, new PermissionChecker.PermissionCheckerListener() {
      @Override
      public void onSuccess() {
        SLog.e("locationPermission onSuccess", "" + connectionArgs);
        if (connectionArgs != null) connect(connectionArgs);
      }

      @Override
      public void omDenied() {
        SLog.e("locationPermission", "omDenied");
        if (connectionArgs != null) connect(connectionArgs);
      }
    });
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Lets the checker match request code 777 and call its listener.
    locationPermissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  private void onLocationPermissionDenied() {
    setChannelClosedFragment();
  }

  /**
   * With a tag, an existing child with that tag is reused together with its original arguments;
   * untagged content is always a new instance built with data as its arguments. Calling
   * setChannelClosedFragment twice keeps the first "channel_closed" instance.
   */
  private void setContentFragment(String fragment, final Bundle data, String tag) {
    FragmentManager fm = getChildFragmentManager();
    Fragment fmt;
    if (!TextUtils.isEmpty(tag)) {
      fmt = fm.findFragmentByTag(tag);
    } else {
      fmt = null;
    }
    if (fmt == null) fmt = Fragment.instantiate(getActivity(), fragment, data);
    setContentFragment(fmt, tag);
  }

  public void setChannelClosedFragment() {
    setContentFragment(FragmentChannelClosed.class.getName(), getArguments(), CHANNEL_CLOSED);
  }

  public void setChannelConnectFragment() {
    setContentFragment(FragmentChannelConnect.class.getName(), getArguments(), CHANNEL_CONNECT);
  }

  private void setContentFragment(Fragment fmt, String tag) {
    // Allowing state loss keeps swaps started from async callbacks after the state is saved from
    // throwing, but such a swap can be lost on restore.
    getChildFragmentManager().beginTransaction()
        .replace(R.id.subContent, fmt, tag)
        .commitAllowingStateLoss();
  }

  public void setChannelContentFragment(Bundle data) {
    setContentFragment(FragmentChannelContent.class.getName(), data, null);
  }

  public void setChannelPrivate() {
    setContentFragment(FragmentChannelPrivate.class.getName(), getArguments(), "channel_private");
  }

  private void connect(Bundle args) {
    SLog.e("connect", "" + args);
    // The cast to ChannelData, not ChannelBaseData, holds for the fetched or edited data stored in
    // these args.
    ChannelData channelData = (ChannelData) args.getSerializable(Consts.CHANNEL_DATA);
    if (channelData == null) return;
    setTitle(channelData.name);

    AreaData area = FilterAreaPresenter.getCurrentArea(getContext(), channelData);
    if (area != null) {
      // Coverage is truncated to int, so 1500.7 becomes a filter of 1500.
      ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().setDistanceFilter((int) area.coverage);
    }
    ProfileInfoData user = ApplicationCBLine.getInstance().getProfileData();
    if (user != null) {
      UserMetaData userMetaData = new UserMetaData(user.name, user.id, user.img);
      // The channel id is narrowed to int for the talk engine's Channel.
      ApplicationCBLine.getInstance().getTalkEngine().connectToChannel(
          new Channel((int) channelData.id, channelData.name, channelData.role, channelData.need_location)
          , userMetaData
          , RoleProcessor.buildTalkRights(channelData.role_id)
          , args);
    } else {
      // Without profile data no connection is made and the session is invalidated instead.
      new AppSessionProvider(getActivity()).invalidateSession();
    }
  }

  private void setTitle(CharSequence title) {
    getActivity().setTitle(title);
  }

  @Override
  public void onChannelConnected(Channel connChannel, ChannelUser user, Bundle args, long connectionTime) {
    // Content is replaced only when a different Channel object arrives, so repeated events for the
    // same instance do not rebuild it, and null args never switch the screen.
    if (args != null && channel != connChannel) {
      setChannelContentFragment(args);
      channel = connChannel;
      setTitle(channel.name);
    }
    // drop a pending delayed disconnection handling
    handler.removeCallbacksAndMessages(null);
  }

  @Override
  public void onChannelReconnection(Channel reconnChannel) {
  }

  @Override
  public void onChannelDisconnected(Channel discChannel, ChannelManager.DisconnectionReason reason) {
    // Handling waits 500 ms so that a connection reported in that window cancels it. BY_USER
    // closes the screen, BY_SERVICE fetches the data again and reconnects from the arguments, and
    // BY_ERROR shows the closed screen.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (channel == discChannel) {
          // Cleared before the isAdded check, so the next connection event rebuilds the content
          // even if the fragment was detached meanwhile.
          channel = null;
          if (!isAdded()) return;
          switch (reason) {
            case BY_USER:
              closeScreen();
              break;
            case BY_SERVICE:
              Bundle args = getArguments();
              if (args != null) {
                ChannelBaseData data = (ChannelBaseData) args.getSerializable(Consts.CHANNEL_DATA);
                if (data != null) {
                  updateDataAndConnectToChannel(data);
                } else {
                  setChannelClosedFragment();
                }
              } else {
                setChannelClosedFragment();
              }
              break;
            case BY_ERROR:
              setChannelClosedFragment();
              break;
            default:
              break;
          }
        }
      }
    }, 500);
  }

  @Override
  public void onChannelUsers(Channel channel, FilteredChannelUser[] users) {

  }

  @Override
  public void onChannelConnectionError(Throwable error) {
    try {
      // Rethrown only to dispatch on the error type.
      throw error;
    } catch (TalkEngine.ErrorNeedLocation needLocation) {
      needLocation.printStackTrace();
      // The settings dialog's result comes back through onActivityResult.
      showEnableLocationDialog();
    } catch (Throwable throwable) {
      throwable.printStackTrace();
      // An error while a channel is shown keeps the content; only without one does the closed
      // screen appear.
      if (channel == null) setChannelClosedFragment();
    }
  }

  private void showEnableLocationDialog() {
    UserLocationHandler.enableLoc(this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // result of the location enabling dialog
    if (requestCode == UserLocationHandler.REQUEST_CHECK_SETTINGS) {
      // The whole connection flow restarts from the arguments.
      if (resultCode == Activity.RESULT_OK) {
        Toast.makeText(getContext(), "GPS enabled", Toast.LENGTH_LONG).show();
        startChannelConnection();
      } else {
        Toast.makeText(getContext(), "GPS is not enabled", Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  public void onFilterChanged() {

  }

  @Override
  public void onPositiveEventResult(EventResultData result) {
    // An approved channel goes straight to the ad-and-connect path without the access check.
    if (result.data != null && EventResultData.EVENT_TYPE_CHANNEL_APPROVAL.equals(result.type)) {
      showAdsAndConnect(result.data);
    }
  }

  @Override
  public void onNegativeEventResult(EventResultData result) {

  }

}
