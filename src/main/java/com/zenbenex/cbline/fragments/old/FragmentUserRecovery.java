/*
 * Collects an email address and asks the data provider to send a password reminder to it. The
 * provider comes from the application singleton in onAttach, which runs before the view and its
 * button exist. A tap on finish cancels any held request, checks the address, then calls
 * remindPassword with a listener that toasts the returned text and closes the activity, and an
 * error handler that toasts API error messages. The held request is cancelled again in onStop.
 */
package com.zenbenex.cbline.fragments.old;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.messages.Toasts;

import ru.nortevel.cbline.R;

public class FragmentUserRecovery extends Fragment {

	private EditText email;
	private DataProvider provider;
	private ProviderRequest request;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fmt_user_recovery, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		email = view.findViewById(R.id.email);
		
		
		View finishButton = view.findViewById(R.id.finish);
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFinishClick();
			}
		});
	}

	public void onFinishClick() {
		// Cancelling first means a repeated tap replaces the pending reminder request rather than
		// adding a second one.
		cancel();
		if (validateEmail(email)) {
			String emailText = email.getText().toString();
			request = provider.remindPassword(emailText,
											new DataProvider.DataListener<String>() {
												@Override
												public void onResponse(String data) {
													Toasts.showToast(getActivity(), data);
													getActivity().finish();
												}
											},
											new ToastedErrorHandler(getActivity()){
												@Override
												public void onAPIError(com.zenbenex.cbline.domain.Error error) {
													Toasts.showToast(getActivity(), error.message);
												}
											});
		}
	}

	private void cancel() {
		if (request != null)
			request.cancel();
	}
	@Override
	public void onStop() {
		super.onStop();
		cancel();
	}
	
	/**
	 * On failure the field shows the incorrect-email message and takes focus, and the caller sends
	 * nothing.
	 */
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
	    return !TextUtils.isEmpty(target) 
	    && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	 }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		provider=  ApplicationCBLine.getInstance().getDataProvider();
	}

}
