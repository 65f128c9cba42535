/*
 * Lets the user edit profile fields fetched from the server and pick a profile image from a
 * cover-flow carousel, then sends both in one edit request. onAttach sets the data and session
 * providers that onViewCreated and every request use. onViewCreated builds the carousel items,
 * starts paged cover loading, and requests the field list and, when no ProfileInfoData came in the
 * arguments, the profile info. The shared items list, form pairs and three request fields tie the
 * callbacks together. onStop cancels and clears all pending requests, and onStart repeats those
 * that got no answer.
 */
package com.zenbenex.cbline.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.adapters.CoverFlowAdapter;
import com.zenbenex.cbline.adapters.CoverFlowAdapter.CoverItem;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.DataProvider.DataField;
import com.zenbenex.cbline.domain.DataProvider.DataListener;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.ProfileFieldData;
import com.zenbenex.cbline.domain.models.ProfileInfoData;
import com.zenbenex.cbline.fragments.dialogs.AppProgressDialog;
import com.zenbenex.cbline.views.CoverFlow;
import com.zenbenex.cbline.views.ProfileField;
import com.zenbenex.datapager.DataPagerAsync;

import java.util.ArrayList;
import java.util.List;

import ru.nortevel.cbline.R;

public class FragmentUserData extends FragmentChooseImage {
	private LinearLayout fieldsLayout;
	/**
	 * Each pair ties a server field to the view showing it; onProfileFields fills it and
	 * onCompleteClick reads it back in the same order.
	 */
	private List<Pair<ProfileFieldData, ProfileField>> form = new ArrayList<Pair<ProfileFieldData, ProfileField>>();
	private ProviderRequest fieldsRequest;

	private SessionProvider sessionProvider;
	private DataProvider dataProvider;
	private ProviderRequest editProfileRequset;
	private CoverFlowAdapter adapter;
	private CoverFlow coverFlow;
	/**
	 * This is the list passed to the adapter. Paged cover items follow the user item and, when
	 * known, the current profile image.
	 */
	private List<CoverFlowAdapter.CoverItem> items = new ArrayList<CoverFlowAdapter.CoverItem>();
	private AppProgressDialog appProgressDialog;
	public static final String PROFILE_INFO = "profile_info";
	private ProviderRequest profileInfoRequest;

	/**
	 * A fragment given this bundle shows data.img as the current image and does not fetch the
	 * profile info.
	 */
	public static Bundle createBundle(ProfileInfoData data) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(PROFILE_INFO, data);
		return bundle;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fmt_user_data, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		fieldsLayout = view.findViewById(R.id.fields_layout);
		view.findViewById(R.id.finish).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCompleteClick();				
			}
		});
		coverFlow = view.findViewById(R.id.coverFlow);
		final String selectImg = getImagePath();
		final Bundle args = getArguments();
		ProfileInfoData data;
		if (args != null) {
			data = (ProfileInfoData) args.getSerializable(PROFILE_INFO);
		} else {
			data = null;
		}

		// Index 0 always holds the user-picked image (USER_ITEM). onSetImage and updateProfileInfo
		// both depend on that position.
		items.add(new CoverItem(CoverItem.USER_ITEM, selectImg));
		if (data != null && !TextUtils.isEmpty(data.img)) {
			items.add(new CoverItem(CoverItem.CURRENT_ITEM, data.img));
		}
		adapter = new CoverFlowAdapter(getActivity(), items, dataProvider);
		DataPagerAsync pager = new DataPagerAsync<>(adapter,
				new CoverLoader(getContext(), dataProvider), 10, null);
		coverFlow.setAdapter(adapter);
		// This selects the last item added so far. With a current image, size 2 selects position 1
		// (that image); otherwise it selects position 0, the user item.
		coverFlow.setSelection(items.size() - 1, true);
		coverFlow.setSpacing(getResources().getDimensionPixelOffset(
				R.dimen.gallery_spasing));
		coverFlow.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				CoverItem coverItem = adapter.getItem(pos);
				switch (coverItem.type) {
				case CoverItem.USER_ITEM:
					onUserItemClick();
					break;
				case CoverItem.SERVICE_ITEM:
					onServiceItemClick(coverItem);
					break;
				}

			}
		});
		appProgressDialog = new AppProgressDialog(getContext(),
				R.string.profile_settings);
		coverFlow.setOnScrollListener(pager);
		pager.resetLoader();
		updateProfileFields();
		// The profile info is fetched only when none was passed in, so the current image is not
		// added twice.
		if (data == null) {
			updateProfileInfo();
		}
	}

	/**
	 * Inserting at index 1 puts the current image right after the user item and shifts any loaded
	 * covers one place right; an empty img adds nothing.
	 */
	private void updateProfileInfo() {
		profileInfoRequest = dataProvider.getProfileInfo(sessionProvider,
				new DataProvider.DataListener<ProfileInfoData>() {
					public void onResponse(ProfileInfoData data) {
						if (!TextUtils.isEmpty(data.img)) {
							items.add(1, new CoverItem(CoverItem.CURRENT_ITEM, data.img));
							adapter.notifyDataSetChanged();
						}
					}
				}, new ToastedErrorHandler(getActivity()));

	}
	
	@Override
	protected void onSetImage(String path) {
		super.onSetImage(path);
		// The user item is updated in place, so the adapter and the carousel selection keep their
		// positions.
		CoverItem item = adapter.getItem(0);
		if (item != null && item.type == CoverItem.USER_ITEM) {
			item.img = path;
		}
		adapter.notifyDataSetChanged();
	}

	protected void onUserItemClick() {
		addCoverClick();
	}

	protected void onServiceItemClick(CoverItem coverItem) {
	}

	@Override
	public void onStart() {
		super.onStart();
		// Requests that onStop cancelled before their answer are made again.
		if (fieldsRequest == null && form.isEmpty()) {
			// On the first start fieldsRequest is still set by onViewCreated, so this does not
			// send a second request.
			updateProfileFields();
		}
		Bundle args = getArguments();
		// A new request is made only if none is pending, no info came in the arguments, and index
		// 1 does not already hold the current image.
		if (profileInfoRequest == null && (args == null || args.getSerializable(PROFILE_INFO) == null)
				&& (items.size() < 2 || items.get(1).type != CoverItem.CURRENT_ITEM)) {
			updateProfileInfo();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// All pending requests are cancelled here, because their callbacks use the activity and
		// the views; their fields are cleared, so a save can be made again and onStart asks again
		// for what was not answered.
		cancelFieldsRequest();
		cancelProfileEditRequest();
		cancelProfileRequest();
		appProgressDialog.onStop();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		sessionProvider = new AppSessionProvider(getActivity());
		dataProvider = ApplicationCBLine.getInstance().getDataProvider();
	}

	private void updateProfileFields() {
		// Any earlier fields request is cancelled first, so at most one response rebuilds the
		// form.
		cancelFieldsRequest();
		fieldsRequest = dataProvider.getProfileFields(sessionProvider,
				new DataListener<List<ProfileFieldData>>() {

					@Override
					public void onResponse(List<ProfileFieldData> data) {
						onProfileFields(data);
					}
				}, new ToastedErrorHandler(getActivity()) {
					@Override
					public void onFinallyError() {
						super.onFinallyError();
						// Without the field list the form cannot be built, so the activity is
						// closed once the error handler gives up.
						FragmentUserData.this.getActivity().finish();
					}
				});
	}

	protected void onProfileFields(List<ProfileFieldData> data) {
		// Both are cleared first so that a repeated response replaces the form instead of adding
		// duplicate fields; an empty list leaves an empty form.
		form.clear();
		fieldsLayout.removeAllViews();

		for (ProfileFieldData fieldData : data) {
			ProfileField fieldView = new ProfileField(getContext());
			fieldView.setLabelText(fieldData.name);
			// The field name serves as both label and hint, and the current server value is
			// prefilled.
			fieldView.setHintText(fieldData.name);
			fieldView.setFieldText(fieldData.value);

			fieldsLayout.addView(fieldView);
			form.add(new Pair<ProfileFieldData, ProfileField>(fieldData,
					fieldView));
		}
	}

	protected void onCompleteClick() {
		try {
			List<DataField> params = new ArrayList<DataField>();

			for (Pair<ProfileFieldData, ProfileField> pair : form) {

				String value = pair.second.getFieldText().toString().trim();
				// Example: a required field holding "  " trims to "" and fails here.
				if (pair.first.is_required && TextUtils.isEmpty(value)) {
					pair.second.setError(getString(R.string.field_is_required));
					// The exception leaves the loop at the first empty required field, so later
					// fields are not checked and nothing is sent. The catch below also takes any
					// exception from sendProfile.
					throw new Exception();
				}

				// Values of fields checked before a failing one are already written back into
				// their ProfileFieldData.
				pair.first.value = value;
				params.add(new DataField(pair.first.id, pair.first.value));
				Log.e("FragmentUserData", pair.first.id + " " + pair.first.value);
			}
			sendProfile(params);
		} catch (Exception t) {
			t.printStackTrace();
		}

	}

	private void sendProfile(List<DataField> params) {
		// Only one edit request runs at a time. Taps are ignored until a response or onStop
		// clears the field.
		if (editProfileRequset == null) {
			// The cover that is selected when the user taps decides what is sent with the fields.
			int selected = coverFlow.getSelectedItemPosition();
			CoverItem item = adapter.getItem(selected);
			// A service id is sent only for SERVICE_ITEM items, and a file path only for a USER_ITEM
			// item that has an image. A CURRENT_ITEM item sends neither.
			String serviceId = item.type == CoverItem.SERVICE_ITEM ? ""
					+ item.id
					: null;
			String path;

			if (item.type == CoverItem.USER_ITEM
					&& !TextUtils.isEmpty(item.img)) {
				path = item.img;
			} else {
				path = null;
			}

			// The dialog is shown before the request and hidden in both callbacks.
			appProgressDialog.show();
			editProfileRequset = dataProvider.editProfile(params, serviceId,
					path, sessionProvider,
					new DataProvider.DataListener<String>() {
						public void onResponse(String message) {
							Toast.makeText(getActivity(), message,
									Toast.LENGTH_LONG).show();
							appProgressDialog.hide();
							editProfileRequset = null;
							// RESULT_OK tells the caller that the profile was saved before the
							// activity closes.
							getActivity().setResult(Activity.RESULT_OK);
							getActivity().finish();
						};
					}, new ToastedErrorHandler(getActivity()) {
						@Override
						public void onFinallyError() {
							super.onFinallyError();
							appProgressDialog.hide();
							editProfileRequset = null;
							FragmentUserData.this.getActivity().finish();
						}
					});
		}
	}

	private void cancelFieldsRequest() {
		// The field is read once into a local, so the request cancelled is the same one that is
		// then cleared.
		ProviderRequest request = fieldsRequest;
		if (request != null) {
			request.cancel();
			fieldsRequest = null;
		}
	}

	private void cancelProfileEditRequest() {
		ProviderRequest request = editProfileRequset;
		if (request != null) {
			request.cancel();
			editProfileRequset = null;
		}
	}

	private void cancelProfileRequest() {
		ProviderRequest request = profileInfoRequest;
		if (request != null) {
			request.cancel();
			profileInfoRequest = null;
		}
	}

}
