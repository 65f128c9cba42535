package com.zenbenex.cbline.account.authenlib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Sign-in with the Google account of the device. The account is taken from the device's
 * AccountManager (type com.google): the only one directly, otherwise through the system's account
 * chooser. The account name (its e-mail) is both the id and the e-mail given on.
 */
public class GoogleAuth extends Authenticator {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    public static final int CHOOSE_ACCOUNT_REQUEST_CODE = 9001;

    private final Context context;
    private AuthenticationListener listener;

    public GoogleAuth(Context context, String name) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void authenticate(AuthenticationHelper helper, AuthenticationListener listener) {
        this.listener = listener;
        Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        if (accounts.length == 1) {
            onAccountChosen(accounts[0].name);
        } else {
            // none visible or several: the system chooser lets the user pick or add one
            Intent intent = AccountManager.newChooseAccountIntent(null, null,
                    new String[]{GOOGLE_ACCOUNT_TYPE}, null, null, null, null);
            try {
                helper.startActivityForResult(intent, CHOOSE_ACCOUNT_REQUEST_CODE);
            } catch (Exception e) {
                finishWithError(e);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != CHOOSE_ACCOUNT_REQUEST_CODE || listener == null) {
            return;
        }
        String accountName = data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
        if (resultCode == Activity.RESULT_OK && accountName != null) {
            onAccountChosen(accountName);
        } else {
            AuthenticationListener l = listener;
            listener = null;
            l.onCancelled();
        }
    }

    private void onAccountChosen(String accountName) {
        AuthenticationListener l = listener;
        listener = null;
        if (l != null) {
            l.onSuccess(null, new AccountInfo(accountName, accountName));
        }
    }

    private void finishWithError(Exception e) {
        AuthenticationListener l = listener;
        listener = null;
        if (l != null) {
            l.onError(e);
        }
    }
}
