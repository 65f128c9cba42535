/*
 * Runs the sign-in flows end to end under Robolectric against the stub server: ActivityMain is
 * launched, the LoginActivity it starts is followed, a phone number is entered, and the result is
 * read back from AccountManager, AppSessionProvider and the loaded profile. The @Before step
 * grants permissions and routes the server's SMS to the device, so the code normally arrives
 * without the test typing it. Tests that begin from an earlier sign-in seed both the stub server
 * and AccountManager through signedInBefore before launching. Most checks wait with waitFor,
 * because login, profile loading and session renewal finish asynchronously.
 */
package com.zenbenex.cbline.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.ChannelDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.ProfileDriver;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.domain.models.ProfileInfoData;
import com.zenbenex.cbline.fragments.FragmentEntrance;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ru.nortevel.cbline.R;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestBase {

    @Before
    public void device() {
        AppDriver.grantDevicePermissions();
        // The wrong-code test replaces this SMS routing with a listener that drops the text.
        AppDriver.routeSmsToDevice();
    }

    @Test
    public void firstStartSignsInByPhoneAndSmsCode() {
        ActivityMain main = AppDriver.launchMain().get();
        // With no stored account, ActivityMain starts LoginActivity itself; followStarted picks up
        // that started activity.
        LoginActivity login = AppDriver.followStarted(main, LoginActivity.class);

        // The country code "7" and the national number together become the account name
        // "+79001234567" that is checked below.
        AppDriver.enterPhone(login, "7", "9001234567");
        AppDriver.waitForFinish(login);

        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("ru.nortevel.cbline.account");
        assertEquals(1, accounts.length);
        assertEquals("+79001234567", accounts[0].name);
        // The profile and the "navigation" fragment appear only after the login screen has
        // finished, so they are polled rather than asserted at once.
        waitFor("the profile", () -> ApplicationCBLine.getInstance().getProfileData() != null);
        waitFor("the channel lists", () -> main.getSupportFragmentManager().findFragmentByTag("navigation") != null);
        // peekAuthToken returns only a token already cached on the account, so a non-null value
        // proves that sign-in stored the basic token.
        assertNotNull(AccountManager.get(main).peekAuthToken(accounts[0], "ru.nortevel.cbline.account.TOKEN_BASIC"));
    }

    @Test
    public void aNewUserIsAskedForACallsignThatIsRequired() {
        ActivityMain main = AppDriver.launchMain().get();
        // No waitForFinish here, because a fresh user is sent on to the callsign screen instead of
        // straight into the main screen.
        AppDriver.enterPhone(AppDriver.followStarted(main, LoginActivity.class), "7", "9001234567");

        ActivitySubEvented callsign = AppDriver.callsignScreen(main);
        assertEquals("My data", callsign.getTitle().toString());
        assertEquals("Callsign\n[Callsign]\n", screenText(callsign.findViewById(R.id.fields_layout)));
        // Pressing finish with the callsign still empty sets an error on the field and leaves the
        // screen open, as the next asserts check.
        callsign.findViewById(R.id.finish).performClick();
        EditText field = ChannelDriver.find(callsign.findViewById(R.id.fields_layout), EditText.class);
        assertEquals("This field is required", "" + field.getError());
        assertFalse(callsign.isFinishing());

        // The padded " Skipper " must come back trimmed as "Skipper", both locally and on the
        // server.
        AppDriver.saveCallsign(main, callsign, " Skipper ");
        assertEquals("Skipper", ApplicationCBLine.getInstance().getProfileData().name);
        String session = new AppSessionProvider(main).getLastSession();
        // The server's own record is read with the stored session, so the test checks more than
        // the app's cached copy; is_fresh must also have turned false.
        JsonObject profile = JsonParser.parseString(ChannelScreensDriver.api(session, "GET", "profile/info"))
                .getAsJsonObject().getAsJsonObject("result");
        assertEquals("Skipper", profile.get("name").getAsString());
        assertFalse(profile.get("is_fresh").getAsBoolean());
    }

    @Test
    public void wrongSmsCodeShowsTheServersErrorAndMakesNoAccount() {
        // A no-op listener means the SMS is never delivered, so the code screen waits for manual
        // input.
        server.setSmsListener((phone, text) -> { }); // the SMS does not come; the user types a code
        ActivityMain main = AppDriver.launchMain().get();
        ActivityController<LoginActivity> screen = AppDriver.followStartedController(main, LoginActivity.class);
        LoginActivity login = screen.get();

        AppDriver.enterPhone(login, "7", "9001234567");
        // The user leaves and comes back while each request is out: it is cut off, and next sends it again.
        screen.pause().stop().restart().resume();
        // Because the interrupted request was cut off, next must send the phone again before the
        // code field appears.
        login.findViewById(R.id.next).performClick();
        waitFor("the code screen", () -> login.findViewById(R.id.code) != null);
        ((TextView) login.findViewById(R.id.code)).setText("0000"); // the server's codes are 1000..9999
        login.findViewById(R.id.next).performClick();
        // The same interruption is repeated while the code check is out, and the second click on
        // next resends it.
        screen.pause().stop().restart().resume();
        login.findViewById(R.id.next).performClick();

        // The toast shows the server's message text, not a local string.
        waitFor("the server's error", () -> "Wrong code".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code must not leave any account of the app's type behind.
        assertEquals(0, accounts().getAccountsByType(AppAccount.ACCOUNT_TYPE).length);
        assertFalse(login.isFinishing());
    }

    @Test
    public void signsInWithTheGoogleAccountAndANonRussianPhone() {
        // A shadow account of type com.google is added before launch; sign-in then names the app
        // account after that email instead of the phone.
        shadowOf(accounts()).addAccount(new Account("anna@example.com", "com.google"));
        ActivityMain main = AppDriver.launchMain().get();
        LoginActivity login = AppDriver.followStarted(main, LoginActivity.class);

        // The country code "44" with the national number is expected to come back on the profile
        // as "+447911123456".
        AppDriver.enterPhone(login, "44", "7911123456");
        AppDriver.waitForFinish(login);

        Account[] signedIn = accounts().getAccountsByType(AppAccount.ACCOUNT_TYPE);
        assertEquals(1, signedIn.length);
        assertEquals("anna@example.com", signedIn[0].name);
        waitFor("the profile", () -> ApplicationCBLine.getInstance().getProfileData() != null);
        ProfileInfoData profile = ApplicationCBLine.getInstance().getProfileData();
        assertEquals("+447911123456", profile.phone);
        assertEquals("anna@example.com", profile.email);
        waitFor("the channel lists", () -> main.getSupportFragmentManager().findFragmentByTag("navigation") != null);
    }

    @Test
    public void laterStartGoesStraightInAndAnExpiredSessionIsRenewed() {
        // Seeds a stored account with valid tokens, so the launch below must not ask for a login.
        signedInBefore("Boris", "+79001112233");
        ActivityMain main = AppDriver.launchMain().get();

        waitFor("the channel lists", () -> main.getSupportFragmentManager().findFragmentByTag("navigation") != null);
        // A null here means ActivityMain started nothing, LoginActivity included.
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertEquals("Boris", ApplicationCBLine.getInstance().getProfileData().name);

        // The server forgets the session; the next call is refused with code 7 and retried.
        String expired = new AppSessionProvider(main).getLastSession();
        // Every session the server knows becomes invalid, including the one the device just
        // stored.
        server.store().expireSessions();
        ActivitySubEvented settings = ProfileDriver.openSettings(main);
        // Opening the profile settings forces new requests that are sent with the expired session.
        settings.findViewById(R.id.profileSettings).performClick();
        ActivitySubEvented myData = AppDriver.followStarted(settings, ActivitySubEvented.class);

        // The name shows only once a request succeeded with a renewed session.
        waitFor("the profile fields", () -> screenText(myData).contains("Boris"));
        // Each request that the server refused renews the session; the last renewal stores it.
        AppSessionProvider sessions = new AppSessionProvider(main);
        waitFor("the renewed session", () -> sessions.getLastSession() != null);
        // The stored session must differ from the one that expired.
        assertNotEquals(expired, sessions.getLastSession());
    }

    @Test
    public void entranceListsTheAccountsAndEntersWithTheChosenOne() {
        signedInBefore("Boris", "+79004445566");
        // Called last, so this account's phone is the one saved as current; the test then chooses
        // the other one.
        signedInBefore("Anna", "+79001112233");
        ActivityMain main = AppDriver.launchMain().get();
        waitFor("the channel lists", () -> main.getSupportFragmentManager().findFragmentByTag("navigation") != null);
        ActivitySubEvented settings = ProfileDriver.openSettings(main);

        // performClick fires the listener even though the view is not visible.
        settings.findViewById(R.id.exit).performClick(); // the code keeps this button hidden
        ActivitySubEvented entrance = AppDriver.followStarted(settings, ActivitySubEvented.class);
        Button enter = entrance.findViewById(R.id.enterBtn);
        // The enter button appears only after the entrance screen has finished its own loading.
        waitFor("the enter button", () -> enter.isShown());
        enter.performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = chooser.getListView();
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            listed.add(screenText(list.getAdapter().getView(i, null, list)).trim());
        assertEquals(new HashSet<>(Arrays.asList("+79004445566", "+79001112233")), new HashSet<>(listed));
        // The index is looked up by phone, so the choice does not depend on the list order.
        shadowOf(chooser).clickOnItem(listed.indexOf("+79004445566"));

        AppDriver.waitForFinish(entrance);
        assertEquals(Activity.RESULT_OK, shadowOf(entrance).getResultCode());
        // The session returned under TOKEN_TAG must match both the saved last session and the
        // chosen account's basic token.
        String session = shadowOf(entrance).getResultIntent().getStringExtra(FragmentEntrance.TOKEN_TAG);
        assertEquals(session, new AppSessionProvider(main).getLastSession());
        assertEquals(session, accounts().peekAuthToken(new AppAccount("+79004445566"), AppAccount.TOKEN_BASIC));
    }

    private static AccountManager accounts() {
        return AccountManager.get(RuntimeEnvironment.getApplication());
    }

    /**
     * The device as an earlier sign-in left it: the account with its tokens, remembered as the
     * current one.
     */
    private Store.Account signedInBefore(String name, String phone) {
        // Creates the user on the stub server, which supplies the session and refresh token stored
        // below.
        Store.Account user = server.store().createUser(name, phone);
        AppAccount account = new AppAccount(phone);
        // The account is added with no password and no extras; only the two tokens are set on it.
        accounts().addAccountExplicitly(account, null, null);
        accounts().setAuthToken(account, AppAccount.TOKEN_BASIC, user.session);
        accounts().setAuthToken(account, AppAccount.TOKEN_REFRESH, user.refreshToken);
        // Marks this phone as the current account, so a later call overrides an earlier one.
        new AppSessionProvider(RuntimeEnvironment.getApplication()).saveAccountName(phone);
        return user;
    }
}
