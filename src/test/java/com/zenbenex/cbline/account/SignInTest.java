package com.zenbenex.cbline.account;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.activities.ActivityMain;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class SignInTest extends AppTestBase {

    @Before
    public void device() {
        server.store().setServiceMessage(0, null, null);
        AppDriver.grantDevicePermissions();
        AppDriver.routeSmsToDevice();
    }

    @Test
    public void firstStartSignsInByPhoneAndSmsCode() {
        ActivityMain main = AppDriver.launchMain().get();
        LoginActivity login = AppDriver.followStarted(main, LoginActivity.class);

        AppDriver.enterPhone(login, "7", "9001234567");
        AppDriver.waitForFinish(login);

        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("ru.nortevel.cbline.account");
        assertEquals(1, accounts.length);
        assertEquals("+79001234567", accounts[0].name);
        waitFor("the profile", () -> ApplicationCBLine.getInstance().getProfileData() != null);
        waitFor("the channel lists", () -> main.getSupportFragmentManager().findFragmentByTag("navigation") != null);
        assertNotNull(AccountManager.get(main).peekAuthToken(accounts[0], "ru.nortevel.cbline.account.TOKEN_BASIC"));
    }
}
