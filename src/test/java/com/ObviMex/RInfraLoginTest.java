/*
 * Robolectric tests of the rinfra login screen against an RInfraServer. They cover a wrong then
 * right password, auto-login on the next start from a remembered password, and logout. They also
 * cover lockout after repeated wrong passwords and the warnings shown when the server is gone or a
 * remembered password no longer works. openLogin and login are static helpers that other rinfra
 * test classes use to reach the login screen and the site list. AppState.fresh() between steps
 * plays the part of a new start of the app.
 */
package com.ObviMex;

import static com.ObviMex.RInfraServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ObviMex.rinfra.RInfraCommon;
import com.ObviMex.rinfra.RInfraLogin;
import com.ObviMex.rinfra.RInfraSetup;
import com.ObviMex.rinfra.RInfraSiteList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RInfraLoginTest {
    @Before
    public void setUp() {
        AppState.fresh();
    }

    /**
     * From IntroActivity the next started activity must be RInfraLogin.
     */
    static RInfraLogin openLogin() {
        return next(Robolectric.buildActivity(IntroActivity.class).setup().get(), RInfraLogin.class);
    }

    /**
     * Fills both fields, logs in and requires RInfraSiteList to follow.
     */
    static RInfraSiteList login(RInfraLogin login, String id, String pw) {
        type(login, R.id.user_id, id);
        type(login, R.id.password, pw);
        login.findViewById(R.id.login).performClick();
        return next(login, RInfraSiteList.class);
    }

    @Test
    public void loginRememberedAutoLoginOnNextStartThenLogout() throws Exception {
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            RInfraLogin login = openLogin();
            type(login, R.id.user_id, "subs1");
            type(login, R.id.password, "Subs#9999");
            ((CheckBox) login.findViewById(R.id.remember_id)).setChecked(true);
            assertEquals(text(R.string.rinfra_incorrect), message(clickForDialog(login.findViewById(R.id.login))));

            RInfraSiteList list = login(login, "subs1", "Subs#1234");
            ListView devices = list.findViewById(R.id.listview);
            assertEquals(2, devices.getAdapter().getCount()); // the search row and the stand-in DVR

            AppState.fresh(); // the next start of the app logs in by itself
            Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
            list = next(intro, RInfraSiteList.class);
            assertEquals("subs1", RInfraCommon.getInstance().getLoginID());

            list.findViewById(R.id.goto_setup).performClick();
            Intent setup = nextIntent(list, RInfraSetup.class);
            shadowOf(list).receiveResult(setup, Activity.RESULT_OK, new Intent().putExtra("logout", true));
            // A setup result carrying logout=true makes the list ask before logging out.
            AlertDialog ask = dialog();
            assertEquals(text(R.string.rinfra_ask_logout), message(ask));
            press(ask, AlertDialog.BUTTON_POSITIVE);
            login = next(list, RInfraLogin.class);
            assertTrue(list.isFinishing());
            // After logout the password field starts empty.
            assertEquals("", ((android.widget.EditText) login.findViewById(R.id.password)).getText().toString());

            AppState.fresh(); // no password is kept: the next start shows the login screen
            login = openLogin();
            // The ID is still remembered and prefilled, even though the password is not.
            assertEquals("subs1", ((android.widget.EditText) login.findViewById(R.id.user_id)).getText().toString());
        }
    }

    @Test
    public void loginAnswersAfterFiveWrongPasswordsWhenTheServerIsDownAndForAStaleRememberedOne() throws Exception {
        RInfraLogin login;
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            login = openLogin();
            type(login, R.id.user_id, "subs2");
            // Passwords 1 to 4 get rinfra_incorrect; the fifth wrong one gets
            // rinfra_overincorrect.
            for (int i = 1; i <= 5; i++) {
                type(login, R.id.password, "Wrong#" + i);
                assertEquals(text(i < 5 ? R.string.rinfra_incorrect : R.string.rinfra_overincorrect),
                        message(clickForDialog(login.findViewById(R.id.login))));
            }
            type(login, R.id.password, "Subs#5678");
            // Once past five failures, even the right password gets the over-limit answer.
            assertEquals(text(R.string.rinfra_overincorrect), message(clickForDialog(login.findViewById(R.id.login))));
        }
        AlertDialog warning = clickForDialog(login.findViewById(R.id.login)); // the server is gone
        assertEquals(text(R.string.rinfra_server_warning), message(warning));
        AppState.fresh();
        RInfraCommon.getInstance(AppState.app()).setLoginRemember(true, "subs1", "Subs#1234");
        // An auto-login attempt with no server gives rinfra_login_server_warning, a different text
        // from the one the login button gave.
        Robolectric.buildActivity(IntroActivity.class).setup();
        warning = dialogAfter(warning);
        assertEquals(text(R.string.rinfra_login_server_warning), message(warning));

        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            AppState.fresh(); // a password changed elsewhere: the remembered one is dropped, the login screen follows
            RInfraCommon.getInstance(AppState.app()).setLoginRemember(true, "subs1", "Subs#0000");
            Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
            warning = dialogAfter(warning);
            assertEquals(text(R.string.rinfra_incorrect), message(warning));
            press(warning, AlertDialog.BUTTON_POSITIVE);
            next(intro, RInfraLogin.class);
            // The remembered password is cleared to an empty string, not dropped along with the
            // ID.
            assertEquals("", RInfraCommon.getInstance().getLoginRemember().userPW);
        }
    }
}
