// Stand-in for the vendor SDK's native library (the body of com.valroro.sdk.Rfnet's native methods),
// as a Robolectric shadow: the real library is not part of this tree.
package com.valroro.stub;

import com.valroro.sdk.Rfnet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.security.MessageDigest;

@Implements(Rfnet.class)
public class ShadowRfnet {
    @RealObject Rfnet rf;

    /** Drops every connection and re-reads the stand-in DVR, as after a fresh start of app and device. */
    public static void reset() {
        RfnetSession.closeAll();
        StubDvr.reset();
    }

    private static int on(int h, java.util.function.Consumer<RfnetSession> job) {
        RfnetSession s = RfnetSession.of(h);
        return s == null ? -1 : s.post(() -> job.accept(s));
    }

    private static byte[] copy(byte[] b) {
        return b == null ? new byte[64] : java.util.Arrays.copyOf(b, Math.max(64, b.length));
    }

    @Implementation
    protected int getAppKey(byte[] key, byte[] iv) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] k = md.digest("com.ObviMex/app-key".getBytes());
            byte[] v = md.digest("com.ObviMex/app-iv".getBytes());
            System.arraycopy(k, 0, key, 0, Math.min(key.length, k.length));
            System.arraycopy(v, 0, iv, 0, Math.min(iv.length, 16));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected int ntilp2pGetUidPw(Rfnet.NtilP2pUid u) {
        u.str_uid = u.p2p_suffix + "." + u.p2p_server;
        u.str_pass = StubDvr.sha256Hex(u.str_uid).substring(0, 16);
        return 0;
    }

    @Implementation
    protected int ntilp2pInitialize(Rfnet.NtilP2pInit init, int obj) {
        return init.p2p_uid != null && init.p2p_pw != null ? 0 : -1;
    }

    @Implementation
    protected int createConnectonEx(Rfnet.DvrSite site, String jsonParam) {
        return RfnetSession.open(rf, site, jsonParam);
    }

    @Implementation
    protected int destroyConnection(int h) {
        RfnetSession s = RfnetSession.of(h);
        if (s == null) return -1;
        s.close();
        return 0;
    }

    @Implementation
    protected int requestRegisterEvent(int h) {
        return on(h, s -> { });
    }

    @Implementation
    protected int requestUnregisterEvent(int h) {
        return on(h, s -> { });
    }

    @Implementation
    protected int requestRegisterLive(int h) {
        return on(h, s -> {
            s.live = true;
            s.event(Rfnet.RFNET_EVE_RSP_REGISTERLIVE, null);
        });
    }

    @Implementation
    protected int requestUnregisterLive(int h) {
        return on(h, s -> s.live = false);
    }

    @Implementation
    protected int requestChannelStatus(int h) {
        return on(h, RfnetSession::channelStatus);
    }

    @Implementation
    protected int requestLiveAudioInfo(int h) {
        return on(h, s -> s.event(Rfnet.RFNET_EVE_RSP_LIVE_AUDIOINFO, s.dvr.audio.clone()));
    }

    @Implementation
    protected int requestRelayStatus(int h) {
        return on(h, s -> s.event(Rfnet.RFNET_EVE_RSP_RELAYSTATUS, s.dvr.relay.clone()));
    }

    @Implementation
    protected int requestSetRelayStatus(int h, int relay, int status) {
        return on(h, s -> s.setRelay(relay, status));
    }

    @Implementation
    protected int requestLiveEnableCh(int h, byte[] enable) {
        byte[] e = copy(enable);
        return on(h, s -> System.arraycopy(e, 0, s.liveCh, 0, 64));
    }

    @Implementation
    protected int requestLiveAudioCh(int h, int ch) {
        return on(h, s -> s.liveAudio = ch);
    }

    /** The app passes (channel, command, speed or preset) into (code, ch, type). */
    @Implementation
    protected int requestLivePtzControl(int h, int ch, int cmd, int value) {
        return on(h, s -> s.dvr.ptz(ch, cmd, value));
    }

    @Implementation
    protected int requestLivePtzMaxSpeed(int h, int ch) {
        return on(h, s -> s.ptzSpeed(Rfnet.RFNET_EVE_RSP_LIVE_PTZ_MAX_SPEED, ch, s.dvr.num("ptz.maxspeed")));
    }

    @Implementation
    protected int requestLivePtzGetSpeed(int h, int ch) {
        return on(h, s -> s.ptzSpeed(Rfnet.RFNET_EVE_RSP_LIVE_PTZ_GET_SPEED, ch, s.dvr.ptzSpeed[ch]));
    }

    @Implementation
    protected int requestLivePtzSetSpeed(int h, int ch, int speed) {
        return on(h, s -> s.dvr.ptzSpeed[ch] = Math.max(1, Math.min(speed, s.dvr.num("ptz.maxspeed"))));
    }

    @Implementation
    protected int requestTwoWayAudioStart(int h) {
        return on(h, s -> {
            s.talk = s.status.twowayaudio != 0;
            s.event(s.talk ? Rfnet.RFNET_EVE_RSP_TWOWAYAUDIO_START : Rfnet.RFNET_EVE_RSP_TWOWAYAUDIO_START_FAIL, s.talk ? null : "not support");
        });
    }

    @Implementation
    protected int requestTwoWayAudioStop(int h) {
        return on(h, s -> {
            s.talk = false;
            s.event(Rfnet.RFNET_EVE_RSP_TWOWAYAUDIO_STOP, null);
        });
    }

    @Implementation
    protected int sendTwoWayAudioData(int h, byte[] data) {
        int n = data.length;
        return on(h, s -> {
            if (s.talk) s.dvr.talkBytes += n;
        });
    }

    @Implementation
    protected int requestRegisterPlay(int h, Rfnet.DvrPlay p) {
        int y = p.year, mo = p.month, d = p.day, hr = p.hour, mi = p.min, sec = p.sec;
        return on(h, s -> s.registerPlay(y, mo, d, hr, mi, sec));
    }

    @Implementation
    protected int requestUnregisterPlay(int h) {
        return on(h, s -> s.play = false);
    }

    @Implementation
    protected int requestPlayCtrlSpeed(int h, Rfnet.DvrPbSpeed speed) {
        int v = speed.speed;
        return on(h, s -> s.speed(v));
    }

    @Implementation
    protected int requestPlayCtrlJump(int h, int sec) {
        return on(h, s -> s.jump(sec));
    }

    @Implementation
    protected int requestPlayCtrlChset(int h, byte[] enable) {
        byte[] e = copy(enable);
        return on(h, s -> {
            System.arraycopy(e, 0, s.playCh, 0, 64);
            s.still = true;
        });
    }

    @Implementation
    protected int requestPlayAudioCh(int h, byte[] enable) {
        byte[] e = copy(enable);
        return on(h, s -> System.arraycopy(e, 0, s.playAudio, 0, 64));
    }

    @Implementation
    protected int requestPlayTranspbStatus(int h) {
        return on(h, s -> s.event(Rfnet.RFNET_EVE_RSP_PLAY_TRANSPB_STATUS,
                s.trans ? Rfnet.TRANSPB_STATUS_ACTIVE : s.dvr.num("transpb") != 0 ? Rfnet.TRANSPB_STATUS_ENABLE : Rfnet.TRANSPB_STATUS_DISABLE));
    }

    @Implementation
    protected int requestPlayTranspbCtrlStart(int h, byte[] enable) {
        byte[] e = copy(enable);
        return on(h, s -> {
            System.arraycopy(e, 0, s.playCh, 0, 64);
            s.transStart();
        });
    }

    @Implementation
    protected int requestPlayTranspbCtrlStop(int h) {
        return on(h, RfnetSession::transStop);
    }

    @Implementation
    protected int requestPlayTranspbCtrlPause(int h) {
        return on(h, s -> s.rate = 0);
    }

    @Implementation
    protected int requestPlayTranspbCtrlFwPlay(int h, Rfnet.DvrTransPbSpeed speed) {
        int v = speed.speed;
        return on(h, s -> s.rate = v);
    }

    @Implementation
    protected int requestPlayTranspbCtrlRvPlay(int h, Rfnet.DvrTransPbSpeed speed) {
        int v = speed.speed;
        return on(h, s -> s.rate = -v);
    }

    @Implementation
    protected int requestPlayTranspbCtrlJump(int h, int sec) {
        return on(h, s -> s.jump(sec));
    }

    @Implementation
    protected int requestPlayTranspbChset(int h, byte[] enable) {
        return requestPlayCtrlChset(h, enable);
    }

    @Implementation
    protected int requestSearchYearIndex(int h, int year) {
        return on(h, s -> s.searchYear(year));
    }

    /** The app passes (yearIndex, year, month). */
    @Implementation
    protected int requestSearchMonth(int h, int yearIndex, int year, int month) {
        return on(h, s -> s.searchMonth(yearIndex, year, month));
    }

    /** The app passes (channel, yearIndex, year, month, day). */
    @Implementation
    protected int requestSearchDay(int h, int ch, int yearIndex, int year, int month, int day) {
        return on(h, s -> s.searchDay(ch, yearIndex, year, month, day));
    }

    @Implementation
    protected int requestSetupSetGuard(int h, int mode, String user) {
        return on(h, s -> s.setGuard(mode));
    }

    @Implementation
    protected int requestSetupGetGuard(int h) {
        return on(h, RfnetSession::getGuard);
    }

    @Implementation
    protected int requestSetupSetSmartlock(int h, int action) {
        return on(h, s -> s.dvr.smartlock = action);
    }

    @Implementation
    protected int requestRegisterMonitor(int h) {
        return on(h, RfnetSession::registerMonitor);
    }

    @Implementation
    protected int requestUnregisterMonitor(int h) {
        return on(h, s -> s.monitor = false);
    }

    /** The app passes (type, x, y) into (x, y, type). */
    @Implementation
    protected int requestMonitorMouseEvent(int h, int type, int x, int y) {
        return on(h, s -> {
            synchronized (s.dvr) {
                s.dvr.mouseType = type;
                if (type < 100) {
                    s.dvr.mouseX = x;
                    s.dvr.mouseY = y;
                }
            }
        });
    }

    @Implementation
    protected int requestSetupGetNetioRelayNames(int h) {
        return on(h, s -> s.extRelay(false, true));
    }

    @Implementation
    protected int requestSetupGetNetioRelayStatus(int h) {
        return on(h, s -> s.extRelay(false, false));
    }

    @Implementation
    protected int requestSetupSetNetioRelayCtrl(int h, int index, int on) {
        return on(h, s -> s.extRelayCtrl(false, index, on));
    }

    @Implementation
    protected int requestSetupSetNetioRelayNames(int h, Rfnet.RspNetioRelay r) {
        String[] n = r.relayNames == null ? null : r.relayNames.clone();
        return on(h, s -> s.extRelayNames(false, n));
    }

    @Implementation
    protected int requestSetupGetSerialioRelayNames(int h) {
        return on(h, s -> s.extRelay(true, true));
    }

    @Implementation
    protected int requestSetupGetSerialioRelayStatus(int h) {
        return on(h, s -> s.extRelay(true, false));
    }

    @Implementation
    protected int requestSetupSetSerialioRelayCtrl(int h, int index, int on) {
        return on(h, s -> s.extRelayCtrl(true, index, on));
    }

    @Implementation
    protected int requestSetupSetSerialioRelayNames(int h, Rfnet.RspSerialioRelay r) {
        String[] n = r.relayNames == null ? null : r.relayNames.clone();
        return on(h, s -> s.extRelayNames(true, n));
    }

    @Implementation
    public int wgetHttpSend(Rfnet.HttpSendData data) {
        return WgetHttp.send(data);
    }
}
