/*
 * Wraps the CheckMobi SDK for reverse caller-id phone validation. requestValidation asks the
 * service to start a validation for a number and passes the validation id and pin hash to a
 * listener. verifyNumber then sends the last four characters of a phone number as the pin for that
 * id and reports the number and result the service returns. Every failed response goes through
 * HandleValidationServiceError, which always throws, so each listener's onValidationError receives
 * the message. The remaining helpers hash a number's last three characters and end calls, either
 * through the service or locally by reflection on TelephonyManager.
 */
package com.zenbenex.cbline.phone_verification;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.checkmobi.sdk.AsyncResponse;
import com.checkmobi.sdk.CheckMobiService;
import com.checkmobi.sdk.ErrorCode;
import com.checkmobi.sdk.ValidationType;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class CheckMobiHelper {

    public interface ValidationRequestListener {
        /**
         *
         * @param validationId - validation session ID;
         * @param hash - pin hash returned by the service
         */
        void onValidationRequested(String validationId, String hash);
        void onValidationError(Exception e);
    }

    public interface ValidationResultListener {
        void onValidationCompleted(String phoneNumber, Boolean validated);
        void onValidationError(Exception e);
    }

    /**
     * Every validation request and pin check uses this one type, so requestValidation and
     * verifyNumber always agree on it.
     */
    private static ValidationType validationType = ValidationType.REVERSE_CLI;

    static {
        // Runs once when the class loads, so the shared service instance has its key set before
        // any static method here can issue a request.
        String apiSecretKey = "CHECKMOBI_SECRET_KEY_PLACEHOLDER";
        CheckMobiService.getInstance().SetSecretKey(apiSecretKey);
    }

    public static void requestValidation(final String phoneNumber, final ValidationRequestListener validationRequestListener){

        CheckMobiService.getInstance().RequestValidation(validationType, phoneNumber, new AsyncResponse() {
            @Override
            public void OnRequestCompleted(int status, Map<String, Object> result, String error) {

                System.out.println("Status= " + status + " result= " + (result != null ? result.toString(): "null") + " error=" + error);

                // Only a 200 with a body counts as success. Any other status, or a null body,
                // takes the error path.
                if (status == 200 && result != null) {

                    String id = String.valueOf(result.get("id"));
                    String type = String.valueOf(result.get("type"));
                    Map info = (Map) result.get("validation_info");

                    // only reverse CLI validations are reported to the listener
                    if (!type.equalsIgnoreCase(ValidationType.CLI.getValue())
                            && type.equalsIgnoreCase(ValidationType.REVERSE_CLI.getValue())) {

                        // The listener is called only for a REVERSE_CLI type, so a successful
                        // response of any other type reaches neither listener method.
                        // String.valueOf turns a missing id or pin_hash into the text "null"
                        // rather than a null reference.
                        String pinHashLastDigits = String.valueOf(result.get("pin_hash"));

                        validationRequestListener.onValidationRequested(id, pinHashLastDigits);
                    }

                } else {

                    try {

                        // This call never returns normally, so the catch below always runs and the
                        // listener always receives an exception on this path.
                        HandleValidationServiceError(status,result,error);

                    } catch (Exception e) {

                        e.printStackTrace();
                        validationRequestListener.onValidationError(e);
                    }
                }
            }
        });
    }

    public static void verifyNumber(final String phoneNumber, String validationId, final ValidationResultListener validationResultListener){

        // The pin is the last four characters; for "+15551234567" it is "4567". A number shorter
        // than four characters throws StringIndexOutOfBoundsException before any request is made.
        String pin = phoneNumber.substring(phoneNumber.length() - 4);

        CheckMobiService.getInstance().VerifyPin(validationType, validationId, pin, new AsyncResponse() {
            @Override
            public void OnRequestCompleted(int status, Map<String, Object> result, String error) {

                if (status == 200 && result != null) {

                    // A missing key yields null, which is passed on unchanged, so
                    // onValidationCompleted can receive a null Boolean or number.
                    Boolean isValidated = (Boolean)result.get("validated");
                    String e164Number = (String)result.get("number");

                    validationResultListener.onValidationCompleted(e164Number, isValidated);

                } else {

                    try {

                        HandleValidationServiceError(status, result, error);

                    } catch (Exception e) {

                        e.printStackTrace();
                        validationResultListener.onValidationError(e);
                    }
                }
            }
        });
    }

    /**
     * Prints the failure and then always throws. A null body gives the default message. Otherwise
     * the body's numeric code is mapped through ErrorCode to a fixed description, and codes not
     * listed in the switch keep the default.
     */
    private static void HandleValidationServiceError(int status, Map<String, Object> result, String error) throws Exception {

        System.out.println("HandleValidationServiceError status= " + status + " body= " + (result != null ? result.toString(): "null") + " error=" + error);

        String errDescription = "Service unavailable. Please try later."; // default error description

        if (result == null) {
            throw new Exception(errDescription);
        }

        Number errCode = (Number)result.get("code");
        ErrorCode e = ErrorCode.get(errCode.intValue());

        switch (e) {
            case ErrorCodeInvalidPhoneNumber:
                errDescription = "Invalid phone number. Please provide the number in E164 format.";
                break;
            case ErrorCodeDestinationBlocked:
                errDescription = "Destination blocked.";
                break;
            case ErrorCodeInvalidApiKey:
                errDescription = "Invalid API secret key.";
                break;
            case ErrorCodeInsufficientFunds:
                errDescription = "Insufficient funds. Please recharge your account or subscribe for trial credit";
                break;
            case ErrorCodeInsufficientCLIValidations:
                errDescription = "No more caller id validations available. upgrade your account";
                break;
            case ErrorCodeValidationMethodNotAvailableInRegion:
                errDescription = "Validation type not available for this number";
                break;
            case ErrorCodeInvalidNotificationUrl:
                errDescription = "Invalid notification URL";
                break;
            case ErrorCodeInvalidEventPayload:
                errDescription = "Invalid event inside payload";
                break;
            case ErrorCodeAccountLimitReached:
                errDescription = "One or multiple account restrictions reached.";
                break;
            case ErrorCodeRestrictedAccount:
                errDescription = "Account suspended due to suspicious traffic";
                break;
        }

        throw new Exception(errDescription);
    }

    static class AeSimpleSHA1 {

        /**
         * Writes each byte as two lowercase hex digits, high nibble first, with the do-while
         * running twice per byte. Byte 0xA3 gives 'a' from nibble 10 and '3' from nibble 3, so
         * "a3", and a 20-byte SHA-1 digest becomes 40 characters.
         */
        private static String convertToHex(byte[] data) {
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                // The unsigned shift plus mask recovers the high nibble even for negative bytes:
                // -93 widens to 0xFFFFFFA3, shifts to 0x0FFFFFFA, and masking leaves 10.
                int halfbyte = (data[i] >>> 4) & 0x0F;
                int two_halfs = 0;
                do {
                    if (0 <= halfbyte && halfbyte <= 9) {
                        buf.append((char) ('0' + halfbyte));
                    } else {
                        buf.append((char) ('a' + (halfbyte - 10)));
                    }
                    halfbyte = data[i] & 0x0F;
                } while(two_halfs++ < 1);
            }
            return buf.toString();
        }

        public static String SHA1(String text)
                throws NoSuchAlgorithmException, UnsupportedEncodingException {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // ISO-8859-1 encodes each char as one byte, so text.length() equals the byte count for
            // text within that charset.
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            byte[] sha1hash = md.digest();
            return convertToHex(sha1hash);
        }
    }

    public static String getCallerNumberHash(String phoneNumber) {

        try {
            // Only the last three characters are hashed, so "+15551234567" hashes "567". A shorter
            // input throws StringIndexOutOfBoundsException, which is not caught. The method
            // returns null only when SHA-1 or the charset is unavailable.
            return AeSimpleSHA1.SHA1(phoneNumber.substring(phoneNumber.length() - 3));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void hangupCall(String validationId) {

        CheckMobiService.getInstance().HangupCall(validationId, new AsyncResponse() {
            @Override
            public void OnRequestCompleted(int status, Map<String, Object> result, String error) {
                // Success is 204. Any other status is only printed, and the caller is never told.
                if (status != 204) {
                    // fail to close a call...
                    System.out.println("Failed to close call on the server side. body= " + (result != null ? result.toString() : "null") + " error= " + error);
                }
            }
        });
    }

    /**
     * Reaches a hidden ITelephony object through TelephonyManager's getITelephony and invokes its
     * endCall. Every failure, including a missing or denied method, is caught and printed, so the
     * caller gets no result.
     */
    public static void hangupCall(Context context) {

        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeclaredMethod finds only methods declared on that exact runtime class, so the
            // lookup fails if a method lives only on a superclass.
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(tm); // Get the internal ITelephony object
            c = Class.forName(telephonyService.getClass().getName()); // Get its class
            m = c.getDeclaredMethod("endCall"); // Get the "endCall()" method
            m.setAccessible(true); // Make it accessible
            m.invoke(telephonyService); // invoke endCall()
            Log.e("hangupCall", "hangupCall");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Failed to hangup the call...:" + e.getMessage());
        }
    }

    /**
     * Performs the same lookup as hangupCall, including invoking getITelephony, but never calls
     * endCall. True means both methods resolved, not that ending a call would succeed.
     */
    public static boolean canHangupCall(Context context) {

        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(tm); // Get the internal ITelephony object
            c = Class.forName(telephonyService.getClass().getName()); // Get its class
            m = c.getDeclaredMethod("endCall"); // Get the "endCall()" method
            m.setAccessible(true); // Make it accessible

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Failed to hangup the call...:" + e.getMessage());
        }

        return false;
    }
}
