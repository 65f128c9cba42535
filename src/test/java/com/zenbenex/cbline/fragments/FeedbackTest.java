/*
 * Tests how the rating dialog responds to repeated returns from a channel. Setup signs Anna in,
 * gives her the public channel Hikers and launches main. visitChannel taps the channel and cycles
 * main through stop and restart, the return on which the dialog is checked. visitUntilAsked
 * requires no dialog after visits one to four and a dialog after the fifth. Each test then taps
 * Later, Rate or Never and checks what follows. controller and main are shared by the helpers and
 * closed after each test.
 */
package com.zenbenex.cbline.fragments;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.activities.ActivityMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ru.nortevel.cbline.R;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rating dialog is checked each time the user comes back to the channel lists from a channel
 * opened in the Main tab; it shows at every fifth time.
 */
public class FeedbackTest extends AppTestBase {

    private ActivityController<ActivityMain> controller;
    private ActivityMain main;

    @Before
    public void signedInWithAPublicChannel() {
        AppDriver.grantDevicePermissions();
        Store.Account anna = ChannelListDriver.signedIn(server.store(), "Anna", "+79001112233");
        // Created before launch, so the Main tab lists it at once.
        server.store().createChannel(anna.id, "Hikers", true, 1);
        controller = AppDriver.launchMain();
        main = controller.get();
        // The view pager must exist before any visit looks for the shown list.
        waitFor("the channel tabs", () -> main.findViewById(R.id.viewpager) != null);
    }

    /** Closes the screen with the test: no late answer to its lists reaches the next test. */
    @After
    public void closeTheApp() {
        controller.pause().stop().destroy();
    }

    /** Taps the channel in the Main tab and, once its screen has opened, comes back. */
    private void visitChannel() {
        ListView list = ChannelListDriver.shownList(main);
        // getCount counts adapter rows and getChildCount counts laid-out views; both must be
        // non-zero before a row can be tapped.
        waitFor("the channel", () -> list.getCount() > 0 && list.getChildCount() > 0);
        ChannelListDriver.tapRow(list, "Hikers");
        // Only the start request is awaited; the channel activity is never built.
        // getNextStartedActivity takes the intent off the queue, so each visit waits for a fresh
        // one.
        waitFor("the channel's screen", () -> shadowOf(main).getNextStartedActivity() != null);
        controller.pause().stop();
        controller.restart().start().resume();
        // Runs pending main-looper tasks, so a dialog shown on return is added before dialog()
        // looks.
        ShadowLooper.idleMainLooper();
    }

    private FeedbackDialog dialog() {
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("feedback_dialog");
        // A fragment that is found but no longer added, as after a dismissal, counts as no dialog.
        return dialog != null && dialog.isAdded() ? (FeedbackDialog) dialog : null;
    }

    private void visitUntilAsked() {
        // i runs from 1 to 4, and the failure message names the visit that showed the dialog too
        // early.
        for (int i = 1; i < 5; i++) {
            visitChannel();
            assertNull("asked after " + i, dialog());
        }
        visitChannel();
        assertNotNull(dialog());
    }

    @Test
    public void laterClosesTheDialogAndAsksAgainAfterFiveMore() {
        visitUntilAsked();
        assertTrue(screenText(dialog().getView()).contains("Do you like the app? Please rate it."));
        dialog().getView().findViewById(R.id.feedback_later).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(dialog());
        // The second round passes only if the count starts over after Later: four more visits with
        // no dialog, then the dialog on the fifth.
        visitUntilAsked();
    }

    @Test
    public void rateOpensTheStorePageAndNeverAsksAgain() {
        visitUntilAsked();
        dialog().getView().findViewById(R.id.feedback_rate).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(dialog());
        // Each visit consumed its own started intent, so the next one on the queue is the one
        // started by Rate.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        // Five more visits would reach the point where the dialog showed before, so none showing
        // proves it is off.
        for (int i = 0; i < 5; i++)
            visitChannel();
        assertNull(dialog());
    }

    @Test
    public void neverStopsTheAsking() {
        visitUntilAsked();
        dialog().getView().findViewById(R.id.feedback_never).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(dialog());
        // Never starts no activity, so nothing is queued.
        assertNull(shadowOf(main).getNextStartedActivity());
        for (int i = 0; i < 5; i++)
            visitChannel();
        assertNull(dialog());
    }
}
