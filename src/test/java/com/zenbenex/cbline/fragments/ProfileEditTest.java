/*
 * Tests the profile edit screen reached from settings. Setup grants device and image permissions,
 * signs Anna in and opens the settings screen. startMyData taps the profile row and builds the
 * activity that tap started. The tests check four things. Edited fields and a userpic chosen from
 * the cover flow reach the server record and show again. A picked image is stored cropped to 256
 * by 256. Fields requested before a stop still appear after a restart. A save cut short by a stop
 * can be repeated. field() and position() locate a labelled field and a cover item.
 */
package com.zenbenex.cbline.fragments;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ChannelDriver;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.ProfileDriver;
import com.zenbenex.cbline.adapters.CoverFlowAdapter;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.views.CoverFlow;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

import ru.nortevel.cbline.R;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileEditTest extends AppTestBase {

    private Store.Account anna;
    private ActivitySubEvented settings;

    @Before
    public void signedIn() {
        AppDriver.grantDevicePermissions();
        // READ_MEDIA_IMAGES is granted so picking an image from storage needs no prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        anna = ChannelListDriver.signedIn(server.store(), "Anna", "+79001112233");
        ActivityMain main = ChannelListDriver.launchToLists();
        settings = ProfileDriver.openSettings(main);
    }

    @Test
    public void fieldsAndAUserpicFromTheCoverFlowAreSavedAndShown() {
        ActivitySubEvented edit = openMyData();
        field(edit, "About me").setText("Likes hills");
        field(edit, "Status").setText("Online");
        CoverFlow covers = edit.findViewById(R.id.coverFlow);
        // position returns -1 until the covers load, so this waits for the service item with id 3
        // to appear.
        waitFor("the userpics", () -> position(covers, CoverFlowAdapter.CoverItem.SERVICE_ITEM, 3) >= 0);
        // Selecting item 3 is what makes the saved img URL end with "/userpic_3.jpg" below.
        covers.setSelection(position(covers, CoverFlowAdapter.CoverItem.SERVICE_ITEM, 3));
        edit.findViewById(R.id.finish).performClick();

        AppDriver.waitForFinish(edit);
        assertEquals("Profile saved", ShadowToast.getTextOfLatestToast());
        Map<String, Object> stored = server.store().userRecord(anna.id);
        assertEquals("Likes hills", stored.get("description"));
        assertEquals("Online", stored.get("status"));
        // The stored value doubles as the failure message.
        assertTrue((String) stored.get("img"), ((String) stored.get("img")).endsWith("/userpic_3.jpg"));

        ActivitySubEvented again = openMyData();
        assertEquals("Likes hills", field(again, "About me").getText().toString());
        CoverFlow shown = again.findViewById(R.id.coverFlow);
        // On reopening, the item at position 1 is expected to hold the current userpic, matching
        // the stored img.
        waitFor("the current userpic", () -> shown.getAdapter().getCount() > 1
                && ((CoverFlowAdapter.CoverItem) shown.getAdapter().getItem(1)).img.equals(stored.get("img")));
    }

    @Test
    public void aPickedImageIsCroppedAndBecomesTheUserpic() throws Exception {
        ActivitySubEvented edit = openMyData();
        CoverFlow covers = edit.findViewById(R.id.coverFlow);
        // Clicking position 0 starts an image pick; item 0's img stays null until a picked image
        // arrives.
        covers.performItemClick(covers.getSelectedView(), 0, 0);
        ChannelScreensDriver.pickImage(edit, 640, 480);
        waitFor("the picked image", () -> ((CoverFlowAdapter.CoverItem) covers.getAdapter().getItem(0)).img != null);
        edit.findViewById(R.id.finish).performClick();

        AppDriver.waitForFinish(edit);
        String img = (String) server.store().userRecord(anna.id).get("img");
        // The stored img is a URL that ImageIO reads and decodes directly.
        BufferedImage stored = ImageIO.read(new URL(img));
        // A 640 by 480 pick is stored as 256 by 256, so it was cropped square and scaled.
        assertEquals(256, stored.getWidth());
        assertEquals(256, stored.getHeight());
    }

    @Test
    public void fieldsAskedForBeforeLeavingTheScreenShowOnReturn() {
        // Stopped before resume, so the request for fields is sent as the screen leaves.
        ActivityController<ActivitySubEvented> edit = startMyData().create().start().stop();
        edit.restart().resume().visible();
        waitFor("the fields", () -> ((ViewGroup) edit.get().findViewById(R.id.fields_layout)).getChildCount() > 0);
    }

    @Test
    public void aSaveCutShortByLeavingTheScreenCanBeMadeAgain() {
        ActivityController<ActivitySubEvented> controller = startMyData().setup();
        ActivitySubEvented edit = controller.get();
        waitFor("the fields", () -> ((ViewGroup) edit.findViewById(R.id.fields_layout)).getChildCount() > 0);
        // Save is tapped and the screen stopped straight away, so the save's answer arrives while
        // the screen is stopped.
        edit.findViewById(R.id.finish).performClick();
        controller.pause().stop();
        controller.restart().resume();

        // The same activity instance must still save after the restart, confirmed by the toast.
        edit.findViewById(R.id.finish).performClick();
        AppDriver.waitForFinish(edit);
        assertEquals("Profile saved", ShadowToast.getTextOfLatestToast());
    }

    private ActivityController<ActivitySubEvented> startMyData() {
        settings.findViewById(R.id.profileSettings).performClick();
        // Builds the activity from the intent that settings started, without creating it, so
        // callers choose the lifecycle steps.
        return Robolectric.buildActivity(ActivitySubEvented.class, shadowOf(settings).getNextStartedActivity());
    }

    private ActivitySubEvented openMyData() {
        ActivitySubEvented edit = startMyData().setup().get();
        // Fields arrive asynchronously, so the screen counts as open only once fields_layout has
        // children.
        waitFor("the fields", () -> ((ViewGroup) edit.findViewById(R.id.fields_layout)).getChildCount() > 0);
        return edit;
    }

    private static EditText field(ActivitySubEvented edit, String label) {
        ViewGroup fields = edit.findViewById(R.id.fields_layout);
        for (int i = 0; i < fields.getChildCount(); i++) {
            View field = fields.getChildAt(i);
            // The label must be followed by a newline, so "Status" would not match a field whose
            // text starts "Status line".
            if (screenText(field).startsWith(label + "\n"))
                return ChannelDriver.find(field, EditText.class);
        }
        // A missing label fails at once instead of returning null.
        throw new AssertionError("no field " + label);
    }

    /**
     * Returns the first index whose type and id both match, or -1 when none does; callers wait for
     * a value of 0 or more.
     */
    private static int position(CoverFlow covers, int type, long id) {
        for (int i = 0; i < covers.getAdapter().getCount(); i++) {
            CoverFlowAdapter.CoverItem item = (CoverFlowAdapter.CoverItem) covers.getAdapter().getItem(i);
            if (item.type == type && item.id == id)
                return i;
        }
        return -1;
    }
}
