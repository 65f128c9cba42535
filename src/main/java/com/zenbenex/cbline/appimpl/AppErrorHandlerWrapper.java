/*
 * Forwards every ErrorHandler callback unchanged to the handler given at construction and adds no
 * behaviour of its own.
 */
package com.zenbenex.cbline.appimpl;

import com.zenbenex.cbline.domain.Error;
import com.zenbenex.cbline.domain.ErrorHandler;

public class AppErrorHandlerWrapper implements ErrorHandler {

    /**
     * Must be non-null: each callback dereferences it without a check, so a null here surfaces as
     * a NullPointerException on the first error reported.
     */
    private ErrorHandler errorHandler;

    public AppErrorHandlerWrapper(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public void onAPIError(Error error) {
        errorHandler.onAPIError(error);
    }

    @Override
    public void onParseError() {
        errorHandler.onParseError();
    }

    @Override
    public void onConnectionError() {
        errorHandler.onConnectionError();
    }

    @Override
    public void onTimeoutError() {
        errorHandler.onTimeoutError();
    }

    @Override
    public void onUnknownError(String msg) {
        errorHandler.onUnknownError(msg);
    }

    @Override
    public void onFinallyError() {
        errorHandler.onFinallyError();
    }

    @Override
    public void onServerError() {
        errorHandler.onServerError();
    }

    @Override
    public void onCancelled() {
        errorHandler.onCancelled();
    }
}
