package com.zenbenex.cbline.account.authenlib;

import android.app.Activity;
import android.content.Intent;

/**
 * A way to sign in with an outside account. It may start activities through the
 * AuthenticationHelper; their results come back through onActivityResult.
 */
public abstract class Authenticator {

    public abstract void authenticate(AuthenticationHelper helper, AuthenticationListener listener);

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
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
