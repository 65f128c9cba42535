/*
 * Robolectric tests of a channel's Messages tab, seeded in @Before with ten voice messages from
 * Boris, which the relay numbers 1 to 10. Unpaid users see only the last two, paid users see the
 * last eight, and a header button offers older messages, opening a premium offer while unpaid.
 * BillingStandIn's paid flag is switched during tests and reset afterwards. The helper shown reads
 * the adapter's message ids top first, and ids builds the expected ranges. Other tests check that
 * a failed rewarded video keeps history locked, that overlapping reloads do not duplicate rows,
 * and which taps start playback.
 */
package com.zenbenex.cbline.fragments.channel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.HostAudioTrack;
import com.zenbenex.cbline.TalkClient;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.fragments.premium.PremiumMessagesDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import billing.BillingStandIn;
import ru.nortevel.cbline.R;
import stubserver.Store;
import stubserver.VoiceRelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Config(shadows = HostAudioTrack.class)
public class ChannelHistoryTest extends AppTestBase {

    private long channelId;
    private ActivityMain main;

    /** Boris talks ten times in Olga's channel before she opens it. */
    @Before
    public void talks() throws Exception {
        Store.Account owner = ChannelListDriver.signedIn(server.store(), "Olga", "+79001112233");
        channelId = server.store().createChannel(owner.id, "Hikers", true, 1);
        Store.Account boris = server.store().createUser("Boris", "+79004445566");
        // One clip is encoded once and sent ten times, giving ten messages of the same sound.
        byte[] voice = TalkClient.encodeMp3(TalkClient.tone(440, 16000, 500), 16000);
        try (TalkClient talker = new TalkClient(boris.id, "Boris")) {
            talker.join(channelId);
            for (int i = 0; i < 10; i++)
                talker.talk(voice, 0);
            // The talker is closed only after the relay holds all ten, so every test starts with
            // ids 1 to 10 present.
            ChannelScreensDriver.await("ten messages", () -> VoiceRelay.get().messages(channelId).size() == 10);
        }
    }

    @After
    public void unpaid() {
        // Every test opens the history unpaid unless it sets the flag itself, so the flag is
        // cleared after each one.
        BillingStandIn.setPaidForTest(false);
        ChannelScreensDriver.leave();
    }

    private FragmentHistory openHistory() {
        main = ChannelScreensDriver.launchSignedIn();
        ActivitySubEvented channel = ChannelScreensDriver.openChannel(main, "Created", "Hikers");
        ChannelScreensDriver.tapTab(channel, "Messages");
        return ChannelScreensDriver.waitForFragment(channel, FragmentHistory.class);
    }

    /** The ids of the messages in the order the list shows them, top first. */
    private static List<Long> shown(FragmentHistory history) {
        ListView list = history.getListView();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only message items are collected; the header row and any other adapter items are
            // skipped, so the header does not shift the ids.
            if (item instanceof FragmentHistory.MemberMessage)
                ids.add(((FragmentHistory.MemberMessage) item).id);
        }
        return ids;
    }

    private static List<Long> ids(int from, int to) {
        List<Long> ids = new ArrayList<>();
        // Both bounds are included, so ids(9, 10) gives [9, 10] and ids(3, 10) gives eight ids.
        for (long id = from; id <= to; id++)
            ids.add(id);
        return ids;
    }

    private static View header(FragmentHistory history) {
        return history.getView().findViewById(R.id.messagesHistory);
    }

    @Test
    public void unpaidShowsTheLastTwoAndPayingUnlocksOlderPages() {
        FragmentHistory history = openHistory();
        ChannelScreensDriver.await("the last messages", () -> shown(history).size() == 2);
        assertEquals(ids(9, 10), shown(history));
        assertEquals(View.VISIBLE, header(history).getVisibility());

        // While unpaid, tapping the header opens the offer and leaves the list as it was.
        header(history).performClick();
        ChannelScreensDriver.await("the premium offer", () -> history.getChildFragmentManager().findFragmentByTag("premium_messages_dialog") != null);
        assertEquals(ids(9, 10), shown(history));

        // Paying while the screen is open loads the older page, giving all ten messages; with
        // nothing older left, the header is hidden.
        BillingStandIn.setPaidForTest(true);
        ChannelScreensDriver.await("the older page", () -> shown(history).size() == 10);
        assertEquals(ids(1, 10), shown(history));
        assertEquals(View.GONE, header(history).getVisibility());
    }

    @Test
    public void paidShowsTheLastEight() {
        BillingStandIn.setPaidForTest(true);
        FragmentHistory history = openHistory();
        // When paid, the last eight of ten are shown, so ids 3 to 10 are expected.
        ChannelScreensDriver.await("the last messages", () -> shown(history).size() == 8);
        assertEquals(ids(3, 10), shown(history));
    }

    @Test
    public void rewardedVideoThatNeverLoadsKeepsHistoryLocked() {
        FragmentHistory history = openHistory();
        ChannelScreensDriver.await("the last messages", () -> shown(history).size() == 2);
        header(history).performClick();
        ChannelScreensDriver.await("the premium offer", () -> history.getChildFragmentManager().findFragmentByTag("premium_messages_dialog") != null);
        PremiumMessagesDialog offer = (PremiumMessagesDialog) history.getChildFragmentManager().findFragmentByTag("premium_messages_dialog");
        ChannelScreensDriver.await("the offer's view", () -> offer.getView() != null);

        offer.getView().findViewById(R.id.watch_ads).performClick();
        ChannelScreensDriver.await("the video loading dialog", () -> ChannelScreensDriver.latestDialog() instanceof ProgressDialog);
        ProgressDialog loading = (ProgressDialog) ChannelScreensDriver.latestDialog();
        assertTrue(screenText(loading.getWindow().getDecorView()).contains("Loading the video"));
        // Cancelling the loading dialog stands in for a video that never loads, and the list and
        // header must stay as they were while unpaid.
        loading.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertEquals(ids(9, 10), shown(history));
        assertEquals(View.VISIBLE, header(history).getVisibility());
    }

    @Test
    public void filterChangesWhileLoadsAreUnderwayShowEachMessageOnce() {
        FragmentHistory history = openHistory();
        ChannelScreensDriver.await("the last messages", () -> shown(history).size() == 2);
        Spinner distance = (Spinner) ChannelScreensDriver.menuItem(history.requireActivity(), R.id.distance).getActionView();

        // At once, before any answer: the user picks a distance (a reload), pays (ten older
        // messages asked for) and picks the first distance again (a reload).
        choose(distance, 1);
        BillingStandIn.setPaidForTest(true);
        choose(distance, 0);
        // The wait stops at the first answer with eight or more rows, and the pause lets the late
        // answers arrive, so an answer applied twice would show up as duplicate ids.
        ChannelScreensDriver.await("the last messages", () -> shown(history).size() >= 8);
        ChannelScreensDriver.pass(1000);
        assertEquals(ids(3, 10), shown(history));
    }

    /** A choice in the spinner, reported to its listener at once, as a tap on its item is. */
    private static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        // setSelection alone would report the choice later, so the listener is called directly,
        // making each change start its load at once.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner.getSelectedView(), position, position);
    }

    @Test
    public void tappingBesideTheOlderMessagesButtonPlaysNothing() {
        FragmentHistory history = openHistory();
        ChannelScreensDriver.await("the last messages", () -> shown(history).size() == 2);
        ListView list = history.getListView();
        // getChildAt counts only visible rows, so the adapter position of the header is turned
        // into a child index by subtracting the first visible position.
        View headerRow = list.getChildAt(ChannelScreensDriver.rowOf(list, "Load older messages") - list.getFirstVisiblePosition());

        // Played audio is cleared first, so only sound caused by the tap below is counted.
        HostAudioTrack.played.clear();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The touch lands 2 px in from the header row's left and top edges, inside the row but
            // beside its button.
            MotionEvent tap = MotionEvent.obtain(0, 0, action, 2, headerRow.getTop() + 2, 0);
            list.dispatchTouchEvent(tap);
            tap.recycle();
        }
        ChannelScreensDriver.pass(500);
        assertEquals(0, HostAudioTrack.played.toArray().length);
    }

    @Test
    public void tappingAMessagePlaysIt() {
        FragmentHistory history = openHistory();
        ChannelScreensDriver.await("the last messages", () -> shown(history).size() == 2);
        ListView list = history.getListView();
        int row = ChannelScreensDriver.rowOf(list, "Boris");

        HostAudioTrack.played.clear();
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        // Enough audio must reach the audio track to show playback started, not just a stray
        // write.
        ChannelScreensDriver.await("the message to play", () -> HostAudioTrack.played.toArray().length > 4000);
    }
}
