/*
 * Login screen that lets the user pick or type a country dialing code and a phone number. The
 * country list is parsed from a resource string array. The code is prefilled from the SIM country
 * or from an account-name argument parsed with libphonenumber. The same fragment holds several
 * server paths: basic username and password auth, a mobile session request, and an SMS code
 * request that moves on to the phone code screen with the phone and session. These paths share one
 * request field, which is cleared on response, on error and in onStop. Successful sessions go to
 * the hosting LoginActivity through onTokenReceived, and onStart hands over a stored mobile
 * session again.
 */
package com.zenbenex.cbline.account;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ErrorListener;
import com.zenbenex.cbline.domain.ErrorProcessor;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.PhoneCodeData;
import com.zenbenex.cbline.domain.models.UserSessionData;
import com.zenbenex.cbline.fragments.dialogs.AppProgressDialog;
import com.zenbenex.cbline.messages.Toasts;
import com.zenbenex.utils.SLog;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

import ru.nortevel.cbline.R;

public class FragmentUserLoginByCredentials extends Fragment{

    private AppProgressDialog appProgressDialog;
    /**
     * Shared by every server call in this fragment. While it is non-null, getSessionAndLogin,
     * requestSMS and onLoginClickByPassword start nothing; requestSessionForMobile assigns it
     * without that check.
     */
    private ProviderRequest request;
    private SessionProvider.UserData userData;
    private boolean needGetSession = false;
    private String session;
    private static boolean USE_USER_CREDENTIALS;
    private TextView server;

    private TextView userName;
    private TextView password;
    private TextView message;
    private TextView user;
    private EditText phone;
    private EditText countryCode;
    private EditText country;
    private String userPhone;

    /**
     * Set by a successful mobile session response. onStart passes it to LoginActivity again when
     * userPhone is also set.
     */
    private UserSessionData userSessionData;
    /**
     * Makes requestIncomingCall show the progress dialog only on its first call. Nothing in this
     * class resets it.
     */
    private boolean isIncomingCallRequested = false;
    /**
     * Parsed once in onViewCreated and shared by the SIM lookup, the typed-code lookup and the
     * picker dialog.
     */
    private CountryCode[] countryCodeArray;

    public FragmentUserLoginByCredentials() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_user_entrance_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();

        View next = view.findViewById(R.id.next);

        View forgotPassword = view.findViewById(R.id.forgotPassword);
        View signUp = view.findViewById(R.id.signUp);

        // Stored credentials. When present they fill the name, password and user fields and set
        // needGetSession.
        userData = new AppSessionProvider(getActivity()).getUserData();

        userName = view.findViewById(R.id.userName);
        password = view.findViewById(R.id.password);
        message = view.findViewById(R.id.message);
        user = view.findViewById(R.id.user);
        phone = view.findViewById(R.id.phone);
        phone.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        phone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.e("actionId", actionId + "");
                return false;
            }
        });
        countryCode = view.findViewById(R.id.countryCode);
        countryCode.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        countryCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.e("actionId", actionId + "");
                if(actionId == EditorInfo.IME_ACTION_NEXT){
                    phone.requestFocus();
                }
                return false;
            }
        });
        country = view.findViewById(R.id.country);
        // With no key listener the country field cannot be typed into. It changes only through the
        // picker, through onCountrySelect, or through the lookup on the typed code.
        country.setKeyListener(null);
        country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCountryClick();
            }
        });

        if(userData != null){
            userName.setText(userData.name);
            password.setText(userData.password);
            user.setText(userData.name);
            needGetSession = true;
        }

        server = view.findViewById(R.id.server);

        String accessMessage = getString(R.string.access_message);

        message.setText(accessMessage);

        // Both credential fields are shown or hidden together from the static flag.
        userName.setVisibility(USE_USER_CREDENTIALS ? View.VISIBLE : View.GONE);
        password.setVisibility(USE_USER_CREDENTIALS ? View.VISIBLE : View.GONE);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClick();
            }
        });

        appProgressDialog = new AppProgressDialog(getContext(), R.string.authentication);

        // The array must exist before getCurrentCountryCode and the text watcher run, since both
        // scan it. A SIM match fills both fields; without one, focus goes to the code field.
        countryCodeArray = buildCountryCodeArray();
        CountryCode currentCountryCode = getCurrentCountryCode();
        if (currentCountryCode != null) {
            onCountrySelect(currentCountryCode);
        } else {
            countryCode.requestFocus();
        }

        // The watcher is added after the SIM prefill, so that prefill does not trigger a lookup.
        // Later edits, including setUserPhone below and picker selections, do.
        countryCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onCountryCodeChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The KEY_ACCOUNT_NAME argument prefills the fields. This happens only when it parses as a
        // valid number.
        if (args != null) {
            String authAccount = args.getString(AccountManager.KEY_ACCOUNT_NAME);
            if (!TextUtils.isEmpty(authAccount)) {
                String phoneNumber = validatePhone(authAccount);
                if (!TextUtils.isEmpty(phoneNumber)) {
                    setUserPhone(phoneNumber);
                }
            }
        }
    }

    /**
     * The input comes from validatePhone in E.164 form, so its leading plus supplies the country
     * code. For example, "+4930123456" yields code 49 in the code field and national number
     * 30123456 in the phone field. Parse failures are only printed and leave both fields
     * unchanged.
     */
    private void setUserPhone(String phoneNumber) {
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phone = phoneUtil.parse(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL.name());
            int clearCountryCode = phone.getCountryCode();
            long clearPhone = phone.getNationalNumber();
            countryCode.setText(clearCountryCode + "");
            this.phone.setText(clearPhone + "");
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan comparing trimmed codes, and the first match wins. When several countries share
     * a code, the earliest array entry is shown. With no match the country text is left as it was.
     */
    private void onCountryCodeChanged(String code) {
        for (CountryCode c:countryCodeArray) {
            if (c.code.trim().equals(code.trim())) {
                country.setText(c.country);
                break;
            }
        }
    }

    /**
     * Upper-cases the SIM ISO country and returns the first entry with the same country. It
     * returns null when there is no TelephonyManager or when nothing matches, for example an empty
     * ISO string.
     */
    private CountryCode getCurrentCountryCode() {
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String country = tm.getSimCountryIso();
            country = country.toUpperCase();
            for (CountryCode c:countryCodeArray) {
                if (c.country.trim().equals(country.trim())) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Each entry is "code,country" with the dialing code first. For example, "7,RU" gives code "7"
     * and country "RU". An entry without a comma would throw an ArrayIndexOutOfBoundsException
     * when index 1 is read.
     */
    private CountryCode[] buildCountryCodeArray() {
        String[] codesArray = getResources().getStringArray(R.array.country_codes);
        CountryCode[] items = new CountryCode[codesArray.length];
        for (int position = 0; position < codesArray.length; position++) {
            String[] countryAndCode = codesArray[position].split(",");
            String iso3066CountryCode = countryAndCode[1];
            String phoneCode = countryAndCode[0];
            items[position] = new CountryCode(iso3066CountryCode, phoneCode);
        }
        return items;
    }

    /**
     * Pairs an upper-case ISO country code with its dialing code, which is stored without a plus.
     */
    public static class CountryCode {
        String country;
        String code;

        public CountryCode(String country, String code) {
            this.country = country;
            this.code = code;
        }
    }

    public static class CountryCodeAdapter extends ArrayAdapter<CountryCode> {
        private int resource;

        public CountryCodeAdapter(Context context, int resource, CountryCode[] objects) {
            super(context, resource, objects);
            this.resource = resource;
        }

        /**
         * Reuses convertView when one is given. The country name comes from a Locale with an empty
         * language, so it is shown in the device's display language, and the dialing code is shown
         * with a leading "+".
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            }
            CountryCode code = getItem(position);
            TextView country = convertView.findViewById(R.id.country);
            TextView countryCode = convertView.findViewById(R.id.code);
            country.setText(new Locale("", code.country).getDisplayCountry());
            countryCode.setText("+" + code.code);
            return convertView;
        }
    }

    private void onCountryClick() {
        onSelectAccount();
    }

    /**
     * Shows the country list in a dialog. Picking an item calls onCountrySelect, which sets both
     * fields; setting the code also fires the watcher, which looks the country up again.
     */
    protected void onSelectAccount() {
        String cancel = getActivity().getString(R.string.cancel);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.select_country));

        CountryCodeAdapter adapter = new CountryCodeAdapter(getActivity(), R.layout.list_item_country_code, countryCodeArray);

        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CountryCode code = adapter.getItem(which);
                onCountrySelect(code);
            }
        });
        builder.show();
    }

    private void onCountrySelect(CountryCode code) {
        country.setText(code.country);
        countryCode.setText(code.code);
    }

    /**
     * Returns the number in E.164 form only when libphonenumber parses it and judges it valid, and
     * null otherwise. The region argument is not a country code, so only input starting with "+"
     * can parse.
     */
    private String validatePhone(String phoneNumber) {
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Log.e("phoneNumber", phoneNumber + "");
            Phonenumber.PhoneNumber phone = phoneUtil.parse(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL.name());
            if (phoneUtil.isValidNumber(phone)) {
                return phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs only when stored credentials exist with a non-empty name and password; userData must be
     * non-null here. On success it only stores the session and hides the dialog; it does not
     * navigate.
     */
    private void getSessionAndLogin(final String numberString){
        if(TextUtils.isEmpty(userData.name)) return;
        if(TextUtils.isEmpty(userData.password)) return;
        if(request == null){
            appProgressDialog.show();
            request = Injector.getAccountDataProvider(getContext()).getAuthBasic(userData.name, userData.password, new DataProvider.DataListener<UserSessionData>() {
                @Override
                public void onResponse(UserSessionData response) {
                    session = response.session;
                    request = null;
                    appProgressDialog.hide();
                }
            }, new ErrorProcessor(new ToastedErrorHandler(getActivity())) {
                @Override
                public void onError(ErrorListener.ServiceError error) {
                    super.onError(error);
                    request = null;
                    appProgressDialog.hide();
                }
            });
        }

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

    /**
     * Uses the same parse as validatePhone but returns a boolean; any parse exception counts as
     * invalid.
     */
    private boolean isValidPhoneNumber(String phoneNumber){
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phone = phoneUtil.parse(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL.name());
            if (phoneUtil.isValidNumber(phone)){
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * True only for SIM_STATE_READY. Absent, locked and other states all give false.
     */
    private boolean simIsReady() {
        TelephonyManager sim = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        int state = sim.getSimState();
        return state == TelephonyManager.SIM_STATE_READY;
    }

    private void requestIncomingCall() {
        if (!isIncomingCallRequested) {
            isIncomingCallRequested = true;
            appProgressDialog.show();
        }
    }

    /**
     * Requests a session for userPhone and sends the current session with it. On success it stores
     * both the response and its session, so onStart can replay them, then passes the result to
     * LoginActivity if the fragment is still attached.
     */
    private void onUserNumberVerified(String userPhone) {
        requestSessionForMobile(userPhone);
    }

    private void requestSessionForMobile(final String userPhone) {
        appProgressDialog.show();
        request = Injector.getAccountDataProvider(getContext()).getAuthMobile(userPhone,
                session, new DataProvider.DataListener<UserSessionData>() {
                    @Override
                    public void onResponse(UserSessionData response) {
                        userSessionData = response;
                        session = response.session;
                        request = null;
                        appProgressDialog.hide();
                        if(getActivity() != null){
                            ((LoginActivity)getActivity()).onTokenReceived(new AppAccount(userPhone), null, null, response);
                        }
                    }
                }, new ErrorProcessor(new ToastedErrorHandler(getActivity())) {
                    @Override
                    public void onError(ErrorListener.ServiceError error) {
                        super.onError(error);
                        request = null;
                        appProgressDialog.hide();
                    }
                });
    }

    /**
     * Goes through requestIncomingCall. After the first request the flag stays set, so a retry
     * does not show the dialog again.
     */
    private void onIncomingCallRetry() {
        SLog.e("onIncomingCallRetry", "onIncomingCallRetry");
        requestIncomingCall();
    }

    /**
     * Sends userPhone and the current session to get an SMS code. On success it shows the server
     * message and asks LoginActivity to open the phone code screen with the same phone and
     * session. request is cleared by the handler's onFinallyError rather than by an onError
     * override.
     */
    private void requestSMS() {
        if(request == null){
            appProgressDialog.show();
            request = Injector.getAccountDataProvider(getContext()).getSMSCode(userPhone, session, new DataProvider.DataListener<PhoneCodeData>() {
                @Override
                public void onResponse(PhoneCodeData response) {
                    request = null;
                    // request is cleared even when the fragment is detached. The activity is used
                    // only while the fragment is still added.
                    if (isAdded()) {
                        appProgressDialog.hide();
                        Toasts.showToast(getActivity(), response.message);
                        ((LoginActivity)getActivity()).goToPhoneCodeFragment(userPhone, session);
                    }
                }
            }, new ErrorProcessor(new ToastedErrorHandler(getActivity()){
                @Override
                public void onFinallyError() {
                    super.onFinallyError();
                    request = null;
                    appProgressDialog.hide();
                }
            }));
        }
    }

    private void onNextClick() {
    }

    /**
     * Validation short-circuits, so an empty user name is flagged before the password is checked.
     * Errors go to LoginActivity.onTokenError instead of a toast, and the dialog is not shown on
     * this path.
     */
    public void onLoginClickByPassword() {
        if(validateField(userName) && validateField(password)){
            if(request == null){
                String userName = this.userName.getText().toString();
                String pass = password.getText().toString();
                SessionProvider.UserData userData = new SessionProvider.UserData(userName, pass);
                DataProvider.AccessRequestData accessRequestData = new DataProvider.AccessRequestData();
                accessRequestData.accessByRefreshToken = false;
                accessRequestData.username = userData.name;
                accessRequestData.pass = userData.password;
                request = Injector.getAccountDataProvider(getContext()).getAuthBasic(userData.name, userData.password, new DataProvider.DataListener<UserSessionData>() {
                    @Override
                    public void onResponse(UserSessionData response) {
                        request = null;
                        if(getActivity() != null){
                            ((LoginActivity)getActivity()).onTokenReceived(new AppAccount(userName), null, null, response);
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onError(ErrorListener.ServiceError error) {
                        request = null;
                        ((LoginActivity)getActivity()).onTokenError(error);
                    }
                });
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Replays a mobile session already received, for example when the fragment restarts after
        // the response arrived.
        if(userSessionData != null && !TextUtils.isEmpty(userPhone)){
            ((LoginActivity)getActivity()).onTokenReceived(new AppAccount(userPhone), null, null, userSessionData);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels and clears request, so a later login or SMS request can start again.
        if(request != null){
            request.cancel();
            request = null;
        }
        appProgressDialog.onStop();
    }

    protected void onLoginSuccess(){

    }
}
