package com.ObviMex;

import static com.ObviMex.RInfraServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ObviMex.rinfra.RInfraCommon;
import com.ObviMex.rinfra.RInfraLogin;
import com.ObviMex.rinfra.RInfraPush;
import com.ObviMex.rinfra.RInfraPushConf;
import com.ObviMex.rinfra.RInfraSetup;
import com.ObviMex.rinfra.RInfraSetupMana;
import com.ObviMex.rinfra.RInfraSiteList;
import com.ObviMex.rinfra.RInfraUserInfo;
import com.ObviMex.rinfra.RInfraUserList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RInfraSetupTest {
    @Before
    public void setUp() {
        AppState.fresh();
    }

    /** The settings screen opened from the device list; it has loaded my info. */
    static RInfraSetup openSetup(RInfraSiteList list) {
        list.findViewById(R.id.goto_setup).performClick();
        RInfraSetup setup = next(list, RInfraSetup.class);
        // The name field fills only once the user info has arrived from the server.
        until(() -> edit(setup, R.id.user_name).length() > 0);
        return setup;
    }

    static RInfraSetup openSetup(String id, String pw) {
        return openSetup(RInfraLoginTest.login(RInfraLoginTest.openLogin(), id, pw));
    }

    static String edit(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void myInfoAndPasswordChangedThenTheNextLoginUsesTheNewOne() throws Exception {
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            RInfraLogin login = RInfraLoginTest.openLogin();
            ((CheckBox) login.findViewById(R.id.remember_id)).setChecked(true);
            RInfraSetup setup = openSetup(RInfraLoginTest.login(login, "subs2", "Subs#5678"));
            assertEquals("Subscriber Two", edit(setup, R.id.user_name));
            assertEquals("01000000003", edit(setup, R.id.user_phone));
            assertEquals("subs2@example.com", edit(setup, R.id.user_email));

            type(setup, R.id.user_name, "Subscriber 2");
            type(setup, R.id.user_phone, "01000000033");
            type(setup, R.id.password, "Subs#0000");
            // The confirmation deliberately differs, so saving must stop at the warning.
            type(setup, R.id.passwd_confirm, "Subs#0001");
            assertEquals(text(R.string.rinfra_pw_same_warning), message(clickForDialog(setup.findViewById(R.id.btn_ok))));
            type(setup, R.id.passwd_confirm, "Subs#0000");
            assertEquals(text(R.string.rinfra_user_set_success), message(clickForDialog(setup.findViewById(R.id.btn_ok))));
            // The remembered password must follow the change, or the next automatic login would
            // fail.
            assertEquals("Subs#0000", RInfraCommon.getInstance().getLoginPW());

            AppState.fresh(); // the next start logs in with the remembered new password
            RInfraSiteList list = next(Robolectric.buildActivity(IntroActivity.class).setup().get(), RInfraSiteList.class);
            setup = openSetup(list);
            assertEquals("Subscriber 2", edit(setup, R.id.user_name));
            assertEquals("01000000033", edit(setup, R.id.user_phone));

            AppState.fresh();
            RInfraCommon.getInstance(AppState.app()).setLoginRemember(false, "subs2", "");
            login = RInfraLoginTest.openLogin();
            type(login, R.id.user_id, "subs2");
            type(login, R.id.password, "Subs#5678");
            assertEquals(text(R.string.rinfra_incorrect), message(clickForDialog(login.findViewById(R.id.login))));
            RInfraLoginTest.login(login, "subs2", "Subs#0000");
        }
    }

    @Test
    public void subUserAddedEditedLogsInAndIsDeleted() throws Exception {
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            RInfraSetup setup = openSetup("subs1", "Subs#1234");
            setup.findViewById(R.id.goto_user_list).performClick();
            RInfraUserList users = next(setup, RInfraUserList.class);
            ListView list = users.findViewById(R.id.listview);
            // subs1 starts with no sub-users.
            assertEquals(0, list.getAdapter().getCount());

            users.findViewById(R.id.add).performClick();
            Intent addIntent = nextIntent(users, RInfraUserInfo.class);
            RInfraUserInfo info = Robolectric.buildActivity(RInfraUserInfo.class, addIntent).setup().get();
            type(info, R.id.user_id, "helper1");
            type(info, R.id.user_name, "Helper");
            type(info, R.id.password, "Help#1234");
            type(info, R.id.passwd_confirm, "Help#1234");
            // Saving before the ID check has passed only shows the warning.
            assertEquals(text(R.string.rinfra_duplication_warning), message(clickForDialog(info.findViewById(R.id.btn_ok))));
            assertEquals(text(R.string.rinfra_id_duplication_success), message(clickForDialog(info.findViewById(R.id.duplication_check))));
            AlertDialog done = clickForDialog(info.findViewById(R.id.btn_ok));
            assertEquals(text(R.string.rinfra_user_set_success), message(done));
            press(done, AlertDialog.BUTTON_POSITIVE);
            assertTrue(info.isFinishing());
            // The user list refreshes only when it receives a result.
            shadowOf(users).receiveResult(addIntent, Activity.RESULT_OK, null);
            assertEquals(1, list.getAdapter().getCount());

            // With a null view, the click only selects row 0.
            list.performItemClick(null, 0, 0);
            users.findViewById(R.id.modify).performClick();
            Intent editIntent = nextIntent(users, RInfraUserInfo.class);
            info = Robolectric.buildActivity(RInfraUserInfo.class, editIntent).setup().get();
            assertEquals("Helper", edit(info, R.id.user_name));
            // A newly added sub-user has live access on and playback off.
            assertTrue(((CheckBox) info.findViewById(R.id.policy_live)).isChecked());
            assertFalse(((CheckBox) info.findViewById(R.id.policy_play)).isChecked());
            type(info, R.id.user_name, "Helper Two");
            ((CheckBox) info.findViewById(R.id.policy_play)).setChecked(true);
            // On edit the password is optional; this box reveals the password fields.
            info.findViewById(R.id.cb_password).performClick();
            assertEquals(View.VISIBLE, info.findViewById(R.id.ll_password).getVisibility());
            type(info, R.id.password, "Help#5678");
            type(info, R.id.passwd_confirm, "Help#5678");
            done = clickForDialog(info.findViewById(R.id.btn_ok));
            assertEquals(text(R.string.rinfra_user_set_success), message(done));
            press(done, AlertDialog.BUTTON_POSITIVE);
            shadowOf(users).receiveResult(editIntent, Activity.RESULT_OK, null);
            // Each adapter item is a String[] with the name at index 0.
            assertEquals("Helper Two", ((String[]) list.getAdapter().getItem(0))[0]);

            AppState.fresh(); // the sub-user logs in with its new password and sees its subscriber's DVR
            RInfraSiteList sub = RInfraLoginTest.login(RInfraLoginTest.openLogin(), "helper1", "Help#5678");
            assertEquals(6, RInfraCommon.getInstance().getUserLevel());
            assertEquals(2, ((ListView) sub.findViewById(R.id.listview)).getAdapter().getCount());
            // With live and play both checked, the policy reads "lp".
            assertEquals("lp", RInfraCommon.getInstance().getLoginData().devices.get(0).policy);

            AppState.fresh();
            setup = openSetup("subs1", "Subs#1234");
            setup.findViewById(R.id.goto_user_list).performClick();
            users = next(setup, RInfraUserList.class);
            ListView list2 = users.findViewById(R.id.listview);
            assertEquals("Helper Two", ((String[]) list2.getAdapter().getItem(0))[0]);
            list2.performItemClick(null, 0, 0);
            AlertDialog ask = clickForDialog(users.findViewById(R.id.delete));
            assertEquals(text(R.string.delete_message), message(ask));
            // The button is clicked directly instead of through press(), because press() looks for
            // a dialog right after one idle. The answer here comes later from the server, and
            // dialogAfter waits for it.
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(text(R.string.rinfra_user_set_success), message(dialogAfter(ask)));
            assertEquals(0, list2.getAdapter().getCount());

            AppState.fresh();
            RInfraLogin login = RInfraLoginTest.openLogin();
            type(login, R.id.user_id, "helper1");
            type(login, R.id.password, "Help#5678");
            // A deleted sub-user can no longer log in.
            assertEquals(text(R.string.rinfra_incorrect), message(clickForDialog(login.findViewById(R.id.login))));
        }
    }

    static RInfraSetupMana openManager(RInfraSetup setup) {
        setup.findViewById(R.id.goto_manager).performClick();
        return next(setup, RInfraSetupMana.class);
    }

    /** Taps the access box, confirms, and returns the box once the server has answered. */
    static CheckBox toggle(RInfraSetupMana mana, String question) {
        CheckBox box = mana.findViewById(R.id.cb_manager_policy);
        boolean was = box.isChecked();
        AlertDialog ask = clickForDialog(box);
        // The box keeps its old state while the question is open; it flips only after the server
        // answers.
        assertEquals(was, box.isChecked()); // unchanged until the server agrees
        assertEquals(text(question.equals("on") ? R.string.rinfra_mana_access_is_enable : R.string.rinfra_mana_access_is_disable), message(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(text(R.string.rinfra_user_set_success), message(dialogAfter(ask)));
        return box;
    }

    @Test
    public void managerAccessTurnedOffAndOnAndGivenToASearchedManager() throws Exception {
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            RInfraSetup setup = openSetup("subs1", "Subs#1234");
            RInfraSetupMana mana = openManager(setup);
            assertEquals("manager1", edit(mana, R.id.manager_id));
            assertEquals("Manager One", edit(mana, R.id.manager_name));
            assertEquals("01000000001", edit(mana, R.id.manager_phone));
            assertTrue(((CheckBox) mana.findViewById(R.id.cb_manager_policy)).isChecked());
            assertFalse(toggle(mana, "off").isChecked());
            // Reopening the screen reads the state back from the server, not from the earlier
            // screen. The toggle on the next line acts on that earlier screen.
            assertFalse(((CheckBox) openManager(setup).findViewById(R.id.cb_manager_policy)).isChecked());
            assertTrue(toggle(mana, "on").isChecked());

            AppState.fresh(); // subs2 has no manager: it searches one by ID and gives it access
            setup = openSetup("subs2", "Subs#5678");
            // With no manager assigned, this button opens a search dialog instead of the manager
            // screen.
            AlertDialog search = clickForDialog(setup.findViewById(R.id.goto_manager));
            ((EditText) search.findViewById(R.id.edit_id)).setText("manager1");
            search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            mana = next(setup, RInfraSetupMana.class);
            assertEquals("Manager One", edit(mana, R.id.manager_name));
            // A manager found by search starts without access until it is granted.
            assertFalse(((CheckBox) mana.findViewById(R.id.cb_manager_policy)).isChecked());
            assertTrue(toggle(mana, "on").isChecked());
            mana = openManager(setup); // now its manager
            assertEquals("manager1", edit(mana, R.id.manager_id));
            assertTrue(((CheckBox) mana.findViewById(R.id.cb_manager_policy)).isChecked());
        }
    }

    @Test
    public void pushTurnedOnAndOffAndQuietHoursSaved() throws Exception {
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            RInfraSetup setup = openSetup("subs1", "Subs#1234");
            // A registration id must already exist, or enabling push would have no token to send.
            assertTrue(RInfraPush.mRegId.length() > 0); // the FCM stand-in's token, handed over at start
            CheckBox push = setup.findViewById(R.id.push_enable);
            assertEquals(View.VISIBLE, setup.findViewById(R.id.push_group).getVisibility());
            assertFalse(push.isChecked());
            push.performClick();
            // The box counts as on only once the app's stored token equals the registration id.
            until(() -> RInfraPush.mRegId.equals(RInfraCommon.getInstance().getPushToken()));
            assertTrue(push.isChecked());

            AppState.fresh(); // the server keeps the token: the next login shows push on
            setup = openSetup("subs1", "Subs#1234");
            CheckBox push2 = setup.findViewById(R.id.push_enable);
            assertTrue(push2.isChecked());
            push2.performClick();
            // Disabling push stores an empty token.
            until(() -> "".equals(RInfraCommon.getInstance().getPushToken()));
            assertFalse(push2.isChecked());

            setup.findViewById(R.id.goto_push_conf).performClick();
            RInfraPushConf conf = next(setup, RInfraPushConf.class);
            // This ticks the quiet-hours box, which enables the time pickers below.
            conf.findViewById(R.id.push_nopush_time).performClick();
            ((TimePicker) conf.findViewById(R.id.push_nopush_starttime)).setHour(22);
            ((TimePicker) conf.findViewById(R.id.push_nopush_endtime)).setHour(6);
            ((TimePicker) conf.findViewById(R.id.push_nopush_endtime)).setMinute(30);
            // The string is zero-padded HH:MM~HH:MM, and the range may wrap past midnight, as
            // 22:00 to 06:30 does here.
            assertEquals("22:00~06:30", RInfraPushConf.getTimeString(AppState.app()));

            AppState.fresh();
            setup = openSetup("subs1", "Subs#1234");
            // Push stays off after the fresh login because the server kept the emptied token.
            assertFalse(((CheckBox) setup.findViewById(R.id.push_enable)).isChecked());
            setup.findViewById(R.id.goto_push_conf).performClick();
            conf = next(setup, RInfraPushConf.class);
            // The quiet hours are still set after the fresh start.
            assertTrue(((CheckBox) conf.findViewById(R.id.push_nopush_time)).isChecked());
            assertEquals(22, ((TimePicker) conf.findViewById(R.id.push_nopush_starttime)).getHour());
            assertEquals(30, ((TimePicker) conf.findViewById(R.id.push_nopush_endtime)).getMinute());
        }
    }

    @Test
    public void logoutButtonAsksTheDeviceListToConfirm() throws Exception {
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            RInfraSiteList list = RInfraLoginTest.login(RInfraLoginTest.openLogin(), "subs1", "Subs#1234");
            list.findViewById(R.id.goto_setup).performClick();
            Intent setupIntent = nextIntent(list, RInfraSetup.class);
            RInfraSetup setup = Robolectric.buildActivity(RInfraSetup.class, setupIntent).setup().get();
            setup.findViewById(R.id.logout).performClick();
            assertTrue(setup.isFinishing());
            // Setup does not log out itself. It finishes with RESULT_OK, and the device list is
            // what asks for confirmation.
            assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
            shadowOf(list).receiveResult(setupIntent, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
            assertEquals(text(R.string.rinfra_ask_logout), message(dialog()));
        }
    }
}
