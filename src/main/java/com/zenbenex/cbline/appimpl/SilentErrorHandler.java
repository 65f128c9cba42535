/*
 * Implements every ErrorHandler callback as a no-op, so passing this handler drops every error
 * without any toast, dialog or callback.
 */
package com.zenbenex.cbline.appimpl;

import com.zenbenex.cbline.domain.Error;
import com.zenbenex.cbline.domain.ErrorHandler;

public class SilentErrorHandler implements ErrorHandler {

    @Override
    public void onAPIError(Error error) {

    }

    @Override
    public void onParseError() {

    }

    @Override
    public void onConnectionError() {

    }

    @Override
    public void onTimeoutError() {

    }

    @Override
    public void onUnknownError(String msg) {

    }

    @Override
    public void onFinallyError() {

    }

    @Override
    public void onServerError() {

    }

    @Override
    public void onCancelled() {

    }


}
