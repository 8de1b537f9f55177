package com.ObviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: runs stubs/rinfra_server.py on a free port of 127.0.0.1 and drives the app's screens. */
public class RInfraServer implements AutoCloseable {
    public final int port;
    private final File log;
    private final Process process;

    public RInfraServer() throws IOException {
        // Port 0 makes the OS pick a free port. The socket is closed right away so the script can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        log = File.createTempFile("rinfra", ".log");
        // The script's output is discarded rather than piped, so an unread pipe can never fill and
        // stall it. otp() reads the --log file instead.
        process = new ProcessBuilder("python3", "stubs/rinfra_server.py", "--port", "" + port, "--log", log.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The constructor polls for up to 10 s. Each attempt waits up to 500 ms to connect, with
        // 50 ms pauses between attempts.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return;
            } catch (IOException e) {
                // The wait ends early if the script has already exited, instead of waiting out the
                // full 10 s.
                if (System.currentTimeMillis() > end || !process.isAlive()) {
                    // If the constructor throws, try-with-resources never gets the object, so the
                    // process and log are cleaned up here.
                    close();
                    throw new IOException("rinfra_server.py did not start", e);
                }
                sleep(50);
            }
        }
    }

    /** The app's settings that point it at this server, as a user would set them. */
    public RInfraServer point(int appPackage) {
        // commit() writes synchronously, so the settings are in place before the next screen reads
        // them.
        AppState.prefs().edit().putInt("app_package", appPackage).putString("server_host", "127.0.0.1")
                .putInt("server_port", port).putInt("server_ssl", 0).commit();
        return this;
    }

    /** The last OTP code the server "sent by SMS" (it goes to its log). */
    public String otp() throws IOException {
        // The whole log is read on every call. The loop keeps the last match, so after a resend
        // the newest code is returned.
        Matcher m = Pattern.compile("OTP code (\\d+)").matcher(new String(Files.readAllBytes(log.toPath())));
        String code = null;
        while (m.find())
            code = m.group(1);
        assertNotNull("no OTP in the server log", code);
        return code;
    }

    @Override
    public void close() {
        process.destroy();
        try {
            // The wait is bounded to 5 s, and an interrupt is ignored, so the log is deleted
            // either way.
            process.waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        log.delete();
    }

    // ---- driving the app ----------------------------------------------------------------------------------

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of silently cutting the wait short.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (its clock too) until the condition holds, at most 15 s. */
    public static void until(BooleanSupplier condition) {
        // The 15 s limit is wall-clock time. Each pass moves the looper's clock 100 ms ahead and
        // also sleeps 10 ms of real time so background threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            sleep(10);
        }
    }

    /** Waits for the Activity that `from` starts next, checks its class and builds it. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, nextIntent(from, cls)).setup().get();
    }

    public static Intent nextIntent(Activity from, Class<?> cls) {
        Intent intent;
        do { // permission requests are started as activities too: they are not screens of the app
            until(() -> shadowOf(from).peekNextStartedActivity() != null);
            intent = shadowOf(from).getNextStartedActivity();
        } while ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        // Only the target class name is checked; extras and action are not.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for a new dialog (not `old`) and returns it. */
    public static AlertDialog dialogAfter(Dialog old) {
        // ProgressDialog extends AlertDialog, so it must be excluded explicitly. The dialog must
        // also differ from old and be showing.
        until(() -> ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static AlertDialog dialog() {
        return dialogAfter(null);
    }

    /** Clicks a view, then waits for the dialog it leads to. */
    public static AlertDialog clickForDialog(View v) {
        // The dialog that is already latest is remembered, so a dialog that was already open is
        // not returned as the new one.
        Dialog old = ShadowDialog.getLatestDialog();
        // performClick returns true only if a click listener ran, so a view without one fails
        // here.
        assertTrue(v.performClick());
        return dialogAfter(old);
    }

    public static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    public static AlertDialog press(AlertDialog d, int which) {
        Dialog old = d;
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
        // Returns null when pressing the button brought up no newer dialog.
        return ShadowDialog.getLatestDialog() == old ? null : (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an item of a dialog's list and returns the dialog shown next. */
    public static AlertDialog item(AlertDialog d, String text) {
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(text)) {
                shadowOf(d).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        // Also reached when the dialog has no list: getItems then returns an empty array.
        throw new AssertionError("no item " + text);
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static String text(int res) {
        return AppState.app().getString(res);
    }
}
