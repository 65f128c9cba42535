package com.zenbenex.cbline.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.ErrorListener;
import com.zenbenex.cbline.domain.ErrorProcessor;
import com.zenbenex.cbline.domain.models.UserSessionData;

import java.util.HashMap;
import java.util.Map;

import ru.nortevel.cbline.R;

/**
 * Sign-in screen the account authenticator opens. It adds the account with its tokens and answers
 * the AccountAuthenticatorResponse it was started with.
 */
public class LoginActivity extends FragmentActivity {

    private static final String LOGIN_TAG = "login";
    private static final String PHONE_CODE_TAG = "phone_code";

    private AccountAuthenticatorResponse authenticatorResponse;
    private Bundle resultBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);

        authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (authenticatorResponse != null) {
            authenticatorResponse.onRequestContinued();
        }

        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString(AccountManager.KEY_ACCOUNT_NAME, getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            Fragment fragment = new FragmentUserLogin();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, LOGIN_TAG)
                    .commit();
        }
    }

    /**
     * Adds the account (or updates it), stores the session and the refresh token, answers the
     * authenticator's caller and closes the screen.
     */
    public void onTokenReceived(Account account, String password, HashMap<String, String> params,
                                UserSessionData data) {
        if (isFinishing()) {
            return;
        }
        AccountManager accountManager = AccountManager.get(this);

        Bundle userData = new Bundle();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                userData.putString(param.getKey(), param.getValue());
            }
        }
        if (!accountManager.addAccountExplicitly(account, password, userData)) {
            for (String key : userData.keySet()) {
                accountManager.setUserData(account, key, userData.getString(key));
            }
        }
        AccountAuthenticator.storeSession(accountManager, account, data);

        resultBundle = AccountAuthenticator.createTokenResult(account, data.session, data.message,
                data.expires_in, data.user_id);
        finish();
    }

    /**
     * Opens the screen for the code sent by SMS.
     */
    public void goToPhoneCodeFragment(String phone, String session) {
        Fragment fragment = new FragmentPhoneCode();
        fragment.setArguments(FragmentPhoneCode.createBundle(phone, session));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, PHONE_CODE_TAG)
                .addToBackStack(PHONE_CODE_TAG)
                .commitAllowingStateLoss();
    }

    public void onTokenError(ErrorListener.ServiceError error) {
        new ErrorProcessor(new ToastedErrorHandler(this)).onError(error);
    }

    @Override
    public void finish() {
        // Answers the authenticator's caller once: the result, or cancelled when there is none.
        if (authenticatorResponse != null) {
            if (resultBundle != null) {
                authenticatorResponse.onResult(resultBundle);
            } else {
                authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            authenticatorResponse = null;
        }
        super.finish();
    }
}
