/*
 * Robolectric tests of separate app services, each built directly on the classes involved. They
 * cover the ads processor for a paid user, PermissionChecker's handling of an empty result,
 * serializing a ServiceMessageData and Sharer's chooser. The paid flag of BillingStandIn is
 * global, so the test that sets it relies on the After method to clear it again.
 */
package com.zenbenex.cbline;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import com.zenbenex.cbline.domain.models.ServiceMessageData;
import com.zenbenex.cbline.sharer.Sharer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import billing.BillingStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's services: ads, permissions, service messages and sharing. */
public class AppServicesTest extends AppTestBase {

    /**
     * Runs after every test, failed ones included, so a paid state never carries into the next
     * test.
     */
    @After
    public void unpaid() {
        BillingStandIn.setPaidForTest(false);
    }

    @Test
    public void aRewardedVideoAskedForByAnActivatedUserContinuesAtOnce() {
        BillingStandIn.setPaidForTest(true);
        boolean[] continued = {false};
        ApplicationCBLine.getInstance().getAdsProcessor().showRewardVideo(Robolectric.setupActivity(Activity.class),
                new AdsProcessor.AdsCallback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onContinue() {
                        continued[0] = true;
                    }
                });
        // Checking right after the call shows that onContinue ran synchronously, before
        // showRewardVideo returned.
        assertTrue(continued[0]);
    }

    @Test
    public void anInterruptedPermissionRequestIsNoSuccess() {
        boolean[] succeeded = {false};
        // Empty permission and result arrays with the matching request code model a request that
        // was interrupted; onSuccess must not fire in that case.
        new PermissionChecker(new PermissionChecker.PermissionCheckerListener() {
            @Override
            public void onSuccess() {
                succeeded[0] = true;
            }

            @Override
            public void omDenied() {
            }
        }, 7, "android.permission.READ_SMS").onRequestPermissionsResult(7, new String[0], new int[0]);
        assertFalse(succeeded[0]);
    }

    @Test
    public void aServiceMessageWithAnActionSerializes() throws Exception {
        ServiceMessageData message = new ServiceMessageData();
        message.action = new ServiceMessageData.MessageAction();
        message.action.title = "Update";
        // writeObject throws NotSerializableException if the message or its nested action cannot
        // be serialized, which fails the test, so no assertion is needed.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(message);
    }

    @Test
    public void sharingAnIntentOffersEachMatchingApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two activities in different packages accept ACTION_SEND of text/plain, so Sharer finds
        // two matching apps.
        for (String pkg : new String[]{"org.mail.one", "org.mail.two"}) {
            ComponentName activity = new ComponentName(pkg, pkg + ".Share");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity,
                    new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        }

        Activity screen = Robolectric.setupActivity(Activity.class);
        Sharer.shareCustom(screen, "mail", new Intent(Intent.ACTION_SEND).setType("text/plain"), "Share");

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // One app goes into the chooser's main intent and the other into the initial intents; the
        // next assertion confirms this by comparing packages.
        assertEquals(1, others.length);
        assertNotEquals(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage(), ((Intent) others[0]).getPackage());
    }
}
