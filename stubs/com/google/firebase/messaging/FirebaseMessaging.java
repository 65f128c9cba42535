// Stand-in for the push service's SDK (firebase messaging). There is no push backend: the app
// only drops its registration token on sign-out, which is logged.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> deleteToken() {
        // Only logs; Firebase's deleteToken deletes the registration token on its backend.
        Log.d(TAG, "deleteToken");
        return Tasks.forResult(null);
    }
}
