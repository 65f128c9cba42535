/*
 * Tests that the premium offer dialogs survive recreation of the main activity, as when the screen
 * turns. Once the channel tabs appear, the billing processor shows its activation dialog and a
 * PremiumMessagesDialog is shown by tag. After recreate, both must be found again, and the offers
 * dialog must still label its first offer.
 */
package com.zenbenex.cbline.fragments;

import android.widget.TextView;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.fragments.premium.PremiumDialog;
import com.zenbenex.cbline.fragments.premium.PremiumMessagesDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ru.nortevel.cbline.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class PremiumOffersTest extends AppTestBase {

    @Test
    public void theOffersStayShownWhenTheScreenTurns() {
        ChannelListDriver.signedIn(server.store(), "Anna", "+79001112233");
        ActivityController<ActivityMain> main = AppDriver.launchMain();
        waitFor("the channel tabs", () -> main.get().findViewById(R.id.viewpager) != null);
        ApplicationCBLine.getInstance().getBillingProcessor().showActivationDialog(main.get());
        // The dialog is built with null; after recreation, the restored fragment has to stand on
        // its own.
        new PremiumMessagesDialog(null).show(main.get().getSupportFragmentManager(), "premium_messages_dialog");
        // Lets the pending fragment transactions commit, so both dialogs exist before the activity
        // is recreated.
        ShadowLooper.idleMainLooper();

        main.recreate();
        ShadowLooper.idleMainLooper();
        assertNotNull(ChannelScreensDriver.find(main.get(), PremiumMessagesDialog.class));
        PremiumDialog offers = ChannelScreensDriver.find(main.get(), PremiumDialog.class);
        // act1 holds the first offer's label, which must still read "1 month" after recreation.
        assertEquals("1 month", ((TextView) offers.getView().findViewById(R.id.act1)).getText().toString());
    }
}
