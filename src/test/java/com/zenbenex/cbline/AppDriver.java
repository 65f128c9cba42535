/*
 * Test helper that drives the app from outside the way a user and the device would. It grants
 * permissions, launches the main activity, follows the activities the app starts and fills in the
 * sign-in and callsign screens. Texts sent through the stub server's SMS gateway become
 * SMS_RECEIVED broadcasts carrying hand-built GSM PDUs. The helpers build on each other in sign-in
 * order. SMS delivery is posted to the main looper, so it reaches the app the next time a test
 * idles that looper through AppTestBase.waitFor or ChannelScreensDriver.await.
 */
package com.zenbenex.cbline;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenbenex.cbline.account.LoginActivity;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;

import ru.nortevel.cbline.R;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user and the device would: launches it, types and taps, and delivers the
 * SMS that the stand-in server's gateway sends as the phone's SMS_RECEIVED broadcast.
 */
public class AppDriver {

    /**
     * Granted up front, so the app's permission checks find these permissions already granted.
     */
    public static void grantDevicePermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * The SMS gateway of the stand-in server hands its messages to the device, a second later, as
     * a network would.
     */
    public static void routeSmsToDevice() {
        // The phone number the server addressed is ignored, and every message comes from one fixed
        // sender. The one-second sleep runs on a separate thread, so the test's main thread keeps
        // looping in the meantime.
        StubServer.get().setSmsListener((phone, text) -> new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            // Posting to the main looper makes the broadcast go out on the main thread, as a real
            // delivery does.
            new Handler(Looper.getMainLooper()).post(() -> deliverSms("+79990000000", text));
        }).start());
    }

    public static ActivityController<ActivityMain> launchMain() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(ActivityMain.class, launcher).setup();
    }

    /**
     * Starts, as the system would, the activity that the given one started last.
     */
    public static <T extends Activity> T followStarted(Activity from, Class<T> expected) {
        return followStartedController(from, expected).get();
    }

    /** As followStarted, handing back the controller, so that a test can leave the screen and come back. */
    public static <T extends Activity> ActivityController<T> followStartedController(Activity from, Class<T> expected) {
        // Idles the main looper until the activity has asked to start something, then takes that
        // intent off the queue.
        AppTestBase.waitFor(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with the name of the class actually started, so a test that expects the wrong
        // screen stops here rather than later.
        if (!expected.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("started " + intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /**
     * Types the number on the sign-in screen and taps next; the code arrives by SMS.
     */
    public static void enterPhone(LoginActivity login, String countryCode, String number) {
        ((TextView) login.findViewById(R.id.countryCode)).setText(countryCode);
        ((TextView) login.findViewById(R.id.phone)).setText(number);
        login.findViewById(R.id.next).performClick();
    }

    /**
     * Follows the screen that asks a new user for a callsign, once its field shows.
     */
    public static ActivitySubEvented callsignScreen(ActivityMain main) {
        ActivitySubEvented screen = followStarted(main, ActivitySubEvented.class);
        // Laid out, so that the cover flow has selected the user's own picture.
        ChannelScreensDriver.await("the callsign field", () -> ((ViewGroup) screen.findViewById(R.id.fields_layout)).getChildCount() > 0
                && ((AdapterView<?>) screen.findViewById(R.id.coverFlow)).getSelectedItemPosition() == 0);
        return screen;
    }

    /** Types the callsign there, saves it and waits for the main screen to load the profile again. */
    public static void saveCallsign(ActivityMain main, ActivitySubEvented screen, String callsign) {
        ChannelDriver.find(screen.findViewById(R.id.fields_layout), EditText.class).setText(callsign);
        screen.findViewById(R.id.finish).performClick();
        // The steps follow the app's own order: the screen finishes, its result goes back to the
        // main activity, and then the main screen's profile loses its is_fresh flag.
        ChannelScreensDriver.await("the callsign to be saved", screen::isFinishing);
        ChannelScreensDriver.returnResult(main, screen);
        ChannelScreensDriver.await("the profile", () -> !ApplicationCBLine.getInstance().getProfileData().is_fresh);
    }

    public static void waitForFinish(FragmentActivity activity) {
        AppTestBase.waitFor("the screen to close", activity::isFinishing);
    }

    /**
     * Delivers a text as the device delivers a received SMS: a GSM SMS-DELIVER PDU in
     * SMS_RECEIVED.
     */
    public static void deliverSms(String sender, String text) {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // The pdus extra holds one byte array per message part, and the 3gpp format tells the
        // receiver to parse it as a GSM PDU.
        intent.putExtra("pdus", new Object[]{deliverPdu(sender, text)});
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER, no more messages
        String digits = sender.replace("+", "");
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        // Digits are written as swapped pairs, so an odd count gets a trailing F as filler: 12345
        // is written as 0x21 0x43 0xF5.
        writeSwappedDigits(pdu, digits.length() % 2 == 0 ? digits : digits + "F");
        pdu.write(0x00); // protocol
        pdu.write(0x00); // GSM 7-bit alphabet
        writeSwappedDigits(pdu, "26121512000000"); // time stamp
        // The length field counts characters (septets), not bytes.
        pdu.write(text.length());
        // Septets packed into octets; digits, letters, space and colon have their ASCII codes.
        int bits = 0;
        int bitCount = 0;
        for (char c : text.toCharArray()) {
            bits |= (c & 0x7f) << bitCount;
            bitCount += 7;
            while (bitCount >= 8) {
                pdu.write(bits & 0xff);
                bits >>>= 8;
                bitCount -= 8;
            }
        }
        // Writes the leftover bits of the last character, padded with zeros.
        if (bitCount > 0)
            pdu.write(bits & 0xff);
        return pdu.toByteArray();
    }

    private static void writeSwappedDigits(ByteArrayOutputStream out, String digits) {
        // Each pair of digits becomes one byte, with the first digit in the low nibble. The loop
        // reads charAt(i + 1), so callers must pass an even number of digits.
        for (int i = 0; i < digits.length(); i += 2)
            out.write((Character.digit(digits.charAt(i + 1), 16) << 4) | Character.digit(digits.charAt(i), 16));
    }
}
