/*
 * Base class for the app tests. Before each test it gets the stub server, resets it, clears its
 * service message and registers Picasso's content provider. After each test it keeps running the
 * main looper until no OkHttp call thread has been alive for 100 ms. waitFor is the shared polling
 * loop that idles the main looper, and screenText flattens a view tree into the visible texts that
 * tests search.
 */
package com.zenbenex.cbline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server, started once on this machine and
 * emptied back to its seed data before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start();
        server.reset();
        // No service message: a test that wants one sets it.
        server.store().setServiceMessage(0, null, null);
        // A device creates the manifest's content providers with the app, Robolectric does not:
        // Picasso's gives Picasso.get() its context.
        Robolectric.setupContentProvider(PicassoProvider.class, "ru.nortevel.cbline.com.squareup.picasso");
    }

    /**
     * Lets the app's own work end with its test: runs the main looper until no HTTP call of the
     * app has been on the way for a while, so that no answer of this test runs in the next one.
     * OkHttp runs each call on a thread named "OkHttp " and the call's URL, and hands the answer
     * to the main looper before the thread drops that name.
     */
    @After
    public void letTheAppFinish() {
        // A one-element array lets the lambda move the quiet mark. Every poll that still sees an
        // OkHttp thread pushes the mark forward.
        long[] quietSince = {System.currentTimeMillis()};
        waitFor("the app's requests to end", () -> {
            if (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http")))
                quietSince[0] = System.currentTimeMillis();
            // The wait ends only after 100 ms with no such thread. A call that starts within that
            // gap starts the count over.
            return System.currentTimeMillis() - quietSince[0] >= 100;
        });
    }

    /**
     * Runs the main looper until the condition holds; network answers arrive on other threads.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Twenty seconds in all; after that the wait fails with an AssertionError naming what it
        // was waiting for.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling before each check lets answers posted from network threads run, so the
            // condition sees their effects.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                // A short sleep gives the other threads time to post more work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The texts of the shown views of a screen, one a line, as a user reads them.
     */
    public static String screenText(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    public static String screenText(View root) {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // An invisible or gone view hides its whole subtree, so the recursion stops here.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence value = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text takes precedence over the hint. An empty field with the hint Phone shows as
            // [Phone], so tests can tell hints apart from entered text.
            if (value != null && value.length() > 0)
                text.append(value).append('\n');
            else if (hint != null && hint.length() > 0)
                text.append('[').append(hint).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), text);
        }
    }
}
