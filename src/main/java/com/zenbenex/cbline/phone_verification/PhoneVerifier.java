/*
 * Verifies a phone number through an incoming call. startVerification asks CheckMobiHelper for a
 * validation and stores the returned key under its hash in phoneDataList. CallHelper then reports
 * calls back through onCallStarted. When an incoming number's caller hash matches a stored hash,
 * the call is hung up and checked with verifyNumber, and the outcome goes to every registered
 * PhoneVerifierListener. verificationPhone, phoneDataList and retryCount are shared across these
 * callbacks, and listeners should be added before startVerification so they hear
 * onVerificationStarted.
 */
package com.zenbenex.cbline.phone_verification;

import android.content.Context;
import android.text.TextUtils;

import com.zenbenex.utils.SLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class PhoneVerifier implements CallHelper.EventsListener {

    public static final String TAG = "PhoneVerifier";

    /**
     * The number being verified. While it is non-empty, listeners hear about incoming calls and
     * results. It is set to null after each verifyNumber answer, whether it succeeded or failed.
     */
    private String verificationPhone;
    private Context context;

    /**
     * Maps each caller-number hash to its validation key. An entry is added for every requested
     * validation and removed once verifyNumber answers. A repeated hash overwrites the earlier
     * key.
     */
    private Map<String, String> phoneDataList = new HashMap<>();

    /**
     * Counts automatic restarts after a hidden caller number. It is reset to 0 by any verifyNumber
     * answer, or after the third retry.
     */
    private int retryCount;

    /**
     * Being a set, adding the same listener twice registers it once, and the notification order is
     * unspecified.
     */
    private HashSet<PhoneVerifierListener> phoneVerifierListeners = new HashSet<>();

    private final CallHelper callHelper;

    public PhoneVerifier(Context context) {
        // Passing this as the EventsListener is what routes call events into onCallStarted.
        callHelper = new CallHelper(context, this);
        this.context = context;
    }

    /**
     * Only unregisters the call helper; listeners and pending hash entries are kept.
     */
    public void release() {
        callHelper.unregister();
    }

    /**
     * Every call, retries included, requests a fresh validation. A failed request reaches
     * listeners as onVerificationError.
     */
    public void startVerification(String phone) {
        verificationPhone = phone;
        CheckMobiHelper.requestValidation(phone, new CheckMobiHelper.ValidationRequestListener() {
            @Override
            public void onValidationRequested(String key, String hash) {
                startValidationChecking(key, hash);
            }

            @Override
            public void onValidationError(Exception e) {
                onVerificationError();
            }
        });
    }

    private void startValidationChecking(String key, String hash) {
        phoneDataList.put(hash, key);
        onVerificationStarted();
    }

    private void onVerificationStarted() {
        for (PhoneVerifierListener listener : phoneVerifierListeners) {
            listener.onVerificationStarted();
        }
    }

    private void onVerificationError() {
        for (PhoneVerifierListener listener : phoneVerifierListeners) {
            listener.onVerificationError();
        }
    }

    private void onVerificationCompleted(String phone) {
        for (PhoneVerifierListener listener : phoneVerifierListeners) {
            listener.onVerificationCompleted(phone);
        }
    }

    private void onVerificationProcessing() {
        for (PhoneVerifierListener listener : phoneVerifierListeners) {
            listener.onVerificationProcessing();
        }
    }

    private void onVerificationRetry() {
        SLog.e(TAG, "onVerificationRetry");
        for (PhoneVerifierListener listener : phoneVerifierListeners) {
            listener.onVerificationRetry();
        }
    }

    /**
     * With a verification pending, a hidden number is hung up, reported as a retry and restarted
     * up to three times. For example, retryCount goes 0→1→2→3 over three hidden calls; a fourth
     * hidden call resets it to 0 without restarting, and a fifth would retry again.
     */
    private void onIncomingNumberReceived(String incomingNumber) {
        if (!TextUtils.isEmpty(verificationPhone)) {
            if (isHiddenNumber(incomingNumber)) {
                SLog.e(TAG, "empty incoming number");
                CheckMobiHelper.hangupCall(context);
                onVerificationRetry();
                if (retryCount < 3) {
                    retryCount++;
                    startVerification(verificationPhone);
                } else {
                    retryCount = 0;
                }
                return;
            } else {
                onVerificationProcessing();
            }
        }

        // Runs even when verificationPhone is empty, so a stored hash can still be matched and
        // cleared; listeners are then simply not told.
        if (!isHiddenNumber(incomingNumber)) {
            final String callerNumberHash = CheckMobiHelper.getCallerNumberHash(incomingNumber);
            if (!TextUtils.isEmpty(callerNumberHash)) {
                // Only numbers whose hash was earlier returned by requestValidation get past this
                // lookup.
                final String key = phoneDataList.get(callerNumberHash);
                if (!TextUtils.isEmpty(key)) {
                    // hangup incoming call
                    CheckMobiHelper.hangupCall(context);
                    CheckMobiHelper.verifyNumber(incomingNumber, key, new CheckMobiHelper.ValidationResultListener() {
                        @Override
                        public void onValidationCompleted(String phone, Boolean match) {
                            CheckMobiHelper.hangupCall(key);
                            // Removing the entry stops the same caller hash from triggering a
                            // second verification.
                            phoneDataList.remove(callerNumberHash);
                            retryCount = 0;
                            // Listeners hear the result only if a verification is still pending;
                            // the phone is cleared afterwards in either case.
                            if (!TextUtils.isEmpty(verificationPhone)) {
                                if (match) {
                                    onVerificationCompleted(phone);
                                } else {
                                    onVerificationError();
                                }
                            }
                            verificationPhone = null;
                        }

                        @Override
                        public void onValidationError(Exception e) {
                            phoneDataList.remove(callerNumberHash);
                            retryCount = 0;
                            if (!TextUtils.isEmpty(verificationPhone)) {
                                onVerificationError();
                            }
                            verificationPhone = null;
                        }
                    });
                }
            }
        }
    }

    /**
     * A null or empty number, "-1" or "-2" counts as a withheld caller number.
     */
    private boolean isHiddenNumber(String incomingNumber) {
        return TextUtils.isEmpty(incomingNumber) || incomingNumber.equals("-1") || incomingNumber.equals("-2");
    }

    public void addPhoneVerifierListener(PhoneVerifierListener verifierListener) {
        phoneVerifierListeners.add(verifierListener);
    }

    public void removePhoneVerifierListener(PhoneVerifierListener verifierListener) {
        phoneVerifierListeners.remove(verifierListener);
    }

    public interface PhoneVerifierListener {
        void onVerificationStarted();

        void onVerificationError();

        void onVerificationCompleted(String phone);

        void onVerificationProcessing();

        void onVerificationRetry();
    }

    public static class VerificationData {
        private String key;
        private String hash;

        public VerificationData(String key, String hash) {
            this.key = key;
            this.hash = hash;
        }
    }

    @Override
    public void onCallStarted(String phoneNumber, boolean isIncoming) {
        SLog.e(TAG, "onCallStarted " + phoneNumber +" " + isIncoming);
        if (isIncoming) {
            onIncomingNumberReceived(phoneNumber);
        }
    }

    @Override
    public void onCallEnded(String phoneNumber, boolean isIncoming) {

    }
}
