/*
 * Robolectric tests of push alerts for the R-Infra device list. The helper deliver builds the data
 * map and hands it to a newly created PushMessagingService, as the delivery service would. After
 * logging in as subs1 against a local server, the tests open RInfraPushList from the device list,
 * read its rows through row, and press play, connect or delete. The helper fromPushList passes the
 * list's result back to the device list and returns the DvrViewActivity intent that follows. The
 * last test starts from the notification the service posts, and checks that the remembered login
 * leads through IntroActivity to the push list.
 */
package com.ObviMex;

import static com.ObviMex.RInfraServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.push.PushMessagingService;
import com.ObviMex.rinfra.RInfraCommon;
import com.ObviMex.rinfra.RInfraPushList;
import com.ObviMex.rinfra.RInfraSiteList;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RInfraPushTest {
    /**
     * The alert time is in seconds. It is multiplied by 1000 into milliseconds before being given
     * to convertLocalTimeToUTC.
     */
    private static final long TM = 1700000000L;
    private static final String DVR = "00:1a:2b:3c:4d:5e"; // subs1's stand-in DVR in stubs/rinfra_seed.json

    @Before
    public void setUp() {
        AppState.fresh();
    }

    /** As the delivery service hands an R-Infra alert to the app's messaging service. */
    static void deliver(String mac, long time, int ch, String msg) {
        Map<String, String> data = new HashMap<>();
        // Every alert this helper sends uses type "2". The other keys carry the device MAC, the
        // event triple and the displayed text.
        data.put("type", "2");
        data.put("mac", mac);
        // dt is a bracketed list of the motion event code, the time in seconds and the channel,
        // for example [MN_EVENT_MOTION,TM + 60,3] for the newer alert of the first test.
        data.put("dt", "[" + com.ObviMex.push.DvrPush.MN_EVENT_MOTION + "," + time + "," + ch + "]");
        data.put("msg", msg);
        // A new service is built and created for each alert. The later push list still shows every
        // alert, so the alerts are not kept in the service object alone.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    static String row(ListView rows, int position) {
        // A fresh row view is built from the adapter, with a null convertView, and its two texts
        // are joined with "|". An example is the device name followed by "|Motion CH4".
        View v = rows.getAdapter().getView(position, null, rows);
        return ((TextView) v.findViewById(R.id.push_text1)).getText() + "|" + ((TextView) v.findViewById(R.id.push_text2)).getText();
    }

    /** Opens the push list from the device list, picks its first row, presses button; returns what the list started. */
    static Intent fromPushList(RInfraSiteList list, int button) {
        list.findViewById(R.id.gotopushlist).performClick();
        Intent intent = nextIntent(list, RInfraPushList.class);
        // The list is built from the captured intent, so it receives the same extras the device
        // list sent.
        RInfraPushList pushList = Robolectric.buildActivity(RInfraPushList.class, intent).setup().get();
        ListView rows = pushList.findViewById(R.id.push_listview);
        // Clicking row 0 selects it. Rows are newest first, so this selects the alert with the
        // latest time.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        pushList.findViewById(button).performClick();
        // Play and connect both finish the list. Its result code and intent are then handed to the
        // device list through receiveResult, as the system would do on return.
        assertTrue(pushList.isFinishing());
        shadowOf(list).receiveResult(intent, shadowOf(pushList).getResultCode(), shadowOf(pushList).getResultIntent());
        // The device list answers that result by starting DvrViewActivity, and that intent is
        // returned.
        return nextIntent(list, DvrViewActivity.class);
    }

    @Test
    public void alertsListedInPushListPlayConnectAndDelete() throws Exception {
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            RInfraSiteList list = RInfraLoginTest.login(RInfraLoginTest.openLogin(), "subs1", "Subs#1234");
            assertEquals(View.VISIBLE, list.findViewById(R.id.gotopushlist).getVisibility()); // the token is known
            deliver(DVR, TM, 1, "Stand-in DVR\nMotion CH2");
            deliver(DVR, TM + 60, 3, "Stand-in DVR\nMotion CH4");
            // This MAC is not one of subs1's devices, so the list below holds 2 rows, not 3.
            deliver("00:11:22:33:44:77", TM, 0, "Office\nMotion CH1"); // not one of this user's devices

            RappManager rm = RappManager.getInstance();
            // Pressing play sets the DVR as the connect site and sets mConnectPlayTime from the
            // newest alert: (TM + 60) times 1000, passed through convertLocalTimeToUTC.
            fromPushList(list, R.id.push_play); // the newest alert first
            assertEquals(DVR, rm.mDvrConnectSite.m_Mac);
            assertEquals(new Date(DvrViewActivity.convertLocalTimeToUTC((TM + 60) * 1000L)), rm.mConnectPlayTime);
            Thread.sleep(1100); // RappManager ignores a second connect within 1 s
            // Pressing connect on the same alert opens the live view, so mConnectPlayTime is left
            // null.
            fromPushList(list, R.id.push_connect);
            assertEquals(DVR, rm.mDvrConnectSite.m_Mac);
            assertNull(rm.mConnectPlayTime);

            list.findViewById(R.id.gotopushlist).performClick();
            RInfraPushList pushList = next(list, RInfraPushList.class);
            ListView rows = pushList.findViewById(R.id.push_listview);
            assertEquals(2, rows.getAdapter().getCount());
            assertEquals("Stand-in DVR|Motion CH4", row(rows, 0));
            assertEquals("Stand-in DVR|Motion CH2", row(rows, 1));
            // A long click on row 0 shows push_delete. Confirming removes the newest alert, leaves
            // the CH2 alert, and hides the button again.
            rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
            assertEquals(View.VISIBLE, pushList.findViewById(R.id.push_delete).getVisibility());
            AlertDialog ask = clickForDialog(pushList.findViewById(R.id.push_delete));
            press(ask, AlertDialog.BUTTON_POSITIVE);
            assertEquals(1, rows.getAdapter().getCount());
            assertEquals("Stand-in DVR|Motion CH2", row(rows, 0));
            assertEquals(View.GONE, pushList.findViewById(R.id.push_delete).getVisibility());
        }
    }

    @Test
    public void connectAfterDeletingTheSelectedRowsStaysOnTheList() throws Exception {
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            RInfraSiteList list = RInfraLoginTest.login(RInfraLoginTest.openLogin(), "subs1", "Subs#1234");
            deliver(DVR, TM, 1, "Stand-in DVR\nMotion CH2");
            deliver(DVR, TM + 60, 3, "Stand-in DVR\nMotion CH4");
            list.findViewById(R.id.gotopushlist).performClick();
            RInfraPushList pushList = next(list, RInfraPushList.class);
            ListView rows = pushList.findViewById(R.id.push_listview);
            // Row 1 is first selected by a click, then marked by a long click and deleted. The
            // selection therefore refers to a row that no longer exists.
            rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
            rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(1, null, rows), 1, 1);
            press(clickForDialog(pushList.findViewById(R.id.push_delete)), AlertDialog.BUTTON_POSITIVE);
            assertEquals(1, rows.getAdapter().getCount());
            pushList.findViewById(R.id.push_connect).performClick(); // no row is selected now
            // Connect with no row selected leaves the list open and does not return to the device
            // list.
            assertFalse(pushList.isFinishing());
        }
    }

    @Test
    public void notificationTapLogsInByRememberedLoginAndOpensPushList() throws Exception {
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            // The login is remembered before the alert arrives, so opening the app from the
            // notification can log in without typing.
            RInfraCommon.getInstance(AppState.app()).setLoginRemember(true, "subs1", "Subs#1234");
            deliver(DVR, TM, 1, "Stand-in DVR\nMotion CH2"); // the delivery service starts the app's process
            NotificationManager nm = (NotificationManager) AppState.app().getSystemService(Context.NOTIFICATION_SERVICE);
            // The posted notification is looked up by id 42412. The content intent saved in it is
            // what a tap would send.
            Notification n = shadowOf(nm).getNotification(42412);
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();

            // IntroActivity, built from the tapped intent, goes on to the device list using the
            // remembered ID. The device list then opens the push list by itself, showing the one
            // delivered alert.
            RInfraSiteList list = next(Robolectric.buildActivity(IntroActivity.class, tap).setup().get(), RInfraSiteList.class);
            assertEquals("subs1", RInfraCommon.getInstance().getLoginID());
            RInfraPushList pushList = next(list, RInfraPushList.class);
            ListView rows = pushList.findViewById(R.id.push_listview);
            assertEquals(1, rows.getAdapter().getCount());
            assertEquals("Stand-in DVR|Motion CH2", row(rows, 0));
        }
    }
}
