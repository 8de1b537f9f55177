// Stand-in for one connection of the vendor network library to the stand-in DVR (StubDvr): a worker thread that
// takes the app's requests in order and answers through Rfnet.onRfNetEvent/onRfNetVideo/onRfNetAudio.
package com.valroro.stub;

import com.valroro.sdk.Rfnet;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RfnetSession implements Runnable {
    static final int TICK = 500; // ms between stream pushes
    static final Map<Integer, RfnetSession> SESSIONS = new HashMap<>();
    static int sNextId = 1;

    final int id;
    final Rfnet rf;
    final StubDvr dvr = StubDvr.get();
    final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    final Thread worker;
    volatile boolean closed;
    Rfnet.DvrStatus status;

    boolean live, play, trans, monitor, still, talk;
    final byte[] liveCh = new byte[64], playCh = new byte[64], playAudio = new byte[64];
    int liveAudio = -1, rate;
    long clock, hourStart;
    int monW, monH;

    static synchronized int open(Rfnet rf, Rfnet.DvrSite site, String json) {
        RfnetSession s = new RfnetSession(sNextId++, rf);
        SESSIONS.put(s.id, s);
        final String url = site.dvr_url, id = site.dvr_id, pw = site.dvr_pw;
        final int port = site.dvr_port;
        final boolean sha = site.is_sha256str != 0;
        s.post(() -> s.connect(url, port, id, pw, sha));
        s.worker.start();
        return s.id;
    }

    static synchronized RfnetSession of(int id) {
        return SESSIONS.get(id);
    }

    static void closeAll() {
        RfnetSession[] all;
        synchronized (RfnetSession.class) {
            all = SESSIONS.values().toArray(new RfnetSession[0]);
        }
        for (RfnetSession s : all) s.close();
    }

    RfnetSession(int id, Rfnet rf) {
        this.id = id;
        this.rf = rf;
        worker = new Thread(this, "rfnet-stub-" + id);
        worker.setDaemon(true);
    }

    int post(Runnable r) {
        if (closed) return -1;
        queue.add(r);
        return 0;
    }

    void close() {
        closed = true;
        synchronized (RfnetSession.class) {
            SESSIONS.remove(id);
        }
        worker.interrupt();
        if (Thread.currentThread() != worker) {
            try {
                worker.join(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    void event(int ev, Object obj) {
        if (!closed) rf.onRfNetEvent(id, ev, obj);
    }

    @Override
    public void run() {
        long next = System.nanoTime();
        while (!closed) {
            try {
                Runnable r = queue.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (closed) break;
                if (r != null) {
                    r.run();
                    if (System.nanoTime() < next) continue;
                }
            } catch (InterruptedException e) {
                continue;
            }
            next = System.nanoTime() + TICK * 1000000L;
            if (status != null) tick();
        }
    }

    void connect(String url, int port, String id, String pw, boolean sha) {
        String fail = dvr.login(url, port, id, pw, sha);
        if (fail != null) {
            event(Rfnet.RFNET_EVE_CONNECT_FAIL, fail);
            close();
            return;
        }
        Rfnet.DvrStatus st = (Rfnet.DvrStatus) rf.createDvrStatus();
        st.fw_version = dvr.str("firmware");
        st.mac_addr = dvr.mac();
        st.net_version = dvr.str("net.version");
        st.max_ch = dvr.channels;
        st.web_port = dvr.num("web.port");
        st.enable_https = dvr.num("https");
        st.net_interface = url.endsWith(".p2p") ? Rfnet.RF_NETIF_P2P : Rfnet.RF_NETIF_TCP;
        st.enable_monitor = dvr.str("monitor").isEmpty() ? 0 : 1;
        st.max_relay = dvr.maxRelay;
        st.twowayaudio = dvr.num("twowayaudio");
        st.enable_expansion = dvr.num("expansion");
        st.limit_transpb_channel = dvr.num("transpb.limit");
        st.enable_selfguard = dvr.num("selfguard");
        st.install_location = dvr.str("location");
        st.ch_name_array = dvr.names.clone();
        st.disconnect_array = new byte[64];
        st.signalloss_array = new byte[64];
        st.ipc_array = new byte[64];
        st.ptzcam_array = dvr.ptzCam.clone();
        status = st;
        event(Rfnet.RFNET_EVE_CONNECT_SUCCESS, st);
    }

    // ---- live ----
    void channelStatus() {
        Rfnet.DvrChannelStatus cs = (Rfnet.DvrChannelStatus) rf.createChannelStatus();
        cs.disconnect_array = new byte[64];
        cs.signalloss_array = new byte[64];
        cs.motion_array = new byte[64];
        cs.sensor_array = new byte[64];
        cs.audio_array = dvr.audio.clone();
        cs.ptztour_array = new byte[64];
        cs.guard_array = new byte[64];
        cs.ptzcam_array = dvr.ptzCam.clone();
        event(Rfnet.RFNET_EVE_RSP_CHANNELSTATUS, cs);
    }

    void setRelay(int idx, int on) {
        synchronized (dvr) {
            if (idx >= 0 && idx < dvr.maxRelay) dvr.relay[idx] = (byte) (on != 0 ? 1 : 0);
        }
        event(Rfnet.RFNET_EVE_RSP_RELAYSTATUS, dvr.relay.clone());
    }

    void ptzSpeed(int ev, int ch, int speed) {
        Rfnet.PtzSpeed s = (Rfnet.PtzSpeed) rf.createPtzSpeed();
        s.channel = ch;
        s.speed = speed;
        event(ev, s);
    }

    // ---- playback ----
    void registerPlay(int y, int mo, int d, int h, int mi, int sec) {
        Calendar c = StubDvr.utc();
        c.clear();
        c.set(y, mo - 1, d, h, 0, 0);
        hourStart = c.getTimeInMillis();
        Rfnet.RspPlay rsp = (Rfnet.RspPlay) rf.createRspPlay();
        rsp.enableChArray = new byte[64];
        boolean any = false;
        for (int ch = 0; ch < dvr.channels; ch++)
            if (dvr.recorded(ch, hourStart, hourStart + 3600000L)) {
                rsp.enableChArray[ch] = 1;
                any = true;
            }
        if (!any) {
            event(Rfnet.RFNET_EVE_RSP_REGISTERPLAY_FAIL, "nodata");
            return;
        }
        rsp.exceptions = dvr.num("exceptions");
        clock = hourStart + (mi * 60L + sec) * 1000L;
        play = true;
        trans = false;
        rate = 0;
        still = true;
        event(Rfnet.RFNET_EVE_RSP_REGISTERPLAY, rsp);
    }

    void speed(int s) {
        int r;
        switch (s & 0xffff) {
            case 0: r = 0; break;
            case 1: case 0x1ff: r = 1; break;
            case 2: case 0x100: r = 2; break;
            case 4: case 0x200: r = 4; break;
            default: r = 8; break;
        }
        rate = (s & 0x10000) != 0 ? -r : r;
        still = true;
    }

    void jump(int sec) {
        clock = hourStart + Math.max(0, Math.min(3599, sec)) * 1000L;
        still = true;
    }

    void transStart() {
        trans = dvr.num("transpb") != 0;
        rate = 0;
        still = true;
        event(Rfnet.RFNET_EVE_RSP_PLAY_TRANSPB_STATUS, trans ? Rfnet.TRANSPB_STATUS_ACTIVE : Rfnet.TRANSPB_STATUS_DISABLE);
    }

    void transStop() {
        trans = false;
        rate = 0;
        still = true;
        event(Rfnet.RFNET_EVE_RSP_PLAY_TRANSPB_STATUS, Rfnet.TRANSPB_STATUS_ENABLE);
    }

    // ---- search ----
    void searchYear(int year) {
        Rfnet.RspYearIndex r = (Rfnet.RspYearIndex) rf.createRspYearIndex();
        r.year = year;
        boolean any = false;
        for (int ch = 0; ch < dvr.channels; ch++) any |= dvr.recorded(ch, start(year, 1, 1), start(year + 1, 1, 1));
        r.indexArray = any ? new int[] {0} : new int[0];
        r.indexSize = r.indexArray.length;
        event(Rfnet.RFNET_EVE_RSP_SEARCH_YEARINDEX, r);
    }

    void searchMonth(int yearIndex, int year, int month) {
        Rfnet.RspMonth r = (Rfnet.RspMonth) rf.createRspMonth();
        r.year = year;
        r.year_index = yearIndex;
        r.month = month;
        r.dayArray = new byte[31];
        for (int d = 1; d <= 31; d++) {
            long from = start(year, month, d);
            if (monthOf(from) != month) break;
            for (int ch = 0; ch < dvr.channels; ch++)
                if (dvr.recorded(ch, from, from + 86400000L)) r.dayArray[d - 1] = 1;
        }
        event(Rfnet.RFNET_EVE_RSP_SEARCH_MONTH, r);
    }

    void searchDay(int ch, int yearIndex, int year, int month, int day) {
        Rfnet.RspDay r = (Rfnet.RspDay) rf.createRspDay();
        r.year = year;
        r.year_index = yearIndex;
        r.month = month;
        r.day = day;
        r.channel = ch;
        r.hourArray = new int[24];
        long from = start(year, month, day);
        for (int h = 0; h < 24; h++)
            if (dvr.recorded(ch, from + h * 3600000L, from + (h + 1) * 3600000L)) r.hourArray[h] = 1;
        event(Rfnet.RFNET_EVE_RSP_SEARCH_DAY, r);
    }

    static long start(int y, int m, int d) {
        Calendar c = StubDvr.utc();
        c.clear();
        c.set(y, m - 1, d);
        return c.getTimeInMillis();
    }

    static int monthOf(long t) {
        Calendar c = StubDvr.utc();
        c.setTimeInMillis(t);
        return c.get(Calendar.MONTH) + 1;
    }

    // ---- guard, NetIO / SerialIO ----
    void setGuard(int mode) {
        if (mode < 0 || mode > 2 || mode != 0 && dvr.num("guard.zoneopen") != 0) {
            event(Rfnet.RFNET_EVE_RSP_SETUP_SET_GUARD_FAIL, mode < 0 || mode > 2 ? "mode" : "ckzone");
            return;
        }
        dvr.guard = mode;
        Rfnet.RspSetupSetGuard r = (Rfnet.RspSetupSetGuard) rf.createRspSetupSetGuard();
        r.guardEnable = mode;
        event(Rfnet.RFNET_EVE_RSP_SETUP_SET_GUARD, r);
    }

    void getGuard() {
        Rfnet.RspSetupGetGuard r = (Rfnet.RspSetupGetGuard) rf.createRspSetupGetGuard();
        r.guardEnable = dvr.guard;
        event(Rfnet.RFNET_EVE_RSP_SETUP_GET_GUARD, r);
    }

    void extRelay(boolean serial, boolean names) {
        int bit = serial ? Rfnet.RFNET_EXPANSION_SERIALIO : Rfnet.RFNET_EXPANSION_NETIO;
        if ((dvr.num("expansion") & bit) == 0) {
            if (names) event(serial ? Rfnet.RFNET_EVE_RSP_GET_SERIALIO_RELAY_NAMES_FAIL : Rfnet.RFNET_EVE_RSP_GET_NETIO_RELAY_NAMES_FAIL, "not support");
            return;
        }
        String[] n = (serial ? dvr.serialioNames : dvr.netioNames).clone();
        int state = serial ? dvr.serialioState : dvr.netioState;
        Object r;
        if (serial) {
            Rfnet.RspSerialioRelay s = (Rfnet.RspSerialioRelay) rf.createRspSerialioRelay();
            s.relayNames = n;
            s.relayStatus = state;
            r = s;
        } else {
            Rfnet.RspNetioRelay s = (Rfnet.RspNetioRelay) rf.createRspNetioRelay();
            s.relayNames = n;
            s.relayStatus = state;
            r = s;
        }
        event(serial ? (names ? Rfnet.RFNET_EVE_RSP_GET_SERIALIO_RELAY_NAMES : Rfnet.RFNET_EVE_RSP_GET_SERIALIO_RELAY_STATUS)
                : (names ? Rfnet.RFNET_EVE_RSP_GET_NETIO_RELAY_NAMES : Rfnet.RFNET_EVE_RSP_GET_NETIO_RELAY_STATUS), r);
    }

    void extRelayCtrl(boolean serial, int idx, int on) {
        if ((dvr.num("expansion") & (serial ? Rfnet.RFNET_EXPANSION_SERIALIO : Rfnet.RFNET_EXPANSION_NETIO)) == 0 || idx < 0 || idx >= StubDvr.RELAYS_EXT) {
            event(serial ? Rfnet.RFNET_EVE_RSP_SET_SERIALIO_RELAY_CTRL_FAIL : Rfnet.RFNET_EVE_RSP_SET_NETIO_RELAY_CTRL_FAIL, "relay " + idx);
            return;
        }
        int mask = 1 << idx;
        if (serial) dvr.serialioState = on != 0 ? dvr.serialioState | mask : dvr.serialioState & ~mask;
        else dvr.netioState = on != 0 ? dvr.netioState | mask : dvr.netioState & ~mask;
    }

    void extRelayNames(boolean serial, String[] names) {
        String[] to = serial ? dvr.serialioNames : dvr.netioNames;
        for (int i = 0; i < to.length && names != null && i < names.length; i++) if (names[i] != null) to[i] = names[i];
    }

    // ---- monitor ----
    void registerMonitor() {
        String m = dvr.str("monitor");
        if (m.isEmpty()) {
            event(Rfnet.RFNET_EVE_RSP_REGISTERMONITOR_FAIL, "not support");
            return;
        }
        Rfnet.RspRegisterMonitor r = (Rfnet.RspRegisterMonitor) rf.createRspRegisterMonitor();
        r.monitorWidth = monW = Integer.parseInt(m.split("x")[0]);
        r.monitorHeight = monH = Integer.parseInt(m.split("x")[1]);
        monitor = true;
        event(Rfnet.RFNET_EVE_RSP_REGISTERMONITOR, r);
    }

    // ---- streams ----
    void tick() {
        if (live) {
            long t = StubDvr.now();
            for (int ch = 0; ch < dvr.channels; ch++) if (liveCh[ch] != 0) video(ch, Rfnet.DvrStream.RF_STREAM_TYPE_LIVE, t);
            if (liveAudio >= 0 && liveAudio < dvr.channels && dvr.audio[liveAudio] != 0) audio(liveAudio, t);
        }
        if (play && (rate != 0 || still)) {
            clock += (long) rate * TICK;
            long end = hourStart + 3600000L;
            if (clock >= end || clock < hourStart) {
                clock = clock >= end ? end - 1 : hourStart;
                rate = 0;
                event(Rfnet.RFNET_EVE_PLAY_END, null);
                return;
            }
            still = false;
            for (int ch = 0; ch < dvr.channels; ch++)
                if (playCh[ch] != 0 && dvr.recorded(ch, clock)) {
                    video(ch, trans ? Rfnet.DvrStream.RF_STREAM_TYPE_TRANSPB : Rfnet.DvrStream.RF_STREAM_TYPE_PB, clock);
                    if (rate == 1 && !trans && playAudio[ch] != 0 && dvr.audio[ch] != 0) audio(ch, clock);
                }
        }
        if (monitor) {
            Rfnet.DvrStream s = stream(0, Rfnet.DvrStream.RF_STREAM_TYPE_MONITOR, StubDvr.now());
            s.codec = Rfnet.DvrStream.RF_CODEC_JPG;
            s.data = dvr.monitorPicture(monW, monH);
            if (!closed) rf.onRfNetVideo(id, s);
        }
    }

    Rfnet.DvrStream stream(int ch, int type, long pts) {
        Rfnet.DvrStream s = (Rfnet.DvrStream) rf.createDvrStream();
        s.channel = ch;
        s.stream_type = type;
        s.pts = pts;
        return s;
    }

    void video(int ch, int type, long pts) {
        Rfnet.DvrStream s = stream(ch, type, pts);
        s.codec = Rfnet.DvrStream.RF_CODEC_JPG;
        s.frame_rate = 1000 / TICK;
        s.data = dvr.picture(ch, pts);
        if (!closed) rf.onRfNetVideo(id, s);
    }

    void audio(int ch, long pts) {
        Rfnet.DvrStream s = stream(ch, 0, pts);
        s.codec = Rfnet.DvrStream.RF_CODEC_NONE;
        s.data = StubDvr.sound(ch, TICK);
        if (!closed) rf.onRfNetAudio(id, s);
    }
}
