// Stand-in for a DVR (a recorder device), read from stubs/dvr.properties: its login, channels, relays, guard,
// NetIO/SerialIO, recordings and the JPEG pictures it streams. The library stand-in (RfnetSession) talks to it.
package com.valroro.stub;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.valroro.sdk.Rfnet;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

public class StubDvr {
    public static final int RELAYS_EXT = 24;
    private static StubDvr sDvr;

    final Properties p = new Properties();
    public final int channels, maxRelay, frameW, frameH;
    public final String[] names;
    public final byte[] ptzCam = new byte[64], audio = new byte[64];
    public final byte[] relay = new byte[4];
    public final int[] ptzSpeed = new int[64], ptzPreset = new int[64], ptzMove = new int[64];
    public int guard, smartlock = -1, netioState, serialioState;
    public final String[] netioNames = new String[RELAYS_EXT], serialioNames = new String[RELAYS_EXT];
    public int mouseType = -1, mouseX, mouseY;
    public long talkBytes;
    final List<long[]> recordings = new ArrayList<>(); // {day start (local as UTC ms), from ms, to ms, channel mask}

    public static synchronized StubDvr get() {
        if (sDvr == null) sDvr = new StubDvr(System.getProperty("stub.dvr", "stubs/dvr.properties"));
        return sDvr;
    }

    static synchronized void reset() {
        sDvr = null;
    }

    StubDvr(String file) {
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in DVR settings " + file, e);
        }
        channels = num("channels");
        maxRelay = num("relays");
        names = new String[channels];
        String[] n = list("names");
        for (int i = 0; i < channels; i++) names[i] = i < n.length ? n[i] : "CH" + (i + 1);
        flags(list("ptz"), ptzCam);
        flags(list("audio"), audio);
        flags(list("relay.state"), relay);
        Arrays.fill(ptzSpeed, 1);
        guard = num("guard");
        String[] f = p.getProperty("frame", "320x180").split("x");
        frameW = Integer.parseInt(f[0].trim());
        frameH = Integer.parseInt(f[1].trim());
        names(list("netio.names"), netioNames);
        names(list("serialio.names"), serialioNames);
        netioState = num("netio.state");
        serialioState = num("serialio.state");
        for (String r : p.getProperty("recordings", "").split(";")) {
            String[] w = r.trim().split("\\s+");
            if (w.length < 3) continue;
            String[] t = w[1].split("-");
            long mask = 0;
            for (String c : w[2].split(",")) mask |= 1L << Integer.parseInt(c.trim());
            recordings.add(new long[] {day(w[0]), minutes(t[0]), minutes(t[1]), mask});
        }
    }

    String str(String key) {
        return p.getProperty(key, "").trim();
    }

    int num(String key) {
        String v = str(key);
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    String[] list(String key) {
        String v = str(key);
        return v.isEmpty() ? new String[0] : v.split("\\s*,\\s*");
    }

    static void flags(String[] v, byte[] to) {
        for (int i = 0; i < v.length && i < to.length; i++) to[i] = (byte) Integer.parseInt(v[i]);
    }

    static void names(String[] v, String[] to) {
        for (int i = 0; i < to.length; i++) to[i] = i < v.length ? v[i] : "Relay " + (i + 1);
    }

    static long minutes(String hhmm) {
        String[] s = hhmm.split(":");
        return (Integer.parseInt(s[0]) * 60L + Integer.parseInt(s[1])) * 60000L;
    }

    /** Midnight of the day named, as DVR-local wall time counted in UTC milliseconds. */
    static long day(String d) {
        Calendar c = utc();
        if (d.startsWith("today")) {
            c.setTimeInMillis(now());
            if (d.length() > 5) c.add(Calendar.DATE, Integer.parseInt(d.substring(5)));
        } else {
            String[] s = d.split("-");
            c.clear();
            c.set(Integer.parseInt(s[0]), Integer.parseInt(s[1]) - 1, Integer.parseInt(s[2]));
        }
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static Calendar utc() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    /** The DVR's clock: local wall time counted as if it were UTC (the way its streams stamp pts). */
    static long now() {
        long t = new Date().getTime();
        return t + TimeZone.getDefault().getOffset(t);
    }

    public String mac() {
        return str("mac").replace(":", "").toUpperCase();
    }

    /** Null when the login is accepted, otherwise the reason the library reports. */
    String login(String url, int port, String id, String pw, boolean sha256) {
        boolean p2p = url != null && url.equalsIgnoreCase(str("p2p.uid") + ".p2p");
        if (!p2p && (url == null || !url.equals(str("address")) || port != num("port")))
            return "Connection refused (" + url + ":" + port + ")";
        String want = sha256 ? sha256Hex(str("password")) : str("password");
        if (!str("id").equals(id) || pw == null || !want.equalsIgnoreCase(pw))
            return "Login failed: wrong ID or password";
        return null;
    }

    static String sha256Hex(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes())) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether channel ch holds a recording at DVR time t (nothing is recorded ahead of the DVR's clock). */
    public synchronized boolean recorded(int ch, long t) {
        if (t > now()) return false;
        for (long[] r : recordings)
            if ((r[3] & (1L << ch)) != 0 && t >= r[0] + r[1] && t < r[0] + r[2]) return true;
        return false;
    }

    /** Whether channel ch has any recording in [from, to). */
    public synchronized boolean recorded(int ch, long from, long to) {
        to = Math.min(to, now() + 1);
        if (to <= from) return false;
        for (long[] r : recordings)
            if ((r[3] & (1L << ch)) != 0 && from < r[0] + r[2] && to > r[0] + r[1]) return true;
        return false;
    }

    synchronized void ptz(int ch, int cmd, int value) {
        if (ch < 0 || ch >= channels || ptzCam[ch] == 0) return;
        if (cmd == Rfnet.PTZ_PRESET_RUN) ptzPreset[ch] = value;
        else ptzMove[ch] = cmd;
    }

    private final byte[][] mPicture = new byte[65][];
    private final long[] mPictureKey = new long[65];

    /** JPEG picture of a channel at DVR time t: the channel's colour with a bar growing with the seconds. */
    synchronized byte[] picture(int ch, long t) {
        long key = t / 1000 + 1;
        if (mPictureKey[ch] == key) return mPicture[ch];
        Bitmap bm = Bitmap.createBitmap(frameW, frameH, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color(ch));
        int bar = (int) ((t / 1000) % 60 + 1) * frameW / 60;
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < bar; x++) bm.setPixel(x, y, Color.WHITE);
        mPictureKey[ch] = key;
        return mPicture[ch] = jpeg(bm);
    }

    /** JPEG of the DVR's own monitor output: dark screen with the mouse cursor as a white block. */
    synchronized byte[] monitorPicture(int monW, int monH) {
        Bitmap bm = Bitmap.createBitmap(frameW, frameH, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.rgb(0, 0, 96));
        int cx = Math.min(frameW - 16, Math.max(0, mouseX * frameW / monW)), cy = Math.min(frameH - 16, Math.max(0, mouseY * frameH / monH));
        for (int y = cy; y < cy + 16; y++)
            for (int x = cx; x < cx + 16; x++) bm.setPixel(x, y, Color.WHITE);
        return jpeg(bm);
    }

    public static int color(int ch) {
        return Color.rgb(64 + ch * 97 % 192, 64 + (ch * 53 + 128) % 192, 64 + (ch * 151 + 64) % 192);
    }

    static byte[] jpeg(Bitmap bm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** 16-bit PCM mono 8 kHz: a tone per channel, ms milliseconds long. */
    static byte[] sound(int ch, int ms) {
        byte[] b = new byte[ms * 16];
        for (int i = 0; i < b.length / 2; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * (400 + 100 * ch) * i / 8000.0));
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        return b;
    }
}
