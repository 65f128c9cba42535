/*
 * Keeps a use count and a "never" flag in the feedback preferences, and checkIt does all the
 * counting and showing. The dialog's choices either set the never flag or only close the dialog,
 * and the rate choice also opens the store page.
 */
package com.zenbenex.cbline.account;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenbenex.cbline.fragments.FeedbackDialog;

/**
 * Asks for a rating in the store now and then. Each check counts one use (a channel session); at
 * every CHECKS_BEFORE_ASKING-th count the feedback dialog shows. "Rate" (which opens the store
 * page) and "never" stop the asking for good; "later" and close start the count again.
 */
public class FeedbackProcessor {

    public static final int CHECKS_BEFORE_ASKING = 5;

    private static final String PREFS = "feedback";
    private static final String CHECK_COUNT = "check_count";
    private static final String NEVER = "never";
    private static final String DIALOG_TAG = "feedback_dialog";

    /**
     * Counts this use and shows the dialog when it is due. While the activity is finishing the use
     * is not counted.
     */
    public static void checkIt(FragmentActivity activity) {
        if (activity.isFinishing()) {
            return;
        }
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(NEVER, false)) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // A use is not counted when the dialog cannot be shown now or is already up, so such
        // checks never move the count forward.
        if (fragmentManager.isStateSaved() || fragmentManager.findFragmentByTag(DIALOG_TAG) != null) {
            return;
        }

        // Example: a stored 4 becomes 5, which reaches CHECKS_BEFORE_ASKING, so the dialog shows
        // and the stored count drops to 0; stored values 0 to 3 are just raised by one.
        int count = prefs.getInt(CHECK_COUNT, 0) + 1;
        if (count < CHECKS_BEFORE_ASKING) {
            prefs.edit().putInt(CHECK_COUNT, count).apply();
            return;
        }

        // Counting restarts once the dialog has shown, whatever is chosen in it.
        prefs.edit().putInt(CHECK_COUNT, 0).apply();
        FeedbackDialog dialog = new FeedbackDialog(new FeedbackDialog.FeedbackClickListener() {
            @Override
            public void onRateClick(FeedbackDialog feedbackDialog) {
                // The flag is written before the store opens, so leaving the app for the store
                // still stops later asking.
                prefs.edit().putBoolean(NEVER, true).apply();
                openStorePage(feedbackDialog.requireActivity());
                feedbackDialog.dismissAllowingStateLoss();
            }

            @Override
            public void onNeverClick(FeedbackDialog feedbackDialog) {
                prefs.edit().putBoolean(NEVER, true).apply();
                feedbackDialog.dismissAllowingStateLoss();
            }

            @Override
            public void onLaterClick(FeedbackDialog feedbackDialog) {
                // Only closes the dialog; the count was already reset when it showed.
                feedbackDialog.dismissAllowingStateLoss();
            }
        });
        dialog.show(fragmentManager, DIALOG_TAG);
    }

    /**
     * The store app when there is one, else the store's web page.
     */
    private static void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // A market: link is handled by a store app; without one, startActivity throws
            // ActivityNotFoundException and the web address is tried instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ignored) {
                // no browser either
            }
        }
    }
}
