/*
 * Receives failures by kind; ErrorProcessor calls one of the first six callbacks, then
 * onFinallyError.
 */
package com.zenbenex.cbline.domain;

public interface ErrorHandler {

    void onAPIError(Error error);

    void onParseError();

    void onConnectionError();

    void onTimeoutError();

    void onServerError();

    void onUnknownError(String message);

    void onFinallyError();

    void onCancelled();
}
