/*
 * Exposes a single shared Rfnet object that fronts a native recorder client. Callers get it
 * through getInstance, register one static RfnetListener with setListener, open a connection from
 * a DvrSite with createConnecton, and pass an int connection id as the first argument of each
 * native request. Incoming video, audio and event data are forwarded to the listener by
 * onRfNetVideo, onRfNetAudio and onRfNetEvent, which return 0 when no listener is set. The nested
 * classes are plain data holders for status, stream, search and control payloads; the non-static
 * ones need an enclosing Rfnet, which is why instance factories such as createDvrStatus build
 * them.
 */
package com.valroro.sdk;

import java.util.Arrays;

public class Rfnet {
	/**
	 * Size of every pre-sized per-channel array in DvrStatus (enable_ch, event_array,
	 * ptztour_array, rec_array, ptz_max_speed, guard_array, covert_array), so channel indexes 0 to
	 * 63 fit them.
	 */
	public static final int RF_MAX_CH = 64;
	
    /**
     * Connection-stage codes run 1 to 7, below the response codes that start at 21 and the 501/502
     * pair, so the ranges never collide.
     */
    public static final int RFNET_EVE_CONNECTING = 1;
    public static final int RFNET_EVE_AUTH_USER = 2;
    public static final int RFNET_EVE_SUB_CONNECTING = 3;
    public static final int RFNET_EVE_CONNECT_SUCCESS = 4;
    public static final int RFNET_EVE_CONNECT_FAIL = 5;
    public static final int RFNET_EVE_DISCONNECTED = 6;
    public static final int RFNET_EVE_STARTUP_PROTOCOL = 7;

    /**
     * These two codes sit in the 500s, apart from every request-response code below.
     */
    public static final int RFNET_EVE_PLAY_END = 501;
    public static final int RFNET_EVE_LOCAL_EVENT = 502;

    /**
     * Response codes come in pairs where the failure code is the success code plus one, e.g.
     * REGISTERLIVE 21 and REGISTERLIVE_FAIL 22; this holds from 21 through 104.
     */
    public static final int RFNET_EVE_RSP_REGISTERLIVE = 21;
    public static final int RFNET_EVE_RSP_REGISTERLIVE_FAIL = 22;
    public static final int RFNET_EVE_RSP_UNREGISTERLIVE = 23;
    public static final int RFNET_EVE_RSP_UNREGISTERLIVE_FAIL = 24;
    public static final int RFNET_EVE_RSP_DVRSTATUS = 25;
    public static final int RFNET_EVE_RSP_DVRSTATUS_FAIL = 26;
    public static final int RFNET_EVE_RSP_REGISTEREVENT = 27;
    public static final int RFNET_EVE_RSP_REGISTEREVENT_FAIL = 28;
    public static final int RFNET_EVE_RSP_UNREGISTEREVENT = 29;
    public static final int RFNET_EVE_RSP_UNREGISTEREVENT_FAIL = 30;
    public static final int RFNET_EVE_RSP_CHANNELSTATUS = 31;
    public static final int RFNET_EVE_RSP_CHANNELSTATUS_FAIL = 32;
    public static final int RFNET_EVE_RSP_RELAYSTATUS = 33;
    public static final int RFNET_EVE_RSP_RELAYSTATUS_FAIL = 34;
    public static final int RFNET_EVE_RSP_SET_RELAYSTATUS = 35;
    public static final int RFNET_EVE_RSP_SET_RELAYSTATUS_FAIL = 36;
    public static final int RFNET_EVE_RSP_REBOOT = 37;
    public static final int RFNET_EVE_RSP_REBOOT_FAIL = 38;
    public static final int RFNET_EVE_RSP_HDD_INFO = 39;
    public static final int RFNET_EVE_RSP_HDD_INFO_FAIL = 40;
    public static final int RFNET_EVE_RSP_USERINFO = 41;
    public static final int RFNET_EVE_RSP_USERINFO_FAIL = 42;
    public static final int RFNET_EVE_RSP_TWOWAYAUDIO_START = 43;
    public static final int RFNET_EVE_RSP_TWOWAYAUDIO_START_FAIL = 44;
    public static final int RFNET_EVE_RSP_TWOWAYAUDIO_STOP = 45;
    public static final int RFNET_EVE_RSP_TWOWAYAUDIO_STOP_FAIL = 46;
    public static final int RFNET_EVE_RSP_LIVE_ENABLE_CH = 47;
    public static final int RFNET_EVE_RSP_LIVE_ENABLE_CH_FAIL = 48;
    public static final int RFNET_EVE_RSP_LIVE_AUDIOINFO = 49;
    public static final int RFNET_EVE_RSP_LIVE_AUDIOINFO_FAIL = 50;
    public static final int RFNET_EVE_RSP_LIVE_AUDIO_CH = 51;
    public static final int RFNET_EVE_RSP_LIVE_AUDIO_CH_FAIL = 52;
    public static final int RFNET_EVE_RSP_LIVE_PTZCONTROL = 53;
    public static final int RFNET_EVE_RSP_LIVE_PTZCONTROL_FAIL = 54;
    public static final int RFNET_EVE_RSP_LIVE_PTZ_MAX_SPEED = 55;
    public static final int RFNET_EVE_RSP_LIVE_PTZ_MAX_SPEED_FAIL = 56;
    public static final int RFNET_EVE_RSP_LIVE_PTZ_GET_SPEED = 57;
    public static final int RFNET_EVE_RSP_LIVE_PTZ_GET_SPEED_FAIL = 58;
    public static final int RFNET_EVE_RSP_LIVE_PTZ_SET_SPEED = 59;
    public static final int RFNET_EVE_RSP_LIVE_PTZ_SET_SPEED_FAIL = 60;
    public static final int RFNET_EVE_RSP_DVRTIME = 61;
    public static final int RFNET_EVE_RSP_DVRTIME_FAIL = 62;
    public static final int RFNET_EVE_RSP_DOWNLOAD_BACKUPPLAYER = 63;
    public static final int RFNET_EVE_RSP_DOWNLOAD_BACKUPPLAYER_FAIL = 64;
    public static final int RFNET_EVE_RSP_REGISTERPLAY = 65;
    public static final int RFNET_EVE_RSP_REGISTERPLAY_FAIL = 66;
    public static final int RFNET_EVE_RSP_UNREGISTERPLAY = 67;
    public static final int RFNET_EVE_RSP_UNREGISTERPLAY_FAIL = 68;
    public static final int RFNET_EVE_RSP_REGISTERDOWNLOAD = 69;
    public static final int RFNET_EVE_RSP_REGISTERDOWNLOAD_FAIL = 70;
    public static final int RFNET_EVE_RSP_UNREGISTERDOWNLOAD = 71;
    public static final int RFNET_EVE_RSP_UNREGISTERDOWNLOAD_FAIL = 72;
    public static final int RFNET_EVE_RSP_PLAY_CTRL = 73;
    public static final int RFNET_EVE_RSP_PLAY_CTRL_FAIL = 74;
    public static final int RFNET_EVE_RSP_PLAY_TRANSPB_STATUS = 75;
    public static final int RFNET_EVE_RSP_PLAY_TRANSPB_STATUS_FAIL = 76;
    public static final int RFNET_EVE_RSP_PLAY_TRANSPB_CTRL = 77;
    public static final int RFNET_EVE_RSP_PLAY_TRANSPB_CTRL_FAIL = 78;
    public static final int RFNET_EVE_RSP_PLAY_AUDIO_CH = 79;
    public static final int RFNET_EVE_RSP_PLAY_AUDIO_CH_FAIL = 80;
    public static final int RFNET_EVE_RSP_SEARCH_YEARINDEX = 81;
    public static final int RFNET_EVE_RSP_SEARCH_YEARINDEX_FAIL = 82;
    public static final int RFNET_EVE_RSP_SEARCH_YEAR = 83;
    public static final int RFNET_EVE_RSP_SEARCH_YEAR_FAIL = 84;
    public static final int RFNET_EVE_RSP_SEARCH_MONTH = 85;
    public static final int RFNET_EVE_RSP_SEARCH_MONTH_FAIL = 86;
    public static final int RFNET_EVE_RSP_SEARCH_DAY = 87;
    public static final int RFNET_EVE_RSP_SEARCH_DAY_FAIL = 88;
    public static final int RFNET_EVE_RSP_SEARCH_HOUR = 89;
    public static final int RFNET_EVE_RSP_SEARCH_HOUR_FAIL = 90;
    public static final int RFNET_EVE_RSP_SEARCH_GET_CH_RMI = 91;
    public static final int RFNET_EVE_RSP_SEARCH_GET_CH_RMI_FAIL = 92;
    public static final int RFNET_EVE_RSP_SEARCH_GET_CH_RAI = 93;
    public static final int RFNET_EVE_RSP_SEARCH_GET_CH_RAI_FAIL = 94;
    public static final int RFNET_EVE_RSP_SEARCH_VIDEO_SIZE = 95;
    public static final int RFNET_EVE_RSP_SEARCH_VIDEO_SIZE_FAIL = 96;
    public static final int RFNET_EVE_RSP_SEARCH_AUDIO_SIZE = 97;
    public static final int RFNET_EVE_RSP_SEARCH_AUDIO_SIZE_FAIL = 98;
    public static final int RFNET_EVE_RSP_SEARCH_CHECK_PLAYTIME = 99;
    public static final int RFNET_EVE_RSP_SEARCH_CHECK_PLAYTIME_FAIL = 100;
    public static final int RFNET_EVE_RSP_IPCINFO = 101;
    public static final int RFNET_EVE_RSP_IPCINFO_FAIL = 102;
    public static final int RFNET_EVE_RSP_TCPCMD = 103;
    public static final int RFNET_EVE_RSP_TCPCMD_FAIL = 104;
    /**
     * RAWDATA (105) has no _FAIL partner, and the numbering skips from here to 114, so 106 to 113
     * are not defined in this class.
     */
    public static final int RFNET_EVE_RSP_RAWDATA = 105;
    public static final int RFNET_EVE_RSP_SETUP_SET_GUARD = 114;
    public static final int RFNET_EVE_RSP_SETUP_SET_GUARD_FAIL = 115;
    public static final int RFNET_EVE_RSP_SETUP_GET_GUARD = 116;
    public static final int RFNET_EVE_RSP_SETUP_GET_GUARD_FAIL = 117;
    /**
     * The plus-one pairing still holds, but the sequence jumps from 117 to 122, from 127 to 140
     * and from 147 to 154.
     */
    public static final int RFNET_EVE_RSP_REGISTERMONITOR = 122;
    public static final int RFNET_EVE_RSP_REGISTERMONITOR_FAIL = 123;
    public static final int RFNET_EVE_RSP_UNREGISTERMONITOR = 124;
    public static final int RFNET_EVE_RSP_UNREGISTERMONITOR_FAIL = 125;
    public static final int RFNET_EVE_RSP_MONITOR_MOUSE_EVENT = 126;
    public static final int RFNET_EVE_RSP_MONITOR_MOUSE_EVENT_FAIL = 127;
    public static final int RFNET_EVE_RSP_GET_NETIO_RELAY_NAMES = 140;
    public static final int RFNET_EVE_RSP_GET_NETIO_RELAY_NAMES_FAIL = 141;
    public static final int RFNET_EVE_RSP_SET_NETIO_RELAY_NAMES = 142;
    public static final int RFNET_EVE_RSP_SET_NETIO_RELAY_NAMES_FAIL = 143;
    public static final int RFNET_EVE_RSP_GET_NETIO_RELAY_STATUS = 144;
    public static final int RFNET_EVE_RSP_GET_NETIO_RELAY_STATUS_FAIL = 145;
    public static final int RFNET_EVE_RSP_SET_NETIO_RELAY_CTRL = 146;
    public static final int RFNET_EVE_RSP_SET_NETIO_RELAY_CTRL_FAIL = 147;
    public static final int RFNET_EVE_RSP_GET_SERIALIO_RELAY_NAMES = 154;
    public static final int RFNET_EVE_RSP_GET_SERIALIO_RELAY_NAMES_FAIL = 155;
    public static final int RFNET_EVE_RSP_SET_SERIALIO_RELAY_NAMES = 156;
    public static final int RFNET_EVE_RSP_SET_SERIALIO_RELAY_NAMES_FAIL = 157;
    public static final int RFNET_EVE_RSP_GET_SERIALIO_RELAY_STATUS = 158;
    public static final int RFNET_EVE_RSP_GET_SERIALIO_RELAY_STATUS_FAIL = 159;
    public static final int RFNET_EVE_RSP_SET_SERIALIO_RELAY_CTRL = 160;
    public static final int RFNET_EVE_RSP_SET_SERIALIO_RELAY_CTRL_FAIL = 161;
    
    /**
     * Expansion flags are distinct single bits, so several can share one int with | and be tested
     * with &; e.g. NETIO | SERIALIO is 0x1 | 0x4 = 0x5.
     */
    public static final int RFNET_EXPANSION_NETIO = 0x1;
    public static final int RFNET_EXPANSION_ANPR = 0x2;
    public static final int RFNET_EXPANSION_SERIALIO = 0x4;
    
    /**
     * PTZ command codes are not contiguous (7, 8 and 10 to 18 are absent) and are not listed in
     * numeric order: the diagonal moves 38 to 41 come after the iris codes 42 and 43.
     */
    public static final int PTZ_STOP = 0;
    public static final int PTZ_UP = 1;
    public static final int PTZ_DOWN = 2;
    public static final int PTZ_LEFT = 3;
    public static final int PTZ_RIGHT = 4;
    public static final int PTZ_ZOOMIN = 5;
    public static final int PTZ_ZOOMOUT = 6;
    public static final int PTZ_ZOOMFOCUS_STOP = 9;
    public static final int PTZ_PRESET_SET = 19;
    public static final int PTZ_PRESET_RUN = 21;
    public static final int PTZ_TOUR_START = 26;
    public static final int PTZ_TOUR_STOP = 27;
    public static final int PTZ_TOUR_STATE = 28;
    public static final int PTZ_IRIS_OPEN = 42;
    public static final int PTZ_IRIS_CLOSE = 43;
    public static final int PTZ_LEFT_UP = 38;
    public static final int PTZ_LEFT_DOWN = 39;
    public static final int PTZ_RIGHT_UP = 40;
    public static final int PTZ_RIGHT_DOWN = 41;
    public static final int PTZ_AUTO_PAN_ON = 49;
    public static final int PTZ_AUTO_PAN_OFF = 50;
    public static final int PTZ_KTT_ONE_PUSH = 52;
    public static final int PTZ_KTT_SWING_ON = 54;
    public static final int PTZ_KTT_SWING_OFF = 55;

    public static final int RF_NETIF_TCP = 0;
    public static final int RF_NETIF_P2P = 1;
    public static final int RF_NETIF_RELAY = 2;
    
    /**
     * Playback speed codes are shared DvrPbSpeed instances, the type requestPlayCtrlSpeed takes;
     * PAUSE is 0 and the skip codes use bits 0 to 2 (1, 2, 4). Their speed field is public, so a
     * write to it is seen by every later user of the constant.
     */
    public static DvrPbSpeed PB_SPEED_SKIP1 = new DvrPbSpeed(1);
    public static DvrPbSpeed PB_SPEED_PAUSE = new DvrPbSpeed(0);
    public static DvrPbSpeed PB_SPEED_SKIP2 = new DvrPbSpeed(1<<1);
    public static DvrPbSpeed PB_SPEED_SKIP4 = new DvrPbSpeed(1<<2);

    /**
     * The Ix codes use bits 8 to 10 (256, 512, 1024); GOP is 0x1FF = 511, which sets bits 0
     * through 8 and so overlaps SKIP1, SKIP2, SKIP4 and Ix1 at once.
     */
    public static DvrPbSpeed PB_SPEED_Ix1 = new DvrPbSpeed(1<<8);
    public static DvrPbSpeed PB_SPEED_GOP = new DvrPbSpeed(0x1FF);
    public static DvrPbSpeed PB_SPEED_Ix2 = new DvrPbSpeed(1<<9);
    public static DvrPbSpeed PB_SPEED_Ix4 = new DvrPbSpeed(1<<10);

    
    /**
     * Each reverse code is its forward counterpart plus 0x10000: 0x10100 = 0x10000 + 0x100 (Ix1)
     * and 0x101FF = 0x10000 + 0x1FF (GOP).
     */
    public static DvrPbSpeed PB_RV_SPEED_Ix1 = new DvrPbSpeed(0x10100);
    public static DvrPbSpeed PB_RV_SPEED_GOP = new DvrPbSpeed(0x101FF);
    public static DvrPbSpeed PB_RV_SPEED_Ix2 = new DvrPbSpeed(0x10200);
    public static DvrPbSpeed PB_RV_SPEED_Ix4 = new DvrPbSpeed(0x10400);
    
    
    public static final int TRANSPB_STATUS_ENABLE = 0;
    public static final int TRANSPB_STATUS_ACTIVE = 1;
    public static final int TRANSPB_STATUS_DISABLE = 2;

    /**
     * Transfer-playback speeds hold the number in their name directly, from 1 to 300, unlike the
     * bit-coded DvrPbSpeed values; they are the type requestPlayTranspbCtrlFwPlay and
     * requestPlayTranspbCtrlRvPlay take.
     */
    public static DvrTransPbSpeed TRANSPB_SPEED_1 = new DvrTransPbSpeed(1);
    public static DvrTransPbSpeed TRANSPB_SPEED_2 = new DvrTransPbSpeed(2);
    public static DvrTransPbSpeed TRANSPB_SPEED_4 = new DvrTransPbSpeed(4);
    public static DvrTransPbSpeed TRANSPB_SPEED_8 = new DvrTransPbSpeed(8);
    public static DvrTransPbSpeed TRANSPB_SPEED_16 = new DvrTransPbSpeed(16);
    public static DvrTransPbSpeed TRANSPB_SPEED_32 = new DvrTransPbSpeed(32);
    public static DvrTransPbSpeed TRANSPB_SPEED_64 = new DvrTransPbSpeed(64);
    public static DvrTransPbSpeed TRANSPB_SPEED_128 = new DvrTransPbSpeed(128);
    public static DvrTransPbSpeed TRANSPB_SPEED_300 = new DvrTransPbSpeed(300);


    
    /**
     * Pointer actions group in fours per button (down, up, double-click, drag): left 1 to 4, right
     * 5 to 8, middle 9 to 12, then wheel 13 and 14.
     */
    public static int RF_MOUSE_MOVE = 0;
    public static int RF_MOUSE_L_DOWN = 1, RF_MOUSE_L_UP = 2, RF_MOUSE_L_DBCLK = 3, RF_MOUSE_L_DRAG = 4;
    public static int RF_MOUSE_R_DOWN = 5, RF_MOUSE_R_UP = 6, RF_MOUSE_R_DBCLK = 7, RF_MOUSE_R_DRAG = 8;
    public static int RF_MOUSE_M_DOWN = 9, RF_MOUSE_M_UP = 10, RF_MOUSE_M_DBCLK = 11, RF_MOUSE_M_DRAG = 12;
    public static int RF_MOUSE_WHEEL_UP = 13, RF_MOUSE_WHEEL_DOWN = 14;
    
    /**
     * Key codes start at 101, leaving a gap after 14 so keys and pointer actions never share a
     * value.
     */
    public static int RF_MOUSE_KEY_MENU = 101;
    public static int RF_MOUSE_KEY_ESC = 102;
    public static int RF_MOUSE_KEY_SELECT = 103;
    public static int RF_MOUSE_KEY_UP = 104;
    public static int RF_MOUSE_KEY_DOWN = 105;
    public static int RF_MOUSE_KEY_LEFT = 106;
    public static int RF_MOUSE_KEY_RIGHT = 107;


    /**
     * Static, so one listener serves every connection; setListener replaces it and each of the
     * three callbacks reads it on every call.
     */
    private static RfnetListener mRfnetListener = null;

    /**
     * Set once by getInstance; with the constructor private, no other Rfnet is built outside this
     * class.
     */
    private static Rfnet mInstance = null;

    /**
     * Protocol ids; the comment on DvrStatus.net_protocol pairs 1 with rfjs, the same value as
     * RF_NETPROTO_RFJS.
     */
    public final static int RF_NETPROTO_RIFA	= 0;
    public final static int RF_NETPROTO_RFJS	= 1;
    public final static int RF_NETPROTO_KTT		= 2;
    
    
    // DVR 정보
    public class DvrStatus {
        /**
         * Non-static inner class, so it must be built through an Rfnet instance, as
         * createDvrStatus does; the boolean flags below start false and the ints start at 0.
         */
        public String fw_version = "";
        public String mac_addr = "";
        public String net_version = "";
        public int max_ch;
        public int net_protocol;// 1=rfjs
        public int ktt_service;
        public int enable_https;
        public int web_port;
        public int net_interface;
        public int enableDualRec;
        public int vformat;
        public int enable_monitor;
        public int max_relay;
 
        public boolean isLiveMode = false;
        public boolean isPlayMode = false;
        public boolean isTranPb = false;
        public boolean enableTwowayaudio = false;

        public int twowayaudio;
        public int isD1Deinterlace;
        public int enable_expansion;
        public int byteorder;
        public int limit_transpb_channel;
        public int enable_selfguard;

        public String install_location = "";
        public String device_type = "";
        public String manufacturer = "";

        /**
         * The pre-sized arrays hold one entry per channel up to RF_MAX_CH; ipc_array,
         * ptzcam_array, signalloss_array, disconnect_array and ch_name_array have no initializer
         * and stay null until assigned.
         */
        public byte[] enable_ch = new byte[RF_MAX_CH];
        public byte[] event_array = new byte[RF_MAX_CH];
        public byte[] ipc_array;
        public byte[] ptzcam_array;
        public byte[] ptztour_array = new byte[RF_MAX_CH];
        public byte[] rec_array = new byte[RF_MAX_CH];
        public byte[] signalloss_array;
        public byte[] disconnect_array;
        /**
         * ptz_max_speed is int rather than byte, so per-channel values above 127 fit.
         */
        public int[] ptz_max_speed = new int[RF_MAX_CH];
        public String[] ch_name_array;
        
        public byte[] guard_array = new byte[RF_MAX_CH];
        public byte[] covert_array = new byte[RF_MAX_CH];
        
        /**
         * Sets the seven pre-sized arrays to zero and leaves the null arrays untouched, so a fresh
         * DvrStatus has every entry of enable_ch, event_array and rec_array at 0.
         */
        public DvrStatus() {
            Arrays.fill(enable_ch, (byte) 0);
            Arrays.fill(event_array, (byte) 0);
            Arrays.fill(rec_array, (byte) 0);
            Arrays.fill(ptz_max_speed, 0);
            Arrays.fill(ptztour_array, (byte) 0);
            Arrays.fill(guard_array, (byte) 0);
            Arrays.fill(covert_array, (byte) 0);
        }
        
        /**
         * Scans ipc_array from index 0 to max_ch - 1 and returns true at the first nonzero byte.
         * ipc_array must be assigned with at least max_ch entries first, or the loop throws; with
         * max_ch 0 it returns false without reading the array. E.g. max_ch 4 and ipc_array
         * {0,0,1,0} returns true at index 2.
         */
        public boolean isEnableIpc() {
        	
        	for( int i=0; i<max_ch; i++ ) {
        		if( ipc_array[i]!=0 ) return true;
        	}
        	
        	return false;
        }
    }

    // Channel Status
    public class DvrChannelStatus {
    	/**
    	 * Every array here is null until assigned; unlike DvrStatus, nothing in this class sizes
    	 * them.
    	 */
    	public byte[] disconnect_array;
    	public byte[] motion_array;
        public byte[] sensor_array;
        public byte[] audio_array;
        public byte[] ptztour_array;
        public byte[] signalloss_array;
        public byte[] guard_array;
        public byte[] ptzcam_array;
    }
    
    // DVR Stream
    public class DvrStream {
        /**
         * Stream type and codec ids are compile-time constants, which lets them be static inside
         * this non-static inner class.
         */
        public static final int RF_STREAM_TYPE_LIVE = 0;
        public static final int RF_STREAM_TYPE_PB = 1;
        public static final int RF_STREAM_TYPE_TRANSPB = 2;
        public static final int RF_STREAM_TYPE_MONITOR = 3;

        public static final int RF_CODEC_NONE = 0;
        public static final int RF_CODEC_JPG = 1;
        public static final int RF_CODEC_H264 = 2;
        public static final int RF_CODEC_H265 = 3;
        /**
         * The audio codec id jumps to 41, clear of the video codec ids 0 to 3.
         */
        public static final int RF_CODEC_G711u = 41;

        public int channel;
        public int codec;
        public int stream_type;
        public int gop_num;
        public int frame_rate;
        public int event;
        public int frame_num;
        public int rec_size;
        /**
         * onRfNetVideo and onRfNetAudio cast their Object argument to this class, so any other
         * type passed there throws ClassCastException.
         */
        public byte[] data;
        public long pts;
    };
    
    // DVR Time
    public class DvrTime {
        public long dvrTime = 0;
    };
    
    // Response 
    public class RspPlay {
        /**
         * Non-static like DvrStatus, so createRspPlay builds it; the three arrays stay null until
         * assigned.
         */
        public int exceptions = 0;
        public int[] startTimeArray;
        public int[] endTimeArray;
        public byte[] enableChArray;
    }
    
    
    /**
     * Static nested classes from here on need no enclosing Rfnet, yet createPtzSpeed and the other
     * factories still return them typed as Object.
     */
    public static class PtzSpeed {
        public int channel;
        public int speed;
    }
    
    public static class RspYearIndex {
        public int year;
        public int[] indexArray;
        public int indexSize;
    }
    
    /**
     * RspMonth, RspDay and RspHour each extend the date path by one step, and requestSearchMonth,
     * requestSearchDay and requestSearchHour take the same parameters in the same order as their
     * fields.
     */
    public static class RspMonth {
        public int year;
        public int year_index;
        public int month;
        public byte[] dayArray;
    }
    
    public static class RspDay {
        public int year;
        public int year_index;
        public int month;
        public int day;
        public int channel;
        public int[] hourArray;
    }

    public static class RspHour {
        /**
         * These fields are package-private, so code outside com.valroro.sdk cannot read them
         * directly; RspPtzCtrl below is the same.
         */
        int year;
        int year_index;
        int month;
        int day;
        int hour;
        int channel;
        byte[] eventArray;
    }
    

    public static class LocalEvent {
        public int event_type;
        public int event_time;
        public int[] data;
    };
    

    public static class RspPtzCtrl {
        int id;
        int ptz_cmd;
        int channel;
        int code;
    };
    
    public static class RspSetupGetGuard {
    	public int guardEnable;
    	public int guardInvasion;
    }
    
    public static class RspSetupSetGuard {
    	public int guardEnable;
    }

    public static class RspRegisterMonitor {
    	public int monitorWidth;
    	public int monitorHeight;
    };
    
    /**
     * relayNames is not allocated here; NET_IO_SENSOR_MAX (24) is the bound this class states. The
     * same class is both the names response holder and the argument of
     * requestSetupSetNetioRelayNames.
     */
    public static class RspNetioRelay {
        public static final int NET_IO_SENSOR_MAX = 24;
    	public String[] relayNames;
    	public int relayStatus;
    };
    public static class RspSerialioRelay {
        /**
         * Same shape as RspNetioRelay, with its own bound of 24, and it is the argument of
         * requestSetupSetSerialioRelayNames.
         */
        public static final int SERIALIO_RELAY_MAX = 24;
    	public String[] relayNames;
    	public int relayStatus;
    };
    
    
    /**
     * Wraps an int so a playback speed code travels as one object; every PB_SPEED_* and
     * PB_RV_SPEED_* constant is an instance of it.
     */
    public static class DvrPbSpeed {
    	public int speed;
    	
    	public DvrPbSpeed(int speed) { this.speed = speed; }
    };
    
    public static class DvrTransPbSpeed {
    	public int speed;
    	
    	public DvrTransPbSpeed(int speed) { this.speed = speed; }
    };
    
    /**
     * DvrCheckPlay stops at hour while DvrPlay below adds min and sec; requestSearchCheckPlaytime
     * takes the first and requestRegisterPlay the second.
     */
    public static class DvrCheckPlay {
    	public int year;
    	public int year_index;
    	public int month;
    	public int day;    	
    	public int hour;
    };
    
    // Play Command
    public static class DvrPlay {
    	public int year;
    	public int year_index;
    	public int month;
    	public int day;    	
    	public int hour;
    	public int min;
    	public int sec;
    };
       
    
    // DVR Site
    public static class DvrSite {
        /**
         * dvr_name and dvr_mac start as empty strings, dvr_url, dvr_id and dvr_pw start null, and
         * is_sha256str starts at 0.
         */
        public String dvr_name = "";
        public String dvr_url;
        public String dvr_id;
        public String dvr_pw;
        public String dvr_mac = "";
        public int dvr_port;
        public int is_sha256str = 0;
    };

    /**
     * p2p_max is the only int here; the three strings start null, unlike those of NtilP2pUid,
     * which start empty.
     */
    static public class NtilP2pInit {
    	public String p2p_server;
    	public String p2p_uid;
    	public String p2p_pw;
    	public int 	p2p_max;
    };
    
    static public class NtilP2pUid {
    	public String str_uid = "";
    	public String str_pass = "";
    	public String p2p_server = "";
    	public String p2p_suffix = "";
    };
    
    
    static public class HttpSendData {
    	/**
    	 * Strings and ints get defaults while get_head and get_body are left null; wgetHttpSend
    	 * takes the whole object.
    	 */
    	public String str_ip = "";
    	public int port = 0;
    	public int isSSL = 0;
    	public String str_head = "";
    	public String str_body = "";
    	public byte[] get_head;
    	public byte[] get_body;
    }
    
    /**
     * Creates the singleton on the first call: Rfcore.getInstance() runs first with its result
     * discarded, then the private constructor, then native initialize with 3 as the priority.
     * Later calls skip all of this and return the same object.
     */
    static public Rfnet getInstance() {
    	
        if (mInstance == null) {
        	Rfcore.getInstance();
        	mInstance = new Rfnet();
        	mInstance.initialize(3);
        }
        
        return mInstance;
    }
    

    
    /**
     * Private, so getInstance is the way to obtain an instance and the initialize call that
     * follows construction always runs with it.
     */
    private Rfnet() {
    }

    /**
     * Casts ob to DvrStream and hands it to the static listener, returning the listener's result;
     * with no listener it does nothing with the frame and returns 0.
     */
    public int onRfNetVideo(int connId, Object ob) {
        if (mRfnetListener != null) {
            return mRfnetListener.onRfnetVideo(connId, (Rfnet.DvrStream) ob);
        }
        return 0;
    }

    /**
     * Same as onRfNetVideo but routed to onRfnetAudio; the payload is the same DvrStream class.
     */
    public int onRfNetAudio(int connId, Object ob) {
        if (mRfnetListener != null) {
            return mRfnetListener.onRfnetAudio(connId, (Rfnet.DvrStream) ob);
        }
        return 0;
    }


    
    /**
     * Passes the event code and its payload through unchanged; unlike the stream callbacks it does
     * no cast, so the listener decides what data holds for each ev.
     */
    public int onRfNetEvent(int connId, int ev, Object data) {
        if (mRfnetListener != null) {
            return mRfnetListener.onRfnetEvent(connId, ev, data);
        }
        return 0;
    }

    // =========================================================
    // Create Objects begin...
    // =========================================================
    public Object createDvrStatus() {
        // Each factory returns a new object typed as Object, so a caller must cast it; for the
        // non-static inner classes this Rfnet becomes the enclosing instance.
        return new DvrStatus();
    }
    
    public Object createChannelStatus() {
    	return new DvrChannelStatus();
    }
    
    public Object createDvrStream() {
        return new DvrStream();
    }

    public Object createDvrTime() {
        return new DvrTime();
    }

    public Object createRspPlay() {
        return new RspPlay();
    }

    public Object createDvrCheckPlay() {
        return new DvrCheckPlay();
    }
    
    public Object createPtzSpeed() {
        return new PtzSpeed();
    }
    
    public Object createRspYearIndex() {
        return new RspYearIndex();
    }

    public Object createRspMonth() {
        return new RspMonth();
    }

    public Object createRspDay() {
        return new RspDay();
    }

    public Object createRspHour() {
        return new RspHour();
    }

    public Object createLocalEvent() {
        return new LocalEvent();
    }

    public Object createRspPtzCtrl() {
        return new RspPtzCtrl();
    }

    public Object createRspSetupGetGuard() {
        return new RspSetupGetGuard();
    }

    public Object createRspSetupSetGuard() {
        return new RspSetupSetGuard();
    }

    public Object createRspRegisterMonitor() {
        return new RspRegisterMonitor();
    }

    public Object createRspNetioRelay() {
        return new RspNetioRelay();
    }
    
    public Object createRspSerialioRelay() {
        return new RspSerialioRelay();
    }


    // =========================================================
    // Create Objects end...
    // =========================================================




    
    

    
    public void setListener(RfnetListener rfnetListener) {
        // Replaces the static listener for all three callbacks; passing null turns forwarding off
        // and they then return 0.
        mRfnetListener = rfnetListener;
    }

    /**
     * Called from getInstance right after construction; being private, callers outside this class
     * cannot invoke it.
     */
    private native int initialize(int priority);
    public native int setH3Cipher(int en);
    public native int setLogLevel(int en);
    
    public native int ntilp2pInitialize(NtilP2pInit nip, int obj);
    public native int ntilp2pGetUidPw(NtilP2pUid nius);
    public native int wgetHttpSend(HttpSendData obj);
    public native String instantPlanPasswd(int year, int month, int day, int hour, byte[] mac);
    public native int getAppKey(byte[] obj, byte[] s);
    
    /**
     * Two ways to open a connection from a DvrSite; the Ex form adds a JSON string parameter.
     */
    public native int createConnecton(DvrSite site);
    public native int createConnectonEx(DvrSite site, String jsonParam);


    public native int destroyConnection(int connId);

    // Register event stream
    public native int requestRegisterEvent(int connId);

    // Unregister event stream
    public native int requestUnregisterEvent(int connId);

    /**
     * Every request method takes an int connection id first and returns an int; response codes
     * above pair with them by name, e.g. requestDvrStatus with RFNET_EVE_RSP_DVRSTATUS (25).
     */
    public native int requestDvrStatus(int connId);
    
    public native int requestChannelStatus(int connId);

    public native int requestRelayStatus(int connId);

    public native int requestSetRelayStatus(int connId, int channel, int status);

    public native int requestReboot(int connId);

    public native int requestDvrTime(int connId);

    /**
     * Takes a byte array, the same element type as DvrStatus.enable_ch, which is sized RF_MAX_CH.
     */
    public native int requestLiveEnableCh(int connId, byte[] enableChArray);

    public native int requestLiveAudioInfo(int connId);

    public native int requestRegisterLive(int connId);

    public native int requestUnregisterLive(int connId);

    public native int requestTwoWayAudioStart(int connId);

    public native int requestTwoWayAudioStop(int connId);

    public native int sendTwoWayAudioData(int connId, byte[] ad);

    public native int requestLiveAudioCh(int connId, int ch);

    /**
     * Argument order is code, channel, type, unlike the speed calls below, which take the channel
     * right after the connection id.
     */
    public native int requestLivePtzControl(int connId, int code, int ch, int type);

    public native int requestLivePtzMaxSpeed(int connId, int ch);

    public native int requestLivePtzGetSpeed(int connId, int ch);

    public native int requestLivePtzSetSpeed(int connId, int ch, int speed);
    
    public native int requestRegisterPlay(int connId, DvrPlay dvrPlay);
    public native int requestUnregisterPlay(int connId);

    /**
     * Speed goes as a DvrPbSpeed object, so the PB_SPEED_* and PB_RV_SPEED_* constants fit; jump
     * takes an int tick and chset a channel byte array.
     */
    public native int requestPlayCtrlSpeed(int connId, DvrPbSpeed speed);
    public native int requestPlayCtrlJump(int connId, int tick);
    public native int requestPlayCtrlChset(int connId, byte[] enableChArray);
    
    public native int requestPlayAudioCh(int connId, byte[] enableChArray);
    
    public native int requestPlayTranspbStatus(int connId);
    
    /**
     * Transfer playback has its own start, stop, pause, forward, reverse, jump and channel-set
     * calls; forward and reverse take DvrTransPbSpeed, so TRANSPB_SPEED_* fit there rather than
     * the PB_SPEED_* objects.
     */
    public native int requestPlayTranspbCtrlStart( int connId, byte[] enableChArray );
    public native int requestPlayTranspbCtrlStop( int connId );
    public native int requestPlayTranspbCtrlPause( int connId );
    public native int requestPlayTranspbCtrlFwPlay( int connId, DvrTransPbSpeed speed );
    public native int requestPlayTranspbCtrlRvPlay( int connId, DvrTransPbSpeed speed );
    public native int requestPlayTranspbCtrlJump( int connId, int tick );
    public native int requestPlayTranspbChset( int connId, byte[] enableChArray );
    
    /**
     * Search calls narrow from year index to month, day and hour; each adds one parameter to the
     * previous call, and day and hour also take a channel.
     */
    public native int requestSearchYearIndex(int connId, int year);
    public native int requestSearchMonth(int connId, int year, int year_index, int month);
    public native int requestSearchDay(int connId, int year, int year_index, int month, int day, int channel);
    public native int requestSearchHour(int connId, int year, int year_index, int month, int day, int hour, int channel);
    public native int requestSearchCheckPlaytime(int connId, DvrCheckPlay dcp);
    
    public native int requestJsonRawData(int connId, int chub, String param);
    
    public native int requestSetupSetGuard(int connId, int code, String param);

    public native int requestSetupGetGuard(int connId);

    public native int requestRegisterMonitor(int connId);

    public native int requestUnregisterMonitor(int connId);

    /**
     * By name its response code is RFNET_EVE_RSP_MONITOR_MOUSE_EVENT (126), with 127 for failure.
     */
    public native int requestMonitorMouseEvent(int connId, int x, int y, int type);

    public native int requestSensorCtrl(int connId);
    
    /**
     * Net IO and serial IO relay calls mirror each other: get names, set names from the matching
     * Rsp holder, get status, and set one relay by index and status.
     */
    public native int requestSetupGetNetioRelayNames(int connId);
    public native int requestSetupSetNetioRelayNames(int connId, RspNetioRelay obj);
    public native int requestSetupGetNetioRelayStatus(int connId);
    public native int requestSetupSetNetioRelayCtrl(int connId, int relayIndex, int relayStatus);

    /**
     * The serial IO set is the same four calls as the net IO set, paired by name with response
     * codes 154 to 161.
     */
    public native int requestSetupGetSerialioRelayNames(int connId);
    public native int requestSetupSetSerialioRelayNames(int connId, RspSerialioRelay obj);
    public native int requestSetupGetSerialioRelayStatus(int connId);
    public native int requestSetupSetSerialioRelayCtrl(int connId, int relayIndex, int relayStatus);

    public native int requestSetupSetSmartlock(int connId, int chagrgeTime);


    
}
