/*
 * Collects a verification code, either typed or taken from an SMS, and submits it with the phone
 * number from the fragment arguments to get a user session, which is then passed to the hosting
 * LoginActivity. A code is sent from four places: the keyboard "next" action, the next button, the
 * SmsHelper callback, and onStart when an SMS arrived earlier. The request field stops a second
 * submission while one is held. Between onStart and onStop the fragment also listens to the shared
 * PhoneVerifier. When that verifier completes, a mobile session is requested for the verified
 * number, reusing the session argument. onStop cancels any pending request.
 */
package com.zenbenex.cbline.account;

import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ErrorListener;
import com.zenbenex.cbline.domain.ErrorProcessor;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.UserSessionData;
import com.zenbenex.cbline.fragments.dialogs.AppProgressDialog;
import com.zenbenex.cbline.phone_verification.PhoneVerifier;

import java.util.Locale;

import ru.nortevel.cbline.R;

public class FragmentPhoneCode extends Fragment implements SmsHelper.EventsListener, PhoneVerifier.PhoneVerifierListener {

    private AppProgressDialog appProgressDialog;

    /**
     * Argument keys written by createBundle and read back in onViewCreated. The session value is
     * later sent with getAuthMobile.
     */
    private static final String PHONE = "phone";
    private static final String SESSION = "session";

    private TextView code;
    private TextView server;

    /**
     * Holds the pending code submission. While it is non-null, sendCode starts nothing.
     */
    private ProviderRequest request;
    private ProviderRequest requestForMobile;

    private SessionProvider.UserData userData;

    private SmsHelper smsHelper;
    private boolean needGetSession = false;
    private String session;
    private static boolean USE_USER_CREDENTIALS;
    /**
     * Digits from the last received SMS. They are kept so that onStart can fill in and submit a
     * code that arrived while the fragment was not added.
     */
    private String phoneCode = null;
    private String phone;

    /**
     * Taken from the application singleton. This fragment registers as its listener only between
     * onStart and onStop, so verifier events outside that window are not seen here.
     */
    private final PhoneVerifier phoneVerifier = ApplicationCBLine.getInstance().getPhoneVerifier();

    public FragmentPhoneCode() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_phone_code, container, false);
    }

    /**
     * Builds the arguments this fragment reads in onViewCreated. Without a phone, sendCode never
     * submits.
     */
    public static Bundle createBundle(String phone, String session){
        Bundle bundle = new Bundle();
        bundle.putString(PHONE, phone);
        bundle.putString(SESSION, session);
        return bundle;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View next = view.findViewById(R.id.next);
        code = view.findViewById(R.id.code);
        code.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // The IME "next" action submits the code. Returning false leaves the action unconsumed, so
        // the editor still applies its default handling.
        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_NEXT){
                    sendCode();
                }
                return false;
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });

        Bundle bundle = getArguments();
        if(bundle != null){
            phone = bundle.getString(PHONE);
            session = bundle.getString(SESSION);
        }

        appProgressDialog = new AppProgressDialog(getContext(), R.string.authentication);
        if(!TextUtils.isEmpty(phone)){
            Log.e(FragmentPhoneCode.class.getSimpleName(), phone);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // SmsHelper is created on attach and unregistered in onDetach, so SMS callbacks can arrive
        // while the view is not added.
        smsHelper = new SmsHelper(getContext(), this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        smsHelper.unregister();
    }

    private boolean validateField(TextView field) {
        CharSequence value = field.getText();
        if (value == null || value.length() <= 0){
            field.setError(getResources().getString(R.string.field_is_required));
            field.requestFocus();
            return false;
        }
        return true;
    }

    private String formatPhone(String phone){
        return PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
    }

    @Override
    public void onStart() {
        super.onStart();
        phoneVerifier.addPhoneVerifierListener(this);
        // Replays a code that came by SMS while the fragment was not added: it is put in the field
        // and submitted now that the verifier listener is registered again.
        if (!TextUtils.isEmpty(phoneCode)) {
            code.setText(phoneCode);
            sendCode();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        phoneVerifier.removePhoneVerifierListener(this);
        // Clearing request lets a later sendCode submit again. requestForMobile is only cancelled
        // here.
        if(request != null){
            request.cancel();
            request = null;
        }
        if(requestForMobile != null){
            requestForMobile.cancel();
        }
        appProgressDialog.onStop();
    }

    @Override
    public void onSmsReceived(String messageText, String senderNumber, String error) {
        Log.e("onSmsReceived", senderNumber + " " + error);
        // The digits are stored before the isAdded check, so they are kept for onStart even when
        // the view cannot be updated now.
        phoneCode = processCode(messageText);
        if (isAdded()) {
            code.setText(phoneCode);
            sendCode();
        }
    }

    /**
     * Submits only when the field is non-empty, the phone is known and no request is held. request
     * is cleared in the error callback and on stop, so after a success further calls do nothing.
     */
    private void sendCode(){
        // validateField marks an empty field with an error and focuses it. The phone comes only
        // from the arguments.
        if(validateField(code) && !TextUtils.isEmpty(phone) && request == null){
            String codeText = code.getText().toString();
            if(!TextUtils.isEmpty(codeText)){
                appProgressDialog.show();
                request = Injector.getAccountDataProvider(getContext()).getAuthPhone(phone, codeText, new DataProvider.DataListener<UserSessionData>() {
                    @Override
                    public void onResponse(UserSessionData response) {
                        // The hosting activity is cast to LoginActivity. It receives an account
                        // named by the phone and the session from the response.
                        appProgressDialog.hide();
                        ((LoginActivity)getActivity()).onTokenReceived(new AppAccount(phone), null, null, response);
                    }
                }, new ErrorProcessor(new ToastedErrorHandler(getActivity())) {
                    @Override
                    public void onError(ErrorListener.ServiceError error) {
                        super.onError(error);
                        // Clearing request on error allows the user to retry with a corrected
                        // code.
                        request = null;
                        appProgressDialog.hide();
                    }
                });
            }
        }
    }

    /**
     * Requests a session for the number reported by the verifier, not the phone argument, and
     * sends the session from the arguments with it. On success it stores the returned session, and
     * if the fragment is still attached it passes the result to LoginActivity.
     */
    private void requestSessionForMobile(final String mobilePhone) {
        requestForMobile = Injector.getAccountDataProvider(getContext())
                .getAuthMobile(mobilePhone, session, new DataProvider.DataListener<UserSessionData>() {
                    @Override
                    public void onResponse(UserSessionData response) {
                        session = response.session;
                        requestForMobile = null;
                        if(getActivity() != null){
                            ((LoginActivity)getActivity()).onTokenReceived(new AppAccount(mobilePhone), null, null, response);
                        }
                    }
                }, new ErrorProcessor(new ToastedErrorHandler(getActivity())) {
                    @Override
                    public void onError(ErrorListener.ServiceError error) {
                        super.onError(error);
                        requestForMobile = null;
                    }
                });
    }

    /**
     * Keeps only ASCII digits. For example, "Your code: 12-34" becomes "1234"; a message with no
     * digits gives an empty string, which sendCode then rejects.
     */
    private String processCode(final String value){
        return value.replaceAll("[^0-9]", "");
    }

    protected void onLoginSuccess(){

    }

    @Override
    public void onVerificationStarted() {

    }

    @Override
    public void onVerificationCompleted(String phone) {
        requestSessionForMobile(phone);
    }

    @Override
    public void onVerificationProcessing() {

    }

    @Override
    public void onVerificationRetry() {

    }

    @Override
    public void onVerificationError() {

    }
}
