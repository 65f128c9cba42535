/*
 * Robolectric tests for the service message that the stub server hands the app at start. The
 * message shows as an alert dialog over the main activity. A plain message is acknowledged once
 * and does not show again on the next launch. Confirming a blocking message finishes the activity
 * before the channel lists appear. messageDialog is the shared wait-and-check step.
 */
package com.zenbenex.cbline.events;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.activities.ActivityMain;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ServiceMessageTest extends AppTestBase {

    private static final String PHONE = "+79001112233";
    private Store.Account me;

    /**
     * Runs before each test, so every launch starts signed in as Ivan with device permissions
     * already granted.
     */
    @Before
    public void user() {
        me = ChannelListDriver.signedIn(server.store(), "Ivan", PHONE);
        AppDriver.grantDevicePermissions();
    }

    /**
     * Waits until the most recent dialog is a showing AlertDialog, then requires its window text
     * to contain the given text. It fails if some other dialog is the latest one.
     */
    private static AlertDialog messageDialog(String text) {
        waitFor("the service message", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(screenText(dialog.getWindow().getDecorView()).contains(text));
        return dialog;
    }

    @Test
    public void aPlainMessageShowsOnceAtStart() {
        server.store().setServiceMessage(5, "plain", "Maintenance tonight");
        ActivityMain first = AppDriver.launchMain().get();
        messageDialog("Maintenance tonight").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the channel lists", () -> first.getSupportFragmentManager().findFragmentByTag("navigation") != null);

        // reset forgets the first launch's dialog, so the check below only sees dialogs opened by
        // the second launch.
        ShadowDialog.reset();
        ActivityMain second = AppDriver.launchMain().get();
        waitFor("the channel lists", () -> second.getSupportFragmentManager().findFragmentByTag("navigation") != null);
        // Passes when the second launch opened no dialog, or when it opened one that is not
        // showing.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aBlockingMessageClosesTheApp() {
        server.store().setServiceMessage(6, "blocking", "Please update the app");
        ActivityMain main = AppDriver.launchMain().get();
        AlertDialog dialog = messageDialog("Please update the app");
        // Checked before the tap, so the finish below can only come from confirming the message.
        assertFalse(main.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppDriver.waitForFinish(main);
        // Once finished, no navigation fragment was added, so the app closed without reaching the
        // channel lists.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("navigation") == null);
    }
}
