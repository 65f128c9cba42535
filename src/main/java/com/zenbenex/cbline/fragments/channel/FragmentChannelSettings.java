/*
 * Lets the user edit or remove an existing channel. onViewCreated fills the form from the channel
 * in the arguments, builds a cover flow of the user's own image plus the channel's current image,
 * and starts loading the language list. onAttach must run first because it provides the
 * DataProvider and session used there and by the edit and remove calls. Saving checks the name and
 * sends editChannel with the picked image path, and removal sends removeChannel. Each success
 * finishes the activity with its result code. onStop cancels the edit, removal and language
 * requests, and onStart reloads languages if they never arrived.
 */
package com.zenbenex.cbline.fragments.channel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.BillingProcessor;
import com.zenbenex.cbline.adapters.CoverFlowAdapter;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.ChannelBaseData;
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

/**
 * Edit screen for the existing channel passed under "channel_data". It returns
 * Consts.CHANNEL_UPDATE_CODE after an edit and CHANNEL_REMOVE_CODE after a removal.
 */
public class FragmentChannelSettings extends FragmentChooseImage {
  private EditText channelName;
  private TextView channelDescription;
  private Spinner channelType;
  private DataProvider dataProvider;
  /**
   * Latest edit call. cancelEdit cancels it without clearing it, while the response and
   * final-error callbacks set it to null.
   */
  private ProviderRequest editRequest;
  /**
   * Non-null while a removal is pending. It guards against repeat taps in onRemoveClick.
   */
  private ProviderRequest removeChannelRequest;
  private CoverFlow coverFlow;
  private CoverFlowAdapter adapter;
  /**
   * Channel being edited, read from the arguments. While it is null the form stays empty, and
   * neither save nor remove sends anything.
   */
  private ChannelBaseData channelData;
  private SessionProvider sessionProvider;
  private Spinner channelLanguage;
  private ProviderRequest filtersLanguageRequest;
  /**
   * Server id of the chosen language as text, e.g. id 12 becomes "12". It stays null until a
   * non-empty list has loaded.
   */
  private String languageFilterId;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fmt_channel_settings, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    coverFlow = view.findViewById(R.id.coverFlow);
    channelType = view.findViewById(R.id.channelType);
    ArrayAdapter<String> dropDownAdapter =
        new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
            getResources().getStringArray(R.array.channel_type));
    dropDownAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    channelType.setAdapter(dropDownAdapter);
    View finishButton = view.findViewById(R.id.finish);
    View removeButton = view.findViewById(R.id.remove);
    channelName = view.findViewById(R.id.channelName);
    channelDescription = view.findViewById(R.id.channelDescription);
    channelLanguage = view.findViewById(R.id.channelLanguage);
    finishButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onFinishClick();
      }
    });
    removeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onRemoveClick();
      }
    });
    // The arguments are read before the cover list is built, because the second cover depends on
    // channelData.
    Bundle arguments = getArguments();
    if (arguments != null) {
      channelData = (ChannelBaseData) arguments.getSerializable(Consts.CHANNEL_DATA);
      if (channelData != null) {
        setupForm(channelData);
      }
    }
    final String imagePath = getImagePath();
    List<CoverFlowAdapter.CoverItem> coverItems = new ArrayList<>();
    // USER_ITEM is the user's own image, CURRENT_ITEM the channel's current one
    coverItems.add(new CoverFlowAdapter.CoverItem(CoverFlowAdapter.CoverItem.USER_ITEM, imagePath));
    // The channel's current image is added as CURRENT_ITEM only if it is non-empty. The cover list
    // therefore has one or two items, and the user cover is always at index 0.
    if (channelData != null && !TextUtils.isEmpty(channelData.img)) {
      coverItems.add(new CoverFlowAdapter.CoverItem(CoverFlowAdapter.CoverItem.CURRENT_ITEM, channelData.img));
    }
    // Uses the provider set in onAttach, which runs before onViewCreated.
    adapter = new CoverFlowAdapter(getActivity(), coverItems, dataProvider);
    coverFlow.setAdapter(adapter);
    coverFlow.setSelection(0, true);
    coverFlow.setSpacing(getResources().getDimensionPixelOffset(R.dimen.gallery_spasing));
    coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter.getItem(position).type == CoverFlowAdapter.CoverItem.USER_ITEM) {
          onUserItemClick();
        }
      }
    });
    updateLanguageFilter();
  }

  /**
   * Position 1 stays selected only when billing is activated. Otherwise the spinner resets to 0
   * and the activation dialog is shown. This is reached only through the listener that setupForm
   * attaches for public channels.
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
    // Index 0 holds the user cover. The type check keeps the channel's image (CURRENT_ITEM) from
    // being overwritten.
    CoverFlowAdapter.CoverItem userItem = adapter.getItem(0);
    if (userItem != null && userItem.type == CoverFlowAdapter.CoverItem.USER_ITEM) {
      userItem.img = path;
    }
    adapter.notifyDataSetChanged();
  }

  protected void onUserItemClick() {
    addCoverClick();
  }

  /**
   * The result arrives asynchronously in onLanguageFilter. The handle is kept so onStop can cancel
   * it.
   */
  private void updateLanguageFilter() {
    filtersLanguageRequest = dataProvider.getLanguageFilters(new DataProvider.DataListener<List<NameIdData>>() {
      @Override
      public void onResponse(List<NameIdData> languageFilters) {
        onLanguageFilter(languageFilters);
      }
    }, new ToastedErrorHandler(getActivity()));
  }
  /**
   * Names are upper-cased in place with the device locale, e.g. "english" becomes "ENGLISH". The
   * list then becomes the spinner's data, starting at its first item.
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
    // Reads the item shown first right away, since the listener may not fire yet. An empty list
    // leaves languageFilterId unchanged.
    NameIdData item = (NameIdData) channelLanguage.getSelectedItem();
    if (item != null) {
      languageFilterId = "" + item.id;
    }
  }

  /**
   * Any type other than TYPE_PUBLIC selects position 1. The billing check is attached only for a
   * public channel, so a channel that is already non-public changes type with no check, while a
   * public channel moving to position 1 needs activation.
   */
  private void setupForm(ChannelBaseData channelData) {
    channelName.setText(channelData.name);
    channelDescription.setText(channelData.description);
    channelType.setSelection(!channelData.type.equals(ChannelBaseData.TYPE_PUBLIC) ? 1 : 0);
    if (channelData.type.equals(ChannelBaseData.TYPE_PUBLIC)) {
      channelType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          SLog.d("onItemSelected", "" + position);
          checkChannelTypeAccess(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
      });
    }
  }

  protected void onRemoveClick() {
    // The talk engine is disconnected on every tap, before the channel and in-flight checks, even
    // when no removal is sent.
    ApplicationCBLine.getInstance().getTalkEngine().disconnect();
    if (channelData != null) {
      // A non-null removeChannelRequest means a removal is in flight, and repeat taps are ignored.
      // It is cleared on a response, a final error or onStop.
      if (removeChannelRequest == null) {
        removeChannelRequest = dataProvider.removeChannel(channelData.id, sessionProvider,
            new DataProvider.DataListener<String>() {
              @Override
              public void onResponse(String result) {
                removeChannelRequest = null;
                Toasts.showToast(getActivity(), result);
                onRemoveSuccess();
              }
            }, new ToastedErrorHandler(getActivity()) {
              @Override
              public void onFinallyError() {
                super.onFinallyError();
                removeChannelRequest = null;
              }
            });
      }
    }
  }

  /**
   * Nulling the handle after cancel lets a later tap start a new removal.
   */
  private void cancelRemoveRequest() {
    if (removeChannelRequest != null) {
      removeChannelRequest.cancel();
      removeChannelRequest = null;
    }
  }

  /**
   * Nulling the handle lets onStart see that the language list still has to be loaded.
   */
  private void cancelLanguageRequest() {
    if (filtersLanguageRequest != null) {
      filtersLanguageRequest.cancel();
      filtersLanguageRequest = null;
    }
  }

  /**
   * Whitespace-only input such as "  " trims to empty. The field then shows the required-field
   * error, takes focus, and false is returned.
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

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    dataProvider = ApplicationCBLine.getInstance().getDataProvider();
    sessionProvider = new AppSessionProvider(getActivity());
  }

  protected void onFinishClick() {
    // An earlier edit is cancelled first. Each tap therefore replaces the pending call instead of
    // being ignored, as repeat taps are during a removal.
    cancelEdit();
    // Nothing is sent when the channel is unknown or the name trims to empty.
    if (channelData != null && validateField(channelName)) {
      DataProvider.ChannelCreateRequestData data = new DataProvider.ChannelCreateRequestData();
      data.name = channelName.getText().toString().trim();
      data.languageFilterId = languageFilterId;
      data.description = channelDescription.getText().toString().trim();
      // Only position 0 of the type spinner maps to public.
      data.isPublic = channelType.getSelectedItemPosition() == 0;
      int selected = coverFlow.getSelectedItemPosition();
      CoverFlowAdapter.CoverItem coverItem = adapter.getItem(selected);
      String imageFile = null;
      // Only a newly picked user image is uploaded. Selecting the channel's image (CURRENT_ITEM)
      // sends a null imageFile.
      if (coverItem.type == CoverFlowAdapter.CoverItem.USER_ITEM &&
          !TextUtils.isEmpty(coverItem.img)) {
        imageFile = coverItem.img;
      }
      SLog.d("imageFile", "" + imageFile);
      // The edit targets the channel by the id read from the arguments. Both callbacks null
      // editRequest once the call ends.
      editRequest = dataProvider.editChannel(channelData.id,
          data, imageFile, sessionProvider, new DataProvider.DataListener<CreateChannelData>() {
                @Override
                public void onResponse(CreateChannelData createChannelData) {
                  editRequest = null;
                  Toasts.showToast(getActivity(), createChannelData.message);
                  onEditSuccess(createChannelData);
                }
              }, new ToastedErrorHandler(getActivity()) {
            @Override
            public void onFinallyError() {
              super.onFinallyError();
              editRequest = null;
            }
          });
    }
  }

  /**
   * Cancels without clearing the field, which is then overwritten by the next editChannel call or
   * nulled in a callback.
   */
  private void cancelEdit() {
    if (editRequest != null) {
      editRequest.cancel();
    }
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
    // All three pending calls are cancelled when the screen stops.
    cancelEdit();
    cancelRemoveRequest();
    cancelLanguageRequest();
  }

  protected void onEditSuccess(CreateChannelData data) {
    // Carries the server's updated channel, not the form values, under Consts.CHANNEL_DATA.
    Intent intent = new Intent();
    intent.putExtra(Consts.CHANNEL_DATA, data.channel);
    // Returns Consts.CHANNEL_UPDATE_CODE with the edited channel under "channel_data".
    getActivity().setResult(Consts.CHANNEL_UPDATE_CODE, intent);
    getActivity().finish();
  }

  protected void onRemoveSuccess() {
    Intent intent = new Intent();
    // Returns Consts.CHANNEL_REMOVE_CODE with an empty intent; no channel data is included.
    getActivity().setResult(Consts.CHANNEL_REMOVE_CODE, intent);
    getActivity().finish();
  }
}
