package com.ObviMex;

import static com.ObviMex.ViewerTest.image;
import static com.ObviMex.ViewerTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.TextView;

import com.valroro.sdk.DvrManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Before
    public void setUp() {
        AppState.fresh();
    }

    /** Live view, then the playback button: the current hour, paused at its start. */
    static DvrViewActivity playback() throws InterruptedException {
        // the current hour must already hold some recording ahead of the seek points
        Calendar now = Calendar.getInstance();
        int sih = now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        if (sih < 40) Thread.sleep((40 - sih) * 1000L);
        DvrViewActivity a = ViewerTest.live();
        a.findViewById(R.id.btn_pb).performClick();
        until("playback picture", () -> !a.m_View[0].isEmptyScreen() && !image(a.m_View[0]).isLive);
        return a;
    }

    /** Second within the hour of channel 0's latest picture. */
    static long sec(DvrViewActivity a) {
        DvrManager.DvrImage i = image(a.m_View[0]);
        return i == null ? -1 : i.img_pts / 1000 % 3600;
    }

    @Test
    public void currentHourPlaysPausesChangesSpeedAndSeeks() throws InterruptedException {
        DvrViewActivity a = playback();
        assertTrue(a.findViewById(R.id.play_pause).isSelected());
        assertEquals(0, sec(a));
        Calendar now = Calendar.getInstance();
        int target = (now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)) / 2;
        SeekBar bar = a.findViewById(R.id.play_time_bar);
        bar.setProgress(target);
        a.onStopTrackingTouch(bar);
        until("picture at the seek point", () -> sec(a) == target);
        a.findViewById(R.id.play_fw_play).performClick();
        until("playing on", () -> sec(a) > target);
        a.findViewById(R.id.play_pause).performClick();
        assertTrue(a.findViewById(R.id.play_pause).isSelected());
        long at = sec(a);
        a.findViewById(R.id.play_rv_fast).performClick();
        assertTrue(a.findViewById(R.id.play_rv_fast).isSelected());
        until("fast reverse", () -> sec(a) < at - 4);
        a.findViewById(R.id.play_pause).performClick();
        long back = sec(a);
        a.findViewById(R.id.play_fw_fast).performClick();
        until("fast forward", () -> sec(a) > back + 4);
        a.findViewById(R.id.play_pause).performClick();
        until("time bar", () -> Math.abs(bar.getProgress() - sec(a)) < 10);
    }

    @Test
    public void transcodedPlaybackTurnsOnAndOff() throws InterruptedException {
        DvrViewActivity a = playback();
        until("trans-PB available", () -> a.findViewById(R.id.play_trans_pb).isEnabled());
        a.findViewById(R.id.play_trans_pb).performClick();
        until("trans-PB", () -> a.findViewById(R.id.play_trans_pb).isSelected());
        // transcoded pictures come without the split's size limit
        a.m_View[0].clearScreen();
        until("full-size picture", () -> !a.m_View[0].isEmptyScreen() && image(a.m_View[0]).imageData.getWidth() == 640);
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
        DvrViewActivity a = playback();
        a.findViewById(R.id.play_goto_live).performClick();
        until("live picture", () -> !a.m_View[0].isEmptyScreen() && image(a.m_View[0]).isLive);
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.controller).getVisibility());
    }
}
