/*
 * Collects a first-time profile setup: one required field built locally, plus an image chosen from
 * a cover-flow carousel, sent together in one edit request. onAttach sets the providers that
 * onViewCreated and sendProfile use. The carousel starts with only the user-picked image, followed
 * by covers loaded page by page. No fields or profile info are fetched, so the only network
 * request is the edit request. onStop cancels it, and its callbacks run only while the fragment is
 * added.
 */
package com.zenbenex.cbline.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.ProfileFieldData;
import com.zenbenex.cbline.fragments.dialogs.AppProgressDialog;
import com.zenbenex.cbline.views.CoverFlow;
import com.zenbenex.cbline.views.ProfileField;
import com.zenbenex.datapager.DataPagerAsync;
import com.zenbenex.utils.SLog;

import java.util.ArrayList;
import java.util.List;

import ru.nortevel.cbline.R;

public class FragmentUserDataFirst extends FragmentChooseImage {
	private LinearLayout fieldsLayout;
	/**
	 * Each pair ties a field's data to its view; onCompleteClick walks it in order to validate and
	 * collect values.
	 */
	private List<Pair<ProfileFieldData, ProfileField>> form = new ArrayList<Pair<ProfileFieldData, ProfileField>>();

	private SessionProvider sessionProvider;
	private DataProvider dataProvider;
	private ProviderRequest editProfileRequset;
	private CoverFlowAdapter adapter;
	private CoverFlow coverFlow;
	private AppProgressDialog appProgressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fmt_user_data, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		fieldsLayout = view.findViewById(R.id.fields_layout);
		view.findViewById(R.id.finish).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						onCompleteClick();
					}
				});
		coverFlow = view.findViewById(R.id.coverFlow);
		final String selectImg = getImagePath();

		// The list is local because this fragment never inserts a current image; only the adapter
		// refers to it afterwards.
		List<CoverItem> items = new ArrayList<CoverItem>();
		items.add(new CoverItem(CoverItem.USER_ITEM, selectImg));

		adapter = new CoverFlowAdapter(getActivity(), items, dataProvider);
		DataPagerAsync pager = new DataPagerAsync<>(adapter,
				new CoverLoader(getContext(), dataProvider), 10, null);
		coverFlow.setAdapter(adapter);
		// Position 0 is the user item, the only item present before loading.
		coverFlow.setSelection(0, true);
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
		// The form is built at once from local data, so there is no fields request to cancel or
		// repeat.
		updateProfileFields();
	}

	@Override
	protected void onSetImage(String path) {
		super.onSetImage(path);
		// Index 0 is always the user item here, so a picked path replaces its image in place.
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
	}

	@Override
	public void onStop() {
		// Cancelling clears editProfileRequset, so after a return the finish button can send
		// again.
		super.onStop();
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
		// Only this one field is shown, with an empty starting value, and onCompleteClick treats
		// it as required.
		List<ProfileFieldData> list = new ArrayList<ProfileFieldData>();
		list.add(new ProfileFieldData("name", getString(R.string.callsign), "",
				true));
		onProfileFields(list);
	}

	protected void onProfileFields(List<ProfileFieldData> data) {
		form.clear();
		fieldsLayout.removeAllViews();

		// The loop is kept general, so a list of any size produces one view and one form pair per
		// entry.
		for (ProfileFieldData fieldData : data) {
			ProfileField fieldView = new ProfileField(getActivity());
			fieldView.setLabelText(fieldData.name);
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
				// An empty required field gets an error, and the exception stops the loop before
				// sendProfile is reached.
				if (pair.first.is_required && TextUtils.isEmpty(value)) {
					pair.second.setError(getString(R.string.field_is_required));
					throw new Exception();
				}

				pair.first.value = value;
				params.add(new DataField(pair.first.id, pair.first.value));
				SLog.d("FragmentUserData", pair.first.id + " " + pair.first.value);
			}
			sendProfile(params);
		} catch (Exception t) {
			t.printStackTrace();
		}

	}

	private void sendProfile(List<DataField> params) {
		// A tap while an edit request is pending does nothing.
		if (editProfileRequset == null) {
			int selected = coverFlow.getSelectedItemPosition();
			// The selected cover decides the extra data: a service id for a SERVICE_ITEM, the
			// picked file path for a USER_ITEM with an image.
			CoverItem item = adapter.getItem(selected);
			// A service id is sent only for SERVICE_ITEM items, and a file path only for a USER_ITEM
			// item with an image.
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

			appProgressDialog.show();
			editProfileRequset = dataProvider.editProfile(params, serviceId,
					path, sessionProvider,
					new DataProvider.DataListener<String>() {
						public void onResponse(String message) {
							// If the fragment has been detached, getActivity() would give no
							// activity to finish, so the response is then ignored.
							if (isAdded()) {
								appProgressDialog.hide();
								Toast.makeText(getActivity(), message,
										Toast.LENGTH_LONG).show();
								editProfileRequset = null;
								getActivity().setResult(Activity.RESULT_OK);
								getActivity().finish();
							}
						};
					}, new ToastedErrorHandler(getActivity()) {
						@Override
						public void onFinallyError() {
							// The same guard applies to errors: a detached fragment skips the
							// toast, dialog and finish.
							if (isAdded()) {
								super.onFinallyError();
								appProgressDialog.hide();
								editProfileRequset = null;
								FragmentUserDataFirst.this.getActivity().finish();
							}
						}
					});
		}
	}

	/**
	 * This cancels the pending profile edit request, if any, so that a tap can send it again.
	 */
	private void cancelProfileRequest() {
		// The request is read into a local before cancel, and the field is cleared only when a
		// request was pending.
		ProviderRequest request = editProfileRequset;
		if (request != null) {
			request.cancel();
			editProfileRequset = null;
		}
	}

}
