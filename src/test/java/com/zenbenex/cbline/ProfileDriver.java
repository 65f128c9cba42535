package com.zenbenex.cbline;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySearch;
import com.zenbenex.cbline.activities.ActivitySubEvented;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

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
        AppTestBase.waitFor("the search tabs", () -> search.findViewById(R.id.viewpager) != null);
        ViewPager pager = search.findViewById(R.id.viewpager);
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        // the search field is the action view of the action bar's search item
        MenuItem searcher = find(search.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.searcher);
        searcher.expandActionView();
        ShadowLooper.idleMainLooper();
        ((SearchView) searcher.getActionView()).setQuery(keyword, false);
        // the search waits for a pause in typing
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ListView list = shownList(pager);
        AppTestBase.waitFor("members found", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Taps a row of a list. */
    public static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** The list of the pager's shown page. */
    public static ListView shownList(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            ViewPager.LayoutParams lp = (ViewPager.LayoutParams) page.getLayoutParams();
            if (!lp.isDecor && page.getLeft() == pager.getScrollX()) {
                return page.findViewById(android.R.id.list);
            }
        }
        throw new AssertionError("no shown page");
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Hands the result a finished screen set to the screen that started it. */
    public static void returnResult(Activity from, Activity to) {
        android.content.Intent started = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
