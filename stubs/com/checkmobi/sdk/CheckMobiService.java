// Stand-in for the phone verification service's SDK (checkmobi). The service is not reachable
// from here, so every request is answered, on the main thread, as unavailable: HTTP 503, no
// result body and an error text. Callers treat that as a service error.
package com.checkmobi.sdk;

import android.os.Handler;
import android.os.Looper;

public class CheckMobiService {
    public static final int STATUS_UNAVAILABLE = 503;
    public static final String ERROR_UNAVAILABLE = "Service unavailable";

    private static CheckMobiService instance;

    public static synchronized CheckMobiService getInstance() {
        if (instance == null) {
            instance = new CheckMobiService();
        }
        return instance;
    }

    /**
     * The key is dropped, unlike the SDK, which keeps it for its requests.
     */
    public void SetSecretKey(String secretKey) {
    }

    public void RequestValidation(ValidationType type, String phoneNumber, AsyncResponse response) {
        answerUnavailable(response);
    }

    public void VerifyPin(ValidationType type, String validationId, String pin, AsyncResponse response) {
        answerUnavailable(response);
    }

    public void HangupCall(String validationId, AsyncResponse response) {
        answerUnavailable(response);
    }

    private void answerUnavailable(final AsyncResponse response) {
        // A null callback gets no answer at all.
        if (response == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                response.OnRequestCompleted(STATUS_UNAVAILABLE, null, ERROR_UNAVAILABLE);
            }
        });
    }
}
