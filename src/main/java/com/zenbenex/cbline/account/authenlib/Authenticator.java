package com.zenbenex.cbline.account.authenlib;

import android.app.Activity;
import android.content.Intent;

/**
 * A way to sign in with an outside account. It may start activities and ask for permissions
 * through the AuthenticationHelper; their results come back through onActivityResult and
 * onRequestPermissionsResult.
 */
public abstract class Authenticator {

    private final String name;

    protected Authenticator(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void authenticate(AuthenticationHelper helper, AuthenticationListener listener);

    /**
     * Returns true when the result was this authenticator's.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    public interface AuthenticationHelper {
        void startActivityForResult(Intent intent, int requestCode);

        void requestPermissions(Activity activity, String[] permission, int requestCode);
    }

    public interface AuthenticationListener {
        void onSuccess(String token, AccountInfo accountInfo);

        void onError(Exception error);

        void onCancelled();
    }

    public static class AccountInfo {
        public String id;
        public String email;

        public AccountInfo(String id, String email) {
            this.id = id;
            this.email = email;
        }

        @Override
        public String toString() {
            return "AccountInfo{id=" + id + ", email=" + email + "}";
        }
    }
}
