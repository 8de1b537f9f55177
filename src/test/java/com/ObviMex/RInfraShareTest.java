/*
 * Robolectric tests of live-view sharing for subs1's device. They create, edit, limit and delete
 * shares through the share screens. They also check that the share link opens IntroActivity, which
 * connects to the device when the key is valid and shows a failure dialog when it is not. Two
 * further tests cover a share request sent as intent extras instead of a link, and a link opened
 * while the server is down.
 */
package com.ObviMex;

import static com.ObviMex.RInfraServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.rinfra.RInfraCommon;
import com.ObviMex.rinfra.RInfraShareInfo;
import com.ObviMex.rinfra.RInfraShareList;
import com.ObviMex.rinfra.RInfraSiteList;
import com.ObviMex.site.DvrSite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RInfraShareTest {
    @Before
    public void setUp() {
        AppState.fresh();
    }

    /**
     * Reads the share_name text of a row view obtained through RInfraSiteListTest.row.
     */
    static String shareName(ListView list, int position) {
        return ((TextView) RInfraSiteListTest.row(list, position).findViewById(R.id.share_name)).getText().toString();
    }

    @Test
    public void sharesListAddEditDeleteAndOpenFromTheLink() throws Exception {
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            RInfraSiteList list = RInfraLoginTest.login(RInfraLoginTest.openLogin(), "subs1", "Subs#1234");
            RInfraSiteListTest.menu(list.findViewById(R.id.listview), 1, R.string.rinfra_share_live);
            RInfraShareList shares = next(list, RInfraShareList.class); // no share yet: the first one is made
            ListView rows = shares.findViewById(R.id.listview);
            assertEquals(1, rows.getAdapter().getCount());
            assertEquals("Stand-in DVR", shareName(rows, 0));

            shares.findViewById(R.id.add_share).performClick();
            // Adding a share completes asynchronously, so the test waits for the second row before
            // trying again.
            until(() -> rows.getAdapter().getCount() == 2);
            // Another add with two rows present shows the rinfra_share_max dialog instead of
            // adding a row.
            assertEquals(text(R.string.rinfra_share_max), message(clickForDialog(shares.findViewById(R.id.add_share))));

            RInfraSiteListTest.row(rows, 0).findViewById(R.id.btn_edit_share).performClick();
            Intent edit = nextIntent(shares, RInfraShareInfo.class);
            RInfraShareInfo info = Robolectric.buildActivity(RInfraShareInfo.class, edit).setup().get();
            type(info, R.id.share_name, "Family");
            // Picking "12:00:00" from the time dialog must also set the button's text.
            item(clickForDialog(info.findViewById(R.id.btn_time)), "12:00:00");
            assertEquals("12:00:00", ((Button) info.findViewById(R.id.btn_time)).getText().toString());
            AlertDialog done = clickForDialog(info.findViewById(R.id.btn_ok));
            assertEquals(text(R.string.rinfra_user_set_success), message(done));
            press(done, AlertDialog.BUTTON_POSITIVE);
            assertTrue(info.isFinishing());
            // The edit screen's result is handed back as RESULT_CANCELED with no data. Even so,
            // the row below must show "Family".
            shadowOf(shares).receiveResult(edit, Activity.RESULT_CANCELED, null);
            assertEquals("Family", shareName(rows, 0));
            java.util.Calendar expiry = java.util.Calendar.getInstance(); // as the server keeps it
            // effective_time is in seconds. Multiplied by 1000, it sets the Calendar in the
            // default time zone, whose hour must then be 12.
            expiry.setTimeInMillis(RInfraCommon.getInstance().mShares.get(0).effective_time * 1000L);
            assertEquals(12, expiry.get(java.util.Calendar.HOUR_OF_DAY));

            // Row 1 is deleted after confirmation. The test waits for one row to remain because
            // the removal completes asynchronously.
            AlertDialog ask = clickForDialog(RInfraSiteListTest.row(rows, 1).findViewById(R.id.btn_delete_share));
            press(ask, AlertDialog.BUTTON_POSITIVE);
            until(() -> rows.getAdapter().getCount() == 1);

            RInfraSiteListTest.row(rows, 0).findViewById(R.id.btn_share).performClick();
            // btn_share starts an intent that wraps the send intent in EXTRA_INTENT, and the link
            // travels as that send intent's EXTRA_TEXT.
            Intent send = shadowOf(shares).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            String url = send.getStringExtra(Intent.EXTRA_TEXT);
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The app's manifest must resolve an ACTION_VIEW of this link to IntroActivity.
            assertEquals(IntroActivity.class.getName(),
                    AppState.app().getPackageManager().resolveActivity(view, 0).activityInfo.name);

            AppState.fresh(); // the link starts the app afresh, logged out
            Activity intro = Robolectric.buildActivity(IntroActivity.class, view).setup().get();
            nextIntent(intro, DvrViewActivity.class);
            DvrSite site = RappManager.getInstance().mDvrConnectSite;
            // The link alone gives the device's address and port, and its password as a SHA-256
            // string of "1234".
            assertEquals("127.0.0.1", site.m_strIP);
            assertEquals(9100, site.m_iPort);
            assertEquals(RappManager.sha256String("1234"), site.m_strPW);

            AppState.fresh();
            // Everything from share_key= to the end is replaced with key 0123, giving a link the
            // server refuses. The refusal shows as rinfra_share_fail.
            intro = Robolectric.buildActivity(IntroActivity.class, new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url.replaceAll("share_key=.*", "share_key=0123")))).setup().get();
            assertEquals(text(R.string.rinfra_share_fail), message(dialog()));
        }
    }

    @Test
    public void sharedDeviceExtraWithoutLinkAsksTheServer() throws Exception {
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            // The extras sharedevice and share_key, with no link, still lead to the same server
            // check and the same failure dialog.
            Intent share = new Intent(AppState.app(), IntroActivity.class).putExtra("sharedevice", true).putExtra("share_key", "0123");
            Robolectric.buildActivity(IntroActivity.class, share).setup();
            assertEquals(text(R.string.rinfra_share_fail), message(dialog()));
        }
    }

    @Test
    public void shareLinkWithServerDownTellsSo() throws Exception {
        // Starting a server and closing it at once leaves the settings pointing at a port where
        // nothing listens. The link then shows rinfra_server_warning, not rinfra_share_fail.
        new RInfraServer().point(RappManager.PACKAGE_NETUS).close();
        Robolectric.buildActivity(IntroActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("obvimex://sharedevice?share_key=0123"))).setup();
        assertEquals(text(R.string.rinfra_server_warning), message(dialog()));
    }
}
