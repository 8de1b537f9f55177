/*
 * Runs the local-mode viewer against StubDvr through the real startup path: open saves a site,
 * starts app state over, selects the site in SiteListActivity and builds DvrViewActivity from the
 * intent the connect button starts. Tests then cover live split pictures, login failure and
 * SHA-256 passwords, PTZ, relays, two-way audio, info, web setup, snapshots and screen recording.
 * The helpers site, until, pictures and clickItem are also used by the other viewer tests. until
 * is how tests wait for the library's worker threads: it idles the main looper in a bounded poll.
 */
package com.ObviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.site.DvrSite;
import com.ObviMex.site.DvrSiteList;
import com.ObviMex.site.SiteListActivity;
import com.valroro.sdk.DvrManager;
import com.valroro.stub.StubDvr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    @Before
    public void setUp() {
        AppState.fresh();
    }

    /** The library's workers stop with the test, so nothing reaches the next one. */
    @After
    public void tearDown() {
        com.valroro.stub.ShadowRfnet.reset();
    }

    static DvrSite site(String pw) {
        DvrSite s = new DvrSite();
        s.m_strName = "Shop";
        s.m_strIP = "127.0.0.1";
        s.m_iPort = 9100;
        s.m_strID = "admin";
        s.m_strPW = pw;
        return s;
    }

    /** The app starts in local mode with the site saved; the user selects it in the list and presses connect. */
    static DvrViewActivity open(DvrSite site) {
        // RappManager is created before the site is added, and AppState.fresh afterwards starts
        // the app over, so intro and the list read the site back as a new launch would.
        RappManager.getInstance();
        DvrSiteList.getInstance(AppState.app()).AddDVR(site, AppState.app());
        AppState.fresh();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        ListView lv = list.findViewById(R.id.listview);
        // The site just added is the last row; clicking it selects it, so connect acts on that
        // site.
        int last = lv.getAdapter().getCount() - 1;
        lv.performItemClick(lv.getAdapter().getView(last, null, lv), last, last);
        list.findViewById(R.id.connect).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(DvrViewActivity.class.getName(), next.getComponent().getClassName());
        viewer = Robolectric.buildActivity(DvrViewActivity.class, next).setup();
        return viewer.get();
    }

    /**
     * Controller of the viewer from the latest open call; each open overwrites it.
     */
    static org.robolectric.android.controller.ActivityController<DvrViewActivity> viewer;

    /** Runs the main looper until the condition holds, waiting for the library's worker thread (bounded). */
    static void until(String what, BooleanSupplier c) {
        // The 15-second deadline is wall-clock time, because worker threads run in real time while
        // idle only runs main-looper tasks that are already due.
        long end = new Date().getTime() + 15000;
        while (true) {
            // Idling before each check delivers callbacks that worker threads posted since the
            // last poll.
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
            if (new Date().getTime() > end) fail("timed out waiting for " + what);
            try {
                // A 20 ms sleep gives worker threads time between polls; an interrupt becomes a
                // test failure.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Sleeps in real time and reports an interrupt as an AssertionError.
     */
    static void nap(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads DVRView's private mDvrImage by reflection; any lookup or access failure becomes an
     * AssertionError.
     */
    static DvrManager.DvrImage image(DVRView v) {
        try {
            Field f = DVRView.class.getDeclaredField("mDvrImage");
            f.setAccessible(true);
            return (DvrManager.DvrImage) f.get(v);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until channels [from, from+n) show a fresh picture of their own colour, no larger than w x h. */
    static void pictures(DvrViewActivity a, int from, int n, int w, int h) {
        // All tiles are cleared first, so each wait below needs a frame decoded after the clear
        // rather than an old one.
        for (int i = from; i < from + n; i++) a.m_View[i].clearScreen();
        for (int i = from; i < from + n; i++) {
            DVRView v = a.m_View[i];
            // The width must equal w exactly, and the height is checked as h afterwards; the 16
            // split, for example, expects 480x270.
            until("picture of channel " + i + " in " + w + "x" + h, () -> !v.isEmptyScreen() && image(v).imageData.getWidth() == w);
            Bitmap bm = image(v).imageData;
            assertEquals(h, bm.getHeight());
            assertNotNull("tile in the split", v.getParent());
            // The centre pixel's red, green and blue bytes (shifts 16, 8 and 0) must each lie
            // within 23 of StubDvr.color(i).
            int px = bm.getPixel(w / 2, h / 2), want = StubDvr.color(i);
            for (int sh = 0; sh <= 16; sh += 8)
                assertTrue("colour of channel " + i, Math.abs((px >> sh & 255) - (want >> sh & 255)) < 24);
        }
    }

    /** Waits for an alert (not the progress dialog) and gives its message. */
    static String alert() {
        // ProgressDialog extends AlertDialog, so it is excluded explicitly; the dialog must also
        // be showing.
        until("an alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void connectShowsLiveChannelsInEverySplit() {
        DvrViewActivity a = open(site("1234"));
        until("connected", a::isDvrConnected);
        // 16 channels: the 16 split first, with the DVR's channel names and pictures limited to 480x270
        pictures(a, 0, 16, 480, 270);
        assertEquals("Door", a.m_View[0].getName());
        assertEquals("Garage", a.m_View[3].getName());
        assertEquals("CH16", a.m_View[15].getName());
        // Each btn_mode press steps the split from 16 to 9, then 4, then 1; these splits expect
        // 640x360 pictures, and tiles outside the split stay empty, such as tile 12 in the 9 split
        // and tile 1 in the 1 split.
        a.findViewById(R.id.btn_mode).performClick();
        pictures(a, 0, 9, 640, 360);
        assertTrue(a.m_View[12].isEmptyScreen());
        a.findViewById(R.id.btn_mode).performClick();
        pictures(a, 0, 4, 640, 360);
        a.findViewById(R.id.btn_mode).performClick();
        pictures(a, 0, 1, 640, 360);
        assertTrue(a.m_View[1].isEmptyScreen());
        // the saved site now keeps the DVR's MAC and the SHA-256 of its password (net version 2.1)
        DvrSite saved = DvrSiteList.getInstance(a).GetDVR(0);
        // The MAC is stored as 12 upper-case hex digits without separators.
        assertEquals("001A2B3C4D5E", saved.m_Mac);
        assertTrue(saved.m_sha256pw);
    }

    @Test
    public void wrongPasswordShowsConnectFailureAndAStoredSha256Connects() {
        DvrViewActivity a = open(site("4321"));
        // The alert text is the connect_fail string, a newline and the code text reported by the
        // library.
        assertEquals(a.getString(R.string.connect_fail) + "\nCode : Login failed: wrong ID or password", alert());
        assertFalse(a.isDvrConnected());
        // a site stored after a first login keeps the SHA-256 of the password
        DvrSite hashed = site(RappManager.sha256String("1234"));
        // m_sha256pw marks the stored password as already hashed, so the SHA-256 of 1234 logs in.
        hashed.m_sha256pw = true;
        DvrViewActivity b = open(hashed);
        until("connected", b::isDvrConnected);
    }

    /**
     * Opens a 1234 site and waits for the connection and for channel 0's first picture; most
     * feature tests start from here.
     */
    static DvrViewActivity live() {
        DvrViewActivity a = open(site("1234"));
        until("live pictures", () -> a.isDvrConnected() && !a.m_View[0].isEmptyScreen());
        return a;
    }

    /**
     * Sends a single event at (1,1) with zero times; the press-and-hold controls get DOWN and UP
     * as separate calls.
     */
    static void touch(android.view.View v, int action) {
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    /**
     * Clicks the item at index in the latest dialog's list.
     */
    static void clickItem(int index) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(d).clickOnItem(index);
    }

    @Test
    public void ptzMovesRecallsPresetAndSetsSpeed() {
        DvrViewActivity a = live();
        StubDvr dvr = StubDvr.get();
        a.findViewById(R.id.btn_ptz).performClick();
        android.widget.Button speed = a.findViewById(R.id.btn_ptz_speed);
        until("PTZ speed", () -> a.findViewById(R.id.view_ptz_speed).getVisibility() == android.view.View.VISIBLE);
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.ptz).getVisibility());
        // PTZ speed starts at 1 once the PTZ panel and its speed view are visible.
        assertEquals("1", speed.getText().toString());
        // Holding left sets ptzMove[0] to 3, and releasing sends 0.
        touch(a.findViewById(R.id.ptz_left), android.view.MotionEvent.ACTION_DOWN);
        until("pan left", () -> dvr.ptzMove[0] == 3);
        touch(a.findViewById(R.id.ptz_left), android.view.MotionEvent.ACTION_UP);
        until("stop", () -> dvr.ptzMove[0] == 0);
        // The preset button reacts to ACTION_UP; list item 4 recalls preset 5, index plus one.
        touch(a.findViewById(R.id.btn_ptz_preset), android.view.MotionEvent.ACTION_UP);
        clickItem(4);
        until("preset 5", () -> dvr.ptzPreset[0] == 5);
        touch(speed, android.view.MotionEvent.ACTION_UP);
        // The speed list has 8 entries; item 2 sets speed 3, and the button label follows.
        assertEquals(8, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        clickItem(2);
        until("speed 3", () -> dvr.ptzSpeed[0] == 3);
        assertEquals("3", speed.getText().toString());
    }

    @Test
    public void relaysSwitchOnAndOff() {
        DvrViewActivity a = live();
        a.findViewById(R.id.btn_relay).performClick();
        android.view.View out1 = a.findViewById(R.id.etc_relay_out1);
        // The relay panel leaves output 3 disabled; each click on output 1 toggles both its
        // selected state and StubDvr's relay[0] between 1 and 0.
        assertFalse(a.findViewById(R.id.etc_relay_out3).isEnabled());
        out1.performClick();
        until("relay 1 on", out1::isSelected);
        assertEquals(1, StubDvr.get().relay[0]);
        out1.performClick();
        until("relay 1 off", () -> !out1.isSelected());
        assertEquals(0, StubDvr.get().relay[0]);
    }

    @Test
    public void twoWayAudioStartsAndStops() {
        // The record-audio permission is granted before the viewer opens.
        shadowOf((android.app.Application) AppState.app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        DvrViewActivity a = live();
        a.findViewById(R.id.btn_speaking).performClick();
        TextView text = a.findViewById(R.id.etc_twowayaudio_text);
        assertEquals("Off", text.getText().toString());
        a.findViewById(R.id.etc_twowayaudio_start).performClick();
        // talkBytes of at least 640 shows audio reached the DVR, not just that the label changed.
        until("talking", () -> "On".equals(text.getText().toString()) && StubDvr.get().talkBytes >= 640);
        a.findViewById(R.id.etc_twowayaudio_start).performClick();
        until("talk stopped", () -> "Off".equals(text.getText().toString()));
    }

    @Test
    public void infoShowsConnectionAndFirmware() {
        DvrViewActivity a = live();
        a.findViewById(R.id.btn_info).performClick();
        assertEquals("Connect: TCP/IP", ((TextView) a.findViewById(R.id.etc_connect_type)).getText().toString());
        assertEquals("3.2.1", ((TextView) a.findViewById(R.id.etc_version_dvr_val)).getText().toString());
    }

    @Test
    public void webSetupOpensTheBrowserAtTheWebPort() {
        DvrViewActivity a = live();
        a.findViewById(R.id.btn_setup).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("8080", ((TextView) d.findViewById(R.id.edit_web_port)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The browser start is posted, so the looper is idled before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://127.0.0.1:8080", web.getDataString());
    }

    @Test
    public void snapshotSavesAPng() {
        shadowOf((android.app.Application) AppState.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DvrViewActivity a = live();
        // Waits for the date text on screen to be filled before taking the shot.
        until("time stamp", () -> !((TextView) a.findViewById(R.id.datetime)).getText().toString().isEmpty());
        a.findViewById(R.id.btn_screenshot).performClick();
        assertEquals(a.getString(R.string.screenshot_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Exactly one PNG is expected whose name starts with the site IP and an underscore, and it
        // must decode as a bitmap.
        java.io.File[] png = a.getPictureDir().listFiles((dir, n) -> n.startsWith("127.0.0.1_") && n.endsWith(".png"));
        assertEquals(1, png.length);
        assertNotNull(android.graphics.BitmapFactory.decodeFile(png[0].getPath()));
    }

    /** Robolectric has no media projection: the consent result carries no projection token, so the path runs from
     *  the consent through ScreenRecService (foreground) into ScreenRecManager.start, which reports its error. */
    @Test
    public void screenRecordingRunsFromConsentThroughServiceAndManager() throws Exception {
        shadowOf((android.app.Application) AppState.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DvrViewActivity a = live();
        android.view.View rec = a.findViewById(R.id.btn_screenrecording);
        assertEquals(android.view.View.VISIBLE, rec.getVisibility());
        rec.performClick();
        Intent consent = shadowOf(a).getNextStartedActivity();
        assertNotNull(consent);
        // RESULT_OK with an empty intent serves as the consent answer; the viewer then starts
        // ScreenRecService with that result code.
        shadowOf(a).receiveResult(consent, android.app.Activity.RESULT_OK, new Intent());
        Intent start = shadowOf(a).getNextStartedService();
        assertEquals(ScreenRecService.class.getName(), start.getComponent().getClassName());
        assertEquals(android.app.Activity.RESULT_OK, start.getIntExtra("code", 0));
        // The output path is read from ScreenRecManager's private field and must end in
        // Pictures/CCTV/<ip>_<digits>.mp4.
        Field file = ScreenRecManager.class.getDeclaredField("mScreenRecordingFile");
        file.setAccessible(true);
        String mp4 = (String) file.get(ScreenRecManager.getInstance());
        assertTrue(mp4, mp4.matches(".*/Pictures/CCTV/127\\.0\\.0\\.1_\\d+\\.mp4"));
        ScreenRecService svc = Robolectric.buildService(ScreenRecService.class, start).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        // ScreenRecManager.start's failure shows as the error toast, and the record button ends up
        // unselected.
        assertEquals("Screen Recording Error", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(rec.isSelected());
        // the system restarts the killed service without an intent: it stops
        ScreenRecService again = Robolectric.buildService(ScreenRecService.class).create().get();
        again.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(again).isStoppedBySelf());
    }
}
