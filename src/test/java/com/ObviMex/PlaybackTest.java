/*
 * Robolectric tests of DvrViewActivity's playback controls against a library whose workers are
 * stubbed by ShadowRfnet, reset after each test. Pictures arrive from worker threads, so the
 * checks poll with ViewerTest.until instead of asserting at once. playback opens live view through
 * ViewerTest.live and switches to the current hour. sec turns a picture's img_pts into its second
 * within the hour, which the seeks, speeds, calendar search and event-time openings are checked
 * against.
 */
package com.ObviMex;

import static com.ObviMex.ViewerTest.image;
import static com.ObviMex.ViewerTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ObviMex.calendar.SearchDateActivity;
import com.ObviMex.calendar.VideoSearchData;
import com.valroro.sdk.DvrManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Before
    public void setUp() {
        AppState.fresh();
    }

    /** The library's workers stop with the test, so nothing reaches the next one. */
    @After
    public void tearDown() {
        // Stops the stub's workers so none of their pictures reach the next test.
        com.valroro.stub.ShadowRfnet.reset();
    }

    /** Live view, then the playback button: the current hour, paused at its start. The hour must already hold
     *  `recorded` seconds (nothing is recorded ahead of the DVR's clock), so at the top of the hour this waits. */
    static DvrViewActivity playback(int recorded) throws InterruptedException {
        Calendar now = Calendar.getInstance();
        // Seconds already passed in this hour; at 10:00:15 this is 15, so playback(40) sleeps 25
        // s.
        int sih = now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        if (sih < recorded) Thread.sleep((recorded - sih) * 1000L);
        DvrViewActivity a = ViewerTest.live();
        a.findViewById(R.id.btn_pb).performClick();
        // Done once channel 0 shows a picture that is not live.
        until("playback picture", () -> !a.m_View[0].isEmptyScreen() && !image(a.m_View[0]).isLive);
        return a;
    }

    /** Second within the hour of channel 0's latest picture. */
    static long sec(DvrViewActivity a) {
        DvrManager.DvrImage i = image(a.m_View[0]);
        // img_pts is in milliseconds; 3,725,000 ms gives 3725 s, which is second 125 of its hour.
        // A missing picture gives −1.
        return i == null ? -1 : i.img_pts / 1000 % 3600;
    }

    @Test
    public void currentHourPlaysPausesChangesSpeedAndSeeks() throws InterruptedException {
        DvrViewActivity a = playback(40);
        assertTrue(a.findViewById(R.id.play_pause).isSelected());
        // Playback starts paused at second 0 of the hour.
        assertEquals(0, sec(a));
        Calendar now = Calendar.getInstance();
        // Half the seconds recorded so far in this hour, at least 20 because playback(40) waited.
        int target = (now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)) / 2;
        SeekBar bar = a.findViewById(R.id.play_time_bar);
        bar.setProgress(target);
        // setProgress alone does not call the listener's stop-tracking callback, so the seek is
        // triggered directly.
        a.onStopTrackingTouch(bar);
        until("picture at the seek point", () -> sec(a) == target);
        a.findViewById(R.id.play_fw_play).performClick();
        until("playing on", () -> sec(a) > target);
        a.findViewById(R.id.play_pause).performClick();
        assertTrue(a.findViewById(R.id.play_pause).isSelected());
        long at = sec(a);
        a.findViewById(R.id.play_rv_fast).performClick();
        assertTrue(a.findViewById(R.id.play_rv_fast).isSelected());
        // Reverse must fall more than 4 s below the paused point, so that it is not mistaken for a
        // late picture.
        until("fast reverse", () -> sec(a) < at - 4);
        a.findViewById(R.id.play_pause).performClick();
        long back = sec(a);
        a.findViewById(R.id.play_fw_fast).performClick();
        until("fast forward", () -> sec(a) > back + 4);
        a.findViewById(R.id.play_pause).performClick();
        // once the seek settles, the time bar follows the pictures
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        until("time bar", () -> bar.getProgress() == sec(a) && sec(a) > back + 4);
    }

    @Test
    public void transcodedPlaybackTurnsOnAndOff() throws InterruptedException {
        DvrViewActivity a = playback(10);
        // The transcode button is enabled only later, so the test waits for it.
        until("trans-PB available", () -> a.findViewById(R.id.play_trans_pb).isEnabled());
        a.findViewById(R.id.play_trans_pb).performClick();
        until("trans-PB", () -> a.findViewById(R.id.play_trans_pb).isSelected());
        // transcoded pictures come without the split's size limit
        a.m_View[0].clearScreen();
        until("full-size picture", () -> !a.m_View[0].isEmptyScreen() && image(a.m_View[0]).imageData.getWidth() == 640);
        // From paused, two fast-forward presses give speed "x2".
        a.findViewById(R.id.play_fw_fast).performClick();
        a.findViewById(R.id.play_fw_fast).performClick();
        assertEquals("x2", ((TextView) a.findViewById(R.id.play_speed)).getText().toString());
        long at = sec(a);
        until("playing x2", () -> sec(a) > at + 1);
        a.findViewById(R.id.play_trans_pb).performClick();
        assertFalse(a.findViewById(R.id.play_trans_pb).isSelected());
        a.m_View[0].clearScreen();
        until("normal picture", () -> !a.m_View[0].isEmptyScreen() && image(a.m_View[0]).imageData.getWidth() == 480);
    }

    @Test
    public void backToLive() throws InterruptedException {
        DvrViewActivity a = playback(0);
        a.findViewById(R.id.play_goto_live).performClick();
        until("live picture", () -> !a.m_View[0].isEmptyScreen() && image(a.m_View[0]).isLive);
        // Back in live view, the live controller is visible again.
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.controller).getVisibility());
    }

    static int textColor(android.view.View v) {
        return ((TextView) v).getCurrentTextColor();
    }

    static android.view.View cell(GridView grid, int position) {
        // Passing no convertView builds a fresh cell, so its color reflects the adapter's current
        // data.
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.txt_Cell_CustomCalendar);
    }

    @Test
    public void playbackFromADateAndHourPickedInTheCalendar() throws InterruptedException {
        DvrViewActivity a = playback(0);
        a.findViewById(R.id.play_search).performClick();
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchDateActivity.class.getName(), search.getComponent().getClassName());
        // The viewer is paused and stopped while the search screen is in front, as Android would
        // do.
        ViewerTest.viewer.pause().stop();
        // The search screen is opened only after the first hour of the search data is non-zero.
        until("search answers", () -> VideoSearchData.getInstance().getHourArrayData()[0] != 0);

        Calendar today = Calendar.getInstance();
        boolean yesterday = today.get(Calendar.DATE) > 1;
        // On the first of the month there is no earlier day in the grid, so today at hour 0 is
        // used; on the 15th this gives day 14, hour 10.
        int day = today.get(Calendar.DATE) - (yesterday ? 1 : 0), hour = yesterday ? 10 : 0;
        ActivityController<SearchDateActivity> sc = Robolectric.buildActivity(SearchDateActivity.class, search).setup();
        SearchDateActivity s = sc.get();
        GridView grid = s.findViewById(R.id.gridView_CustomCalendar);
        Calendar first = (Calendar) today.clone();
        first.set(Calendar.DATE, 1);
        // pos0 + d is day d's grid position: a month starting on a Sunday (DAY_OF_WEEK 1) gives
        // pos0 = −1, so day 1 sits at position 0.
        int pos0 = first.get(Calendar.DAY_OF_WEEK) - 2, last = today.getActualMaximum(Calendar.DATE);
        // recorded days are marked (today, yesterday, three days ago), other days are not
        int probe = yesterday ? day : 2;
        // The probe cell's color is read once the marks have arrived; day 2 is used when there is
        // no yesterday and must be unmarked.
        until("day marks", () -> textColor(cell(grid, pos0 + probe)) == (yesterday ? 0xFF2196F3 : 0xFF9EA3A8));
        for (int d = 1; d <= last; d++) {
            // back counts days before today: 1 and 3 must be marked, later days (negative back)
            // and all others unmarked, and today is skipped.
            int back = today.get(Calendar.DATE) - d;
            if (back != 0) assertEquals("day " + d, back == 1 || back == 3 ? 0xFF2196F3 : 0xFF9EA3A8, textColor(cell(grid, pos0 + d)));
        }
        if (yesterday) { // one pick searches the day
            grid.performItemClick(cell(grid, pos0 + day), pos0 + day, pos0 + day);
            until("day picked", () -> {
                Calendar c = Calendar.getInstance();
                c.setTime(VideoSearchData.getInstance().getSearchDate());
                // Done once the search date is the picked day and that day's hour 23 holds data.
                return c.get(Calendar.DATE) == day && VideoSearchData.getInstance().getHourArrayData()[23] != 0;
            });
        }
        LinearLayout hours = s.findViewById(R.id.lin_CustomTimePicker_Hour);
        ScrollView hourScroll = s.findViewById(R.id.scrl_CustomTimePicker_Hour);
        Button confirm = s.findViewById(R.id.btn_SearchDateActivity_Confirm);
        until("hour picked", () -> {
            // Scrolling one pixel past the row and back makes a scroll change even when the view
            // is already there. Real and looper time then pass so the picker's delayed settle runs
            // and can select confirm.
            hourScroll.scrollTo(0, hour * hours.getChildAt(0).getHeight() + 1);
            hourScroll.scrollTo(0, hour * hours.getChildAt(0).getHeight());
            ViewerTest.nap(150);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            return confirm.isSelected();
        });
        // recorded hours are marked
        assertEquals(0xFF2196F3, textColor(hours.getChildAt(2 + hour)));
        confirm.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // The result is delivered before the viewer restarts and resumes, as in back.
        shadowOf(a).receiveResult(search, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        ViewerTest.viewer.restart().resume();
        // The picked local date and hour are built as a UTC time, and img_pts must fall within
        // that hour.
        Calendar want = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        want.clear();
        want.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), day, hour, 0, 0);
        long from = want.getTimeInMillis();
        until("picture of the picked hour", () -> !a.m_View[0].isEmptyScreen() && image(a.m_View[0]).img_pts >= from
                && image(a.m_View[0]).img_pts < from + 3600000L);
    }

    /** The viewer opened at an event time (as the push list opens it). */
    static DvrViewActivity openAt(int daysBack, int hour, int min, int sec) {
        Calendar t = Calendar.getInstance();
        t.add(Calendar.DATE, -daysBack);
        t.set(Calendar.HOUR_OF_DAY, hour);
        t.set(Calendar.MINUTE, min);
        t.set(Calendar.SECOND, sec);
        // Opens the viewer through gotoDvrSite with a site whose password is "1234" and the event
        // time.
        return ViewerIoTest.openVia(r -> r.gotoDvrSite(ViewerTest.site("1234"), t.getTime()), DvrViewActivity.class);
    }

    @Test
    public void endOfTheHourOffersTheNextHour() {
        DvrViewActivity a = openAt(1, 10, 59, 58);
        // At 10:59:58 the picture is at second 3598 of its hour.
        until("playback picture", () -> !a.m_View[0].isEmptyScreen() && sec(a) == 3598);
        a.findViewById(R.id.play_fw_play).performClick();
        // Playing past the hour's end pauses and asks whether to continue.
        until("continue question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(a.findViewById(R.id.play_pause).isSelected());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting moves on to hour 11, taken from img_pts in whole hours modulo 24.
        until("next hour", () -> !a.m_View[0].isEmptyScreen() && image(a.m_View[0]).img_pts / 3600000 % 24 == 11);
    }

    @Test
    public void anHourWithoutRecordingsHasNoData() {
        DvrViewActivity a = openAt(2, 10, 0, 0);
        // At this time there is no recording, so the no_gop alert is shown.
        assertEquals(a.getString(R.string.no_gop), ViewerTest.alert());
    }
}
