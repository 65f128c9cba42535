/*
 * Registration form built on FragmentChooseImage that collects username, email and a password
 * typed twice; the full-name and city fields are hidden. A CoverFlow gallery holds the user's
 * avatar first, followed by service covers that a DataPagerAsync pages in through CoverLoader as
 * the gallery scrolls. Tapping the avatar opens the image chooser, and the chosen path comes back
 * through onSetImage into that first item. dataProvider is set in onAttach, before onViewCreated
 * hands it to the adapter and the loader. The finish button validates the form and builds register
 * request data from it and from the selected cover.
 */
package com.zenbenex.cbline.fragments.old;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.adapters.CoverFlowAdapter;
import com.zenbenex.cbline.adapters.CoverFlowAdapter.CoverItem;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.fragments.CoverLoader;
import com.zenbenex.cbline.fragments.FragmentChooseImage;
import com.zenbenex.cbline.views.CoverFlow;
import com.zenbenex.datapager.DataPagerAsync;

import java.util.ArrayList;
import java.util.List;

import ru.nortevel.cbline.R;

public class FragmentUserRegistration extends FragmentChooseImage {

	private TextView userName;
	private TextView userFullName;
	private TextView email;
	private TextView city;
	private TextView password;
	private TextView сonfirmPassword;
	
	private CoverFlow coverFlow;
	private CoverFlowAdapter adapter;
	
	private ProviderRequest request;
	private DataProvider dataProvider;

	public FragmentUserRegistration() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fmt_user_registration, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		userName = view.findViewById(R.id.userName);
		userFullName = view.findViewById(R.id.userFullName);
		email = view.findViewById(R.id.email);
		password = view.findViewById(R.id.password);
		сonfirmPassword = view.findViewById(R.id.сonfirmPassword);
		city = view.findViewById(R.id.city);
		
		// These two fields are hidden and validateFields never checks them, so they do not block
		// registration.
		userFullName.setVisibility(View.GONE);
		city.setVisibility(View.GONE);
		
		coverFlow = view.findViewById(R.id.coverFlow);
		String img= getImagePath();
		// The avatar is added before anything else, and onSetImage looks for it at index 0.
		List<CoverFlowAdapter.CoverItem> items= new ArrayList<CoverItem>();
		// USER_ITEM: the user's own avatar
		items.add(new CoverItem(CoverItem.USER_ITEM, img));
		adapter = new CoverFlowAdapter(getActivity(), items, dataProvider);
		
		// The pager is wired as the gallery's scroll listener below, so more covers are requested
		// as the user scrolls; resetLoader is called after that wiring.
		DataPagerAsync serviceCoversPager= new DataPagerAsync<>(
				adapter, new CoverLoader(getContext(), dataProvider),10,null);
		coverFlow.setAdapter(adapter);
		// The gallery starts with the avatar selected, so with no scrolling the finish path takes
		// the avatar branch.
		coverFlow.setSelection(0, true);
		coverFlow.setSpacing(getResources().getDimensionPixelOffset(R.dimen.gallery_spasing));
		coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CoverItem it= adapter.getItem(position);
				// Items of any type other than the two handled below do nothing when tapped.
				switch(it.type){
				case CoverItem.USER_ITEM: // user avatar
					onUserItemClick();
					break;
				case CoverItem.SERVICE_ITEM: // service cover
					onServiceItemClick(it);
					break;
				}
			}
		});
		coverFlow.setOnScrollListener(serviceCoversPager);
		serviceCoversPager.resetLoader();
		
		View finishButton = view.findViewById(R.id.finish);
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFinishClick();
			}
		});
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		dataProvider=  ApplicationCBLine.getInstance().getDataProvider();
	}

	@Override
	protected void onSetImage(String path) {
		super.onSetImage(path);
		CoverItem item= adapter.getItem(0);
		if(item!= null && item.type== CoverItem.USER_ITEM) item.img=path;
		adapter.notifyDataSetChanged();
	}
	
	protected void onServiceItemClick(CoverItem item){
		
	}
	
	protected void onUserItemClick(){
		addCoverClick();
	}
	
	private boolean validateField(TextView field){
		CharSequence value= field.getText();
		if(value== null || value.length() <= 0){
			field.setError(getResources().getString(R.string.field_is_required));
			field.requestFocus();
			return false;
		}
		return true;	
	}
	
	private boolean validateEmail(TextView target){
		CharSequence email= target.getText();
		if(isValidEmail(email)){
			return true;
		}
		target.setError(getResources().getString(R.string.email_is_incorrect));
		target.requestFocus();
		return false;	
	}

	public final static boolean isValidEmail(CharSequence target) {
	    return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	 }
	
	private boolean validateFields(){
		// Checks run in order and stop at the first failure, so a blank email shows
		// field_is_required rather than email_is_incorrect, because the format check only runs on
		// non-empty text.
		if(validateField(userName) && validateField(email) && validateEmail(email)
			&& validateField(password) && validateField(сonfirmPassword)){
			// The raw texts are compared without trimming, so "abc " against "abc" is a mismatch;
			// the error goes on the confirmation field, which is not focused, and false is
			// returned.
			if(!password.getText().toString().equals(сonfirmPassword.getText().toString())){
				сonfirmPassword.setError(getResources().getString(R.string.confirm_password_error));
			}else{
				return true;
			}
		}
		return false;
	}

	protected void onFinishClick() {
		
		// A held request blocks a new registration attempt until that request is cleared.
		if (validateFields()
				&& request == null) {
			SessionProvider.RegisterRequestData requestData= new SessionProvider.RegisterRequestData();
			// Values are trimmed before going into the request data, so surrounding spaces are not
			// sent.
			requestData.email = email.getText().toString().trim();
			requestData.pass = password.getText().toString().trim();
			requestData.username = userName.getText().toString().trim();
			// The selected position is the gallery's current selection, which is the avatar at 0
			// until the user scrolls.
			int selIt= coverFlow.getSelectedItemPosition();
			CoverFlowAdapter.CoverItem it= adapter.getItem(selIt);
			// A selected service cover (SERVICE_ITEM) goes into userpic as its id in decimal text;
			// otherwise the avatar item's img is taken.
			if(it.type== CoverItem.SERVICE_ITEM){
				requestData.userpic = ""+it.id;
			}else{
				String img = it.img;
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (request != null)
			request.cancel();
	}

	protected void onRegistrationSuccess() {
		// Finishing after startActivity removes this screen from the back stack, so Back from the
		// main activity does not return to registration.
		Intent intent = new Intent(getActivity(), ActivityMain.class);
		getActivity().startActivity(intent);
		getActivity().finish();
	}

}
