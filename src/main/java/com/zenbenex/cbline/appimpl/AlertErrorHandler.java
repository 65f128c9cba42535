/*
 * Turns request errors into an error dialog whose Exit and Retry buttons call back to the caller,
 * or falls back to the parent class's toasts when neither listener was given. Each error callback
 * checks hasListeners and maps the error to a string resource or message. It then routes the
 * message into showConnectionError(String), which dismisses the previous dialog before building
 * the next, so at most one stays open. The dialog is built from getContext(), the context passed
 * to the constructor.
 */
package com.zenbenex.cbline.appimpl;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zenbenex.cbline.domain.Error;

import ru.nortevel.cbline.R;

public class AlertErrorHandler extends ToastedErrorHandler {

    /**
     * Last dialog shown, kept so the next error replaces it instead of stacking a second dialog on
     * top.
     */
    private AlertDialog alertDialog;
    private OnCancelListener onCancelListener;
    private OnRetryListener onRetryListener;
    private String cancelMessage;
    /**
     * Fixed at construction: true when at least one of the two listeners is non-null, and it
     * decides for every callback whether to open a dialog or defer to the parent's toasts.
     */
    private final boolean hasListeners;

    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnRetryListener {
        void onRetry();
    }

    /**
     * Either listener may be null, and a null one just omits its button; cancelMessage is read
     * only by onCancelled, and only when a listener exists.
     */
    public AlertErrorHandler(Context context, OnCancelListener onCancelListener, OnRetryListener onRetryListener, String cancelMessage) {
        super(context);
        this.onCancelListener = onCancelListener;
        this.onRetryListener = onRetryListener;
        this.cancelMessage = cancelMessage;
        hasListeners = (onCancelListener != null || onRetryListener != null);
    }

    @Override
    public void onUnknownError(String msg) {
        if (!hasListeners){
            super.onUnknownError(msg);
        } else {
            showConnectionError(R.string.unknown_error);
        }
    }

    @Override
    public void onTimeoutError() {
        if (!hasListeners){
            super.onTimeoutError();
        } else {
            showConnectionError(R.string.server_is_not_available);
        }
    }

    @Override
    public void onServerError() {
        if (!hasListeners){
            super.onServerError();
        } else {
            showConnectionError(R.string.server_error);
        }
    }

    @Override
    public void onParseError() {
        if (!hasListeners){
            super.onParseError();
        } else {
            showConnectionError(R.string.server_error);
        }
    }

    @Override
    public void onConnectionError() {
        if (!hasListeners){
            super.onConnectionError();
        } else {
            showConnectionError(R.string.connection_error);
        }
    }

    @Override
    public void onAPIError(Error error) {
        if (!hasListeners){
            super.onAPIError(error);
        } else {
            // The API error's own message text is shown directly rather than a resource string.
            showConnectionError(error.message);
        }
    }

    /**
     * Does nothing in either mode, so the onFinallyError that follows onServerError in the session
     * provider never opens a second dialog.
     */
    @Override
    public void onFinallyError() {
    }

    @Override
    public void onCancelled() {
        if (!hasListeners) {
            // Without listeners a cancellation is reported through the parent's connection-error
            // handler, not through the parent's onCancelled.
            super.onConnectionError();
        } else {
            showConnectionError(cancelMessage);
        }
    }

    /**
     * Resolves the id against the handler's context; any Throwable from the lookup or from showing
     * the dialog is swallowed, so an error callback never throws from here.
     */
    private void showConnectionError(int messageId) {
        Context context = getContext();
        try {
            showConnectionError(context.getString(messageId));

        } catch (Throwable e) {
        }
    }
    private void showConnectionError(String message){
        // Dismissing first keeps a single dialog when errors arrive back to back, e.g. a timeout
        // followed by a cancel.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.error);
        builder.setMessage(message);

        // Each button is added only for a non-null listener, so with only a retry listener the
        // dialog offers Retry alone.
        if (onCancelListener != null) {
            builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCancelListener.onCancel();
                }
            });
        }
        if (onRetryListener != null) {
            builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onRetryListener.onRetry();
                }
            });
        }
        alertDialog = builder.create();
        alertDialog.show();
    }
}
