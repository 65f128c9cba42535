/*
 * Serves the AccountManager for this app's account type. Adding an account or updating credentials
 * returns an intent for LoginActivity, and getAuthToken renews the session from the stored refresh
 * token. The static helpers write both tokens onto an account (storeSession) and build the result
 * bundle with the session details under its own keys (createTokenResult). A failed refresh either
 * sends the user back to LoginActivity or, when the server could not be reached, throws
 * NetworkErrorException.
 */
package com.zenbenex.cbline.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenbenex.cbline.domain.ErrorListener;
import com.zenbenex.cbline.domain.models.UserSessionData;
import com.zenbenex.utils.SLog;

/**
 * Authenticator of the ru.nortevel.cbline.account type. New accounts are made by LoginActivity;
 * a session is renewed here with the stored refresh token.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    private static final String TAG = "AccountAuthenticator";

    /**
     * Used to build the login intent and to get the AccountManager on each token request.
     */
    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The result shape AppSessionProvider.processTokenResult reads.
     */
    public static Bundle createTokenResult(Account account, String session, String message,
                                           long expiresIn, long userId) {
        Bundle authBundle = new Bundle();
        authBundle.putString("access_token_data_token", session);
        authBundle.putString("access_token_data_message", message);
        authBundle.putLong("access_token_data_expires_in", expiresIn);
        authBundle.putLong("access_token_data_user_id", userId);

        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // The session goes in as the standard auth token as well as inside auth_bundle, so callers
        // reading KEY_AUTHTOKEN get it too.
        result.putString(AccountManager.KEY_AUTHTOKEN, session);
        result.putBundle("auth_bundle", authBundle);
        return result;
    }

    /**
     * Stores the tokens of a new session on the account (it must exist).
     */
    public static void storeSession(AccountManager accountManager, Account account, UserSessionData data) {
        accountManager.setAuthToken(account, AppAccount.TOKEN_BASIC, data.session);
        // A null or empty refresh token leaves any earlier refresh token on the account untouched.
        if (!TextUtils.isEmpty(data.refresh_token)) {
            accountManager.setAuthToken(account, AppAccount.TOKEN_REFRESH, data.refresh_token);
        }
    }

    private Bundle createLoginIntentResult(AccountAuthenticatorResponse response, String accountName) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        // A known account name is passed with the intent; addAccount passes null, so a new account
        // starts with no name.
        if (accountName != null) {
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        }
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return createLoginIntentResult(response, null);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        AccountManager accountManager = AccountManager.get(context);

        // peekAuthToken reads only the stored token and makes no network call; with no refresh
        // token the user must sign in.
        String refreshToken = accountManager.peekAuthToken(account, AppAccount.TOKEN_REFRESH);
        if (TextUtils.isEmpty(refreshToken)) {
            return createLoginIntentResult(response, account.name);
        }

        try {
            // Blocks until the server answers or the call fails.
            UserSessionData data = Injector.getAccountDataProvider(context).refreshSession(refreshToken);
            // The new tokens are stored before the result is returned, so a later peek finds them.
            storeSession(accountManager, account, data);
            return createTokenResult(account, data.session, data.message, data.expires_in, data.user_id);
        } catch (ErrorListener.APIError e) {
            // The server refused the refresh token: the user signs in again.
            SLog.e(TAG, "refresh refused " + e.getError().message);
            // Removing the refused token sends the next getAuthToken straight to login instead of
            // trying it again.
            accountManager.invalidateAuthToken(account.type, refreshToken);
            return createLoginIntentResult(response, account.name);
        } catch (ErrorListener.ServiceError e) {
            // No answer from the server: the caller gets an IOException.
            SLog.e(TAG, "refresh failed " + e.getMessage());
            // The "" + concatenation turns a null message into the text "null" instead of passing
            // null.
            throw new NetworkErrorException("" + e.getMessage());
        }
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The label is the token type string itself.
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return createLoginIntentResult(response, account.name);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // No feature is supported, so every feature query answers false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
