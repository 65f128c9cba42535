/*
 * Reports errors as toasts through the Toasts helper, each guarded by isViewValid, which only
 * checks that a context was given. API and unknown errors show their message text, and the
 * empty-string prefix turns a null message into the text "null". Parse and server errors share
 * Toasts.showServerError. onFinallyError and onCancelled do nothing, and subclasses that inherit
 * them keep that.
 */
package com.zenbenex.cbline.appimpl;

import android.content.Context;

import com.zenbenex.cbline.domain.Error;
import com.zenbenex.cbline.domain.ErrorHandler;
import com.zenbenex.cbline.messages.Toasts;

public class ToastedErrorHandler implements ErrorHandler {
    private Context context;

    public ToastedErrorHandler(Context context) {
        this.context = context;
    }

    /**
     * Subclasses use this context to build dialogs and resolve string resources.
     */
    public Context getContext() {
        return context;
    }

    @Override
    public void onAPIError(Error error) {
        if (isViewValid()){
            Toasts.showToast(context, "" + error.message);
        }
    }

    @Override
    public void onParseError() {
        if (isViewValid()){
            Toasts.showServerError(context);
        }
    }

    @Override
    public void onConnectionError() {
        if (isViewValid()){
            Toasts.showNoConnection(context);
        }
    }

    @Override
    public void onTimeoutError() {
        if (isViewValid()){
            Toasts.showServerIsNotAvailable(context);
        }
    }

    @Override
    public void onUnknownError(String msg) {
        if (isViewValid()) {
            Toasts.showToast(context, "" + msg);
        }
    }

    @Override
    public void onFinallyError() {
    }

    @Override
    public void onServerError() {
        if (isViewValid()) {
            Toasts.showServerError(context);
        }
    }

    @Override
    public void onCancelled() {
    }

    /**
     * Only a null test on the context; it does not check whether an Activity is still showing.
     */
    public boolean isViewValid() {
        return context != null;
    }
}
