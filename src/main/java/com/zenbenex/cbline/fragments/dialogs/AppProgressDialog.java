/*
 * Wraps a ProgressDialog that appears only after a one-second delay, so short operations finish
 * without flashing it. hide and onStop both cancel a pending show through the shared handler, and
 * the isStoped flag blocks any later show.
 */
package com.zenbenex.cbline.fragments.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import ru.nortevel.cbline.R;

public class AppProgressDialog {

    private ProgressDialog pd;
    private Context context;
    /**
     * Set by onStop and never cleared in this class, so after onStop every call to show does
     * nothing.
     */
    private boolean isStoped;
    private Handler handler = new Handler();

    public AppProgressDialog(Context context) {
        this(context, R.string.app_name);
    }

    public AppProgressDialog(Context context, int titleId) {
        this.context = context;
        pd = new ProgressDialog(context);
        pd.setTitle(titleId);

        pd.setMessage(context.getString(
            R.string.please_wait));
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
        // Removing the callbacks first stops a show that is still waiting out its delay; otherwise
        // the dialog could appear after hide.
        handler.removeCallbacksAndMessages(null);
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    public void onStop() {
        handler.removeCallbacksAndMessages(null);
        isStoped = true;
    }


}
