/*
 * Shows a login form whose name and password fields are pre-filled from stored user data, and
 * routes its three buttons to handlers. Sign-up and password recovery each open a sub-activity
 * through ActivitySubEvented.startSubActivity, naming the fragment class to host, a tag string and
 * a title string resource. Login is gated on both fields being non-empty and on no request being
 * held. Any held request is cancelled in onStop, and onLoginSuccess reports RESULT_OK to the host
 * activity and closes it.
 */
package com.zenbenex.cbline.fragments.old;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;

import ru.nortevel.cbline.R;

public class FragmentUserEntrance extends Fragment {

	private TextView userName;
	private TextView password;
	private TextView server;
	private ProviderRequest request;
	
	public FragmentUserEntrance() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fmt_user_entrance, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View loginButton= view.findViewById(R.id.login);
		View forgotPasswordButten= view.findViewById(R.id.forgotPassword);
		View signUpButton= view.findViewById(R.id.signUp);
		
		// Stored user data is read each time the view is created; when it is null the fields keep
		// whatever the layout gives them.
		SessionProvider.UserData userData= new AppSessionProvider(getActivity()).getUserData();
		userName= view.findViewById(R.id.userName);
		password= view.findViewById(R.id.password);
		server= view.findViewById(R.id.server);
		if(userData!= null){
			userName.setText(userData.name);
			password.setText(userData.password);
		}
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLoginClick();
			}
		});
		
		forgotPasswordButten.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onForgotPasswordClick();
			}
		});
		
		signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSignUpClick();
			}
		});
	}
	
	protected void onSignUpClick(){
		ActivitySubEvented.startSubActivity(getActivity(),
				FragmentUserRegistration.class.getName(), 
				"sign_up", 
				null, R.string.sign_up,0);
	}
	
	protected void onForgotPasswordClick(){
		
			ActivitySubEvented.startSubActivity(getActivity(), 
				FragmentUserRecovery.class.getName(), 
				"restore", 
				null, R.string.password_reset,0);
	}
	
	/**
	 * An empty or null text marks the field with an error and moves focus to it, so the user lands
	 * on the field that needs input.
	 */
	private boolean validateField(TextView field){
		CharSequence value= field.getText();
		if(value== null || value.length() <= 0){
			field.setError(getResources().getString(R.string.field_is_required));
			field.requestFocus();
			return false;
		}
		return true;	
	}
	
	public void onLoginClick(){
		// The && short-circuits, so only the first empty field is flagged: with both fields blank,
		// only userName gets the error and the focus.
		if(validateField(userName) && validateField(password)){
			// A held request means a login is already pending, so a second tap starts nothing new.
			if(request== null){
				String name= userName.getText().toString();
				String pass= password.getText().toString();
				new SessionProvider.UserData(name, pass);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling here keeps a pending request from outliving the stopped fragment.
		if (request != null)
			request.cancel();
	}
	
	protected void onLoginSuccess(){
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}

	
}
