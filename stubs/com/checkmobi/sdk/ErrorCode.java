// Stand-in for the phone verification service's SDK (checkmobi): the service's error codes.
package com.checkmobi.sdk;

public enum ErrorCode {
    ErrorCodeInvalidApiKey(1),
    ErrorCodeInvalidPhoneNumber(2),
    ErrorCodeInsufficientFunds(3),
    ErrorCodeInsufficientCLIValidations(4),
    ErrorCodeValidationMethodNotAvailableInRegion(5),
    ErrorCodeInvalidNotificationUrl(6),
    ErrorCodeInvalidEventPayload(7),
    ErrorCodeDestinationBlocked(8),
    ErrorCodeAccountLimitReached(9),
    ErrorCodeRestrictedAccount(10);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    // The constant for a code, or null when the code is unknown.
    public static ErrorCode get(int code) {
        for (ErrorCode e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return null;
    }
}
