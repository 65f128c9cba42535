/*
 * Asks the server for a service message, sending the app version, the platform "android" and the
 * OS release, then either shows it in a dialog or lets the caller continue through
 * OnMessageAcceptListener. Plain messages appear once per ID, which is remembered in private
 * preferences. Blocking and critical messages appear every time and cannot be dismissed with back.
 * A blocking message finishes the activity when it is closed. onStop cancels the pending request
 * and suppresses any dialog from a late response; requestMessage must be called again to resume.
 */
package com.zenbenex.cbline;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ErrorHandler;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.models.ServiceMessageData;
import com.zenbenex.cbline.messages.Toasts;

import ru.nortevel.cbline.R;

public class ServiceMessageHelper {

    public static final String LAST_MESSAGE_ID = "last_message_id";
    private Activity activity;
    private OnMessageAcceptListener onMessageAcceptListener;
    /**
     * Set by onStop and cleared by requestMessage, so a response that arrives after the activity
     * stops shows no dialog.
     */
    private boolean isStopped = false;
    private ProviderRequest request;
    private DataProvider dataProvider;
    private final ErrorHandler errorHandler;


    public interface OnMessageAcceptListener{
        void onServiceMessageAccept();
    }

    public ServiceMessageHelper(Activity activity, OnMessageAcceptListener onMessageAcceptListener, ErrorHandler errorHandler, DataProvider dataProvider) {
        this.activity = activity;
        this.onMessageAcceptListener = onMessageAcceptListener;
        this.dataProvider = dataProvider;
        this.errorHandler = errorHandler;
    }

    public void requestMessage(){
        isStopped = false;
        String osVersion = Build.VERSION.RELEASE;
        // Stays empty if the package lookup fails, and the request is still sent.
        String version = "";
        try {
            version = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        request = dataProvider.getServiceMessage(version, "android",osVersion, new DataProvider.DataListener<ServiceMessageData>() {
            @Override
            public void onResponse(ServiceMessageData data) {
                // A null response means there is nothing to show, so the caller proceeds straight
                // away.
                if (data != null){
                    onServiceMessage(data);
                } else {
                    onMessageAcceptListener.onServiceMessageAccept();
                }
            }
        }, errorHandler);
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    private void onServiceMessage(final ServiceMessageData data) {
        if (data == null || isStopped){
            return;
        }
        // Compared with the saved ID, which defaults to -1. If the saved ID is 5 and data.id is 5,
        // a plain message is skipped, but blocking and critical messages are not filtered by ID.
        boolean isNewMessage = getLastMessageId() != data.id;
        boolean isShowMessage = ServiceMessageData.TYPE_PLAIN_MESSAGE.equals(data.type) && isNewMessage;
        boolean isOpenUrlAction = data.action != null;
        final boolean isBlockingMessage = ServiceMessageData.TYPE_BLOCKING_MESSAGE.equals(data.type);
        final boolean isCriticalMessage = ServiceMessageData.TYPE_CRITICAL_MESSAGE.equals(data.type);

        // A plain message that was already seen, or an unknown type, skips the dialog and tells
        // the caller to continue.
        if (isBlockingMessage || isCriticalMessage || isShowMessage) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Runs on back or outside taps (possible only for plain messages) and
                        // whenever a button calls dialog.cancel(). This is the path that records
                        // the ID and then either finishes the activity or notifies the listener.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            saveLastMessageId(data.id);
                            if (isBlockingMessage) {
                                activity.finish();
                            } else if (onMessageAcceptListener != null) {
                                onMessageAcceptListener.onServiceMessageAccept();
                            }
                        }
                    })
                    .setIcon(R.mipmap.ic_launcher_foreground)
                    .setMessage(fromHtml(data.message));
            // With an action the dialog has a cancel button and an action button. Without one it
            // has only OK, which also goes through cancel.
            if (isOpenUrlAction) {
                builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                // Button clicks dismiss rather than cancel the dialog, so onCancel does not run
                // here. This handler saves the ID itself, and for a non-blocking message the
                // accept listener is not called on this path.
                builder.setPositiveButton(data.action.title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveLastMessageId(data.id);
                        openUri(data.action.url);
                        if (isBlockingMessage) {
                            activity.finish();
                        }
                    }
                });
            } else {
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
            AlertDialog dialog = builder.create();
            // Back and outside taps are ignored, so only the buttons close a blocking or critical
            // dialog.
            if (isBlockingMessage || isCriticalMessage) {
                dialog.setCancelable(false);
            }
            dialog.show();
            // The message view exists only after show(). The movement method makes links in the
            // HTML text tappable.
            TextView textView = dialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else if (onMessageAcceptListener != null){
            onMessageAcceptListener.onServiceMessageAccept();
        }
    }

    /**
     * When no app can handle the URL, or the URL is malformed, the error message is shown as a
     * toast instead of crashing.
     */
    private void openUri(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
            Toasts.showToast(activity, ""+e.getMessage());
        }
    }

    private SharedPreferences getPreferences() {
        return activity.getSharedPreferences("service_message", Context.MODE_PRIVATE);
    }

    private void saveLastMessageId(long id) {
        getPreferences().edit()
                .putLong(LAST_MESSAGE_ID, id)
                .apply();
    }

    private long getLastMessageId() {
        // The -1 default makes any real ID count as new on first run.
        return getPreferences().getLong(LAST_MESSAGE_ID, -1);
    }

    /**
     * Cancels the request in flight if there is one, and sets the flag that onServiceMessage
     * checks for responses already delivered.
     */
    public void onStop() {
        if (request != null)
            request.cancel();
        isStopped = true;
    }
}
