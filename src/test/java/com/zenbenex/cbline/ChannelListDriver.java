/*
 * Test helpers that put a signed-in account on the device, launch the main screen in touch mode,
 * and then read and tap the channel lists in its view pager. Lookups of pages and lists go through
 * ChannelScreensDriver.await or AppTestBase.waitFor, which run the main looper until the views
 * exist, so the screen must be launched (launchToLists) before openTab, shownList, row or tapRow
 * are used. Row matching relies on AppTestBase.screenText giving a row's title as its first line,
 * ended by a newline. pullDown, chooseLanguage and typeSearch act through touch events and menu
 * actions and then idle the looper, so the screen has reacted before the test checks it.
 */
package com.zenbenex.cbline;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.zenbenex.cbline.activities.ActivityMain;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.nortevel.cbline.R;
import stubserver.Store;

/**
 * Puts the device in the state a past sign-in leaves, and reads and taps the main screen's
 * channel lists.
 */
public class ChannelListDriver {

    /** A user made on the server, signed in on this device as the sign-in screen leaves it. */
    public static Store.Account signedIn(Store store, String name, String phone) {
        // The user is created on the server first so that its refresh token exists when
        // storeAccount puts it on the device.
        Store.Account user = store.createUser(name, phone);
        ChannelScreensDriver.storeAccount(user, phone);
        return user;
    }

    /**
     * Launches the app and waits for the channel tabs. The screen is in touch mode, as a phone's
     * is once a finger has touched it (lists then show no selected row).
     */
    public static ActivityMain launchToLists() {
        // Set before the launch, so the screen is in touch mode from its first layout.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityMain main = AppDriver.launchMain().get();
        // Waits only for the pager view to exist, not for its pages; shownList waits further for a
        // laid-out page.
        AppTestBase.waitFor("the channel tabs", () -> main.findViewById(R.id.viewpager) != null);
        return main;
    }

    /** Taps the tab with this title. */
    public static void openTab(Activity main, int title) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Compares the resource string with each page title through contentEquals, so a styled
        // title still matches; the first match wins, and no match fails with the tab's text.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (main.getString(title).contentEquals(pager.getAdapter().getPageTitle(i))) {
                // Jumps without the scroll animation; the idle then runs the page change and the
                // layout posted on the main looper.
                pager.setCurrentItem(i, false);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no tab " + main.getString(title));
    }

    /** The list of the shown tab, once the pager has laid out its pages. */
    public static ListView shownList(Activity main) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // A one-element array lets the lambda hand the found list out, since it can't assign a
        // local variable.
        ListView[] shown = new ListView[1];
        ChannelScreensDriver.await("the shown page", () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                // The shown page is a non-decor child that has been laid out (width above 0) and
                // whose left edge equals the pager's scroll offset. For example, with pages 480 px
                // wide and the second tab current, scrollX is 480 and the page at left 480 is
                // picked. If that page has no list yet, the lambda returns false and the wait
                // tries again.
                if (!((ViewPager.LayoutParams) page.getLayoutParams()).isDecor && page.getWidth() > 0
                        && page.getLeft() == pager.getScrollX())
                    return (shown[0] = page.findViewById(android.R.id.list)) != null;
            }
            return false;
        });
        return shown[0];
    }

    /** The texts of the shown tab (list rows or its empty text). */
    public static String shownText(Activity main) {
        // Goes two parents up, past the list's refresh layout, so that views beside the list, such
        // as the empty text, are read too.
        return AppTestBase.screenText((View) shownList(main).getParent().getParent());
    }

    /** The first lines (titles) of all the list's rows, as scrolling through it shows them. */
    public static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Rows are built from the adapter with no recycled view, rather than read from the list's
        // children, so rows scrolled off screen are included; a list with no adapter gives an
        // empty result.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            titles.add(AppTestBase.screenText(list.getAdapter().getView(i, null, list)).split("\n")[0]);
        return titles;
    }

    /** The shown row whose title is this. */
    public static View row(ListView list, String title) {
        // Fails with the list's whole text, so the message shows which titles were there.
        View row = shownRow(list, title);
        if (row == null)
            throw new AssertionError("no row " + title + " in " + AppTestBase.screenText(list));
        return row;
    }

    /** The shown row whose title is this, or null. */
    public static View shownRow(ListView list, String title) {
        // Only the laid-out children are searched, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The appended newline keeps the title "News" from matching a row titled "News 2"; a
            // row whose text has no second line never matches.
            if (AppTestBase.screenText(row).startsWith(title + "\n"))
                return row;
        }
        return null;
    }

    /** Taps the row whose title is this. */
    public static void tapRow(ListView list, String title) {
        View row = row(list, title);
        // The click goes to the list's item click listener with the row's position and adapter id,
        // as a tap does, without a touch event. The looper is not idled, so work the click posts
        // runs at the caller's next wait.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * Pulls the list down with a finger, far enough to refresh, and lets go: once the list is
     * shown, as a finger pulls only a list it sees, not the progress of a load still running.
     */
    public static void pullDown(ListView list) {
        // The list's parent is the swipe-refresh layout; the touches go to it, as it is the view
        // that takes the drag.
        View refresh = (View) list.getParent();
        ChannelScreensDriver.await("the list shown", refresh::isShown);
        long time = SystemClock.uptimeMillis();
        // The finger goes down 20 px from the top at the horizontal centre, moves 10 times by 60
        // px, 16 ms apart, and lifts at 200 ms: y ends at 620, a pull of 600 px.
        float x = refresh.getWidth() / 2f;
        float y = 20;
        refresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            y += 60;
            refresh.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 16, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, y, 0));
        // One second of looper time lets the layout's posted work and its animation run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Robolectric runs the spinner's view animation but not the view's end-of-animation hook,
        // which the device calls on the last frame drawn; the layout tells the list there.
        try {
            // Reads a private field and calls a hidden method by name; if either is not found, the
            // AssertionError below fails the test with the cause.
            Field circle = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
            circle.setAccessible(true);
            Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
            animationEnd.setAccessible(true);
            animationEnd.invoke(circle.get(refresh));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the language item of the menu: the spinner opens in the action bar. */
    public static Spinner chooseLanguage(Activity main) {
        // Finds the first visible toolbar in the window; its menu may be filled later, so the item
        // must exist and be visible before it is performed.
        Toolbar toolbar = ChannelScreensDriver.viewOf(main.getWindow().getDecorView(), Toolbar.class);
        Menu menu = toolbar.getMenu();
        AppTestBase.waitFor("the language menu item", () -> menu.findItem(R.id.language) != null && menu.findItem(R.id.language).isVisible());
        // Flag 0 runs the item as a tap would; the second wait covers the spinner being put in the
        // action bar.
        menu.performIdentifierAction(R.id.language, 0);
        AppTestBase.waitFor("the language spinner", () -> ChannelScreensDriver.viewOf(toolbar, Spinner.class) != null);
        return ChannelScreensDriver.viewOf(toolbar, Spinner.class);
    }

    /** Taps the search icon in the action bar and types the keyword. */
    public static void typeSearch(Activity search, String keyword) {
        Toolbar toolbar = ChannelScreensDriver.viewOf(search.getWindow().getDecorView(), Toolbar.class);
        AppTestBase.waitFor("the search icon", () -> toolbar.getMenu().findItem(R.id.searcher) != null);
        // The search action is expanded only when it is collapsed, so a second call reuses the
        // open field.
        if (!toolbar.getMenu().findItem(R.id.searcher).isActionViewExpanded())
            toolbar.getMenu().performIdentifierAction(R.id.searcher, 0);
        AppTestBase.waitFor("the search field", () -> ChannelScreensDriver.viewOf(toolbar, SearchView.class) != null);
        // With submit false, only the text changes, as typing does: the screen's text listener
        // sees it, but no submit fires.
        ChannelScreensDriver.viewOf(toolbar, SearchView.class).setQuery(keyword, false);
        // The keyword goes out when typing has stopped for a moment.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }
}
