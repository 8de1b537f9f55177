/*
 * Robolectric tests of password recovery and identity sign-in on the rinfra screens, each run
 * against an RInfraServer that try-with-resources closes when the test ends. One path resets a
 * password with a one-time code sent to a phone number. The other asks the user to confirm the
 * identity recorded for the ID, passes through the Firebase UI sign-in activity, and accepts a new
 * password once the signed-in account matches. The static helpers signIn, identity and newPassword
 * each expect the screen passed in to be at their step.
 */
package com.ObviMex;

import static com.ObviMex.RInfraServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ObviMex.rinfra.RInfraFindPw;
import com.ObviMex.rinfra.RInfraFirebaseAuth;
import com.ObviMex.rinfra.RInfraFirebaseFindPw;
import com.ObviMex.rinfra.RInfraLogin;
import com.ObviMex.rinfra.RInfraSignup;
import com.ObviMex.rinfra.RInfraSiteList;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.SignInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RInfraFindPwTest {
    @Before
    public void setUp() {
        AppState.fresh();
    }

    @Test
    public void forgottenPasswordResetByOtpThenLoginWithIt() throws Exception {
        // Under this package setting the find-password button leads to RInfraFindPw, the
        // one-time-code screen.
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_KPSKT)) {
            RInfraLogin login = RInfraLoginTest.openLogin();
            login.findViewById(R.id.findpw).performClick();
            RInfraFindPw find = next(login, RInfraFindPw.class);
            TextView error = find.findViewById(R.id.tv_errormessage);
            type(find, R.id.user_id, "subs1");
            type(find, R.id.edit_phone_number, "01099999999");
            find.findViewById(R.id.btn_request).performClick();
            // A phone number that does not match subs1's record gets the check-phone error.
            // until() waits because the answer arrives after the click returns.
            until(() -> error.getText().length() > 0);
            assertEquals(text(R.string.rinfra_otp_checkphone), error.getText().toString());

            type(find, R.id.edit_phone_number, "01000000002");
            find.findViewById(R.id.btn_request).performClick();
            // btn_ok becoming enabled marks that a code was issued; server.otp() then returns that
            // code.
            until(() -> find.findViewById(R.id.btn_ok).isEnabled());
            String code = server.otp();
            // Picks a code certain to differ from the real one: "000001" if the real one is
            // "000000", otherwise "000000".
            type(find, R.id.edit_auth_num, code.equals("000000") ? "000001" : "000000");
            find.findViewById(R.id.btn_ok).performClick();
            assertEquals(text(R.string.rinfra_otp_authfail), error.getText().toString());
            // After a failed code the password group stays hidden; the correct code below reveals
            // it.
            assertEquals(View.GONE, find.findViewById(R.id.ll_password).getVisibility());
            type(find, R.id.edit_auth_num, code);
            find.findViewById(R.id.btn_ok).performClick();
            assertEquals(View.VISIBLE, find.findViewById(R.id.ll_password).getVisibility());
            type(find, R.id.password, "Subs#4321");
            type(find, R.id.passwd_confirm, "Subs#4321");
            AlertDialog done = clickForDialog(find.findViewById(R.id.btn_new_pw));
            assertEquals(text(R.string.rinfra_user_set_success), message(done));
            press(done, AlertDialog.BUTTON_POSITIVE);
            assertTrue(find.isFinishing());

            type(login, R.id.user_id, "subs1");
            type(login, R.id.password, "Subs#4321");
            login.findViewById(R.id.login).performClick();
            // Logging in with the new password still asks for a code sent to the same phone.
            // passOtp enters it, after which the site list follows.
            RInfraSignupTest.passOtp(login, server, "01000000002");
            next(login, RInfraSiteList.class);
        }
    }

    /** Follows `from` into the Firebase sign-in stand-in, enters the account and hands the result back. */
    static void signIn(Activity from, String account) {
        // Waits until `from` has started an activity, since that start may come after the click
        // returns.
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(AuthUI.ACTION_SIGN_IN, intent.getAction());
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, new Intent(intent)).setup().get();
        // The sign-in form is the first child of the content view. Its child 0 is the account
        // field and child 1 the submit control.
        ViewGroup form = (ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(account);
        form.getChildAt(1).performClick();
        assertTrue(signIn.isFinishing());
        // Robolectric does not deliver the result by itself, so it goes to `from` with the intent
        // that was started.
        shadowOf(from).receiveResult(intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    }

    /** Asks to verify the ID's identity (shown as `shown`), signs in as `account`; returns the question asked. */
    static AlertDialog identity(RInfraFirebaseFindPw find, String id, String shown, String account) {
        type(find, R.id.user_id, id);
        AlertDialog question = clickForDialog(find.findViewById(R.id.btn_request));
        // The question is the identity recorded for the ID, a blank line, then the rinfra_auth_ask
        // text.
        assertEquals(shown + "\n\n" + text(R.string.rinfra_auth_ask), message(question));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        signIn(find, account);
        // Returned so a caller can wait for the dialog that follows it, as the mismatched sign-in
        // does.
        return question;
    }

    static void newPassword(RInfraFirebaseFindPw find, String pw) {
        // This screen's password group id is ll_passowrd. It is awaited because it becomes visible
        // once the sign-in result has been checked.
        until(() -> find.findViewById(R.id.ll_passowrd).getVisibility() == View.VISIBLE);
        type(find, R.id.password, pw);
        type(find, R.id.passwd_confirm, pw);
        AlertDialog done = clickForDialog(find.findViewById(R.id.btn_new_pw));
        assertEquals(text(R.string.rinfra_user_set_success), message(done));
        // Confirming the success dialog closes the find-password screen.
        press(done, AlertDialog.BUTTON_POSITIVE);
        assertTrue(find.isFinishing());
    }

    @Test
    public void signupWithAFirebaseIdentityThenPasswordsResetThroughIt() throws Exception {
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            RInfraLogin login = RInfraLoginTest.openLogin();
            login.findViewById(R.id.signup).performClick();
            // Under this package setting signup offers identity verification, and find-password
            // below opens RInfraFirebaseFindPw.
            RInfraSignup signup = next(login, RInfraSignup.class);
            signup.findViewById(R.id.btn_auth).performClick();
            Intent authIntent = nextIntent(signup, RInfraFirebaseAuth.class);
            RInfraFirebaseAuth auth = Robolectric.buildActivity(RInfraFirebaseAuth.class, authIntent).setup().get();
            auth.findViewById(R.id.btn_google).performClick();
            signIn(auth, "fire@example.com");
            assertTrue(auth.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
            // The OK result goes to signup, which fills user_email with the signed-in account and
            // shows the provider name after the success text.
            shadowOf(signup).receiveResult(authIntent, Activity.RESULT_OK, shadowOf(auth).getResultIntent());
            assertEquals("fire@example.com", ((EditText) signup.findViewById(R.id.user_email)).getText().toString());
            assertEquals(text(R.string.rinfra_auth_success) + " : google",
                    ((TextView) signup.findViewById(R.id.auth_comment)).getText().toString());

            type(signup, R.id.user_id, "fireuser1");
            // The duplication check must pass before signup can use the ID.
            assertEquals(text(R.string.rinfra_id_duplication_success), message(clickForDialog(signup.findViewById(R.id.duplication_check))));
            type(signup, R.id.user_name, "Fire User");
            type(signup, R.id.user_phone, "01077770000");
            type(signup, R.id.password, "Fire#1234");
            type(signup, R.id.passwd_confirm, "Fire#1234");
            AlertDialog done = clickForDialog(signup.findViewById(R.id.btn_signup));
            assertEquals(text(R.string.rinfra_signup_success), message(done));
            press(done, AlertDialog.BUTTON_POSITIVE);

            login.findViewById(R.id.findpw).performClick();
            RInfraFirebaseFindPw find = next(login, RInfraFirebaseFindPw.class);
            AlertDialog q = identity(find, "fireuser1", "fire@example.com", "other@example.com"); // another account
            // A sign-in as an account other than the one recorded for fireuser1 is refused. The
            // answer is the rinfra_known text followed by " : authfail".
            assertEquals(text(R.string.rinfra_known) + " : authfail", message(dialogAfter(q)));
            identity(find, "fireuser1", "fire@example.com", "fire@example.com");
            newPassword(find, "Fire#5678");
            // After this reset the new password leads straight to the site list, with no code
            // step.
            RInfraLoginTest.login(login, "fireuser1", "Fire#5678");

            AppState.fresh(); // subs1 signed up with a phone identity: its reset signs in with that number
            login = RInfraLoginTest.openLogin();
            login.findViewById(R.id.findpw).performClick();
            find = next(login, RInfraFirebaseFindPw.class);
            // For subs1 the recorded identity is its phone number, so the question shows that
            // number and the sign-in uses it.
            identity(find, "subs1", "01000000002", "01000000002");
            newPassword(find, "Subs#8765");
            RInfraLoginTest.login(login, "subs1", "Subs#8765");
        }
    }

    @Test
    public void identitySignInWorksWhenTheDeviceListWasRestoredBeforeTheStart() throws Exception {
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            // after the process was killed Android restores the device list first; it sends the app to its start
            RInfraSiteList restored = Robolectric.buildActivity(RInfraSiteList.class).setup().get();
            // The restored list starts IntroActivity, and that activity leads on to the login
            // screen.
            Activity intro = Robolectric.buildActivity(IntroActivity.class, nextIntent(restored, IntroActivity.class)).setup().get();
            RInfraLogin login = next(intro, RInfraLogin.class);
            login.findViewById(R.id.signup).performClick();
            RInfraSignup signup = next(login, RInfraSignup.class);
            signup.findViewById(R.id.btn_auth).performClick();
            Intent authIntent = nextIntent(signup, RInfraFirebaseAuth.class);
            RInfraFirebaseAuth auth = Robolectric.buildActivity(RInfraFirebaseAuth.class, authIntent).setup().get();
            auth.findViewById(R.id.btn_phone).performClick();
            signIn(auth, "01066660000");
            shadowOf(signup).receiveResult(authIntent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
            // Phone sign-in fills user_phone with the signed-in number, where the Google sign-in
            // filled user_email.
            assertEquals("01066660000", ((EditText) signup.findViewById(R.id.user_phone)).getText().toString());
        }
    }
}
