/*
 * Drives phone-number sign-in on the login screen. The user picks a country, prefilled from the
 * SIM or from an account name passed in the arguments, and enters a national number; the two are
 * joined and normalised to E.164, and then one of three routes is taken. With stored credentials,
 * a basic-auth session is fetched first. Otherwise, outside country code 7 and with Google Play
 * services present, a Google account is authenticated and sent to the server along with the phone;
 * in every other case a verification starts by SMS code or, when enabled, by missed call through
 * the shared PhoneVerifier. The request field holds the one network call in flight, blocks
 * duplicates and is cancelled in onStop.
 */
package com.zenbenex.cbline.account;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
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

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.PermissionChecker;
import com.zenbenex.cbline.account.authenlib.AuthenticationManager;
import com.zenbenex.cbline.account.authenlib.Authenticator;
import com.zenbenex.cbline.account.authenlib.GoogleAuth;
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
import com.zenbenex.cbline.phone_verification.PhoneVerifier;
import com.zenbenex.utils.SLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashMap;
import java.util.Locale;

import ru.nortevel.cbline.R;

public class FragmentUserLogin extends Fragment implements PhoneVerifier.PhoneVerifierListener {
    /**
     * Controls whether the user name and password fields are shown; they are hidden while this is
     * false.
     */
    private static boolean  USE_USER_CREDENTIALS = false;
    /**
     * While false, processUserPhone always takes the SMS branch, so the missed-call path through
     * requestIncomingCall runs only from the retry callbacks.
     */
    public static final boolean USE_MISSED_CALL_VALIDATION = false;
    /**
     * Request code given to CallDialogFragment as its target code; onActivityResult reacts to
     * cancel or retry results only when they carry this code.
     */
    public static final int INCOMING_CALL_REQUEST_CODE = 666;
    private final PhoneVerifier phoneVerifier;
    private TextView user;
    private TextView userName;
    private TextView password;
    private TextView server;
    private TextView message;
    private EditText phone;
    /**
     * The single network call in flight, or null. requestSMS, getSessionAndLogin and
     * onLoginClickByPassword start only when it is null, every listener clears it, and onStop
     * cancels it.
     */
    private ProviderRequest request;
    private AppProgressDialog appProgressDialog;
    private SessionProvider.UserData userData;
    /**
     * Server session token. It stays null unless getSessionAndLogin, requestSessionForMobile or
     * authByGoogle has stored one, and it is passed on to the SMS, mobile-auth and call-dialog
     * steps.
     */
    private String session;
    /**
     * Set in onViewCreated when the session provider already holds user data; it makes
     * beginRequestCode fetch a basic-auth session before verifying the phone.
     */
    private boolean needGetSession = false;
    private EditText countryCode;
    private EditText country;
    /**
     * Built once in onViewCreated from the country_codes string array. It must exist before
     * getCurrentCountryCode, onCountryCodeChanged or the country dialog run, because all three
     * iterate it.
     */
    private CountryCode[] countryCodeArray;
    PermissionChecker smsPermissionChecker = new PermissionChecker(555,
            Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
    PermissionChecker phonePermissionChecker = new PermissionChecker(666,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG);
    /**
     * E.164 number being verified, set by processUserPhone or authBySocial; the SMS, call, Google
     * and onStart steps all read it from here.
     */
    private String userPhone;
    /**
     * Guards requestIncomingCall so a second verification cannot start while one is pending; every
     * PhoneVerifier callback that ends an attempt resets it.
     */
    private boolean isIncomingCallRequested = false;
    /**
     * Counts missed-call cancellations. The first two retry the call, and the third falls back to
     * SMS; it is never reset in this class.
     */
    private int incomingCallRetry;
    private CallDialogFragment callDialogFragment;
    private UserSessionData userSessionData;
    /**
     * Set only after a successful Google login, so that onStart can re-deliver the token together
     * with the same social parameters.
     */
    private HashMap<String, String> socialParams;
    private AuthenticationManager authManager;
    private Authenticator.AccountInfo accountInfo;

    {
        // Instance initialiser, so the application-wide verifier is available before onAttach
        // registers this fragment as its listener.
        phoneVerifier = ApplicationCBLine.getInstance().getPhoneVerifier();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_user_entrance_new, container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        Bundle bundle = getArguments();
        View nextButton = rootView.findViewById(R.id.next);
        View forgotPassword = rootView.findViewById(R.id.forgotPassword);
        View signUp = rootView.findViewById(R.id.signUp);
        SessionProvider userSessionProvider = new AppSessionProvider(getActivity());
        userData = userSessionProvider.getUserData();
        userName = rootView.findViewById(R.id.userName);
        password = rootView.findViewById(R.id.password);
        message = rootView.findViewById(R.id.message);
        user = rootView.findViewById(R.id.user);
        phone = rootView.findViewById(R.id.phone);
        phone.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Pressing Next on the phone keyboard submits the number directly. Returning false lets
        // the default action, such as moving focus, still happen.
        phone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                Log.e("actionId", "" + actionId);
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    beginRequestCode();
                }

                return false;
            }
        });

        countryCode = rootView.findViewById(R.id.countryCode);
        countryCode.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        countryCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                Log.e("actionId", "" + actionId);
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    phone.requestFocus();
                }

                return false;
            }
        });

        country = rootView.findViewById(R.id.country);
        // Removing the key listener makes the country field read-only text, so a tap opens the
        // picker dialog instead of the keyboard.
        country.setKeyListener(null);
        country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCountryClick();
            }
        });

        // Stored credentials fill the hidden credential fields and switch beginRequestCode to the
        // session-first route.
        if (userData != null) {
            userName.setText(userData.name);
            password.setText(userData.password);
            user.setText(userData.name);
            needGetSession = true;
        }
        server = rootView.findViewById(R.id.server);
        final String accessMessage = getString(R.string.access_message);
        message.setText(accessMessage);
        userName.setVisibility(USE_USER_CREDENTIALS ? View.VISIBLE : View.GONE);
        password.setVisibility(USE_USER_CREDENTIALS ? View.VISIBLE : View.GONE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextClick();
            }


        });
        appProgressDialog = new AppProgressDialog(getContext(), R.string.authentication);
        // Must come before getCurrentCountryCode and onCountrySelect just below, since both depend
        // on the array.
        countryCodeArray = buildCountryCodeArray();

        // The SIM country picks the default entry; if none matches, focus goes to the code field
        // so the user types it.
        CountryCode currentCountryCode = getCurrentCountryCode();
        if (currentCountryCode != null) {
            onCountrySelect(currentCountryCode);
        } else {
            countryCode.requestFocus();
        }
        // Added after the initial onCountrySelect, so only later edits fire it. Those edits
        // include typing, dialog picks and setUserPhone, and each keeps the country name in step
        // with the code.
        countryCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                onCountryCodeChanged(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // An account name passed by AccountManager is validated as a phone number. When valid, it
        // pre-splits into the code and number fields, and the watcher above then updates the
        // country name.
        if (bundle != null) {
            String authAccount = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
            if (!TextUtils.isEmpty(authAccount)) {
                String validPhone = validatePhone(authAccount);
                if (!TextUtils.isEmpty(validPhone)) {
                    setUserPhone(validPhone);
                }
            }
        }
        // Runs last; authManager is read by onRequestPermissionsResult and onActivityResult, so it
        // must exist before any result can arrive.
        setupAuthenticator();
    }

    /**
     * Splits an E.164 string into its parts, for example +442071234567 gives country code 44 and
     * national number 2071234567. Parse failures are only printed, so the fields keep their
     * values.
     */
    private void setUserPhone(String valudPhone) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        try {
            // The region argument is the enum's name string; because the input starts with '+',
            // libphonenumber takes the country from the number itself.
            Phonenumber.PhoneNumber numberProto = phoneNumberUtil.parse(valudPhone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL.name());
            int countryCode = numberProto.getCountryCode();
            long nationalNumber = numberProto.getNationalNumber();
            this.countryCode.setText("" + countryCode);
            this.phone.setText("" + nationalNumber);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the typed code against the array after trimming both sides. The first match wins, so
     * for codes shared by several countries the array order decides; with no match the country
     * name is left unchanged.
     */
    private void onCountryCodeChanged(String text) {
        for (CountryCode code : countryCodeArray) {
            if (code.code.trim().equals(text.trim())) {
                country.setText(code.country);
                break;
            }
        }
    }

    /**
     * Upper-cases the SIM's ISO country, because entries hold upper-case region codes; with no
     * match, or when no telephony service is returned, the result is null.
     */
    private CountryCode getCurrentCountryCode() {
        TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            String country = manager.getSimCountryIso().toUpperCase();
            for (CountryCode code : countryCodeArray) {
                if (code.country.trim().equals(country.trim())) {
                    return code;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Each array entry is split on commas with the code first and the country second, so an entry
     * like 44,GB becomes country GB with code 44. An entry without a comma throws
     * ArrayIndexOutOfBoundsException.
     */
    private CountryCode[] buildCountryCodeArray() {
        String[] countryCodes = getResources().getStringArray(R.array.country_codes);
        CountryCode[] countries = new CountryCode[countryCodes.length];
        for (int i = 0; i < countryCodes.length; i++) {
            String codes = countryCodes[i];
            String[] countryAndCode = codes.split(",");
            CountryCode countryCode = new CountryCode(countryAndCode[1], countryAndCode[0]);
            countries[i] = countryCode;
        }
        return countries;
    }

    private void onCountryClick() {
        onSelectAccount();
    }

    /**
     * Shows the whole country list. Picking an item fills both fields through onCountrySelect, and
     * the adapter's item click closes the dialog, so only Cancel needs an explicit dismiss.
     */
    protected void onSelectAccount() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.select_country));
        final CountryCodeAdapter arrayAdapter = new CountryCodeAdapter(getActivity(), R.layout.list_item_country_code, countryCodeArray);
        builder.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CountryCode item = arrayAdapter.getItem(which);
                onCountrySelect(item);
            }
        });
        builder.show();
    }

    /**
     * Setting the code text also fires the code watcher, once it is attached, which writes the
     * same country again.
     */
    private void onCountrySelect(CountryCode item) {
        country.setText(item.country);
        countryCode.setText(item.code);
    }

    private void onNextClick() {
        beginRequestCode();
    }

    /**
     * The SMS code is requested whether the permissions are granted or denied; the outcome only
     * decides when requestSMS runs.
     */
    private void checkSMSPermissionAndRequest() {
        smsPermissionChecker.processPermissions(this, new PermissionChecker.PermissionCheckerListener() {
            @Override
            public void onSuccess() {
                requestSMS();
            }

            @Override
            public void omDenied() {
                requestSMS();
            }
        });
    }

    /**
     * Denial shows an explanation whose OK button runs this check again, so the loop only ends
     * when the user grants or cancels the dialog. The isAdded check keeps the dialog from opening
     * on a detached fragment.
     */
    private void checkPhonePermissionAndRequest() {
        phonePermissionChecker.processPermissions(this, new PermissionChecker.PermissionCheckerListener() {
            @Override
            public void onSuccess() {
                requestIncomingCall();
            }

            @Override
            public void omDenied() {
                if (isAdded()) {
                    showPermissionExplanation();
                }
            }
        });
    }

    private void showPermissionExplanation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setTitle(R.string.permission_necessary);
        builder.setMessage(R.string.permission_phone_explanation);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                checkPhonePermissionAndRequest();
            }
        });
        builder.create().show();
    }

    /**
     * Every permission result goes to both checkers and to authManager, which asks for permissions
     * through the helper built in setupAuthenticator.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        smsPermissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        phonePermissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        authManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("onRequestCode", "" + requestCode);
    }


    /**
     * Returns the E.164 form only for a number libphonenumber judges valid, and null for invalid
     * or unparsable input. Callers treat the null as an incorrect phone.
     */
    private String validatePhone(String formattedNumber) {
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Log.e("phoneNumber", "" + formattedNumber);
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(formattedNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL.name());
            if (phoneUtil.isValidNumber(numberProto)) {
                return phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Both fields must be non-empty, then code and number are joined, for example 44 and
     * 2071234567 give +442071234567. Stored credentials take the session route. Otherwise Google
     * sign-in runs only when the code is not 7 and Play services report SUCCESS, and every other
     * case goes to phone verification.
     */
    private void beginRequestCode() {
        if (validateField(countryCode) && validateField(phone)) {
            String formattedNumber = "+" + countryCode.getText().toString() + phone.getText().toString();
            String numberString = validatePhone(formattedNumber);
            if (!TextUtils.isEmpty(numberString)) {
                Log.e("numberString", "" + numberString);
                if (needGetSession) {
                    getSessionAndLogin(numberString);
                } else {
                    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                    int result = googleAPI.isGooglePlayServicesAvailable(getContext());
                    if (!countryCode.getText().toString().equals("7") && result == ConnectionResult.SUCCESS) {
                        authBySocial(numberString);
                    } else {
                        processUserPhone(numberString);
                    }
                }
            } else {
                Toasts.showToast(getContext(), R.string.phone_is_incorrect);
            }
        }
    }

    /**
     * Runs only when both stored name and password are non-empty and nothing is in flight;
     * otherwise it does nothing. A successful response stores the session before processUserPhone,
     * so the next steps carry it, and clearing request first lets requestSMS start.
     */
    private void getSessionAndLogin(final String numberString) {
        if (!TextUtils.isEmpty(userData.name)
                && !TextUtils.isEmpty(userData.password) && request == null) {
            appProgressDialog.show();
            request = Injector.getAccountDataProvider(getContext())
                    .getAuthBasic(userData.name, userData.password, new DataProvider.DataListener<UserSessionData>() {
                @Override
                public void onResponse(UserSessionData response) {
                    session = response.session;
                    request = null;
                    appProgressDialog.hide();
                    processUserPhone(numberString);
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

    /**
     * On empty text, it marks the field with an error and focuses it. Because && short-circuits,
     * only the first empty field in beginRequestCode gets the error.
     */
    private boolean validateField(TextView tView) {
        CharSequence text = tView.getText();
        if (text != null && text.length() > 0) {
            return true;
        } else {
            tView.setError(getResources().getString(R.string.field_is_required));
            tView.requestFocus();
            return false;
        }
    }

    private String formatPhone(String phone) {
        return PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
    }

    private boolean isValidPhoneNumber(String phoneString) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneString, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL.name());
            return phoneUtil.isValidNumber(numberProto);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Records the number for all later steps. The missed-call route needs both a ready SIM and the
     * flag; on Android M and later, its runtime phone permissions must be granted first.
     */
    private void processUserPhone(String userPhone) {
        this.userPhone = userPhone;
        SLog.e("userPhone", "" + userPhone);
        if (simIsReady() && USE_MISSED_CALL_VALIDATION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPhonePermissionAndRequest();
            } else {
                requestIncomingCall();
            }
        } else {
            checkSMSPermissionAndRequest();
        }
    }

    private boolean simIsReady() {
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * The progress dialog stays up until a PhoneVerifier callback hides it.
     */
    private void requestIncomingCall() {
        if (!isIncomingCallRequested) {
            isIncomingCallRequested = true;
            phoneVerifier.startVerification(userPhone);
            appProgressDialog.show();
        }
    }

    /**
     * commitAllowingStateLoss is used because verifier callbacks can arrive after the activity has
     * saved its state, when a plain commit would throw IllegalStateException. Targeting this
     * fragment routes the dialog's result back to onActivityResult.
     */
    private void showValidationDialog() {
        SLog.e("showValidationDialog", "showValidationDialog");
        callDialogFragment = CallDialogFragment.newInstance(userPhone, session);
        callDialogFragment.setTargetFragment(this, INCOMING_CALL_REQUEST_CODE);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(callDialogFragment, "call_dialog");
        transaction.commitAllowingStateLoss();
    }

    private void hideValidationDialog() {
        if (callDialogFragment != null) {
            callDialogFragment.dismissAllowingStateLoss();
            callDialogFragment = null;
        }
    }

    private void onUserNumberVerified(String number) {
        requestSessionForMobile(number);
    }

    /**
     * Trades the verified number and the current session for a user session. On success it keeps
     * the result for onStart and hands it to LoginActivity under an account named by the phone.
     */
    private void requestSessionForMobile(final String number) {
        appProgressDialog.show();
        request = Injector.getAccountDataProvider(getContext())
                .getAuthMobile(number, session, new DataProvider.DataListener<UserSessionData>() {

            @Override
            public void onResponse(UserSessionData response) {
                userSessionData = response;
                session = response.session;
                request = null;
                appProgressDialog.hide();
                if (getActivity() != null) {
                    LoginActivity activity = (LoginActivity) getActivity();
                    activity.onTokenReceived(new AppAccount(number), null, null, response);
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
     * Also reached from onVerificationError, so errors and cancellations share the same limit.
     * With incomingCallRetry at 0 or 1 it counts up and calls again; at 2 it switches to SMS.
     */
    private void onIncomingCallCancelled() {
        SLog.e("onIncomingCallCancelled", "onIncomingCallCancelled");
        isIncomingCallRequested = false;
        if (incomingCallRetry < 2) {
            incomingCallRetry++;
            requestIncomingCall();
        } else {
            checkSMSPermissionAndRequest();
        }
    }

    /**
     * Retries without counting, so user-requested retries never reach the SMS fallback.
     */
    private void onIncomingCallRetry() {
        SLog.e("onIncomingCallRetry", "onIncomingCallRetry");
        requestIncomingCall();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // authManager sees every result first, because the Google authenticator launches its
        // screens through this fragment.
        authManager.onActivityResult(requestCode, resultCode, intent);
        SLog.e("onActivityResult", "requestCode " + resultCode);
        if (requestCode == INCOMING_CALL_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                onIncomingCallCancelled();
            }
            if (resultCode == Activity.RESULT_FIRST_USER) {
                onIncomingCallRetry();
            }
        }
    }

    /**
     * Ignored while another request is in flight. On success it shows the server message and moves
     * LoginActivity to code entry with the phone and session; the isAdded check keeps a late
     * response from touching a detached fragment.
     */
    private void requestSMS() {
        if (request == null) {
            appProgressDialog.show();
            request = Injector.getAccountDataProvider(getContext())
                    .getSMSCode(userPhone, session, new DataProvider.DataListener<PhoneCodeData>() {
                @Override
                public void onResponse(PhoneCodeData response) {
                    request = null;
                    if (isAdded()) {
                        appProgressDialog.hide();
                        Toasts.showToast(getActivity(), response.message);
                        LoginActivity activity = (LoginActivity) getActivity();
                        activity.goToPhoneCodeFragment(userPhone, session);
                    }
                }

            }, new ErrorProcessor(new ToastedErrorHandler(getActivity()) {
                // Cleanup lives in onFinallyError of the handler, so both the request guard and
                // the progress dialog are released after the error is reported.
                @Override
                public void onFinallyError() {
                    super.onFinallyError();
                    request = null;
                    appProgressDialog.hide();
                }
            }));
        }
    }

    protected void onLoginSuccess() {
    }

    /**
     * Password route for the credential fields. It requires both fields and no call in flight;
     * success passes the session to LoginActivity under the entered user name, and failure goes to
     * onTokenError.
     */
    public void onLoginClickByPassword() {
        if (this.validateField(this.userName) && this.validateField(this.password)) {
            if (this.request == null) {
                String userNameText = this.userName.getText().toString();
                String passwordText = this.password.getText().toString();
                final SessionProvider.UserData enteredUserData = new SessionProvider.UserData(userNameText, passwordText);
                final DataProvider.AccessRequestData requestData = new DataProvider.AccessRequestData();
                requestData.accessByRefreshToken = false;
                requestData.username = enteredUserData.name;
                requestData.pass = enteredUserData.password;
                this.request = Injector.getAccountDataProvider(getContext())
                        .getAuthBasic(enteredUserData.name, enteredUserData.password, new DataProvider.DataListener<UserSessionData>() {
                    @Override
                    public void onResponse(UserSessionData response) {
                        FragmentUserLogin.this.request = null;
                        if (getActivity() != null) {
                            ((LoginActivity) getActivity()).onTokenReceived(new AppAccount(userNameText), null, null, response);
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onError(ErrorListener.ServiceError error) {
                        FragmentUserLogin.this.request = null;
                        ((LoginActivity) FragmentUserLogin.this.getActivity()).onTokenError(error);
                    }
                });
            }

        }
    }

    /**
     * Hiding before showing keeps a single call dialog even if the verifier reports a start twice.
     */
    @Override
    public void onVerificationStarted() {
        isIncomingCallRequested = false;
        if (isAdded()) {
            appProgressDialog.hide();
            hideValidationDialog();
            showValidationDialog();
        }
    }

    /**
     * The call dialog gives way to the progress dialog while the verifier checks the incoming
     * call.
     */
    @Override
    public void onVerificationProcessing() {
        if (isAdded()) {
            hideValidationDialog();
            appProgressDialog.show();
        }
    }

    /**
     * Treated like a user cancel, so it counts toward the retry limit and ends in SMS after the
     * third failure.
     */
    @Override
    public void onVerificationError() {
        SLog.e("onVerificationError", "onVerificationError");
        isIncomingCallRequested = false;
        if (isAdded()) {
            hideValidationDialog();
            appProgressDialog.hide();
            onIncomingCallCancelled();
        }
    }

    /**
     * The number reported by the verifier, not the typed field, is what gets sent for the mobile
     * session.
     */
    @Override
    public void onVerificationCompleted(String number) {
        isIncomingCallRequested = false;
        if (isAdded()) {
            hideValidationDialog();
            appProgressDialog.hide();
            onUserNumberVerified(number);
        }
    }

    @Override
    public void onVerificationRetry() {
        if (isAdded()) {
            hideValidationDialog();
        }
    }

    /**
     * Registers with the shared verifier for the attached lifetime only, which is why callbacks
     * check isAdded before touching views.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        phoneVerifier.addPhoneVerifierListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        phoneVerifier.removePhoneVerifierListener(this);
    }

    /**
     * If a session was obtained and the fragment starts again, the token is sent to LoginActivity
     * again. It carries socialParams only when the Google route produced them.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (userSessionData != null && !TextUtils.isEmpty(userPhone)) {
            if (socialParams != null) {
                ((LoginActivity) getActivity()).onTokenReceived(new AppAccount(userPhone), null, socialParams, userSessionData);
            } else {
                ((LoginActivity) getActivity()).onTokenReceived(new AppAccount(userPhone), null, null, userSessionData);
            }
        }
    }

    /**
     * Cancelling drops any response still pending; the user then has to submit again, because
     * nothing restarts the request.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (request != null) {
            request.cancel();
            request = null;
        }
        appProgressDialog.onStop();
    }

    /**
     * The helper sends the authenticator's activity launches and permission requests through this
     * fragment, so their results come back to the overrides that forward to authManager. Only the
     * Google authenticator is registered.
     */
    private void setupAuthenticator() {
        Authenticator.AuthenticationHelper authenticationHelper = new Authenticator.AuthenticationHelper() {
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                Log.e("setupAuthenticator", "startActivityForResult " + requestCode);
                FragmentUserLogin.this.startActivityForResult(intent, requestCode);
            }

            @Override
            public void requestPermissions(Activity activity, String[] permission, int requestCode) {
                Log.e("setupAuthenticator", "requestPermissions " + permission);
                FragmentUserLogin.this.requestPermissions(permission, requestCode);
            }
        };
        authManager = new AuthenticationManager(authenticationHelper);
        GoogleAuth googleAuth = new GoogleAuth(getContext(), "google");
        authManager.addAuthenticator(googleAuth, ContextCompat.getDrawable(getActivity(), R.drawable.ic_social_google));
    }

    /**
     * Takes the first registered authenticator, which is always Google because setupAuthenticator
     * adds only that one.
     */
    private void authBySocial(String numberString) {
        this.userPhone = numberString;
        AuthenticationManager.AuthenticatorInfo authenticatorInfo = authManager.getAuthenticatorList().get(0);
        Authenticator gothAuth = authenticatorInfo.authenticator;
        login(gothAuth);
    }

    /**
     * Success shows the account id as a toast and moves straight to the server call. Errors show
     * their message only when it is non-empty, and a cancel just hides progress.
     */
    private void login(Authenticator authenticator) {
        appProgressDialog.show();
        authManager.authenticate(authenticator, new Authenticator.AuthenticationListener() {
            @Override
            public void onSuccess(String token, final Authenticator.AccountInfo accountInfo) {
                Log.e("accountInfo", "" + accountInfo);
                if (isAdded()) {
                    appProgressDialog.hide();
                    Toasts.showToast(getContext(), "" + accountInfo.id);
                    authByGoogle(accountInfo);
                }
            }

            @Override
            public void onError(Exception error) {
                Log.e("AnotherLoginFragment", "" + error);
                if (isAdded()) {
                    appProgressDialog.hide();
                    String exceptionText = error.getMessage();
                    if (!TextUtils.isEmpty(exceptionText)) {
                        Toasts.showToast(getActivity(), "" + exceptionText);
                    }
                }
            }

            @Override
            public void onCancelled() {
                Log.e("AnotherLoginFragment", "onCancelled");
                if (isAdded()) {
                    appProgressDialog.hide();
                }
            }
        });
    }

    /**
     * Sends the phone with the Google id and e-mail. On success it keeps the session and the
     * social parameters for onStart and hands LoginActivity an account named by the e-mail, not
     * the phone.
     */
    private void authByGoogle(final Authenticator.AccountInfo accountInfo) {
        appProgressDialog.show();
        this.accountInfo = accountInfo;
        request = Injector.getAccountDataProvider(getContext())
                .getAuthGoogle(userPhone, accountInfo.id, accountInfo.email, new DataProvider.DataListener<UserSessionData>() {
            @Override
            public void onResponse(UserSessionData response) {
                if (isAdded()) {
                    appProgressDialog.hide();
                    userSessionData = response;
                    session = response.session;
                    request = null;
                    if (getActivity() != null) {
                        HashMap<String, String> sParams = new HashMap<>();
                        String socialType = "google";
                        sParams.put("ru.nortevel.cbline.account.PARAM_SOCIAL_TYPE", socialType);
                        sParams.put("ru.nortevel.cbline.account.PARAM_SOCIAL_ID", accountInfo.id);
                        sParams.put("ru.nortevel.cbline.account.PARAM_EMAIL", accountInfo.email);
                        sParams.put("ru.nortevel.cbline.account.PARAM_PHONE", FragmentUserLogin.this.userPhone);
                        socialParams = sParams;
                        LoginActivity activity = (LoginActivity) getActivity();
                        activity.onTokenReceived(new AppAccount(accountInfo.email), null, sParams, response);
                    }
                }
            }
        }, new ErrorProcessor(new ToastedErrorHandler(getActivity())) {
            @Override
            public void onError(ErrorListener.ServiceError error) {
                super.onError(error);
                if (isAdded()) {
                    request = null;
                    appProgressDialog.hide();
                }
            }
        });
    }

    /**
     * country holds an upper-case region code compared with the SIM ISO; code holds digits without
     * the plus sign, which the adapter adds for display.
     */
    public static class CountryCode {
        public CountryCode(String country, String code) {
            this.country = country;
            this.code = code;
        }

        String country;
        String code;
    }

    /**
     * Lists countries by localized name with their dialling code, using the layout id passed in
     * rather than the parent's default text view.
     */
    public static class CountryCodeAdapter extends ArrayAdapter<CountryCode> {
        private int resource;

        public CountryCodeAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull CountryCode[] objects) {
            super(context, resource, objects);
            this.resource = resource;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates a new one only when none is.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            }

            CountryCode item = getItem(position);
            TextView country = convertView.findViewById(R.id.country);
            TextView code = convertView.findViewById(R.id.code);

            // A Locale built from the region code alone gives the country name in the device's
            // default language, so the list shows names rather than codes.
            Locale locale = new Locale("", item.country);
            String displayCountry = locale.getDisplayCountry();

            country.setText(displayCountry);
            code.setText("+" + item.code);

            return convertView;
        }
    }
}
