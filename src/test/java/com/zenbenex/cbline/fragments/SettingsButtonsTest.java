/*
 * Robolectric test of the talk-button settings, reached as main screen, then settings, then
 * buttons. A key pressed into the capture dialog is added to the list and shown, and removing its
 * row clears it. Each step is checked twice: once on the list on screen, and once by reading the
 * stored list through a fresh ButtonActionHandler.
 */
package com.zenbenex.cbline.fragments;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.ListView;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ButtonActionHandler;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.ProfileDriver;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.nortevel.cbline.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsButtonsTest extends AppTestBase {

    @Test
    public void aPressedKeyIsAddedListedAndRemoved() {
        AppDriver.grantDevicePermissions();
        ChannelListDriver.signedIn(server.store(), "Anna", "+79001112233");
        ActivityMain main = ChannelListDriver.launchToLists();
        ActivitySubEvented settings = ProfileDriver.openSettings(main);
        settings.findViewById(R.id.buttonsSettings).performClick();
        ActivitySubEvented buttons = AppDriver.followStarted(settings, ActivitySubEvented.class);
        ListView list = buttons.findViewById(R.id.buttonsList);
        // A newly signed-in user has no talk buttons, so the list starts empty.
        assertEquals(0, list.getCount());

        buttons.findViewById(R.id.addButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(screenText(dialog.getWindow().getDecorView()).contains("Press the button you want to use for talk"));
        // The key press goes straight to the capture dialog, and the dialog takes it as the button
        // to use.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        // Work posted to the main looper, such as closing the dialog and refreshing the list, only
        // runs once the looper is idled, so the asserts below must come after this call.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(1, list.getCount());
        // the key's name as the platform gives it (Robolectric has no symbolic names)
        String name = new ButtonActionHandler.ButtonData(KeyEvent.KEYCODE_CAMERA, 0).getName();
        // The row is built by the adapter itself, so this checks the text the user would see, with
        // the key name followed by the mode label.
        assertEquals(name + "\nPress and hold\n", screenText(list.getAdapter().getView(0, null, list)));
        // kept for the next start
        assertEquals(KeyEvent.KEYCODE_CAMERA,
                new ButtonActionHandler(RuntimeEnvironment.getApplication(), null).getButtonList().get(0).code);

        // A fresh row view is made for position 0 and its remove control is clicked, as a tap on
        // the shown row would be.
        list.getAdapter().getView(0, null, list).findViewById(R.id.remove).performClick();
        assertEquals(0, list.getCount());
        // A new handler reads the saved list, proving the removal was stored and not only dropped
        // from the adapter.
        assertEquals(0, new ButtonActionHandler(RuntimeEnvironment.getApplication(), null).getButtonList().size());
    }
}
