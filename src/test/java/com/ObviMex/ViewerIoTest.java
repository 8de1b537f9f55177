/*
 * Exercises the viewer's I/O features against StubDvr: arming and disarming guard and switching
 * NetIO and serial I/O relays on an R-Infra site, and the remote monitor's picture and mouse
 * events. openVia starts the app in local mode, lets a RappManager call start the target activity
 * from the site list, and builds that activity from the intent it started. Waits go through
 * ViewerTest.until, which idles the main looper while the library's worker threads produce
 * results. Teardown resets ShadowRfnet so those workers stop.
 */
package com.ObviMex;

import static com.ObviMex.ViewerTest.clickItem;
import static com.ObviMex.ViewerTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.site.DvrSite;
import com.ObviMex.site.SiteListActivity;
import com.valroro.sdk.Rfnet;
import com.valroro.stub.StubDvr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ViewerIoTest {
    @Before
    public void setUp() {
        AppState.fresh();
    }

    /** The library's workers stop with the test, so nothing reaches the next one. */
    @After
    public void tearDown() {
        com.valroro.stub.ShadowRfnet.reset();
    }

    /** A site as R-Infra hands it over: MAC, policy, user, guard rights. */
    static DvrSite rinfraSite() {
        DvrSite s = ViewerTest.site("1234");
        // The MAC is given in colon form, unlike the 12 hex digits the local login stores in
        // ViewerTest.
        s.setRinfraSite("P01", "00:1A:2B:3C:4D:5E", "user01", true);
        return s;
    }

    /** The app starts (local mode); then the viewer is opened the way the R-Infra screens open it. */
    static <T extends Activity> T openVia(Consumer<RappManager> go, Class<T> cls) {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // With no R-Infra package set, intro starts the site list, which is built from that
        // intent.
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        // The callback runs once the site list exists; the intent the list then starts must be for
        // cls.
        go.accept(RappManager.getInstance());
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /**
     * Clicks the relay button, waits until the viewer has started another activity, since that may
     * come after a library round trip, and builds DvrNetioActivity from that intent.
     */
    static DvrNetioActivity netio(DvrViewActivity a, int button) {
        a.findViewById(button).performClick();
        until("relay screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(DvrNetioActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    /**
     * Inflates row i of the relay list fresh from the adapter and returns its child with the given
     * id.
     */
    static View row(DvrNetioActivity n, int i, int id) {
        ListView lv = n.findViewById(R.id.listview);
        return lv.getAdapter().getView(i, null, lv).findViewById(id);
    }

    @Test
    public void guardArmsAndDisarmsAnRinfraSite() {
        DvrViewActivity a = openVia(r -> r.gotoDvrSite(rinfraSite(), null), DvrViewActivity.class);
        Button guard = a.findViewById(R.id.btn_guard);
        // The guard button shows up once the DVR reports its state: it starts reading Disarm and
        // unselected, item 1 of its dialog turns it to Arm and selected with StubDvr's guard at 1,
        // and item 0 reverses both.
        until("guard state", () -> guard.getVisibility() == View.VISIBLE && "Disarm".equals(guard.getText().toString()));
        assertFalse(guard.isSelected());
        guard.performClick();
        clickItem(1);
        until("armed", () -> "Arm".equals(guard.getText().toString()));
        assertTrue(guard.isSelected());
        assertEquals(1, StubDvr.get().guard);
        guard.performClick();
        clickItem(0);
        until("disarmed", () -> "Disarm".equals(guard.getText().toString()) && !guard.isSelected());
        assertEquals(0, StubDvr.get().guard);
    }

    @Test
    public void netioAndSerialioRelaysShowNamesStatusAndSwitch() {
        DvrViewActivity a = openVia(r -> r.gotoDvrSite(rinfraSite(), null), DvrViewActivity.class);
        until("NetIO button", () -> a.findViewById(R.id.btn_netio_relay).getVisibility() == View.VISIBLE);
        DvrNetioActivity n = netio(a, R.id.btn_netio_relay);
        // The NetIO list has 24 rows; row 0 shows the DVR's name Light, while row 3 shows the
        // label Relay 4.
        assertEquals(24, ((ListView) n.findViewById(R.id.listview)).getAdapter().getCount());
        assertEquals("Light", ((TextView) row(n, 0, R.id.item_name)).getText().toString());
        assertEquals("Relay 4", ((TextView) row(n, 3, R.id.item_name)).getText().toString());
        assertFalse(row(n, 1, R.id.item_set).isSelected());
        row(n, 1, R.id.item_set).performClick();
        // After the toggle the main looper is advanced one second of virtual time before polling;
        // netioState 2 for row 1 and serialioState 1 for row 0 both match 1 << index.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        until("Siren on", () -> row(n, 1, R.id.item_set).isSelected());
        assertEquals(2, StubDvr.get().netioState);
        row(n, 0, R.id.item_edit).performClick();
        // The edit button opens a rename dialog whose text ends up in StubDvr's netioNames[0].
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit_id)).setText("Porch light");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("renamed", () -> "Porch light".equals(StubDvr.get().netioNames[0]));
        // The NetIO screen is finished before the same helper opens the serial I/O screen from the
        // viewer.
        n.finish();

        DvrNetioActivity s = netio(a, R.id.btn_serialio_relay);
        assertEquals("Serial I/O", ((TextView) s.findViewById(R.id.activity_title)).getText().toString());
        assertEquals("Pump", ((TextView) row(s, 1, R.id.item_name)).getText().toString());
        row(s, 0, R.id.item_set).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        until("Fan on", () -> row(s, 0, R.id.item_set).isSelected());
        assertEquals(1, StubDvr.get().serialioState);
    }

    @Test
    public void remoteMonitorShowsTheDvrScreenAndSendsMouseEvents() {
        DvrMonitorActivity m = openVia(r -> r.gotoDvrMonitorSite(ViewerTest.site("1234")), DvrMonitorActivity.class);
        // The monitor's drawing view is the first child of monitorView; its bitmap is null until a
        // frame arrives.
        DvrMonitorActivity.DvrInnerView v = (DvrMonitorActivity.DvrInnerView) ((FrameLayout) m.findViewById(R.id.monitorView)).getChildAt(0);
        until("monitor picture", () -> v.getVideoBmp() != null);
        StubDvr dvr = StubDvr.get();
        m.findViewById(R.id.monitorMenu).performClick();
        until("menu key", () -> dvr.mouseType == Rfnet.RF_MOUSE_KEY_MENU);
        // A tap at the view's centre reaches StubDvr as 960,540, and half of x gives 480: a linear
        // scale onto a 1920 by 1080 space.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        until("click", () -> dvr.mouseType == Rfnet.RF_MOUSE_L_UP && dvr.mouseX == 960 && dvr.mouseY == 540);
        // the DVR draws its cursor there: the next monitor frame has it in the middle
        until("cursor", () -> (v.getVideoBmp().getPixel(v.getVideoBmp().getWidth() / 2 + 8, v.getVideoBmp().getHeight() / 2 + 8) & 0xff) > 200);
        // In drag mode a move after DOWN is sent as RF_MOUSE_L_DRAG; moving to x/2 arrives as 480.
        m.findViewById(R.id.monitorDrag).performClick();
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x / 2, y, 0));
        until("drag", () -> dvr.mouseType == Rfnet.RF_MOUSE_L_DRAG && dvr.mouseX == 480);
    }

    /** The user leaves the remote monitor while it is still connecting and comes back: it connects again. */
    @Test
    public void remoteMonitorConnectsWhenTheUserReturnsDuringTheConnection() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        RappManager.getInstance().gotoDvrMonitorSite(ViewerTest.site("1234"));
        // The controller is kept so lifecycle steps can be driven one at a time.
        ActivityController<DvrMonitorActivity> c = Robolectric.buildActivity(DvrMonitorActivity.class, shadowOf(list).getNextStartedActivity());
        synchronized (Looper.getMainLooper().getQueue()) { // the library's answer waits here: the connection is in progress
            c.setup().pause().stop();
        }
        // Restart and resume run after the lock is released; the picture must still arrive, so
        // returning has to connect again.
        c.restart().resume();
        DvrMonitorActivity.DvrInnerView v = (DvrMonitorActivity.DvrInnerView) ((FrameLayout) c.get().findViewById(R.id.monitorView)).getChildAt(0);
        until("monitor picture", () -> v.getVideoBmp() != null);
    }
}
