/*
 * Robolectric tests of the DVR push path: registering a site's MAC with a push server, turning
 * delivered alert messages into notifications and push-list rows, and opening playback or live
 * view from that list. Tests that check registration start a local Python push server. A daemon
 * reader thread fills the shared serverLines queue with that server's output, and awaitServer
 * drains it. setUp resets app state and points the server_host preference at the loopback host
 * before each test. Alerts are built as plain data maps and handed straight to the messaging
 * service, so delivery itself runs in the test thread.
 */
package com.ObviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.ObviMex.push.DvrPush;
import com.ObviMex.push.PushListActivity;
import com.ObviMex.push.PushMessagingService;
import com.ObviMex.rinfra.RInfraPush;
import com.ObviMex.site.DvrSite;
import com.ObviMex.site.DvrSiteList;
import com.ObviMex.site.SiteAddActivity;
import com.ObviMex.site.SiteListActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Fixed alert time in seconds. alert() sends it as "Tm", and the playback check multiplies it
     * by 1000 for milliseconds, so both sides refer to the same instant.
     */
    private static final long TM = 1700000000L;
    /**
     * Python process from startPushServer, or null in tests that never start one; tearDown
     * destroys it.
     */
    private Process server;
    /**
     * Unbounded, so the reader thread never blocks on add while the test is not polling.
     */
    private final BlockingQueue<String> serverLines = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        AppState.fresh();
        // Written after AppState.fresh() so the value lands in the state the test goes on with. It
        // points the push host at the loopback address that startPushServer listens on.
        AppState.prefs().edit().putString("server_host", "127.0.0.1").commit();
    }

    @After
    public void tearDown() throws Exception {
        // Waiting up to 5 s after destroy lets the process exit and free port 6602 for the next
        // test, whose startPushServer would otherwise spend its retries on a busy port.
        if (server != null) {
            server.destroy();
            server.waitFor(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void pushTurnedOnInSiteAddIsRegisteredWithPushServer() throws Exception {
        // The server has to be listening before changeMac below triggers registration, or the REG
        // line awaited later is never printed.
        startPushServer();
        SiteListActivity list = startLocal();
        assertEquals(View.VISIBLE, list.findViewById(R.id.gotopushlist).getVisibility());

        list.findViewById(R.id.add).performClick();
        // Picks the first option of the dialog the add button opens. The list then starts
        // SiteAddActivity for a result, and that intent is rebuilt into a live activity here.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult addIntent = shadowOf(list).getNextStartedActivityForResult();
        SiteAddActivity add = Robolectric.buildActivity(SiteAddActivity.class, addIntent.intent).setup().get();
        assertEquals(View.VISIBLE, add.findViewById(R.id.push_group).getVisibility());
        type(add, R.id.DVR_Add_EditView_Name, "Shop");
        type(add, R.id.DVR_Add_EditView_IP, "127.0.0.1");
        type(add, R.id.DVR_Add_EditView_Port, "9100");
        type(add, R.id.DVR_Add_EditView_ID, "admin");
        type(add, R.id.DVR_Add_EditView_Password, "1234");
        CheckBox push = add.findViewById(R.id.push_enable);
        // Clicking the box opens a confirm dialog. The positive button accepts it, and idling the
        // main looper runs posted UI work before isChecked is read.
        push.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(push.isChecked());
        add.findViewById(R.id.DVR_Add_BtnDVRAdd).performClick();
        // Result code 1 is what the add screen sets on success. Robolectric does not route results
        // between separately built activities, so it is handed to the list by hand.
        assertEquals(1, shadowOf(add).getResultCode());
        shadowOf(list).receiveResult(addIntent.intent, 1, null);

        // the DVR answers the first connect with its MAC
        DvrSite site = DvrSiteList.getInstance(list).GetDVR(0);
        DvrSiteList.getInstance(list).changeMac(site, "0011223344AA", list);
        String token = DvrPush.getInstance(list).mRegId;
        // The REG line for this token must carry the MAC in colon form on both sides, e.g.
        // "0011223344AA" gives "+00:11:22:33:44:AA = 00:11:22:33:44:AA". The space after the token
        // keeps a longer token that shares its start from matching.
        awaitServer("REG " + token + " ", "+00:11:22:33:44:AA = 00:11:22:33:44:AA");
        // Polls m_pushSt for up to 5 s (50 × 100 ms) without failing on timeout. The label check
        // on the edit screen below is what must pass.
        for (int i = 0; i < 50 && site.m_pushSt != 1; i++)
            Thread.sleep(100);

        ListView listView = list.findViewById(R.id.listview);
        // Row 0 is selected before modify so the edit screen opens for the site just added.
        listView.performItemClick(null, 0, 0);
        list.findViewById(R.id.modify).performClick();
        Intent modify = shadowOf(list).getNextStartedActivityForResult().intent;
        SiteAddActivity edit = Robolectric.buildActivity(SiteAddActivity.class, modify).setup().get();
        CheckBox registered = edit.findViewById(R.id.push_enable);
        assertTrue(registered.isChecked());
        // A registered site's checkbox shows the push_enable text followed by the registered text
        // in parentheses.
        assertEquals(edit.getString(R.string.push_enable) + "(" + edit.getString(R.string.registered) + ")",
                registered.getText().toString());
    }

    @Test
    public void alertForSiteShowsNotificationAndPushListRow() throws Exception {
        // Stored with push on and an upper-case MAC. The alert below sends the same MAC in lower
        // case, so the site lookup has to ignore case.
        saveSite("Shop", "0011223344AA", true);
        SiteListActivity list = startLocal();
        deliver(alert("0011223344aa", DvrPush.MN_EVENT_MOTION, 1));

        // Fetched by notification id 42412. The text is the site name, the event text, and the
        // channel shown one higher and two digits wide: channel 1 gives "Shop Motion:CH02".
        Notification n = shadowOf(notifications()).getNotification(42412);
        assertNotNull(n);
        assertEquals("Shop Motion:CH02", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Tapping the notification opens IntroActivity, not the push list directly.
        assertEquals(IntroActivity.class.getName(), tap.getComponent().getClassName());

        PushListActivity pushList = openPushList(list);
        ListView rows = pushList.findViewById(R.id.push_listview);
        assertEquals(1, rows.getAdapter().getCount());
        // Each adapter item is an array whose first element is the row text, with the site name on
        // the first line and the event text on the last.
        String row = (String) ((Object[]) rows.getAdapter().getItem(0))[0];
        assertTrue(row, row.startsWith("Shop\n") && row.endsWith("\nMotion:CH02"));
    }

    @Test
    public void pushListOpensPlaybackAtAlertTimeAndLiveView() throws Exception {
        saveSite("Shop", "0011223344AA", true);
        SiteListActivity list = startLocal();
        deliver(alert("0011223344AA", DvrPush.MN_EVENT_SENSOR, 0));

        Intent played = fromPushList(list, R.id.push_play);
        assertEquals(DvrViewActivity.class.getName(), played.getComponent().getClassName());
        RappManager rm = RappManager.getInstance();
        assertEquals("Shop", rm.mDvrConnectSite.m_strName);
        // The play button must set the connect time to TM × 1000 ms passed through
        // convertLocalTimeToUTC.
        assertEquals(new Date(DvrViewActivity.convertLocalTimeToUTC(TM * 1000L)), rm.mConnectPlayTime);

        Thread.sleep(1100); // RappManager ignores a second connect within 1 s
        Intent live = fromPushList(list, R.id.push_connect);
        assertEquals(DvrViewActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("Shop", rm.mDvrConnectSite.m_strName);
        // The connect button leaves no playback time, so the DVR view is opened without one.
        assertEquals(null, rm.mConnectPlayTime);
    }

    @Test
    public void alertForUnknownSiteOrSiteWithPushOffIsNotShownAndUnregistered() throws Exception {
        startPushServer();
        saveSite("Home", "00AABBCCDDEE", false);
        SiteListActivity list = startLocal();
        // Read after the list has started, so it is the token the push client puts in its REG
        // lines.
        String token = DvrPush.getInstance(list).mRegId;
        // each is queued for unregistration
        deliver(alert("112233445566", DvrPush.MN_EVENT_MOTION, 0));
        // An alert for an unknown MAC must produce a "-" entry in colon form, e.g. "112233445566"
        // gives "-11:22:33:44:55:66". The next alert, for a known site with push off, must do the
        // same.
        awaitServer("REG " + token + " ", "-11:22:33:44:55:66");
        deliver(alert("00AABBCCDDEE", DvrPush.MN_EVENT_MOTION, 0));
        awaitServer("REG " + token + " ", "-00:AA:BB:CC:DD:EE");

        // Neither alert may leave a notification or a push-list row.
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        ListView rows = openPushList(list).findViewById(R.id.push_listview);
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void rinfraAlertInProcessStartedByDeliveryGoesToRInfraPushAndItsTapStartsPushList() {
        // Set before delivery so the service passes this type-2 message to RInfraPush rather than
        // the DVR push handling.
        AppState.prefs().edit().putInt("app_package", RappManager.PACKAGE_NETUS).commit();
        Map<String, String> data = new HashMap<>();
        data.put("type", "2");
        data.put("mac", "00:11:22:33:44:AA");
        // dt packs event code, alert time and channel into one bracketed list, e.g.
        // "[event,TM,1]", which the assertion below finds in the logcode, time and ch columns.
        data.put("dt", "[" + DvrPush.MN_EVENT_MOTION + "," + TM + ",1]");
        data.put("msg", "Shop\nMotion CH2");
        deliver(data);

        // Reads the stored row straight from RInfraPush's database. The expected string joins mac,
        // logcode, time, ch and msg with spaces, so any column stored differently breaks the
        // match.
        Cursor c = RInfraPush.getInstance(AppState.app()).mDB.rawQuery("select mac, logcode, time, ch, msg from pushlist", null);
        assertTrue(c.moveToFirst());
        assertEquals("00:11:22:33:44:AA " + DvrPush.MN_EVENT_MOTION + " " + TM + " 1 Shop\nMotion CH2",
                c.getString(0) + " " + c.getInt(1) + " " + c.getLong(2) + " " + c.getInt(3) + " " + c.getString(4));
        c.close();
        Notification n = shadowOf(notifications()).getNotification(42412);
        // Here the notification text is msg unchanged, newline included, while the DVR path builds
        // its text from site name and event.
        assertEquals("Shop\nMotion CH2", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(IntroActivity.class.getName(), tap.getComponent().getClassName());
        // The goPushlist extra set to true is what the test name ties to opening the push list.
        assertTrue(tap.getBooleanExtra("goPushlist", false));

        // Starting IntroActivity with the tap intent must leave RInfraPush holding the Firebase
        // token and with push enabled.
        Robolectric.buildActivity(IntroActivity.class, tap).setup();
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), RInfraPush.mRegId);
        assertTrue(RInfraPush.getInstance(AppState.app()).enablePush());
    }

    /**
     * Starts the app at IntroActivity and builds the activity it launched, which must be
     * SiteListActivity.
     */
    private SiteListActivity startLocal() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        return Robolectric.buildActivity(SiteListActivity.class, next).setup().get();
    }

    /**
     * Stores a DVR site at the loopback address with the given MAC and push flag. It then calls
     * AppState.fresh(), so the activities started afterwards begin on a new state.
     */
    private static void saveSite(String name, String mac, boolean pushEn) {
        RappManager.getInstance();
        DvrSite site = new DvrSite();
        site.m_strName = name;
        site.m_strIP = "127.0.0.1";
        site.m_iPort = 9100;
        site.m_strID = "admin";
        site.m_strPW = "1234";
        site.m_pushEn = pushEn;
        DvrSiteList sites = DvrSiteList.getInstance(AppState.app());
        sites.AddDVR(site, AppState.app());
        sites.changeMac(site, mac, AppState.app());
        AppState.fresh();
    }

    private static Map<String, String> alert(String mac, int event, int ch) {
        Map<String, String> data = new HashMap<>();
        data.put("Mac", mac);
        // The mask writes the int as unsigned 32-bit decimal, so a negative code such as -1 is
        // sent as 4294967295.
        data.put("Event", Long.toString(event & 0xffffffffL));
        data.put("Tm", Long.toString(TM));
        data.put("Dt1", Integer.toString(ch));
        // Dt2 to Dt4 are always zero here; only Dt1, the channel, affects what the tests check.
        data.put("Dt2", "0");
        data.put("Dt3", "0");
        data.put("Dt4", "0");
        return data;
    }

    /** As the delivery service does: the app's messaging service gets the message. */
    private static void deliver(Map<String, String> data) {
        // Robolectric's create() runs the service's onCreate before onMessageReceived is called on
        // it.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) AppState.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static PushListActivity openPushList(SiteListActivity list) {
        // The list starts the push list for a result; the intent's class is checked before it is
        // built into an activity.
        list.findViewById(R.id.gotopushlist).performClick();
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(PushListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PushListActivity.class, intent).setup().get();
    }

    /** Picks the first row of the push list, presses button, hands the result back; returns what the list started. */
    private static Intent fromPushList(SiteListActivity list, int button) {
        PushListActivity pushList = openPushList(list);
        ListView rows = pushList.findViewById(R.id.push_listview);
        // A real row view from the adapter is passed to the click, unlike the null view used for
        // the site list.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        pushList.findViewById(button).performClick();
        // The pressed button must finish the push list. Its result is then given to the site list
        // by hand, and the site list starts the next activity.
        assertTrue(pushList.isFinishing());
        shadowOf(list).receiveResult(pushList.getIntent(), shadowOf(pushList).getResultCode(), shadowOf(pushList).getResultIntent());
        return shadowOf(list).getNextStartedActivity();
    }

    /** Starts stubs/push_server.py on 127.0.0.1:6602 (DvrPush's fixed port), retrying while the port is busy. */
    private void startPushServer() throws Exception {
        // A 60 s budget across attempts. It is checked only after a failed try, so the last try
        // can run roughly 15 s past it (10 s poll plus 5 s wait).
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            server = new ProcessBuilder("python3", "stubs/push_server.py", "--host", "127.0.0.1", "--port", "6602")
                    .redirectErrorStream(true).start();
            final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; )
                        serverLines.add(line);
                } catch (java.io.IOException e) {
                    // the process is gone
                }
            });
            // Daemon, so a reader blocked on a stuck process never keeps the JVM alive. Each
            // attempt gets its own reader, which ends when its stream closes.
            reader.setDaemon(true);
            reader.start();
            // The first line must start with "listening". A null after 10 s or any other first
            // line counts as a failed try.
            String first = serverLines.poll(10, TimeUnit.SECONDS);
            if (first != null && first.startsWith("listening"))
                return;
            server.destroy();
            server.waitFor(5, TimeUnit.SECONDS);
            // Drops lines left by the failed try so they are not taken for output of the next one.
            serverLines.clear();
            if (System.currentTimeMillis() > end)
                fail("push server did not start on 127.0.0.1:6602 (busy?): " + first);
            Thread.sleep(1000);
        }
    }

    /** The push server's lines that start with prefix, read (at most 15 s) until all parts have shown. */
    private String awaitServer(String prefix, String... parts) throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        long end = System.currentTimeMillis() + 15000;
        // Each poll waits only for the time left before the 15 s deadline. Once that is negative,
        // poll returns null at once on an empty queue, which ends the loop.
        for (String line; (line = serverLines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            // Lines with other prefixes are taken from the queue and dropped, so a later
            // awaitServer call cannot see them.
            if (line.startsWith(prefix))
                seen.append(line).append('\n');
            // Parts are searched across all matching lines so far, so they may arrive on different
            // lines and in any order.
            boolean all = true;
            for (String part : parts)
                all &= seen.indexOf(part) >= 0;
            if (all)
                return seen.toString();
        }
        fail("push server printed no " + String.join(" and ", parts) + " for " + prefix + ": " + seen);
        // fail throws, so this only satisfies the String return type.
        return null;
    }
}
