/*
 * Robolectric tests that walk the local site list the way a user would. The app is launched from
 * IntroActivity, and each screen the list starts is opened from the Intent it queued. The tests
 * add sites by hand, by a camera scan and by a QR picture from the album. They also edit, delete
 * and connect to sites, and leave the app with the back key. The helpers open and back move
 * controllers through the lifecycle in Android's order and pass activity results across. Sites are
 * read from and written to the DvrSiteList singleton. Calling AppState.fresh() and starting the
 * list again checks what survives a restart.
 */
package com.ObviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.site.DvrSite;
import com.ObviMex.site.DvrSiteList;
import com.ObviMex.site.SiteAddActivity;
import com.ObviMex.site.SiteListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalSitesTest {
    @Before
    public void setUp() {
        // Runs before every test; some tests call it again partway through and then start the list
        // anew, to check what was stored.
        AppState.fresh();
    }

    /** Starts the app from its launcher, in local mode, and returns the site list it opens. */
    static ActivityController<SiteListActivity> startList() {
        // IntroActivity must have queued SiteListActivity as its next start, or open fails its
        // class check.
        return open(Robolectric.buildActivity(IntroActivity.class).setup(), SiteListActivity.class);
    }

    /** Opens the screen `from` started last, in Android's order: from pauses, the new one starts, from stops. */
    static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> cls) {
        // getNextStartedActivity takes the Intent off Robolectric's queue, so a second call for
        // the same start returns null.
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        from.pause();
        // The new screen is built from the very Intent that was started, so its extras (such as
        // which site to edit) reach it, and back can match the result to it later.
        ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
        from.stop();
        return c;
    }

    /** Closes a finished `top`, hands its result to `under` (if it was started for one) and brings `under` back. */
    static void back(ActivityController<?> top, ActivityController<?> under, boolean forResult) {
        // Fails when the top screen did not call finish(), for example when a form refused its
        // input.
        assertTrue(top.get().isFinishing());
        top.pause();
        // The result is delivered between restart and resume, as Android does; receiveResult finds
        // the request by the Intent the top screen was started with.
        under.restart();
        if (forResult) {
            shadowOf(under.get()).receiveResult(top.getIntent(), shadowOf(top.get()).getResultCode(),
                    shadowOf(top.get()).getResultIntent());
        }
        under.resume();
        // The top screen is stopped and destroyed only after the one under it is showing again.
        top.stop().destroy();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The rows the list shows on screen (its laid-out row views) as "name|address". */
    static String rows(SiteListActivity list) {
        ShadowLooper.idleMainLooper();
        ListView lv = list.findViewById(R.id.listview);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lv.getChildCount(); i++) {
            android.view.View v = lv.getChildAt(i);
            b.append(i > 0 ? "," : "").append(((TextView) v.findViewById(R.id.item_name)).getText())
                    .append('|').append(((TextView) v.findViewById(R.id.item_secondary)).getText());
        }
        return b.toString();
    }

    static void seed(String name, String ip, int port) {
        // The RappManager singleton is obtained before any site is added.
        RappManager.getInstance();
        DvrSite site = new DvrSite();
        site.m_strName = name;
        site.m_strIP = ip;
        site.m_iPort = port;
        site.m_strID = "admin";
        site.m_strPW = "1234";
        // AddDVR is given the Application as its context, because no screen exists yet when
        // seeding.
        DvrSiteList.getInstance(AppState.app()).AddDVR(site, AppState.app());
    }

    @Test
    public void addSiteByHandRefusesEmptyFieldsAndIsKeptAcrossRestart() throws Exception {
        ActivityController<SiteListActivity> list = startList();
        // Chooser item 0 is the by-hand form; items 1 and 2 are the scan and the album picture
        // (see chooseAdd).
        list.get().findViewById(R.id.add).performClick();
        assertEquals(AppState.app().getString(R.string.add_site), shadowOf(dialog()).getTitle());
        shadowOf(dialog()).clickOnItem(0);
        ActivityController<SiteAddActivity> add = open(list, SiteAddActivity.class);
        SiteAddActivity form = add.get();

        // Each row pairs a field with the warning expected when only that field is blank.
        int[][] fields = {
                {R.id.DVR_Add_EditView_Name, R.string.no_site_name},
                {R.id.DVR_Add_EditView_IP, R.string.no_ip_host},
                {R.id.DVR_Add_EditView_Port, R.string.no_port},
                {R.id.DVR_Add_EditView_ID, R.string.no_user_name},
                {R.id.DVR_Add_EditView_Password, R.string.no_password}};
        String[] good = {"Shop", "127.0.0.1", "9100", "admin", "1234"};
        // Five passes, each blanking exactly one field; with empty == 2 only the port is blank, so
        // the warning must read no_port and the form must stay open.
        for (int empty = 0; empty < fields.length; empty++) {
            for (int i = 0; i < fields.length; i++) type(form, fields[i][0], i == empty ? "" : good[i]);
            form.findViewById(R.id.DVR_Add_BtnDVRAdd).performClick();
            assertEquals(form.getString(R.string.warning), shadowOf(dialog()).getTitle());
            assertEquals(form.getString(fields[empty][1]), shadowOf(dialog()).getMessage());
            assertFalse(form.isFinishing());
        }
        // None of the five refused saves stored a site.
        assertEquals(0, DvrSiteList.getInstance(form).GetSize());

        for (int i = 0; i < fields.length; i++) type(form, fields[i][0], good[i]);
        form.findViewById(R.id.DVR_Add_BtnDVRAdd).performClick();
        // forResult is true because the list started the form for a result, and the list refreshes
        // from it.
        back(add, list, true);
        // A row shows the name, then the address as "ip:port".
        assertEquals("Shop|127.0.0.1:9100", rows(list.get()));

        // The saved file must not hold the site name in plain text.
        byte[] stored = Files.readAllBytes(new File(AppState.app().getFilesDir(), "cipherDvrinfo.json").toPath());
        assertFalse(new String(stored, "UTF-8").contains("Shop"));

        // After the reset the row, user name and password are read back from the stored file.
        AppState.fresh();
        list = startList();
        assertEquals("Shop|127.0.0.1:9100", rows(list.get()));
        DvrSite site = DvrSiteList.getInstance(AppState.app()).GetDVR(0);
        assertEquals("admin", site.m_strID);
        assertEquals("1234", site.m_strPW);

        // The in-memory list is padded with the same object up to 250 entries, without saving, so
        // only the limit is tested.
        while (DvrSiteList.getInstance(AppState.app()).GetSize() < 250)
            DvrSiteList.getInstance(AppState.app()).m_vecDVR.add(site);
        // At 250 sites the add button shows a fail dialog with max_site_list instead of the
        // chooser.
        list.get().findViewById(R.id.add).performClick();
        assertEquals(AppState.app().getString(R.string.max_site_list), shadowOf(dialog()).getMessage());
        assertEquals(AppState.app().getString(R.string.fail), shadowOf(dialog()).getTitle());
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // AlertDialog button clicks reach their listener through a posted message, so the looper
        // is idled before the outcome is checked.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void editSiteThenDeleteOneAfterConfirming() {
        seed("Shop", "127.0.0.1", 9100);
        seed("Home", "dvr.example.com", 9200);
        ActivityController<SiteListActivity> list = startList();
        ListView lv = list.get().findViewById(R.id.listview);
        // A null view is enough here; this selects row 1, "Home".
        lv.performItemClick(null, 1, 1);
        list.get().findViewById(R.id.modify).performClick();
        ActivityController<SiteAddActivity> edit = open(list, SiteAddActivity.class);
        SiteAddActivity form = edit.get();
        assertEquals("Home", text(form, R.id.DVR_Add_EditView_Name));
        assertEquals("dvr.example.com", text(form, R.id.DVR_Add_EditView_IP));
        assertEquals("9200", text(form, R.id.DVR_Add_EditView_Port));
        // The form shows this text rather than the stored "1234", and saving without touching it
        // leaves "1234" stored, as checked below.
        assertEquals("*s'*", text(form, R.id.DVR_Add_EditView_Password));
        type(form, R.id.DVR_Add_EditView_Name, "Garage");
        type(form, R.id.DVR_Add_EditView_Port, "9300");
        form.findViewById(R.id.DVR_Add_BtnDVRAdd).performClick();
        back(edit, list, true);
        assertEquals("Shop|127.0.0.1:9100,Garage|dvr.example.com:9300", rows(list.get()));
        DvrSite edited = DvrSiteList.getInstance(AppState.app()).GetDVR(1);
        assertEquals("1234", edited.m_strPW);
        assertEquals(9300, edited.m_iPort);

        // Row 0, "Shop", is selected next so that it can be deleted.
        lv.performItemClick(null, 0, 0);
        list.get().findViewById(R.id.delete).performClick();
        assertEquals(AppState.app().getString(R.string.delete_message), shadowOf(dialog()).getMessage());
        // Cancelling keeps both sites and dismisses the confirmation.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, DvrSiteList.getInstance(AppState.app()).GetSize());
        assertFalse(dialog().isShowing());
        list.get().findViewById(R.id.delete).performClick();
        // Confirming deletes only the selected row, and the reset below shows the deletion was
        // saved.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Garage|dvr.example.com:9300", rows(list.get()));
        AppState.fresh();
        assertEquals("Garage|dvr.example.com:9300", rows(startList().get()));
    }

    /** An RFV01 code for `plain`, made by inverting QrcodeManager's character shift. */
    static String rfv01(String plain) {
        // The 16-character key is used position by position, cycling every 16 characters.
        String key = "4893296715876423";
        StringBuilder b = new StringBuilder("RFV01");
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            // Only the 94 printable characters '!'..'~' are shifted, so tabs and spaces pass
            // unchanged. Each character is moved down by (key digit − '5'). With a digit '7' the
            // shift is 2: 'A' becomes '?', and '!' wraps via floorMod to '}'.
            if (c >= '!' && c <= '~') c = (char) ('!' + Math.floorMod(c - '!' - (key.charAt(i % 16) - '5'), 94));
            b.append(c);
        }
        return b.toString();
    }

    /** Add, chooser item `item`, the permission granted; returns the Intent the list then starts. */
    static Intent chooseAdd(ActivityController<SiteListActivity> list, int item, String permission) {
        list.get().findViewById(R.id.add).performClick();
        // The chooser item decides the permission: 1 asks for the camera and 2 for reading
        // storage.
        shadowOf(dialog()).clickOnItem(item);
        // The dialog's item click is handled through the looper before the permission request
        // appears.
        ShadowLooper.idleMainLooper();
        Intent ask = shadowOf(list.get()).getNextStartedActivity();
        // Robolectric shows a runtime permission request as a started activity with this action;
        // the test answers it as granted.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        String[] asked = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Arrays.asList(permission), Arrays.asList(asked));
        shadowOf(list.get()).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {PackageManager.PERMISSION_GRANTED}));
        // Only after the grant does the list start the Intent that the chosen item needs.
        return shadowOf(list.get()).getNextStartedActivity();
    }

    /** Scans `code` with the camera; returns the form it opens (via the host picker when `hosts` are offered). */
    static ActivityController<SiteAddActivity> scan(ActivityController<SiteListActivity> list, String code, String... hosts) {
        Intent scan = chooseAdd(list, 1, android.Manifest.permission.CAMERA);
        // The scan is started as the barcode library's SCAN action aimed at its CaptureActivity.
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        assertEquals(com.google.zxing.client.android.CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner hands back the decoded text in the SCAN_RESULT extra.
        shadowOf(list.get()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        return pickHost(list, hosts);
    }

    /** When `hosts` has several entries, checks the host picker offers them and picks the first. */
    static ActivityController<SiteAddActivity> pickHost(ActivityController<SiteListActivity> list, String... hosts) {
        // With one host or none, no picker is shown and the form opens straight away.
        if (hosts.length > 1) {
            assertEquals(AppState.app().getString(R.string.ip_host), shadowOf(dialog()).getTitle());
            assertEquals(Arrays.asList(hosts), Arrays.asList(shadowOf(dialog()).getItems()));
            shadowOf(dialog()).clickOnItem(0);
        }
        return open(list, SiteAddActivity.class);
    }

    /** Checks the form a QR code filled in, saves it and returns to the list. */
    static void confirmQrForm(ActivityController<SiteAddActivity> add, ActivityController<SiteListActivity> list,
                              String host, String port) {
        SiteAddActivity form = add.get();
        // The chosen host fills both the name and the address field.
        assertEquals(host, text(form, R.id.DVR_Add_EditView_Name));
        assertEquals(host, text(form, R.id.DVR_Add_EditView_IP));
        assertEquals(port, text(form, R.id.DVR_Add_EditView_Port));
        assertEquals("admin", text(form, R.id.DVR_Add_EditView_ID));
        // A QR code fills the default password "00000", and a toast shows it in brackets.
        assertEquals("00000", text(form, R.id.DVR_Add_EditView_Password));
        assertEquals(form.getString(R.string.default_password) + " [ 00000 ]",
                ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.DVR_Add_BtnDVRAdd).performClick();
        back(add, list, true);
    }

    @Test
    public void addSitesFromScannedQrCodes() {
        ActivityController<SiteListActivity> list = startList();
        // Fields are separated by tabs; HOST, IP1 and IP2 become three picker choices in that
        // order.
        String rfv = rfv01("HOST=dvr.example.com\tIP1=127.0.0.1\tIP2=192.168.0.10\tPORT=9000\tID=admin");
        confirmQrForm(scan(list, rfv, "dvr.example.com", "127.0.0.1", "192.168.0.10"), list, "dvr.example.com", "9000");
        // A KTTQR code carries JSON after its prefix; the picker lists the domain before publicip.
        String ktt = "KTTQR{\"publicip\":\"127.0.0.1\",\"domain\":\"cam.example.net\",\"port\":9100,\"user\":\"admin\"}";
        confirmQrForm(scan(list, ktt, "cam.example.net", "127.0.0.1"), list, "cam.example.net", "9100");
        // A P2P code gives a single host and no port, so there is no picker and the port field
        // stays empty.
        confirmQrForm(scan(list, rfv01("P2P=ab12cd34.p2p\tID=admin")), list, "ab12cd34.p2p", "");
        // With an empty port the row shows the host alone, without ":port".
        assertEquals("dvr.example.com|dvr.example.com:9000,cam.example.net|cam.example.net:9100,ab12cd34.p2p|ab12cd34.p2p",
                rows(list.get()));
        DvrSite site = DvrSiteList.getInstance(AppState.app()).GetDVR(0);
        // The default password from the form is what gets stored.
        assertEquals("00000", site.m_strPW);

        Intent scan = chooseAdd(list, 1, android.Manifest.permission.CAMERA);
        // Text that matches no known code opens an unknown_qr_code dialog and starts nothing.
        shadowOf(list.get()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "HELLO WORLD"));
        assertEquals(AppState.app().getString(R.string.unknown_qr_code), shadowOf(dialog()).getMessage());
        assertNull(shadowOf(list.get()).getNextStartedActivity());
    }

    @Test
    public void scannedTextShorterThanACodeNameIsAnUnknownQrCode() {
        ActivityController<SiteListActivity> list = startList();
        Intent scan = chooseAdd(list, 1, android.Manifest.permission.CAMERA);
        // "RFV" is three characters, shorter than the five of "RFV01".
        shadowOf(list.get()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "RFV"));
        assertEquals(AppState.app().getString(R.string.unknown_qr_code), shadowOf(dialog()).getMessage());
    }

    /** Picks a picture (a PNG) in the album that holds `code` as a QR code. */
    static void pickPicture(ActivityController<SiteListActivity> list, String code) throws Exception {
        Intent pick = chooseAdd(list, 2, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Album pick is an ACTION_PICK for the image directory type.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("vnd.android.cursor.dir/image", pick.getType());
        // The QR code is drawn as black modules on a white 360×360 bitmap, then stored as PNG
        // bytes.
        Bitmap picture = Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(code, com.google.zxing.BarcodeFormat.QR_CODE, 360, 360);
        for (int y = 0; y < 360; y++)
            for (int x = 0; x < 360; x++) if (m.get(x, y)) picture.setPixel(x, y, Color.BLACK);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The supplier makes a new stream for each open, so the content can be read more than
        // once.
        shadowOf(list.get().getContentResolver()).registerInputStreamSupplier(uri,
                () -> new java.io.ByteArrayInputStream(png.toByteArray()));
        // The picked picture comes back as the data Uri of the result.
        shadowOf(list.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Robolectric's MediaStore.Images.Media.getBitmap returns a blank 100x100 picture; this one decodes the
     *  picked content as the framework does. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws java.io.IOException {
            // The stream is closed once decoding ends; decodeStream gives null for content it
            // cannot decode.
            try (java.io.InputStream in = cr.openInputStream(url)) {
                return android.graphics.BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    @Config(shadows = DecodingMedia.class)
    public void addSiteFromQrPictureInAlbum() throws Exception {
        ActivityController<SiteListActivity> list = startList();
        // IP1 comes before HOST in this code, yet the picker lists the host first.
        pickPicture(list, rfv01("IP1=127.0.0.1\tHOST=dvr.example.com\tPORT=9000\tID=admin"));
        confirmQrForm(pickHost(list, "dvr.example.com", "127.0.0.1"), list, "dvr.example.com", "9000");
        assertEquals("dvr.example.com|dvr.example.com:9000", rows(list.get()));
    }

    @Test
    public void connectOpensTheViewerForTheSelectedSite() {
        seed("Shop", "127.0.0.1", 9100);
        seed("Home", "127.0.0.1", 9200);
        ActivityController<SiteListActivity> list = startList();
        list.get().findViewById(R.id.connect).performClick();
        // With no row selected, connect starts nothing.
        assertNull(shadowOf(list.get()).getNextStartedActivity());
        ((ListView) list.get().findViewById(R.id.listview)).performItemClick(null, 1, 1);
        list.get().findViewById(R.id.connect).performClick();
        assertEquals(DvrViewActivity.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
        // The site handed to the viewer is the list's own object at position 1, not a copy.
        assertSame(DvrSiteList.getInstance(AppState.app()).GetDVR(1), RappManager.getInstance().mDvrConnectSite);
        assertNull(RappManager.getInstance().mConnectPlayTime);
    }

    /** Turns System.exit into an exception, so the app's exit can be seen without ending the test JVM. */
    static class ExitCaught extends SecurityException {
        /**
         * The status that System.exit was called with.
         */
        final int status;
        ExitCaught(int status) { this.status = status; }
    }

    @Test
    @SuppressWarnings("removal")
    public void backTwiceWithinTwoSecondsLeavesTheApp() {
        SiteListActivity list = startList().get();
        String quit = list.getString(R.string.quit_message);
        list.onBackPressed();
        // The first back only shows the quit toast.
        assertEquals(quit, ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
        // After two seconds have passed the earlier press no longer counts, so this press shows
        // the toast again and the screen still does not finish.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        ShadowToast.reset();
        list.onBackPressed();
        assertEquals(quit, ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());

        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, including restoring the previous manager below; only
        // checkExit is refused, by throwing ExitCaught.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) { throw new ExitCaught(status); }
        });
        try {
            // A second press right after the last one must reach System.exit(0); returning
            // normally fails the test.
            list.onBackPressed();
            org.junit.Assert.fail("no exit");
        } catch (ExitCaught e) {
            assertEquals(0, e.status);
        } finally {
            System.setSecurityManager(before);
        }
        // The screen had called finish() before the exit.
        assertTrue(list.isFinishing());
    }
}
