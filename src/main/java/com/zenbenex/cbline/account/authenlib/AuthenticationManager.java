package com.zenbenex.cbline.account.authenlib;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the authenticators a screen offers and routes activity results to the one that is
 * signing in.
 */
public class AuthenticationManager {

    private final Authenticator.AuthenticationHelper helper;
    private final List<AuthenticatorInfo> authenticators = new ArrayList<>();
    private Authenticator current;

    public AuthenticationManager(Authenticator.AuthenticationHelper helper) {
        this.helper = helper;
    }

    public void addAuthenticator(Authenticator authenticator, Drawable icon) {
        authenticators.add(new AuthenticatorInfo(authenticator, icon));
    }

    public List<AuthenticatorInfo> getAuthenticatorList() {
        return authenticators;
    }

    public void authenticate(Authenticator authenticator, Authenticator.AuthenticationListener listener) {
        current = authenticator;
        authenticator.authenticate(helper, listener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (current != null) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public static class AuthenticatorInfo {
        public final Authenticator authenticator;

        public AuthenticatorInfo(Authenticator authenticator, Drawable icon) {
            this.authenticator = authenticator;
        }
    }
}
