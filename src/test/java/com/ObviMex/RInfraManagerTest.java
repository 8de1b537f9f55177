/*
 * Robolectric tests of the manager side of the rinfra screens. A manager account logs in to its
 * main screen, searches and adds subscribers, and opens a subscriber's devices. From there it adds
 * one by QR scan, renames and tags it, and starts live view, monitoring and the web setting page.
 * Row, name, menu and scan helpers come from RInfraSiteListTest and dialog helpers from
 * RInfraServer. Each test runs against an RInfraServer that try-with-resources closes.
 */
package com.ObviMex;

import static com.ObviMex.RInfraServer.*;
import static com.ObviMex.RInfraSiteListTest.menu;
import static com.ObviMex.RInfraSiteListTest.name;
import static com.ObviMex.RInfraSiteListTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.rinfra.RInfraLogin;
import com.ObviMex.rinfra.RInfraManaDeviceList;
import com.ObviMex.rinfra.RInfraManaMain;
import com.ObviMex.rinfra.RInfraManaUserList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RInfraManagerTest {
    @Before
    public void setUp() {
        AppState.fresh();
        // CAMERA is granted before any screen opens; the device add steps below go through
        // RInfraSiteListTest.scan.
        org.robolectric.Shadows.shadowOf((android.app.Application) AppState.app()).grantPermissions("android.permission.CAMERA");
    }

    /**
     * manager1 lands on RInfraManaMain instead of the subscriber site list.
     */
    static RInfraManaMain loginManager() {
        RInfraLogin login = RInfraLoginTest.openLogin();
        type(login, R.id.user_id, "manager1");
        type(login, R.id.password, "Mana#1234");
        login.findViewById(R.id.login).performClick();
        return next(login, RInfraManaMain.class);
    }

    /**
     * Returns the dialog shown after the add dialog, which carries the server's answer.
     */
    static AlertDialog addSubscriber(RInfraManaUserList users, String id) {
        AlertDialog ask = clickForDialog(users.findViewById(R.id.add_user));
        ((EditText) ask.findViewById(R.id.edit_id)).setText(id);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialogAfter(ask);
    }

    static RInfraManaDeviceList open(RInfraManaUserList users, int position) {
        ListView list = users.findViewById(R.id.listview);
        // Clicks with the row's view, its position and the position again as id, then requires
        // RInfraManaDeviceList to open.
        list.performItemClick(row(list, position), position, position);
        return next(users, RInfraManaDeviceList.class);
    }

    /** Enters a text in a dialog made of rinfra_id_search and waits for the answer. */
    static AlertDialog enter(AlertDialog d, String value) {
        ((EditText) d.findViewById(R.id.edit_id)).setText(value);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialogAfter(d);
    }

    @Test
    public void managerSubscribersTheirDevicesQrAddRenameTagLiveAndMonitor() throws Exception {
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            RInfraManaMain main = loginManager();
            assertEquals("Manager One", ((TextView) main.findViewById(R.id.title)).getText().toString());
            main.findViewById(R.id.rinfra_search_subscriber).performClick();
            RInfraManaUserList users = next(main, RInfraManaUserList.class);
            ListView list = users.findViewById(R.id.listview);
            // Row 0 holds the search field, so 2 rows means one subscriber.
            assertEquals(2, list.getAdapter().getCount());

            assertEquals(text(R.string.rinfra_subscriber_nodata), message(addSubscriber(users, "nobody1")));
            assertEquals(text(R.string.rinfra_existme), message(addSubscriber(users, "subs1")));
            // nobody1 has no account and subs1 is already listed; only subs2 is added, growing the
            // list to 3 rows.
            assertEquals(text(R.string.rinfra_user_set_success), message(addSubscriber(users, "subs2")));
            assertEquals(3, list.getAdapter().getCount());
            EditText search = row(list, 0).findViewById(R.id.search_text);
            search.setText("TWO");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // Searching "TWO" leaves the search row plus subs2.
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("subs2", ((TextView) row(list, 1).findViewById(R.id.user_id)).getText().toString());

            RInfraManaDeviceList devices = open(users, 1); // subs2 has no device yet and no manager access
            ListView rows = devices.findViewById(R.id.listview);
            assertEquals(View.VISIBLE, devices.findViewById(R.id.group_add).getVisibility());
            // Before a device is added only one row is listed.
            assertEquals(1, rows.getAdapter().getCount());
            // The colon-form MAC is refused for this subscriber, while the plain "001122334477"
            // registers a device shown as Office.
            assertEquals(text(R.string.rinfra_add_fail_user), message(RInfraSiteListTest.scan(devices, R.id.add_device, "00:1a:2b:3c:4d:5e")));
            assertEquals(text(R.string.rinfra_regist_success), message(RInfraSiteListTest.scan(devices, R.id.add_device, "001122334477")));
            assertEquals("Office", name(rows, 1));

            assertEquals(text(R.string.rinfra_modify_success), message(enter(menu(rows, 1, R.string.rinfra_device_name_change), "Back office")));
            assertEquals(text(R.string.rinfra_modify_success), message(enter(menu(rows, 1, R.string.rinfra_mana_tag_change), "B7")));
            // The shown name is the tag, an underscore, then the device name.
            assertEquals("B7_Back office", name(rows, 1));

            // without the subscriber's access the manager gives the device's password
            AlertDialog pw = clickForDialog(row(rows, 1).findViewById(R.id.device_liveview));
            assertEquals(text(R.string.rinfra_mana_device_pw), ((TextView) pw.findViewById(R.id.discription)).getText().toString());
            ((EditText) pw.findViewById(R.id.edit_id)).setText("1234");
            pw.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            nextIntent(devices, DvrViewActivity.class);
            // The entered password reaches the connect site as its sha256String, and m_strName
            // keeps the name without the tag.
            assertEquals(RappManager.sha256String("1234"), RappManager.getInstance().mDvrConnectSite.m_strPW);
            assertEquals("Back office", RappManager.getInstance().mDvrConnectSite.m_strName);

            devices.finish();
            search.setText("");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            devices = open(users, 1); // subs1 gave the manager access: no password is asked
            rows = devices.findViewById(R.id.listview);
            assertEquals("Stand-in DVR", name(rows, 1));
            // Cleared so the check after the monitor start can pass only if that start sets a new
            // connect site.
            RappManager.getInstance().mDvrConnectSite = null;
            sleep(1100); // past the app's guard against a double tap on two devices
            menu(rows, 1, R.string.rinfra_device_monitor_mirroring);
            nextIntent(devices, DvrMonitorActivity.class);
            assertEquals(RappManager.sha256String("1234"), RappManager.getInstance().mDvrConnectSite.m_strPW);

            main.findViewById(R.id.rinfra_all_device).performClick();
            RInfraManaDeviceList all = next(main, RInfraManaDeviceList.class);
            assertEquals(View.GONE, all.findViewById(R.id.group_add).getVisibility());
            // The all-device list hides the add group and shows three rows.
            assertEquals(3, ((ListView) all.findViewById(R.id.listview)).getAdapter().getCount());

            AlertDialog ask = clickForDialog(main.findViewById(R.id.logout));
            press(ask, AlertDialog.BUTTON_POSITIVE);
            next(main, RInfraLogin.class);
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void managerOpensDeviceWebSettingFromDeviceMenu() throws Exception {
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            RInfraManaMain main = loginManager();
            main.findViewById(R.id.rinfra_all_device).performClick();
            RInfraManaDeviceList all = next(main, RInfraManaDeviceList.class);
            menu(all.findViewById(R.id.listview), 1, R.string.rinfra_device_web_setting);
            // The browser intent may start after the menu click returns, so the test waits for it.
            until(() -> shadowOf(all).peekNextStartedActivity() != null);
            String web = shadowOf(all).getNextStartedActivity().getDataString(); // the browser opens the setup page
            // The page query carries the device's address, port, MAC and HTTPS flag, and ends with
            // devkey set to the SHA-256 string of "1234".
            assertTrue(web, web.startsWith("https://127.0.0.1/goMyWeb.jsp?ip=127.0.0.1&port=80&mac=00:1a:2b:3c:4d:5e&https_enable=0&devkey="));
            assertTrue(web, web.endsWith(RappManager.sha256String("1234")));
        }
    }
}
