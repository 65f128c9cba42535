/*
 * Moves through the app from ActivityMain as a user would: each helper clicks a menu item through
 * Robolectric's shadow and follows the activity it starts with AppDriver. The member search then
 * waits for its tabs, switches to Members, types the keyword and returns the shown list once it
 * holds rows.
 */
package com.zenbenex.cbline;

import android.widget.ListView;

import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySearch;
import com.zenbenex.cbline.activities.ActivitySubEvented;

import ru.nortevel.cbline.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * Walks the screens of the profile, settings and the member search as a user does: menus, tabs,
 * the search field, rows.
 */
public class ProfileDriver {

    /** Opens Settings from the main screen's menu. */
    public static ActivitySubEvented openSettings(ActivityMain main) {
        shadowOf(main).clickMenuItem(R.id.settings);
        return AppDriver.followStarted(main, ActivitySubEvented.class);
    }

    /** Opens the search screen from the main menu, shows its Members tab and types the keyword. */
    public static ListView searchMembers(ActivityMain main, String keyword) {
        shadowOf(main).clickMenuItem(R.id.search);
        ActivitySearch search = AppDriver.followStarted(main, ActivitySearch.class);
        // The tabs exist only once the view pager is inflated; opening a tab earlier would find
        // nothing to click.
        AppTestBase.waitFor("the search tabs", () -> search.findViewById(R.id.viewpager) != null);
        ChannelListDriver.openTab(search, R.string.members);
        ChannelListDriver.typeSearch(search, keyword);
        ListView list = ChannelListDriver.shownList(search);
        // Returns only after the list's adapter has at least one row, so a keyword that matches
        // nobody ends in waitFor's failure.
        AppTestBase.waitFor("members found", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }
}
