/*
 * Robolectric tests of the local settings screen, driven from the site list as a user would. They
 * check that display switches change what a live-view channel draws, and that the app PIN lock is
 * turned on, asked for at start, changed and turned off. They also check that leaving the PIN
 * screen unfinished sends the user home. Each test resets process-wide state first; restart does
 * the same mid-test to imitate a fresh launch that keeps the stored preferences.
 */
package com.ObviMex;

import static com.ObviMex.LocalSitesTest.back;
import static com.ObviMex.LocalSitesTest.open;
import static com.ObviMex.LocalSitesTest.startList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.widget.ListView;

import com.ObviMex.setting.PasswdActivity;
import com.ObviMex.setting.SettingsActivity;
import com.ObviMex.site.SiteListActivity;
import com.valroro.sdk.DvrManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocalSettingsTest {
    @Before
    public void setUp() {
        AppState.fresh();
    }

    /** Taps the preference with this key in the settings list. */
    static void tap(SettingsActivity settings, String key) {
        // Runs pending main-looper work so the preference list's adapter is filled before it is
        // searched.
        ShadowLooper.idleMainLooper();
        ListView lv = settings.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) lv.getAdapter().getItem(i)).getKey())) {
                lv.performItemClick(null, i, i);
                return;
            }
        }
        // A key missing from the list fails the test, with the key as the message.
        throw new AssertionError(key);
    }

    static ActivityController<SettingsActivity> openSettings(ActivityController<SiteListActivity> list) {
        list.get().findViewById(R.id.goto_setup).performClick();
        return open(list, SettingsActivity.class);
    }

    /** What a live-view channel draws: its canvas's record of text and bitmaps. */
    static String drawn() {
        // A 64x48 bitmap with a source size of 640x480, plus a 7x7 record icon. The text "640x480"
        // and the 7x7 bitmap in the canvas record show which display options are on.
        DVRView view = new DVRView(AppState.app());
        view.setChannelName("CAM 1");
        DvrManager.DvrImage image = new DvrManager.DvrImage();
        image.imageData = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        image.srcWidth = 640;
        image.srcHeight = 480;
        view.setDvrImage(image);
        view.setRecImage(Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 960, 540);
        Canvas canvas = new Canvas(Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
        StringBuilder b = new StringBuilder(drawn.getDescription());
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) b.append("\ntext ").append(drawn.getDrawnTextEvent(i).text);
        return b.toString();
    }

    @Test
    public void displaySwitchesChangeWhatTheViewerDraws() {
        ActivityController<SiteListActivity> list = startList();
        RappManager rm = RappManager.getInstance();
        String before = drawn();
        assertTrue(before.contains("text CAM 1"));
        assertTrue(before.contains("Bitmap (7 x 7)"));
        assertFalse(before.contains("640x480"));
        ActivityController<SettingsActivity> settings = openSettings(list);
        // mPrefCamTitle is checked before and after returning to the list, which is where the
        // toggled values take effect: title, icon and time off, bps on.
        for (String key : new String[] {"cam_title", "status_icon", "display_time", "display_bps"}) tap(settings.get(), key);
        assertTrue(rm.mPrefCamTitle);
        settings.get().finish();
        back(settings, list, true);
        assertFalse(rm.mPrefCamTitle);
        assertFalse(rm.mPrefDisIcon);
        assertFalse(rm.mPrefDisTime);
        assertTrue(rm.mPrefDisBps);
        String after = drawn();
        assertFalse(after.contains("text CAM 1"));
        assertFalse(after.contains("Bitmap (7 x 7)"));
        assertTrue(after.contains("text 640x480"));
    }

    /** Types a PIN on the keypad of the password screen. */
    static void pin(PasswdActivity p, String digits) {
        int[] keys = {R.id.passwdnum_0, R.id.passwdnum_1, R.id.passwdnum_2, R.id.passwdnum_3, R.id.passwdnum_4,
                R.id.passwdnum_5, R.id.passwdnum_6, R.id.passwdnum_7, R.id.passwdnum_8, R.id.passwdnum_9};
        // Each digit indexes the keys array, so '5' taps passwdnum_5; only the characters 0 to 9
        // are valid.
        for (char c : digits.toCharArray()) p.findViewById(keys[c - '0']).performClick();
    }

    static String label(PasswdActivity p) {
        return LocalSitesTest.text(p, R.id.passwd_label);
    }

    /** Opens settings from the list, taps `key` and sets the PIN `digits` on the screen it opens (a mistyped
     *  confirmation is refused first), then leaves settings. */
    static void setPin(ActivityController<SiteListActivity> list, String key, String digits) {
        ActivityController<SettingsActivity> settings = openSettings(list);
        tap(settings.get(), key);
        ActivityController<PasswdActivity> set = open(settings, PasswdActivity.class);
        // The PIN screen opened from settings is in set mode, marked by the isSet extra.
        assertTrue(set.getIntent().getBooleanExtra("isSet", false));
        pin(set.get(), digits);
        // After the first entry the label asks for confirmation. A wrong confirmation, 0000, shows
        // the mismatch label and keeps the screen open.
        assertEquals(set.get().getString(R.string.confirm_passwd), label(set.get()));
        pin(set.get(), "0000");
        assertEquals(set.get().getString(R.string.passwd_nomatch), label(set.get()));
        assertFalse(set.get().isFinishing());
        // After the mismatch the screen wants both entries again, so the PIN is typed twice in a
        // row.
        pin(set.get(), digits + digits);
        back(set, settings, true);
        assertTrue(((android.preference.CheckBoxPreference) settings.get().findPreference("passwd_enalbe")).isChecked());
        // The stored passwd_change value equals the typed digits, for example 1234.
        assertEquals(digits, AppState.prefs().getString("passwd_change", null));
        settings.get().finish();
        back(settings, list, true);
    }

    /** Starts the app afresh; with the lock on, checks a wrong PIN is refused and `good` lets the user in. */
    static ActivityController<SiteListActivity> restart(String good, String wrong) {
        // Resets process state but not preferences, so the saved lock and PIN carry over into the
        // new start.
        AppState.fresh();
        ActivityController<SiteListActivity> list = startList();
        // A null good PIN means the lock is off, so the list must open no PIN screen.
        if (good == null) {
            assertNull(shadowOf(list.get()).getNextStartedActivity());
            return list;
        }
        ActivityController<PasswdActivity> login = open(list, PasswdActivity.class);
        pin(login.get(), wrong);
        assertEquals(login.get().getString(R.string.passwd_nomatch), label(login.get()));
        assertFalse(login.get().isFinishing());
        pin(login.get(), good);
        back(login, list, false);
        assertNull(shadowOf(list.get()).getNextStartedActivity());
        return list;
    }

    @Test
    public void appLockIsTurnedOnAskedAtStartChangedAndTurnedOff() {
        // Turns the lock on with 1234, restarts to check that 4321 is refused and 1234 accepted,
        // and changes the PIN to 5678. It then restarts again, where the old 1234 is refused.
        setPin(startList(), "passwd_enalbe", "1234");
        assertTrue(AppState.prefs().getBoolean("passwd_enalbe", false));
        setPin(restart("1234", "4321"), "passwd_change", "5678");
        ActivityController<SiteListActivity> list = restart("5678", "1234");
        ActivityController<SettingsActivity> settings = openSettings(list);
        // Tapping the enabled lock turns it off directly, with no PIN screen opened.
        tap(settings.get(), "passwd_enalbe");
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
        assertFalse(AppState.prefs().getBoolean("passwd_enalbe", true));
        settings.get().finish();
        back(settings, list, true);
        // With the lock off, a fresh start goes straight to the list.
        restart(null, null);
    }

    @Test
    public void leavingThePinScreenWithoutThePinGoesHome() {
        // commit writes synchronously, so the lock is on before the list starts.
        AppState.prefs().edit().putBoolean("passwd_enalbe", true).putString("passwd_change", "2468").commit();
        ActivityController<PasswdActivity> login = open(startList(), PasswdActivity.class);
        pin(login.get(), "1357");
        // Pausing with a wrong PIN typed (1357 against 2468) launches the home screen, and
        // RappManager.mPasswdCount is left at 0.
        login.pause();
        android.content.Intent home = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(android.content.Intent.CATEGORY_HOME));
        assertEquals(0, RappManager.mPasswdCount);
    }
}
