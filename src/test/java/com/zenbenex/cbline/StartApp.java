package com.zenbenex.cbline;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zenbenex.cbline.account.LoginActivity;
import com.zenbenex.cbline.activities.ActivityMain;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches ActivityMain as the launcher intent does, against the
 * stand-in server on this machine, and prints what each screen shows. With -Dphone=+7... it signs
 * in a new user with that number through the sign-in screen and the SMS code. Not part of the
 * test run.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        AppDriver.grantDevicePermissions();
        AppDriver.routeSmsToDevice();
        ActivityMain main = AppDriver.launchMain().get();
        waitFor("the first screen", () -> shadowOf(main).peekNextStartedActivity() != null
                || main.getSupportFragmentManager().findFragmentByTag("navigation") != null
                || showingDialog() != null);
        Dialog message = showingDialog();
        if (message != null) {
            System.out.println("===== Dialog =====");
            System.out.print(screenText(message.getWindow().getDecorView()));
            ((AlertDialog) message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the first screen", () -> shadowOf(main).peekNextStartedActivity() != null
                    || main.getSupportFragmentManager().findFragmentByTag("navigation") != null);
        }
        if (shadowOf(main).peekNextStartedActivity() != null) {
            LoginActivity login = AppDriver.followStarted(main, LoginActivity.class);
            print("Sign-in screen", login);
            String phone = System.getProperty("phone");
            if (phone == null || phone.isEmpty())
                return;
            Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse(phone, null);
            AppDriver.enterPhone(login, "" + number.getCountryCode(), "" + number.getNationalNumber());
            AppDriver.waitForFinish(login);
        }
        waitFor("the channel lists", () -> main.getSupportFragmentManager().findFragmentByTag("navigation") != null);
        long end = System.currentTimeMillis() + 3000;
        waitFor("the lists to load", () -> System.currentTimeMillis() > end);
        print("Main screen", main);
    }

    private static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void print(String title, Activity activity) {
        System.out.println("===== " + title + " (" + activity.getClass().getSimpleName() + ") =====");
        System.out.println(activity.getTitle());
        System.out.print(screenText(activity));
        System.out.println("=====");
    }
}
