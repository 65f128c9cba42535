/*
 * Names an account of this app's type and holds the token type keys under which AccountManager
 * keeps its session and refresh tokens.
 */
package com.zenbenex.cbline.account;

import android.accounts.Account;

/**
 * An account of this app's type in the device's AccountManager.
 */
public class AppAccount extends Account {

    public static final String ACCOUNT_TYPE = "ru.nortevel.cbline.account";
    public static final String TOKEN_BASIC = "ru.nortevel.cbline.account.TOKEN_BASIC";
    public static final String TOKEN_REFRESH = "ru.nortevel.cbline.account.TOKEN_REFRESH";

    public AppAccount(String name) {
        super(name, ACCOUNT_TYPE);
    }
}
