package com.zenbenex.cbline.activities;

import android.content.Intent;

import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.account.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class ActivityMainLaunchTest extends AppTestBase {

    @Test
    public void launchBuildsTheAppAndAsksForASession() {
        server.store().setServiceMessage(0, null, null);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, launcher).setup().get();

        ApplicationCBLine app = ApplicationCBLine.getInstance();
        assertNotNull(app.getTalkEngine());
        assertNotNull(app.getDataProvider());
        assertNotNull(app.getChannelsDataProvider());
        assertNotNull(app.getEventProcessor());

        // With no account, the session request goes to the app's authenticator, which opens the
        // sign-in screen.
        waitFor("the sign-in screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
