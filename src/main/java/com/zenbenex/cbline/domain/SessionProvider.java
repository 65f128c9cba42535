/*
 * Supplies the session that DataProvider calls run under. obtainSession reports the session
 * through UserSessionListener, either in general or for a given Android Account, and addAccount
 * reports through the same listener. invalidateSession and getLastSession act on the current
 * session, while UserData and the account name have their own save calls.
 */
package com.zenbenex.cbline.domain;

import android.accounts.Account;

import java.io.Serializable;

public interface SessionProvider {

    ProviderRequest obtainSession(UserSessionListener listener, ErrorHandler errorHandler);

    ProviderRequest obtainSession(Account account, UserSessionListener listener, ErrorHandler errorHandler);

    ProviderRequest addAccount(UserSessionListener listener, ErrorHandler errorHandler);

    void invalidateSession();

    String getLastSession();

    void saveUserData(UserData data);

    UserData getUserData();

    void saveAccountName(String name);

    /**
     * onSession gets the session together with the server's message. onAccountError gets only a
     * message.
     */
    interface UserSessionListener {
        void onSession(String session, String message);

        void onAccountError(String message);
    }

    /**
     * Serializable, so the name and password pair can pass through Java serialization.
     */
    public class UserData implements Serializable {
        public String name;
        public String password;

        public UserData(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    public class RegisterRequestData {
        public String email;
        public String userpic;
        public String username;
        public String pass;
    }
}
