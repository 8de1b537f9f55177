/*
 * Robolectric tests of sign-up and OTP login under the PACKAGE_KPSKT setting, against a local
 * server whose codes are read from its log. The helper passOtp follows a screen into RInfraOtp,
 * requests a code, types the one returned by server.otp(), and returns RESULT_OK to the calling
 * screen through receiveResult, which lets sign-up or login go on. The tests cover the ID and
 * password rules, the duplicate-ID check, a refused phone number and a wrong code.
 */
package com.ObviMex;

import static com.ObviMex.RInfraServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.ObviMex.rinfra.RInfraCommon;
import com.ObviMex.rinfra.RInfraLogin;
import com.ObviMex.rinfra.RInfraOtp;
import com.ObviMex.rinfra.RInfraSignup;
import com.ObviMex.rinfra.RInfraSiteList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RInfraSignupTest {
    @Before
    public void setUp() {
        AppState.fresh();
    }

    /** Follows `from` into RInfraOtp, asks for the code (sent to the server's log), types it and returns the result. */
    static void passOtp(Activity from, RInfraServer server, String phone) throws Exception {
        Intent otpIntent = nextIntent(from, RInfraOtp.class);
        RInfraOtp otp = Robolectric.buildActivity(RInfraOtp.class, otpIntent).setup().get();
        // A null phone leaves the phone field untouched. Sign-up passes null because the phone was
        // already typed on the sign-up screen.
        if (phone != null)
            type(otp, R.id.edit_phone_number, phone);
        otp.findViewById(R.id.btn_request).performClick();
        // The test waits for btn_ok to be enabled before reading the log, so that the code has
        // been written when server.otp() picks the last one.
        until(() -> otp.findViewById(R.id.btn_ok).isEnabled());
        type(otp, R.id.edit_auth_num, server.otp());
        otp.findViewById(R.id.btn_ok).performClick();
        assertTrue(otp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(otp).getResultCode());
        // RInfraOtp finishes by itself, but the calling screen only sees RESULT_OK once
        // receiveResult hands it over.
        shadowOf(from).receiveResult(otpIntent, Activity.RESULT_OK, null);
    }

    @Test
    public void signupChecksIdAndPasswordRulesAndThePhoneByOtp() throws Exception {
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_KPSKT)) {
            RInfraLogin login = RInfraLoginTest.openLogin();
            login.findViewById(R.id.signup).performClick();
            RInfraSignup signup = next(login, RInfraSignup.class);

            type(signup, R.id.user_id, "ab");
            // The ID "ab" fails the ID rule, and the dialog shows the warning and the rule text
            // joined by a newline.
            assertEquals(text(R.string.rinfra_id_warning) + "\n" + text(R.string.rinfra_idcomment),
                    message(clickForDialog(signup.findViewById(R.id.duplication_check))));
            type(signup, R.id.user_id, "subs1");
            // The duplicate check fails for subs1 and succeeds for newuser1.
            assertEquals(text(R.string.rinfra_id_duplication_fail), message(clickForDialog(signup.findViewById(R.id.duplication_check))));
            type(signup, R.id.user_id, "newuser1");
            assertEquals(text(R.string.rinfra_id_duplication_success), message(clickForDialog(signup.findViewById(R.id.duplication_check))));

            type(signup, R.id.user_name, "New User");
            type(signup, R.id.user_email, "new@example.com");
            type(signup, R.id.user_phone, "01099990000");
            type(signup, R.id.password, "newpass12");
            type(signup, R.id.passwd_confirm, "newpass12");
            // The password "newpass12" is refused with the warning and the rule text, while
            // "Newpass#12" is accepted.
            assertEquals(text(R.string.rinfra_pw_warning) + "\n" + text(R.string.rinfra_passwordcomment),
                    message(clickForDialog(signup.findViewById(R.id.btn_signup))));
            type(signup, R.id.password, "Newpass#12");
            type(signup, R.id.passwd_confirm, "Newpass#12");
            signup.findViewById(R.id.btn_signup).performClick();
            // Sign-up goes through OTP before the success dialog appears.
            passOtp(signup, server, null);
            AlertDialog done = dialog();
            assertEquals(text(R.string.rinfra_signup_success), message(done));
            press(done, AlertDialog.BUTTON_POSITIVE);
            assertTrue(signup.isFinishing());

            type(login, R.id.user_id, "newuser1");
            type(login, R.id.password, "Newpass#12");
            login.findViewById(R.id.login).performClick();
            // Logging in as the new user asks for OTP again, this time with the phone number given
            // at sign-up.
            passOtp(login, server, "01099990000");
            next(login, RInfraSiteList.class);
        }
    }

    @Test
    public void otpLoginAsksOnceForTheCodeSentToTheUsersPhone() throws Exception {
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_KPSKT)) {
            RInfraLogin login = RInfraLoginTest.openLogin();
            type(login, R.id.user_id, "subs1");
            type(login, R.id.password, "Subs#1234");
            login.findViewById(R.id.login).performClick();
            Intent otpIntent = nextIntent(login, RInfraOtp.class);
            RInfraOtp otp = Robolectric.buildActivity(RInfraOtp.class, otpIntent).setup().get();
            type(otp, R.id.edit_phone_number, "01012345678");
            otp.findViewById(R.id.btn_request).performClick();
            TextView error = otp.findViewById(R.id.tv_errormessage);
            until(() -> error.getText().length() > 0);
            // The phone 01012345678 is refused with rinfra_otp_checkphone in the error text, not
            // in a dialog. The request with 01000000002 then succeeds.
            assertEquals(text(R.string.rinfra_otp_checkphone), error.getText().toString());
            type(otp, R.id.edit_phone_number, "01000000002");
            otp.findViewById(R.id.btn_request).performClick();
            until(() -> otp.findViewById(R.id.btn_ok).isEnabled());
            String code = server.otp();
            // The typed code is chosen to differ from the real one: 000001 if the real code is
            // 000000, otherwise 000000.
            type(otp, R.id.edit_auth_num, code.equals("000000") ? "000001" : "000000");
            otp.findViewById(R.id.btn_ok).performClick();
            assertEquals(text(R.string.rinfra_otp_authfail), error.getText().toString());
            // A wrong code keeps the OTP screen open with rinfra_otp_authfail. Finishing it
            // directly hands no result back to the login screen.
            assertFalse(otp.isFinishing());
            otp.finish();

            login.findViewById(R.id.login).performClick(); // the code is asked again, until it is given once
            passOtp(login, server, "01000000002");
            next(login, RInfraSiteList.class);
            assertEquals("subs1", RInfraCommon.getInstance().getLoginID());

            AppState.fresh();
            login = RInfraLoginTest.openLogin();
            // From a fresh app state, RInfraLoginTest.login is called with no passOtp step, after
            // this user passed OTP once above.
            RInfraLoginTest.login(login, "subs1", "Subs#1234");
        }
    }
}
