/*
 * Builds the new-channel form: a name, a description, a type spinner, a language spinner filled
 * from the server, and a cover flow whose only entry is the user's own image. onAttach fetches the
 * DataProvider, which onViewCreated then hands to the cover adapter and uses to load languages, so
 * attach has to come before view creation. Tapping create checks the name, packs the form into a
 * ChannelCreateRequestData and sends it with the picked image path. On success the server message
 * is toasted and the activity finishes with the new channel as its result. onStop cancels both
 * outstanding requests, and onStart reloads the language list if it never arrived.
 */
package com.zenbenex.cbline.fragments.channel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.BillingProcessor;
import com.zenbenex.cbline.adapters.CoverFlowAdapter;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.models.CreateChannelData;
import com.zenbenex.cbline.domain.models.NameIdData;
import com.zenbenex.cbline.fragments.Consts;
import com.zenbenex.cbline.fragments.FragmentChooseImage;
import com.zenbenex.cbline.messages.Toasts;
import com.zenbenex.cbline.views.CoverFlow;
import com.zenbenex.utils.SLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.nortevel.cbline.R;

public class FragmentChannelNew extends FragmentChooseImage {
  private TextView channelName;
  private TextView channelDescription;
  private Spinner channelType;
  private DataProvider dataProvider;
  /**
   * Non-null while a createChannel call is pending. Both callbacks and onStop set it back to null.
   */
  private ProviderRequest request;
  private CoverFlow coverFlow;
  private CoverFlowAdapter adapter;
  private Spinner channelLanguage;
  /**
   * Language-list load handle. It is not cleared when the answer arrives, so onStart also checks
   * whether the spinner already has an adapter.
   */
  private ProviderRequest filtersLanguageRequest;
  /**
   * Server id of the chosen language as text, e.g. id 7 becomes "7". It stays null until a list
   * with at least one item has loaded, and is sent as is in the create request.
   */
  private String languageFilterId;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fmt_channel_new, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    view.findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onCreateClick();
      }
    });

    coverFlow = view.findViewById(R.id.coverFlow);
    channelName = view.findViewById(R.id.channelName);
    channelDescription = view.findViewById(R.id.channelDescription);
    channelType = view.findViewById(R.id.channelType);
    channelLanguage = view.findViewById(R.id.channelLanguage);

    // Spinner positions follow the channel_type array order. Position 0 is sent as public, and
    // position 1 is the one gated by billing activation.
    ArrayAdapter<String> spinnerAdapter =
        new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
            getResources().getStringArray(R.array.channel_type));
    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    channelType.setAdapter(spinnerAdapter);
    channelType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        SLog.d("onItemSelected", "" + position);
        checkChannelTypeAccess(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
      }
    });

    final String imagePath = getImagePath();
    List<CoverFlowAdapter.CoverItem> coverItems = new ArrayList<>();
    // USER_ITEM is the user's own image
    coverItems.add(new CoverFlowAdapter.CoverItem(CoverFlowAdapter.CoverItem.USER_ITEM, imagePath));
    // dataProvider is already set here because onAttach runs before onViewCreated. The adapter
    // starts with exactly one item, at index 0.
    adapter = new CoverFlowAdapter(getActivity(), coverItems, dataProvider);
    coverFlow.setAdapter(adapter);
    coverFlow.setSelection(0, true);
    coverFlow.setSpacing(getResources().getDimensionPixelOffset(R.dimen.gallery_spasing));
    coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the user's own cover (USER_ITEM) opens the image picker. Other covers can only be
        // selected.
        if (adapter.getItem(position).type == CoverFlowAdapter.CoverItem.USER_ITEM) {
          onUserItemClick();
        }
      }
    });
    // Starts the asynchronous language load. The language spinner has no adapter until
    // onLanguageFilter runs.
    updateLanguageFilter();
  }

  /**
   * Position 1 is kept only when billing is activated. Otherwise the spinner snaps back to 0 and
   * the activation dialog is shown. The reset fires onItemSelected again with position 0, which
   * does nothing here.
   */
  private void checkChannelTypeAccess(int position) {
    if (position == 1) {
      BillingProcessor billingProcessor = ApplicationCBLine.getInstance().getBillingProcessor();
      if (!billingProcessor.isActivated()) {
        channelType.setSelection(0);
        billingProcessor.showActivationDialog(getActivity());
      }
    }
  }

  @Override
  protected void onSetImage(String path) {
    super.onSetImage(path);
    // Index 0 is the user cover, so a newly picked path replaces its image. notifyDataSetChanged
    // then redraws the cover flow.
    CoverFlowAdapter.CoverItem userItem = adapter.getItem(0);
    if (userItem != null && userItem.type == CoverFlowAdapter.CoverItem.USER_ITEM) {
      userItem.img = path;
    }
    adapter.notifyDataSetChanged();
  }

  protected void onUserItemClick() {
    addCoverClick();
  }

  private void updateLanguageFilter() {
    filtersLanguageRequest = dataProvider.getLanguageFilters(new DataProvider.DataListener<List<NameIdData>>() {
      @Override
      public void onResponse(List<NameIdData> languageFilters) {
        onLanguageFilter(languageFilters);
      }
    }, new ToastedErrorHandler(getActivity()));
  }
  /**
   * Runs when the language list arrives. Names are upper-cased in place with the device locale,
   * e.g. "english" becomes "ENGLISH", and the same list becomes the spinner's data.
   */
  protected void onLanguageFilter(List<NameIdData> languageFilters) {
    for (NameIdData filter : languageFilters) {
      Locale current = getResources().getConfiguration().locale;
      filter.name = filter.name.toUpperCase(current);
    }
    ArrayAdapter<NameIdData> arrayAdapter =
        new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, languageFilters);
    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    channelLanguage.setAdapter(arrayAdapter);
    channelLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        NameIdData item = (NameIdData) parent.getSelectedItem();
        if (item != null) {
          languageFilterId = "" + item.id;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
      }
    });
    // The selection listener may not fire right away, so the id of the item shown first is read
    // now. With an empty list nothing is selected and languageFilterId keeps its old value.
    NameIdData item = (NameIdData) channelLanguage.getSelectedItem();
    if (item != null) {
      languageFilterId = "" + item.id;
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    dataProvider = ApplicationCBLine.getInstance().getDataProvider();
  }

  private void cancelLoading() {
    // Nulling the handle after cancelling lets onStart see that no load is pending.
    if (filtersLanguageRequest != null) {
      filtersLanguageRequest.cancel();
      filtersLanguageRequest = null;
    }
  }

  /**
   * Whitespace-only input such as "   " trims to empty and counts as missing. The field then shows
   * the required-field error, takes focus, and false is returned.
   */
  private boolean validateField(TextView nameEditText) {
    String name = nameEditText.getText().toString().trim();
    if (TextUtils.isEmpty(name)) {
      nameEditText.setError(getResources().getString(R.string.field_is_required));
      nameEditText.requestFocus();
      return false;
    }
    return true;
  }

  /**
   * A non-null request means a create call is in flight, and further taps are ignored. It is
   * cleared again on a response, a final error or onStop.
   */
  protected void onCreateClick() {
    // Validation runs before the in-flight check, so an empty name shows its error even while a
    // create is pending.
    if (!validateField(channelName)) {
      return;
    }
    if (request == null) {
      DataProvider.ChannelCreateRequestData data = new DataProvider.ChannelCreateRequestData();
      data.name = channelName.getText().toString().trim();
      data.description = channelDescription.getText().toString().trim();
      String imageFile = null;
      int selected = coverFlow.getSelectedItemPosition();
      // Only a USER_ITEM cover with a picked path is uploaded. In every other case imageFile stays
      // null.
      CoverFlowAdapter.CoverItem item = adapter.getItem(selected);
      if (item.type == CoverFlowAdapter.CoverItem.USER_ITEM &&
          !TextUtils.isEmpty(item.img)) {
        imageFile = item.img;
      }
      Log.e("imageFile", "" + imageFile);
      // Only position 0 of the type spinner maps to public; any other position sends a non-public
      // channel.
      data.isPublic = channelType.getSelectedItemPosition() == 0;
      data.languageFilterId = languageFilterId;
      // The request is built from the provider fetched again from the application, with a session
      // provider made for the current activity.
      request = ApplicationCBLine.getInstance().getDataProvider().createChannel(
          data, imageFile, new AppSessionProvider(getActivity()),
          new DataProvider.DataListener<CreateChannelData>() {
        @Override
        public void onResponse(CreateChannelData createChannelData) {
          request = null;
          Toasts.showToast(getActivity(), createChannelData.message);
          onSuccess(createChannelData);
        }
      }, new ToastedErrorHandler(getActivity()) {
        @Override
        public void onFinallyError() {
          super.onFinallyError();
          request = null;
        }
      });
    }
  }

  /**
   * Returns Consts.CHANNEL_NEW_CODE with the created channel under "channel_data".
   */
  protected void onSuccess(CreateChannelData data) {
    Intent intent = new Intent();
    intent.putExtra(Consts.CHANNEL_DATA, data.channel);
    getActivity().setResult(Consts.CHANNEL_NEW_CODE, intent);
    getActivity().finish();
  }

  @Override
  public void onStart() {
    super.onStart();
    // A language list load that onStop cancelled before it answered is made again.
    if (filtersLanguageRequest == null && channelLanguage.getAdapter() == null) {
      updateLanguageFilter();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Cancelling and clearing here means that a create which never answered can be tapped again
    // after the fragment comes back.
    if (request != null) {
      request.cancel();
      request = null;
    }
    cancelLoading();
  }
}
