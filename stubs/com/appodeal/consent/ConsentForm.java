// Stand-in for the ad service's consent SDK (appodeal). The consent service is not reachable and
// the app never asks for the form, so load() and show() do nothing.
package com.appodeal.consent;

import android.content.Context;

public class ConsentForm {
    public ConsentForm(Context context, ConsentFormListener listener) {
    }

    /**
     * Never reaches onConsentFormLoaded or onConsentFormError.
     */
    public void load() {
    }

    public void show() {
    }
}
