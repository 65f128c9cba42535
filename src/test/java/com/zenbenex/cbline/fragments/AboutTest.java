/*
 * Tests the about screen, built straight from an explicit intent. Page titles come from the stub
 * server into a list, and tapping one opens that page's text in a sub-activity. Titles requested
 * while the screen was stopped must still show after a restart. On a large landscape screen, the
 * first page fills the content pane beside the list. titles() is the shared wait for the list to
 * fill.
 */
package com.zenbenex.cbline.fragments;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.activities.ActivityAbout;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.fragments.about.FragmentAboutContent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.nortevel.cbline.R;

import static org.junit.Assert.assertEquals;

/**
 * The about screen opens as FragmentSettings.onAboutClick opens it (the settings screen keeps
 * that button hidden).
 */
public class AboutTest extends AppTestBase {

    private ActivityAbout open() {
        // setup runs create, start, resume and visible, so the screen is fully shown before the
        // list is read.
        return about().setup().get();
    }

    private static ActivityController<ActivityAbout> about() {
        return Robolectric.buildActivity(ActivityAbout.class, new Intent(RuntimeEnvironment.getApplication(), ActivityAbout.class));
    }

    private static ListView titles(ActivityAbout about) {
        ListView list = about.findViewById(android.R.id.list);
        // Pages arrive asynchronously, so this waits until the adapter is set and holds at least
        // one row.
        waitFor("the pages", () -> list.getAdapter() != null && list.getCount() > 0);
        return list;
    }

    @Test
    public void thePagesFromTheServerAreListedAndOpen() {
        ActivityAbout about = open();
        ListView list = titles(about);
        // screenText ends each row's text with a newline, giving the three titles in the server's
        // order.
        assertEquals("About\nRules\nPrivacy\n", screenText(list));

        // Index 1 is the second title, so the started page must be titled "Rules".
        ChannelScreensDriver.tapItem(list, 1);
        ActivitySubEvented page = AppDriver.followStarted(about, ActivitySubEvented.class);
        assertEquals("Rules", page.getTitle().toString());
        assertEquals("Be polite. Owners and admins may mute, ban or remove members of their channels.",
                ((TextView) page.findViewById(R.id.content)).getText().toString().trim());
    }

    @Test
    public void pagesAskedForBeforeLeavingTheScreenShowOnReturn() {
        // Stopped straight after start, without resume, so the request for pages is made as the
        // screen leaves. The restart must still show them.
        ActivityController<ActivityAbout> about = about().create().start().stop();
        about.restart().resume().visible();
        titles(about.get());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void onATabletTheFirstPageShowsBesideTheList() {
        ActivityAbout about = open();
        titles(about);
        // Waits until the pane holds FragmentAboutContent; no item was tapped, so it must show the
        // first page's text.
        waitFor("the first page", () -> about.getSupportFragmentManager().findFragmentById(R.id.navigationContent)
                instanceof FragmentAboutContent);
        TextView content = about.getSupportFragmentManager().findFragmentById(R.id.navigationContent).getView()
                .findViewById(R.id.content);
        assertEquals("Push-to-talk channels: hold the button and speak, everyone in the channel hears you.",
                content.getText().toString().trim());
    }
}
