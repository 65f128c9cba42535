// Stand-in for the ad service's consent SDK (appodeal): consent form events.
package com.appodeal.consent;

public abstract class ConsentFormListener {
    public void onConsentFormLoaded(ConsentForm form) {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(Consent consent) {
    }

    public void onConsentFormError(ConsentManagerError error) {
    }
}
