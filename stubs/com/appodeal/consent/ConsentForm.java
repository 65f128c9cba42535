// Stand-in for the ad service's consent SDK (appodeal). The consent service is not reachable,
// so load() reports an error to the listener (on the main thread) and no form is shown.
package com.appodeal.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {
    private final ConsentFormListener listener;

    public ConsentForm(Context context, ConsentFormListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConsentFormError(new ConsentManagerError("Consent service unavailable"));
                }
            }
        });
    }

    public void show() {
        // Never loaded, so there is nothing to show.
    }
}
