/*
 * Obtains and stores the login session through Android's AccountManager, and keeps the chosen
 * account name and a JSON copy of user data in a private SharedPreferences file. obtainSession
 * reads the saved account name: if a name is saved, it invalidates the cached basic token and asks
 * AccountManager for a fresh one; if none is saved, it starts addAccount. Both routes end in an
 * AccountManager callback that runs processTokenFuture, which unpacks the result Bundle in
 * processTokenResult and reports to the UserSessionListener or ErrorHandler. On success it saves
 * the account name and caches the token, and each request is returned wrapped in
 * AuthProviderRequest so callers can cancel it.
 */
package com.zenbenex.cbline.appimpl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.zenbenex.cbline.account.AppAccount;
import com.zenbenex.cbline.domain.ErrorHandler;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.UserSessionData;
import com.zenbenex.utils.SLog;
import com.google.gson.Gson;

import java.io.IOException;

public class AppSessionProvider implements SessionProvider {

    /**
     * Used both as the SharedPreferences file name and as the key of the user-data JSON inside
     * that file.
     */
    private static final String USER_DATA = "user_data";
    private static final String TOKEN_TYPE = "token_type";
    private static final String ACCOUNT_NAME = "account_name";

    private static Gson gson = new Gson();
    private final AccountManager mAccountManager;
    private Context context;

    public AppSessionProvider(Context context) {
        this.context = context;
        mAccountManager = AccountManager.get(context);
    }

    @Override
    public void invalidateSession() {
        // Only the cached basic token is invalidated; the saved account name stays, so the next
        // obtainSession still goes to the same account.
        final String accName = loadAccountName();
        if (!TextUtils.isEmpty(accName)){
            AppAccount account = new AppAccount(accName);
            String token = mAccountManager.peekAuthToken(account, AppAccount.TOKEN_BASIC);
            mAccountManager.invalidateAuthToken(account.type, token);
        }
    }

    @Override
    public ProviderRequest obtainSession(final UserSessionListener userSessionListener, final ErrorHandler errorHandler) {
        // An empty or missing saved name means none has been stored by saveAccountName, so the
        // user is sent through addAccount instead.
        String accName = loadAccountName();
        if (!TextUtils.isEmpty(accName)) {
            return obtainSession(new AppAccount(accName), userSessionListener,  errorHandler);
        }
        return addAccount(userSessionListener, errorHandler);
    }

    @Override
    public String getLastSession() {
        // Returns the cached basic token without contacting the authenticator; null when no
        // account name is saved or no token is cached.
        String accName = loadAccountName();
        String token = null;
        if (!TextUtils.isEmpty(accName)) {
            token = mAccountManager.peekAuthToken(new AppAccount(accName), AppAccount.TOKEN_BASIC);
        }
        return token;
    }

    @Override
    public ProviderRequest obtainSession(Account account, final UserSessionListener userSessionListener, final ErrorHandler errorHandler) {
        // AccountManager can start the authenticator's own screens only from an Activity; with any
        // other context null is passed, so nothing is launched from here.
        Context context = this.context;
        if (!(context instanceof Activity)) {
            context = null;
        }
        return obtainSession((Activity) context, account, AppAccount.TOKEN_BASIC, userSessionListener, errorHandler);
    }

    public ProviderRequest obtainSession(final Activity activity, final Account account, final String authTokenType, final UserSessionListener userSessionListener, final ErrorHandler errorHandler) {
        // The cached basic token is invalidated before the request so getAuthToken cannot return
        // the stale value and must go back to the authenticator.
        final String token = mAccountManager.peekAuthToken(account, AppAccount.TOKEN_BASIC);
        mAccountManager.invalidateAuthToken(account.type, token);
        final String refresh = mAccountManager.peekAuthToken(account, AppAccount.TOKEN_REFRESH);

        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, and the listener and error handler then run on that thread.
        AccountManagerFuture<Bundle> tokenFuture = mAccountManager.getAuthToken(account, authTokenType, null, activity, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                SLog.e("AccountManagerFuture", "future " + future);
                // A cancelled future, such as one cancelled through AuthProviderRequest, goes to
                // errorHandler.onCancelled and never reaches processTokenFuture.
                if (!future.isCancelled()) {
                    processTokenFuture(future, userSessionListener, errorHandler);
                } else {
                    SLog.e("AccountManagerFuture", "isCancelled");
                    errorHandler.onCancelled();
                }
            }
        }, new Handler());

        return new AuthProviderRequest(tokenFuture);
    }

    @Override
    public ProviderRequest addAccount(final UserSessionListener userSessionListener, final ErrorHandler errorHandler) {
        // The null Handler at the end makes AccountManager run the callback on the main thread.
        AccountManagerFuture<Bundle> future = mAccountManager.addAccount(AppAccount.ACCOUNT_TYPE, AppAccount.TOKEN_BASIC, null, null,
                (context instanceof Activity) ? (Activity) context : null, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> addAccountFuture) {
                        SLog.e("future!!!!", "" + addAccountFuture);
                        if (!addAccountFuture.isCancelled()) {
                            processTokenFuture(addAccountFuture, userSessionListener, errorHandler);
                        } else {
                            SLog.e("future!!!!", "isCancelled");
                            errorHandler.onCancelled();
                        }
                    }
                }, null);
            return new AuthProviderRequest(future);
    }

    /**
     * getResult does not wait here because the future is already done when the callback runs. A
     * cancellation goes only to the listener, an authenticator failure goes to both the error
     * handler and the listener, and an I/O failure becomes a server error.
     */
    private void processTokenFuture(AccountManagerFuture<Bundle> tokenFuture, UserSessionListener userSessionListener, ErrorHandler errorHandler) throws AssertionError {
        try {
            Bundle result = tokenFuture.getResult();
            processTokenResult(userSessionListener, errorHandler, result);
        } catch (OperationCanceledException e) {
            Log.e("onTokenAcquired", "operationcanceled");
            userSessionListener.onAccountError("Operation cancelled");
        } catch (AuthenticatorException e) {
            Log.e("onTokenAcquired", "authenticatorexception");
            errorHandler.onUnknownError("" + e.getMessage());
            userSessionListener.onAccountError(e.getMessage());
        } catch (IOException e) {
            Log.e("onTokenAcquired", "IOException");
            processTokenError(e, errorHandler);
        }
    }

    /**
     * Reports a server error, whether or not the exception has a message.
     */
    private static void processTokenError(Exception e, ErrorHandler errorHandler) {
        String message = e.getMessage();
        e.getCause();

        // onServerError is followed by onFinallyError; ToastedErrorHandler and AlertErrorHandler
        // leave onFinallyError empty, so with them only the first one is visible.
        errorHandler.onServerError();
        errorHandler.onFinallyError();
    }

    private String buildPassString(String email){
        return email;
    }

    /**
     * Reads three independent parts of the authenticator's result in order: an optional
     * auth_bundle carrying the session, an error code, and the account name used on success. These
     * are not exclusive, so one result can both report an error and deliver a session. Throws
     * AssertionError when a session arrives without an account name.
     */
    private void processTokenResult(UserSessionListener userSessionListener, ErrorHandler errorHandler, Bundle result) throws AssertionError {
        String sessionToken = null;
        String message = null;
        String debugLog = "";
        // A missing auth_bundle skips session parsing with no callback at all; only a present
        // bundle without a usable token reports an account error.
        Bundle authBundle = result.getBundle("auth_bundle");
        if (authBundle != null) {
            UserSessionData tokenData = null;
            try {
                String sessionToken_ = authBundle.getString("access_token_data_token");
                String message_      = authBundle.getString("access_token_data_message");
                long expires_in_     = authBundle.getLong("access_token_data_expires_in");
                // -1 is returned when the user id key is absent, instead of getLong's default of
                // 0.
                long user_id_        = authBundle.getLong("access_token_data_user_id", -1L);

                // An empty or missing token leaves tokenData null, which is reported below as an
                // account error with an empty message unless reading the bundle threw.
                if (!TextUtils.isEmpty(sessionToken_)) {
                    tokenData = new UserSessionData();
                    tokenData.session = sessionToken_;
                    tokenData.message = message_;
                    tokenData.expires_in = expires_in_;
                    tokenData.user_id = user_id_;
                    SLog.d("good auth", message_ + " " + user_id_);
                }
            } catch (Exception e) {
                SLog.d("processTokenResult1", "" + e);
                // The exception text becomes the account-error message passed to the listener
                // below.
                debugLog = "" + e.getMessage();
                e.printStackTrace();
            }
            if (tokenData != null) {
                sessionToken = tokenData.session;
                message = tokenData.message;
            } else {
                userSessionListener.onAccountError(debugLog);
            }
        }

        String accName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
        String accType = result.getString(AccountManager.KEY_ACCOUNT_TYPE);
        int errorCode = result.getInt("error_code", -1);
        String errorDescr = result.getString("error_description");
        String errorMsg = result.getString("error_message");

        // error_code -1 means no error. INCORRECT_AUTHENTICATION_DATA goes to the session listener
        // as an account error, and any other code becomes an API error.
        if (errorCode != -1) {
            switch (errorCode) {
                case com.zenbenex.cbline.domain.Error.INCORRECT_AUTHENTICATION_DATA:
                    userSessionListener.onAccountError(errorMsg);
                    break;
                default:
                    // Written fully qualified because this file does not import the domain Error
                    // type.
                    com.zenbenex.cbline.domain.Error error = new com.zenbenex.cbline.domain.Error();
                    error.code = errorCode;
                    error.description = errorDescr;
                    error.message = errorMsg;
                    errorHandler.onAPIError(error);
                    break;
            }
        }

        // Success path: the account name is saved first so later obtainSession and getLastSession
        // calls find this account; then the token is cached under TOKEN_BASIC and the listener
        // receives it with the server message.
        if (!TextUtils.isEmpty(sessionToken)) {
            if (TextUtils.isEmpty(accName)) throw new AssertionError("Account name is empty");
            saveAccountName(accName);
            mAccountManager.setAuthToken(new AppAccount(accName), AppAccount.TOKEN_BASIC, sessionToken);
            userSessionListener.onSession(sessionToken, message);
        }
    }

    @Override
    public void saveAccountName(String account_name) {
        // apply writes to disk in the background, but the new value is visible to loadAccountName
        // at once.
        SharedPreferences.Editor editor = getUserSessionPrefs().edit();
        editor.putString(ACCOUNT_NAME, account_name);
        editor.apply();
    }

    private String loadAccountName() {
        return getUserSessionPrefs().getString(ACCOUNT_NAME, null);
    }

    @Override
    public void saveUserData(UserData userData) {
        SharedPreferences prefs = getUserSessionPrefs();
        // A null userData stores null, which removes the key, so loadUserData then returns null.
        String userDataJson = userData != null ? gson.toJson(userData): null;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(USER_DATA, userDataJson);
        editor.apply();
    }

    public UserData loadUserData(){
        String usrDataJson =  getUserSessionPrefs().getString(USER_DATA, null);
        if (usrDataJson != null){
            return gson.fromJson(usrDataJson, UserData.class);
        }
        return null;
    }

    private SharedPreferences getUserSessionPrefs() {
        // Account name and user data share this one private preferences file.
        return getContext().getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public UserData getUserData() {
        return loadUserData();
    }

    /**
     * Cancellation handle for an AccountManager request; cancel(true) allows a running request to
     * be interrupted, and nothing happens when no future was stored.
     */
    public static class AuthProviderRequest implements ProviderRequest {

        private AccountManagerFuture<Bundle> future;

        public AuthProviderRequest(AccountManagerFuture<Bundle> future) {
            this.future = future;
        }

        @Override
        public void cancel() {
            if (future != null) {
                future.cancel(true);
            }
        }
    }
}
