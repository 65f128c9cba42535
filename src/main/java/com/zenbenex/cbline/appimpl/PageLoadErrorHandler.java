/*
 * Shows each error through the parent's toasts and then tells the page loader how to react.
 * Timeouts and connection errors call onTryLoadError, while API, parse, server and unknown errors
 * call onFatalLoadError. onCancelled and onFinallyError are inherited unchanged, so they notify
 * the callback of nothing. In every override the toast comes before the callback.
 */
package com.zenbenex.cbline.appimpl;

import android.content.Context;

import com.zenbenex.cbline.domain.Error;
import com.zenbenex.datapager.PageDataProviderAsync;

public class PageLoadErrorHandler<T> extends ToastedErrorHandler {
    
    /**
     * Must be non-null, since every override calls it without a check.
     */
    private PageDataProviderAsync.Callback<T> callback;

    public PageLoadErrorHandler(Context context, PageDataProviderAsync.Callback<T> callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void onAPIError(Error error) {
        super.onAPIError(error);
        callback.onFatalLoadError();
    }

    @Override
    public void onParseError() {
        super.onParseError();
        callback.onFatalLoadError();
    }

    @Override
    public void onServerError() {
        super.onServerError();
        callback.onFatalLoadError();
    }

    @Override
    public void onTimeoutError() {
        super.onTimeoutError();
        callback.onTryLoadError();
    }

    @Override
    public void onUnknownError(String msg) {
        super.onUnknownError(msg);
        callback.onFatalLoadError();
    }

    @Override
    public void onConnectionError() {
        super.onConnectionError();
        callback.onTryLoadError();
    }

}
