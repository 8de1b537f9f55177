/*
 * Drives the R-Infra device list screen under Robolectric against an RInfraServer opened for the
 * NETUS package. Each test logs in through RInfraLoginTest, then exercises the list: search,
 * connection type, the row menu, adding devices by QR text and the notice page, or opens live view
 * on a listed DVR. Every test starts from AppState.fresh with the camera permission granted, and
 * teardown resets ShadowRfnet so library work cannot leak into the next test. The helpers row,
 * name, menu and scan build rows straight from the adapter and walk dialogs with helpers
 * statically imported from RInfraServer.
 */
package com.ObviMex;

import static com.ObviMex.RInfraServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.rinfra.RInfraNotice;
import com.ObviMex.rinfra.RInfraSiteList;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RInfraSiteListTest {
    @Before
    public void setUp() {
        AppState.fresh();
        // Camera permission is granted before each test because scan goes through CaptureActivity,
        // the zxing scanner screen.
        shadowOf((android.app.Application) AppState.app()).grantPermissions("android.permission.CAMERA");
    }

    @After
    public void tearDown() {
        com.valroro.stub.ShadowRfnet.reset(); // the library's workers stop with the test
    }

    /**
     * Inflates the row at position fresh from the adapter with no recycled view, so each call
     * reflects the adapter's current data; in this list row 0 holds the search box and device rows
     * start at 1.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String name(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.device_name)).getText().toString();
    }

    /**
     * Clicks the row's menu button, picks the entry whose text is the string resource itemText,
     * and returns the AlertDialog that item gives back for that choice.
     */
    static AlertDialog menu(ListView list, int position, int itemText) {
        return item(clickForDialog(row(list, position).findViewById(R.id.btn_device_menu)), text(itemText));
    }

    /** Adds a device to `list` by the QR code text, through the (stand-in) scanner, and returns the answer shown. */
    static AlertDialog scan(Activity list, int addButton, String qr) {
        // The add button first shows a confirmation; accepting it is what starts the scan intent
        // that nextIntent then picks up.
        AlertDialog ask = clickForDialog(list.findViewById(addButton));
        press(ask, AlertDialog.BUTTON_POSITIVE);
        Intent scanIntent = nextIntent(list, CaptureActivity.class);
        // The scanner is built from that exact intent so its result can later be handed back to
        // list.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scanIntent).setup().get();
        // The scanner's content is a LinearLayout whose child 0 is the text field and child 1 the
        // submit control; the QR text is typed and submitted there.
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText(qr);
        layout.getChildAt(1).performClick();
        // The latest dialog is captured before the result is delivered, so dialogAfter can tell
        // the answer apart from what was already showing.
        AlertDialog old = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Robolectric does not pass results between activities by itself, so the capture's result
        // code and intent are handed to list here.
        shadowOf(list).receiveResult(scanIntent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        return dialogAfter(old);
    }

    @Test
    public void deviceListSearchConnectTypeMenuQrAddAndNotice() throws Exception {
        // The server is AutoCloseable, so it shuts down even when an assertion fails.
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            RInfraSiteList list = RInfraLoginTest.login(RInfraLoginTest.openLogin(), "subs1", "Subs#1234");
            ListView devices = list.findViewById(R.id.listview);
            // The adapter is read once; its count is checked again after each search and after the
            // QR adds, so it has to reflect data changes in place.
            ListAdapter adapter = devices.getAdapter();
            assertEquals("Stand-in DVR", name(devices, 1));

            EditText search = row(devices, 0).findViewById(R.id.search_text);
            search.setText("shop");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // Searching "shop" leaves only row 0, the search row, since no device matches yet;
            // "dvr" gives 2: the search row plus the DVR.
            assertEquals(1, adapter.getCount());
            search.setText("dvr");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            assertEquals(2, adapter.getCount());

            Button connect = row(devices, 1).findViewById(R.id.device_connecttype);
            assertEquals(text(R.string.rinfra_external), connect.getText().toString());
            item(clickForDialog(connect), text(R.string.rinfra_internal) + " - 127.0.0.1");
            assertEquals(1, list.getSharedPreferences("connecttype", Context.MODE_PRIVATE).getInt("00:1a:2b:3c:4d:5e", 0));
            assertEquals(text(R.string.rinfra_internal), ((Button) row(devices, 1).findViewById(R.id.device_connecttype)).getText().toString());

            // The rename dialog's OK leads to a success message, and the rebuilt row shows the new
            // name.
            AlertDialog rename = menu(devices, 1, R.string.rinfra_device_name_change);
            ((EditText) rename.findViewById(R.id.edit_id)).setText("Front door");
            rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(text(R.string.rinfra_modify_success), message(dialogAfter(rename)));
            assertEquals("Front door", name(devices, 1));

            // The info message starts with the MAC line and includes the connection port 9100.
            String info = message(menu(devices, 1, R.string.rinfra_device_info));
            assertTrue(info, info.startsWith(text(R.string.rinfra_mac_address) + " - 00:1a:2b:3c:4d:5e\n"));
            assertTrue(info, info.contains(text(R.string.rinfra_connect_port) + " - 9100"));

            // Requesting and closing remote access each need the confirmation accepted before the
            // success message appears.
            AlertDialog ask = menu(devices, 1, R.string.rinfra_asremote_request);
            press(ask, AlertDialog.BUTTON_POSITIVE);
            assertEquals(text(R.string.rinfra_asremote_success), message(dialogAfter(ask)));
            ask = menu(devices, 1, R.string.rinfra_asremote_close);
            press(ask, AlertDialog.BUTTON_POSITIVE);
            assertEquals(text(R.string.rinfra_asremote_close_success), message(dialogAfter(ask)));

            // Four scans reach four answers: text that is not a MAC, the MAC already listed, a MAC
            // the server refuses, and one it registers.
            assertEquals(text(R.string.unknown_qr_code), message(scan(list, R.id.add_device, "hello")));
            assertEquals(text(R.string.rinfra_existme), message(scan(list, R.id.add_device, "00:1a:2b:3c:4d:5e")));
            assertEquals(text(R.string.rinfra_add_fail_device), message(scan(list, R.id.add_device, "0011223344ff")));
            assertEquals(text(R.string.rinfra_regist_success), message(scan(list, R.id.add_device, "001122334466")));
            assertEquals(3, adapter.getCount()); // the list comes again from the server: the new name was kept
            assertEquals("Front door", name(devices, 1));
            assertEquals("Shop", name(devices, 2));

            // The tap is dispatched as DOWN then UP 50 ms later at (10,10), so the view's touch
            // handling, not performClick, opens the notice page.
            View notice = list.findViewById(R.id.noticeview);
            long t = SystemClock.uptimeMillis();
            notice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            notice.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
            RInfraNotice page = next(list, RInfraNotice.class);
            assertEquals("http://127.0.0.1:" + server.port + "/infra/notice/1",
                    shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
            Button more = page.findViewById(R.id.goto_url);
            assertEquals("More", more.getText().toString());
            more.performClick();
            assertEquals("http://127.0.0.1/", shadowOf(page).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void liveViewConnectsToTheListedDvrWithTheLoginPolicy() throws Exception {
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            RInfraSiteList list = RInfraLoginTest.login(RInfraLoginTest.openLogin(), "subs1", "Subs#1234");
            // Live view in row 1 opens DvrViewActivity, and the site it connects to carries the
            // policy "a" from this login.
            row(list.findViewById(R.id.listview), 1).findViewById(R.id.device_liveview).performClick();
            DvrViewActivity a = next(list, DvrViewActivity.class);
            assertEquals("a", RappManager.getInstance().mDvrConnectSite.rinfra_policy);
            // Waits for the DVR connection, then for 16 channel pictures at 480x270, the same
            // check ViewerTest makes for a local site.
            ViewerTest.until("connected", a::isDvrConnected);
            ViewerTest.pictures(a, 0, 16, 480, 270);
            assertEquals("Door", a.m_View[0].getName());
            assertEquals("Stand-in DVR", ((TextView) a.findViewById(R.id.site_name)).getText().toString());
        }
    }
}
