/*
 * The same delayed-show progress dialog as AppProgressDialog, but with a video loading message and
 * a cancel button. Cancel dismisses the dialog and then calls onCancelClick, which does nothing
 * here, so cancelling only closes the dialog unless a subclass overrides it.
 */
package com.zenbenex.cbline.fragments.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import ru.nortevel.cbline.R;

public class VideoLoadingProgressDialog {

    private ProgressDialog pd;
    private Context context;
    /**
     * Set by onStop and never reset, so after onStop show has no effect.
     */
    private boolean isStoped;
    private Handler handler = new Handler();

    public VideoLoadingProgressDialog(Context context) {
        this(context, R.string.app_name);
    }

    public VideoLoadingProgressDialog(Context context, int titleId) {
        this.context = context;
        pd = new ProgressDialog(context);
        pd.setTitle(titleId);

        pd.setMessage(context.getString(
            R.string.video_loading_message));

        pd.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // pd is dismissed before the hook runs, so onCancelClick always finds the dialog
                // already closed.
                pd.dismiss();
                onCancelClick();
            }
        });
    }

    public void show() {
        if (!isStoped) {
            // Если Эктивити свернуто сразу, то показвать диалог не нужно.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isStoped) {
                        pd.show();
                    }
                }
            }, 1000);
        }
    }

    public void hide() {
        // Clearing the handler first cancels a show that is still inside its one-second delay.
        handler.removeCallbacksAndMessages(null);
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    public void onStop() {
        handler.removeCallbacksAndMessages(null);
        isStoped = true;
    }

    public void onCancelClick() {

    }
}
