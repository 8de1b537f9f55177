/*
 * Bridges an Rfnet network connection to an Rfvdec video decoder and relays what happens to a
 * single DvrManagerListener. Callers use the request* methods, which forward to Rfnet with the
 * handle stored by startDvrEx; Rfnet calls back through mRfnetListener with events, audio and
 * video. Events update the shared mDvrStatus and are re-sent as DVRMSG_* codes. Video frames pass
 * through decodingVideo, either on the callback thread or, for the single live IPC channel,
 * through mQueue and mStreamThread, and come out as DvrImage bitmaps. mDvrStatus is only set on
 * RFNET_EVE_CONNECT_SUCCESS, and most request methods and decodingVideo dereference it, so a
 * connection must have succeeded before they are used.
 */
package com.valroro.sdk;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

public class DvrManager {
	/**
	 * Bounds the per-channel arrays and the decoder channel count; decodingVideo rejects frames
	 * whose channel is MAX_VIEW or higher.
	 */
	public static final int MAX_VIEW = 64;

	public final static int DVR_EVENT_CONTINUOUS = 0;
	public final static int DVR_EVENT_MOTION     = 1;
	public final static int DVR_EVENT_SENSOR     = 2;
	public final static int DVR_EVENT_SOUND      = 3;
	public final static int DVR_EVENT_TEXT       = 4;
	public final static int DVR_EVENT_PATTERN    = 5;
	public final static int DVR_EVENT_MAX        = 6;

	//////////////////////////////////////////////////////////////////
	//	{ onDvrMessage 로 전달되는 메시지 }
	//////////////////////////////////////////////////////////////////
	public static final int DVRMSG_NETSTATUS        = 0;		// 네트워크 연결상태
	public static final int DVRMSG_STARTUP_PROTOCOL = 1;		// 프로토콜 응답
	public static final int DVRMSG_CONNECT_FAIL     = 2;		// 연결 실패 msg
	public static final int DVRMSG_CONNECT_SUCCESS  = 3;		// 연결 성공 msg
	public static final int DVRMSG_DISCONNECTED     = 4;		// 연결 해제 msg
	public static final int DVRMSG_LIVEREGISTERED   = 5;		// 라이브 등록 msg
	public static final int DVRMSG_LIVEREGISTERED_FAIL = 6;		// 라이브 실패 msg
	public static final int DVRMSG_PLAYREGISTERED   = 7;		// 플레이 등록 msg
	public static final int DVRMSG_PLAYREGISTERED_FAIL = 8;		// 플레이 실패 msg
	/**
	 * Payload is a DvrImage built in decodingVideo.
	 */
	public static final int DVRMSG_UPDATE_CHANNEL   = 9;		// 채널 업데이트
	public static final int DVRMSG_RELAY_STATUS     = 10;		// 릴레이 상태
	public static final int DVRMSG_PLAY_END         = 11;		// 플레이 종료
	public static final int DVRMSG_DVRTIME          = 12;		// DVR 시간 응답
	public static final int DVRMSG_CHECK_PLAYTIME   = 13;
	public static final int DVRMSG_CHANNELSTATUS    = 14;
	public static final int DVRMSG_PTZ_GET_SPEED    = 15;
	public static final int DVRMSG_SEARCH_YEARINDEX = 16;
	public static final int DVRMSG_SEARCH_MONTH     = 17;
	public static final int DVRMSG_SEARCH_DAY       = 18;
	public static final int DVRMSG_SEARCH_HOUR      = 19;
	public static final int DVRMSG_TRANSPB_STATUS   = 20;
	public static final int DVRMSG_AUDIOINFO        = 21;
	public static final int DVRMSG_TWOWAYAUDIO_START= 22;
	public static final int DVRMSG_TWOWAYAUDIO_STOP = 23;

	/**
	 * Sent with a null payload after rec_array in mDvrStatus has been rewritten.
	 */
	public static final int DVRMSG_RECTATUS         = 24;	// REC 상태
	/**
	 * Payload is the channel index whose entry in one of the mDvrStatus arrays changed.
	 */
	public static final int DVRMSG_EACH_CHANNELSTATUS = 25;
	public static final int DVRMSG_RAWDATA    		= 26;

	public static final int DVRMSG_GUARD_SET		= 27;
	public static final int DVRMSG_GUARD_GET	    = 28;
	public static final int DVRMSG_GUARD_SET_FAIL   = 29;
	public static final int DVRMSG_MONITORREGISTERED= 30;
	public static final int DVRMSG_MONITORREGISTERED_FAIL= 31;
	/**
	 * Payload is a byte array with one 4-bit mode per channel, built in onLocalEvent.
	 */
	public static final int DVRMSG_ADT_REC_MODE     = 32;

	public static final int DVRMSG_NETIO_RELAY_NAMES      = 33;
	public static final int DVRMSG_NETIO_RELAY_NAMES_FAIL = 34;
	public static final int DVRMSG_NETIO_RELAY_STATUS     = 35;
	public static final int DVRMSG_NETIO_RELAY_CTRL_FAIL  = 36;

	public static final int DVRMSG_SERIALIO_RELAY_NAMES      = 37;
	public static final int DVRMSG_SERIALIO_RELAY_NAMES_FAIL = 38;
	public static final int DVRMSG_SERIALIO_RELAY_STATUS     = 39;
	public static final int DVRMSG_SERIALIO_RELAY_CTRL_FAIL  = 40;

	/**
	 * Bit tested in RspPlay.exceptions; when it is set, no trans-playback status is requested
	 * after play registration.
	 */
	public static final int PB_NO_TRANSPB    = 1;
	public static final int PB_NO_REVERSE    = 2;

	//////////////////////////////////////////////////////////////////
	//	MASK Local Event
	//////////////////////////////////////////////////////////////////
	public static final int MN_EVENT_CONTINUOUS        = 0x07030001;
	/**
	 * Local event codes, compared against LocalEvent.event_type in onLocalEvent.
	 */
	public static final int MN_EVENT_MOTION            = 0x07030002;
	public static final int MN_EVENT_SENSOR            = 0x07030003;
	public static final int MN_EVENT_SOUND             = 0x07030004;
	public static final int MN_EVENT_REC_STATUS        = 0x07030005;
	public static final int MN_EVENT_PCD               = 0x07030008;
	public static final int MN_EVENT_TEXT              = 0x0703000a;	// 텍스트
	public static final int MN_EVENT_MOTION_STOP       = 0x07030009;
	public static final int MN_EVENT_SENSOR_STOP       = 0x0703000b;
	public static final int MN_EVENT_SOUND_STOP        = 0x0703000c;
	public static final int MN_EVENT_TEXT_STOP         = 0x0703000e;	// 텍스트
	public static final int MN_EVENT_PATTERN_STOP      = 0x0703000d;
	public static final int MN_EVENT_SIGNAL_ACT        = 0x0701002b;
	public static final int MN_EVENT_SIGNAL_LOSS       = 0x07040004;
	public static final int MN_EVENT_VIDEO_CONNECTION  = 0x0701002c;
	public static final int MN_EVENT_VIDEO_DISCONNECTION= 0x0704000b;
	/**
	 * Its data holds one bit per channel, 32 channels per int word.
	 */
	public static final int MN_EVENT_REC_CHSET         = 0x1403000f;	// 녹화 Channel Set의 변경
	public static final int MN_EVENT_ADT_REC_MODE      = 0x14030016;	// 상시 녹화 작업 상태

	/**
	 * Background decoder for the single live IPC channel; it waits until the Rfnet callback
	 * interrupts it after queuing a frame.
	 */
	private Thread mStreamThread;
	/**
	 * Copied into every VdecStream as limit_width and limit_height; 0 until setVideoLimitSize is
	 * called.
	 */
	private int mVideoLimitWidth = 0;
	private int mVideoLimitHeight = 0;

	private static DvrManager mInstance = null;
	private DvrManagerListener mDvrManagerListener;
	/**
	 * Byte count of video data received so far in the current second; moved into mNetworkTotalBps
	 * when the second changes.
	 */
	private int mNetworkCurBps;
	private int mNetworkTotalBps = 0;
	/**
	 * Epoch second that mNetworkCurBps belongs to.
	 */
	private long mNetworkCheckTime;

	private Rfvdec mRfvdec;
	private Rfnet mRfnet;

	/**
	 * Wall-clock milliseconds paired with the stream pts in mCheckStreamTime; both pacing paths in
	 * decodingVideo (SKIP1 playback and high-resolution live) read and reset this same pair.
	 */
	private long mCheckPlayTime;
	private long mCheckStreamTime;
	/**
	 * Last pts seen by SKIP1 pacing, used to detect jumps backward or forward.
	 */
	private long mStreamPrevPts;
	private Rfnet.DvrStatus mDvrStatus;
	/**
	 * Last requested playback speed; decodingVideo paces playback frames only when it is
	 * PB_SPEED_SKIP1.
	 */
	private Rfnet.DvrPbSpeed mNormalSpeed = Rfnet.PB_SPEED_PAUSE;
	/**
	 * Copy of the last playback channel set; a nonzero entry lets the next playback frame of that
	 * channel skip pacing once, then decodingVideo clears it.
	 */
	private byte[] mNormalEnableArray = new byte[MAX_VIEW];
	/**
	 * Index of the only enabled IPC channel in live view, or -1 when there are none or several; as
	 * an int field it is 0 until requestLiveEnableCh sets it.
	 */
	private int mLiveIpcCh;

	/**
	 * Payload of DVRMSG_UPDATE_CHANNEL; imageData is the per-channel bitmap from mDvrBmpArray,
	 * which later frames of the same size overwrite in place.
	 */
	public static class DvrImage {
		public Bitmap imageData;
		public int srcWidth  = 0;
		public int srcHeight = 0;
		public int channel = 0;
		public long img_pts;
		public int codec = 0;
		public boolean isLive;
	}
	/**
	 * Callbacks run on the thread that delivered the Rfnet callback, and frame messages can also
	 * come from mStreamThread.
	 */
	public interface DvrManagerListener {
		public void onDvrMessage(int what, Object obj);
		public void onDvrAudioData(Rfnet.DvrStream stream);
	}
	public void setDvrManagerListener( DvrManagerListener dvrManagerListener ) {
		mDvrManagerListener = dvrManagerListener;
	}
	/**
	 * Messages are dropped when no listener is set.
	 */
	private void sendMessageToView(int what, Object obj) {
		if ( mDvrManagerListener != null )
			mDvrManagerListener.onDvrMessage( what, obj );
	}
	/**
	 * Registers the Rfnet listener, sizes the decoder for MAX_VIEW channels and starts the stream
	 * thread, which runs for the life of the instance.
	 */
	private DvrManager() {
		mRfnet = Rfnet.getInstance();
		mRfnet.setListener(mRfnetListener);
		mRfvdec = Rfvdec.getInstance();
		mRfvdec.initialize(MAX_VIEW);
		mStreamThread = new Thread( new Runnable() {
			@Override
			public void run() {
				while(true) {
					// 큐가 비어 있으면 interrupt 될 때까지 대기
					if ( mQueue.size() == 0 ) {
						try {
							// Joining its own thread cannot return normally, so this blocks until
							// an InterruptedException, which onRfnetVideo triggers after each
							// enqueue; the loop then re-checks the queue.
							mStreamThread.join();
						} catch (InterruptedException e) {}
						continue;
					}
					Rfnet.DvrStream stream = null;
					// Locked because onRfnetVideo adds to the same list under this lock.
					synchronized(mQueue) {
						try {
							stream = mQueue.poll();
						} catch( Exception e) {
						}
					}
					// Frames queued for a channel that is no longer the live IPC channel are
					// discarded here.
					if ( stream.channel == mLiveIpcCh )
						decodingVideo(stream);
				}
			}

		})	;
		mStreamThread.start();
	}
	/**
	 * The first call builds the instance, which also starts the decoder thread.
	 */
	public static DvrManager getInstance() {
		if ( mInstance == null ) {
			mInstance = new DvrManager();
		}
		return mInstance;
	}
	public Rfnet.DvrStatus getDvrStatus() {
		return mDvrStatus;
	}
	/**
	 * -1 when there is no connection; failure and disconnect events reset it.
	 */
	public int getDvrHandle() {
		return mRfHandle;
	}
	private int mRfHandle = -1;

	/**
	 * The listener gets event and message joined by a newline; a null message is appended as the
	 * text "null".
	 */
	private void netStatus(String event, String message) {
		sendMessageToView(DVRMSG_NETSTATUS, event + "\n" + message);
	}
	/**
	 * mDvrStatus is stored before notifying, so the listener can call getDvrStatus and the PTZ or
	 * channel requests straight away.
	 */
	private void connectionSuccess(Rfnet.DvrStatus dvrStatus) {
		mDvrStatus = dvrStatus;
		sendMessageToView(DVRMSG_CONNECT_SUCCESS, dvrStatus);
	}
	/**
	 * Clears every decoder channel and cached bitmap before connecting, so nothing from an earlier
	 * session is drawn; the returned handle is kept for all later requests.
	 */
	public int startDvrEx( Rfnet.DvrSite dvrSite, String configJson  ) {
		for(int i=0;i < MAX_VIEW; ++i)
			resetVdecCh(i);
		mRfHandle = mRfnet.createConnectonEx( dvrSite, configJson );
		return mRfHandle;
	}
	/**
	 * With token "abc" and userLevel 3, the config is {"token":"abc","user_level":3}; a null token
	 * connects with no config, like startDvr.
	 */
	public int startDvrNsok( Rfnet.DvrSite dvrSite, String token, int userLevel ) {
		String configJson = null;
		if ( token != null ) {
			configJson = String.format("{\"token\":\"%s\",\"user_level\":%d}", token, userLevel );
		}
		return startDvrEx(dvrSite, configJson);
	}
	/**
	 * With policy "p", the config is {"policy":"p"}; a null policy means no config.
	 */
	public int startDvrRinfra( Rfnet.DvrSite dvrSite, String policy ) {
		String configJson = null;
		if ( policy != null ) {
			configJson = String.format("{\"policy\":\"%s\"}", policy );
		}
		return startDvrEx(dvrSite, configJson);
	}
	public int startDvr( Rfnet.DvrSite dvrSite ) {
		return startDvrEx(dvrSite, null);
	}
	/**
	 * Destroys the connection only when a handle is held, but always resets the decoder channels.
	 */
	public void stopDvr() {
		if ( mRfHandle >= 0) {
			mRfnet.destroyConnection(mRfHandle);
			mRfHandle = -1;
		}
		for(int i=0;i < MAX_VIEW; ++i)
			resetVdecCh(i);
	}
	public void requestPlayCtrlSpeed( Rfnet.DvrPbSpeed speed ) {
		// Stored because decodingVideo switches pacing on this value.
		mNormalSpeed = speed;
		mRfnet.requestPlayCtrlSpeed(mRfHandle, speed);
	}
	public void requestPlayCtrlChset( byte[] enable_ch ) {
		// mDvrStatus keeps the caller's array itself, while the clone gives decodingVideo
		// per-channel flags it can clear without touching the caller's array.
		mDvrStatus.enable_ch = enable_ch;
		mNormalEnableArray = enable_ch.clone();
		mRfnet.requestPlayCtrlChset(mRfHandle, enable_ch);
	}
	public void requestPlayCtrlJump(int position) {
		mRfnet.requestPlayCtrlJump(mRfHandle, position);
	}
	/**
	 * Needs mDvrStatus and an enable_ch array at least max_ch long.
	 */
	public void requestLiveEnableCh(byte[] enable_ch) {
		mDvrStatus.enable_ch = enable_ch;

		mRfnet.requestLiveEnableCh(mRfHandle, enable_ch);
		// IPC 채널이 하나만 켜져 있을 때만 그 채널을 기억
		int first_ipc = -1;
		int second_ipc = -1;
		// The scan stops at the second enabled IPC channel. For example, with enable_ch {1,1} and
		// ipc_array {1,0}, only channel 0 matches and mLiveIpcCh becomes 0; with ipc_array {1,1},
		// channel 1 is the second match and mLiveIpcCh becomes -1.
		for(int i=0; i < mDvrStatus.max_ch; ++i ) {
			if ( enable_ch[i]!= 0 && mDvrStatus.ipc_array[i] !=0  ) {
				if ( first_ipc == -1 )
					first_ipc = i;
				else if ( second_ipc == -1 ) {
					second_ipc = i;
					break;
				}
			}
		}
		if ( second_ipc != -1)
			first_ipc = -1;
		mLiveIpcCh = first_ipc;
	}
	/**
	 * Clears the per-channel event flags and registers for events before live; isLiveMode becomes
	 * true only when RFNET_EVE_RSP_REGISTERLIVE arrives.
	 */
	public int requestRegisterLive() {
		if ( mDvrStatus != null) {
			for(int i=0; i<mDvrStatus.max_ch; ++i ) {
				mDvrStatus.event_array[i] = 0;
			}
		}
		mRfnet.requestRegisterEvent(mRfHandle);
		return mRfnet.requestRegisterLive(mRfHandle);
	}
	public void requestUnregisterLive() {
		// Cleared first so decodingVideo drops live frames that are still arriving.
		mDvrStatus.isLiveMode = false;
		mRfnet.requestUnregisterEvent(mRfHandle);
		mRfnet.requestUnregisterLive(mRfHandle);
	}
	public void requestUnregisterPlay() {
		// Cleared first so decodingVideo drops playback frames that are still arriving.
		mDvrStatus.isPlayMode = false;
		mRfnet.requestUnregisterPlay(mRfHandle);
	}
	public int requestRegisterPlay( Rfnet.DvrPlay dvrPlay ) {
		return mRfnet.requestRegisterPlay(mRfHandle, dvrPlay);
	}
	public void requestLivePtzControl(int channel, int command, int value ) {
		// Only channels that the channel status response marked as PTZ cameras are sent PTZ
		// requests.
		if ( mDvrStatus.ptzcam_array[channel] != 0 )
			mRfnet.requestLivePtzControl(mRfHandle, channel, command, value);
	}
	public void requestSearchCheckPlaytime(Rfnet.DvrCheckPlay param) {
		mRfnet.requestSearchCheckPlaytime(mRfHandle, param);
	}
	public void requestDvrTime() {
		mRfnet.requestDvrTime(mRfHandle);
	}

	public void requestSetRelayStatus( int relayIndex, int value ) {
		mRfnet.requestSetRelayStatus(mRfHandle, relayIndex, value);
	}
	public void requestLivePtzMaxSpeed( int channel ) {
		if ( mDvrStatus.ptzcam_array[channel] != 0 )
			mRfnet.requestLivePtzMaxSpeed(mRfHandle, channel);
	}
	public void requestLivePtzGetSpeed( int channel ) {
		if ( mDvrStatus.ptzcam_array[channel] != 0 )
			mRfnet.requestLivePtzGetSpeed(mRfHandle, channel);
	}
	public void requestLivePtzSetSpeed( int channel, int speed ) {
		if ( mDvrStatus.ptzcam_array[channel] != 0 )
			mRfnet.requestLivePtzSetSpeed(mRfHandle, channel, speed);
	}
	public void requestSearchYearIndex( int year ) {
		mRfnet.requestSearchYearIndex(mRfHandle, year);
	}
	public void requestSearchMonth( int yearIndex, int year, int month ) {
		mRfnet.requestSearchMonth(mRfHandle, yearIndex, year, month);
	}
	public void requestSearchDay( int channel, int yearIndex, int year, int month, int day ) {
		mRfnet.requestSearchDay(mRfHandle, channel, yearIndex, year, month, day);
	}
	public void requestSearchHour( int channel, int year, int month, int day, int type, int index ) {
		mRfnet.requestSearchHour(mRfHandle, channel, year, month, day, type, index);
	}
	public void requestPlayTranspbCtrlStart(  ) {
		// Starts trans-playback on the channels currently enabled in mDvrStatus.
		mRfnet.requestPlayTranspbCtrlStart(mRfHandle, mDvrStatus.enable_ch);
	}
	public void requestPlayTranspbCtrlStop(  ) {
		mDvrStatus.isTranPb = false;
		mRfnet.requestPlayTranspbCtrlStop(mRfHandle);
	}
	public void requestPlayTranspbCtrlRvPlay( Rfnet.DvrTransPbSpeed speed ) {
		mRfnet.requestPlayTranspbCtrlRvPlay(mRfHandle, speed);
	}
	public void requestPlayTranspbCtrlFwPlay( Rfnet.DvrTransPbSpeed speed ) {
		mRfnet.requestPlayTranspbCtrlFwPlay(mRfHandle, speed);
	}
	public void requestPlayTranspbCtrlPause(  ) {
		mRfnet.requestPlayTranspbCtrlPause(mRfHandle);
	}
	public void requestPlayTranspbCtrlJump( int position ) {
		mRfnet.requestPlayTranspbCtrlJump(mRfHandle, position);
	}
	public void requestPlayTranspbChset( byte[] enable_ch ) {
		mDvrStatus.enable_ch = enable_ch;
		mRfnet.requestPlayTranspbChset(mRfHandle, enable_ch);
	}
	public void requestLiveAudioCh( int ch ) {
		mRfnet.requestLiveAudioCh(mRfHandle, ch);
	}
	public void requestTwoWayAudioStop() {
		// Cleared before the request so sendTwoWayAudioData stops forwarding at once; only
		// RFNET_EVE_RSP_TWOWAYAUDIO_START sets it back to true.
		mDvrStatus.enableTwowayaudio = false;
		mRfnet.requestTwoWayAudioStop(mRfHandle);
	}
	public void requestTwoWayAudioStart() {
		mRfnet.requestTwoWayAudioStart(mRfHandle);
	}
	public int requestRegisterMonitor() {
		// Marks channel 0 as enabled so decodingVideo's enable check accepts channel 0 frames.
		if ( mDvrStatus != null && mDvrStatus.enable_ch != null )
			mDvrStatus.enable_ch[0] = 1;
		return mRfnet.requestRegisterMonitor(mRfHandle);
	}
	public void requestUnregisterMonitor() {
		mRfnet.requestUnregisterMonitor(mRfHandle);
	}
	public void requestMonitorMouseEvent(int type, int x, int y) {
		mRfnet.requestMonitorMouseEvent(mRfHandle, type, x, y);
	}

	public void sendTwoWayAudioData(byte[] sample) {
		// Samples are dropped until the start response has set enableTwowayaudio.
		if ( !mDvrStatus.enableTwowayaudio ) return;
		mRfnet.sendTwoWayAudioData(mRfHandle, sample);
	}
	/**
	 * Sends a one-hot array of max_ch entries: with ch = 2 and max_ch = 4 it is {0,0,1,0}, and a
	 * negative ch sends all zeros.
	 */
	public void requestPlayAudioCh( int ch ) {
		if ( mDvrStatus  ==null )
			return;
		byte[] enableCh = new byte[mDvrStatus.max_ch];
		Arrays.fill( enableCh, (byte)0);
		if ( ch >= 0)
			enableCh[ch] = 1;
		mRfnet.requestPlayAudioCh(mRfHandle, enableCh);
	}

	public void requestSensorCtrl() {
		mRfnet.requestSensorCtrl(mRfHandle);
	}
	public void requestSetupSetGuard( int mode, String user ) {
		// A null user is sent as an empty string.
		mRfnet.requestSetupSetGuard(mRfHandle, mode, user != null ? user : "");
	}
	public void requestSetupGetGuard(  ) {
		mRfnet.requestSetupGetGuard(mRfHandle);
	}
	public void requestSetupGetNetioRelayNames() {
		mRfnet.requestSetupGetNetioRelayNames(mRfHandle);
	}
	public void requestSetupGetNetioRelayStatus() {
		mRfnet.requestSetupGetNetioRelayStatus(mRfHandle);
	}
	public void requestSetupSetNetioRelayCtrl( int relayIndex, int relayStatus ) {
		mRfnet.requestSetupSetNetioRelayCtrl(mRfHandle, relayIndex, relayStatus );
	}
	public void requestSetupSetNetioRelayNames(Rfnet.RspNetioRelay param) {
		mRfnet.requestSetupSetNetioRelayNames(mRfHandle, param);
	}
	public void requestSetupGetSerialioRelayNames() {
		mRfnet.requestSetupGetSerialioRelayNames(mRfHandle);
	}
	public void requestSetupGetSerialioRelayStatus() {
		mRfnet.requestSetupGetSerialioRelayStatus(mRfHandle);
	}
	public void requestSetupSetSerialioRelayCtrl( int relayIndex, int relayStatus ) {
		mRfnet.requestSetupSetSerialioRelayCtrl(mRfHandle, relayIndex, relayStatus );
	}
	public void requestSetupSetSerialioRelayNames(Rfnet.RspSerialioRelay param) {
		mRfnet.requestSetupSetSerialioRelayNames(mRfHandle, param);
	}
	public void requestSetupSetSmartlock( int action ) {
		mRfnet.requestSetupSetSmartlock(mRfHandle, action);
	}

	/**
	 * Receives every Rfnet callback: video goes to decoding, audio goes straight to the listener,
	 * and events go through the switch below.
	 */
	private RfnetListener mRfnetListener = new RfnetListener() {
		@Override
		public int onRfnetVideo(int sessionID, Rfnet.DvrStream stream) {
			// Only live frames of the single IPC channel go through the queue and stream thread;
			// all other frames are decoded on the calling thread.
			if ( stream.stream_type == Rfnet.DvrStream.RF_STREAM_TYPE_LIVE && mLiveIpcCh == stream.channel) {
				// 단일 IPC 라이브 채널은 디코딩 스레드 큐로 넘김
				while( mQueue.size() >= 30) {
					try {
						Thread.sleep(10);
						mStreamThread.interrupt();
					} catch (InterruptedException e) {
					}
				}
				synchronized(mQueue) {
					mQueue.add(stream);
				}
				// Wakes the stream thread from its join wait.
				mStreamThread.interrupt();
			} else {
				decodingVideo(stream);
			}
			return 0;
		}
		@Override
		public int onRfnetAudio(int sessionID, Rfnet.DvrStream stream) {
			if ( mDvrManagerListener != null )
				mDvrManagerListener.onDvrAudioData(stream);
			return 0;
		}
		@Override
		public int onRfnetEvent(int sessionID, int eventID, Object obj) {
			String message;
			int transpbStatus;
			switch(eventID) {
			case Rfnet.RFNET_EVE_CONNECTING:
				netStatus("RFNET_EVE_CONNECTING", (String)obj);
				break;
			case Rfnet.RFNET_EVE_SUB_CONNECTING:
				netStatus("RFNET_EVE_SUB_CONNECTING", (String)obj);
				break;
			case Rfnet.RFNET_EVE_AUTH_USER:
				netStatus("RFNET_EVE_AUTH_USER", (String)obj);
				break;
			case Rfnet.RFNET_EVE_CONNECT_FAIL:
				message = (String)obj;
				netStatus("RFNET_EVE_CONNECT_FAIL", message);
				// The handle is cleared only when the failing session is the current one, so an
				// event from an older session leaves a newer handle alone.
				if ( mRfHandle == sessionID ) mRfHandle = -1;
				sendMessageToView(DVRMSG_CONNECT_FAIL, message);
				break;
			case Rfnet.RFNET_EVE_CONNECT_SUCCESS:
				netStatus("RFNET_EVE_CONNECT_SUCCESS", null);
				connectionSuccess((Rfnet.DvrStatus)obj);
				break;
			case Rfnet.RFNET_EVE_DISCONNECTED:
				netStatus("RFNET_EVE_DISCONNECTED", "");
				if ( mRfHandle == sessionID ) mRfHandle = -1;
				sendMessageToView(DVRMSG_DISCONNECTED, "");
				break;
			case Rfnet.RFNET_EVE_STARTUP_PROTOCOL:
				sendMessageToView(DVRMSG_STARTUP_PROTOCOL, (String)obj);
				break;
			case Rfnet.RFNET_EVE_RSP_REGISTERLIVE:
				netStatus("RFNET_EVE_RSP_REGISTERLIVE", null);
				// After live registration, channel status, audio info and relay status are each
				// requested; their replies arrive later as separate events.
				mDvrStatus.isLiveMode = true;
				mRfnet.requestChannelStatus(mRfHandle);
				mRfnet.requestLiveAudioInfo(mRfHandle);
				mRfnet.requestRelayStatus(mRfHandle);
				sendMessageToView(DVRMSG_LIVEREGISTERED, null);
				break;
			case Rfnet.RFNET_EVE_RSP_REGISTERLIVE_FAIL:
				message = (String)obj;
				netStatus("RFNET_EVE_RSP_REGISTERLIVE", message);
				sendMessageToView(DVRMSG_LIVEREGISTERED_FAIL, message);
				break;
			case Rfnet.RFNET_EVE_RSP_REGISTERPLAY:
				mDvrStatus.isPlayMode = true;
				// With exceptions = 3 the PB_NO_TRANSPB bit is set and no status is requested;
				// with exceptions = 2 it is requested.
				if ( (((Rfnet.RspPlay)obj).exceptions & PB_NO_TRANSPB) == 0  )
					mRfnet.requestPlayTranspbStatus(mRfHandle);
				sendMessageToView(DVRMSG_PLAYREGISTERED, obj);
				netStatus("RFNET_EVE_RSP_REGISTERPLAY", null);
				break;
			case Rfnet.RFNET_EVE_RSP_REGISTERPLAY_FAIL:
				netStatus("RFNET_EVE_RSP_REGISTERPLAY_FAIL", (String)obj);
				sendMessageToView(DVRMSG_PLAYREGISTERED_FAIL, obj);
				break;
			case Rfnet.RFNET_EVE_RSP_CHANNELSTATUS:
				netStatus("RFNET_EVE_RSP_CHANNELSTATUS", null);
				Rfnet.DvrChannelStatus param = (Rfnet.DvrChannelStatus)obj;
				// The response's arrays replace the mDvrStatus arrays by reference.
				mDvrStatus.disconnect_array = param.disconnect_array;
				mDvrStatus.signalloss_array = param.signalloss_array;
				mDvrStatus.ptzcam_array = param.ptzcam_array;
				sendMessageToView(DVRMSG_CHANNELSTATUS, null);
				break;
			case Rfnet.RFNET_EVE_RSP_CHANNELSTATUS_FAIL:
				netStatus("RFNET_EVE_RSP_CHANNELSTATUS_FAIL", (String)obj);
				break;
			case Rfnet.RFNET_EVE_RSP_LIVE_PTZ_MAX_SPEED:
				Rfnet.PtzSpeed ptzSpeed = (Rfnet.PtzSpeed)obj;
				// The speed is stored only for an in-range channel and is not forwarded to the
				// listener.
				if ( ptzSpeed.channel >= 0 && ptzSpeed.channel < mDvrStatus.ptz_max_speed.length )
					mDvrStatus.ptz_max_speed[ptzSpeed.channel] = ptzSpeed.speed;
				netStatus("RFNET_EVE_RSP_LIVE_PTZ_MAX_SPEED", null);
				break;
			case Rfnet.RFNET_EVE_RSP_LIVE_PTZ_GET_SPEED:
				sendMessageToView(DVRMSG_PTZ_GET_SPEED, obj);
				netStatus("RFNET_EVE_RSP_LIVE_PTZ_GET_SPEED", null);
				break;
			case Rfnet.RFNET_EVE_RSP_LIVE_ENABLE_CH:
				netStatus("RFNET_EVE_RSP_LIVE_ENABLE_CH", (String)obj);
				break;
			case Rfnet.RFNET_EVE_RSP_LIVE_ENABLE_CH_FAIL:
				netStatus("RFNET_EVE_RSP_LIVE_ENABLE_CH_FAIL", (String)obj);
				break;
			case Rfnet.RFNET_EVE_RSP_DVRTIME:
				netStatus("RFNET_EVE_RSP_DVRTIME", null);
				sendMessageToView(DVRMSG_DVRTIME, obj);
				break;
			case Rfnet.RFNET_EVE_RSP_SEARCH_CHECK_PLAYTIME:
				sendMessageToView(DVRMSG_CHECK_PLAYTIME, obj);
				netStatus("RFNET_EVE_RSP_SEARCH_CHECK_PLAYTIME", null);
				break;
			case Rfnet.RFNET_EVE_RSP_SEARCH_CHECK_PLAYTIME_FAIL:
				netStatus("RFNET_EVE_RSP_SEARCH_CHECK_PLAYTIME_FAIL", (String)obj);
				break;
			case Rfnet.RFNET_EVE_RSP_RELAYSTATUS:
				sendMessageToView(DVRMSG_RELAY_STATUS, obj);
				break;
			case Rfnet.RFNET_EVE_PLAY_END:
				sendMessageToView(DVRMSG_PLAY_END, obj);
				break;
			case Rfnet.RFNET_EVE_RSP_SEARCH_YEARINDEX:
				sendMessageToView(DVRMSG_SEARCH_YEARINDEX, obj);
				break;
			case Rfnet.RFNET_EVE_RSP_SEARCH_MONTH:
				sendMessageToView(DVRMSG_SEARCH_MONTH, obj);
				break;
			case Rfnet.RFNET_EVE_RSP_SEARCH_DAY:
				sendMessageToView(DVRMSG_SEARCH_DAY, obj);
				break;
			case Rfnet.RFNET_EVE_RSP_SEARCH_HOUR:
				sendMessageToView(DVRMSG_SEARCH_HOUR, obj);
				break;
			case Rfnet.RFNET_EVE_RSP_PLAY_TRANSPB_STATUS:
				transpbStatus = (Integer)obj;
				// Only ACTIVE turns isTranPb on; ENABLE and DISABLE turn it off, and any other
				// value leaves it as it was.
				if ( transpbStatus == Rfnet.TRANSPB_STATUS_ENABLE )
					mDvrStatus.isTranPb = false;
				else if ( transpbStatus == Rfnet.TRANSPB_STATUS_ACTIVE )
					mDvrStatus.isTranPb = true;
				else if ( transpbStatus == Rfnet.TRANSPB_STATUS_DISABLE )
					mDvrStatus.isTranPb = false;
				sendMessageToView(DVRMSG_TRANSPB_STATUS, obj);
				break;
			case Rfnet.RFNET_EVE_RSP_LIVE_AUDIOINFO:
				netStatus("RFNET_EVE_RSP_LIVE_AUDIOINFO", "");
				sendMessageToView(DVRMSG_AUDIOINFO, obj);
				break;
			case Rfnet.RFNET_EVE_RSP_LIVE_AUDIOINFO_FAIL:
				netStatus("RFNET_EVE_RSP_LIVE_AUDIOINFO_FAIL", (String)obj);
				break;
			case Rfnet.RFNET_EVE_RSP_TWOWAYAUDIO_START:
				mDvrStatus.enableTwowayaudio = true;
				sendMessageToView(DVRMSG_TWOWAYAUDIO_START, obj);
				break;
			// Failure responses for two-way audio are consumed without notifying the listener.
			case Rfnet.RFNET_EVE_RSP_TWOWAYAUDIO_START_FAIL:
				break;
			case Rfnet.RFNET_EVE_RSP_TWOWAYAUDIO_STOP:
				mDvrStatus.enableTwowayaudio = false;
				sendMessageToView(DVRMSG_TWOWAYAUDIO_STOP, obj);
				break;
			case Rfnet.RFNET_EVE_RSP_TWOWAYAUDIO_STOP_FAIL:
				break;
			case Rfnet.RFNET_EVE_RSP_REGISTERMONITOR:
				sendMessageToView(DVRMSG_MONITORREGISTERED,  obj);
				break;
			case Rfnet.RFNET_EVE_RSP_REGISTERMONITOR_FAIL:
				message = (String)obj;
				netStatus("DVRMSG_MONITORREGISTERED_FAIL", message);
				sendMessageToView(DVRMSG_MONITORREGISTERED_FAIL, message);
				break;
			case Rfnet.RFNET_EVE_RSP_SETUP_GET_GUARD:
				sendMessageToView(DVRMSG_GUARD_GET, obj);
				break;
			case Rfnet.RFNET_EVE_RSP_SETUP_SET_GUARD:
				sendMessageToView(DVRMSG_GUARD_SET, obj);
				break;
			case Rfnet.RFNET_EVE_RSP_SETUP_SET_GUARD_FAIL:
				sendMessageToView(DVRMSG_GUARD_SET_FAIL, obj);
				break;

			case Rfnet.RFNET_EVE_RSP_GET_NETIO_RELAY_NAMES:
				sendMessageToView(DVRMSG_NETIO_RELAY_NAMES, obj);
				break;
			case Rfnet.RFNET_EVE_RSP_GET_NETIO_RELAY_NAMES_FAIL:
				sendMessageToView(DVRMSG_NETIO_RELAY_NAMES_FAIL, obj);
				break;
			case Rfnet.RFNET_EVE_RSP_SET_NETIO_RELAY_NAMES:
			case Rfnet.RFNET_EVE_RSP_SET_NETIO_RELAY_NAMES_FAIL:
			case Rfnet.RFNET_EVE_RSP_GET_NETIO_RELAY_STATUS_FAIL:
			case Rfnet.RFNET_EVE_RSP_SET_NETIO_RELAY_CTRL:
				// These responses are consumed without notifying the listener.
				break;
			case Rfnet.RFNET_EVE_RSP_GET_NETIO_RELAY_STATUS:
				sendMessageToView(DVRMSG_NETIO_RELAY_STATUS, obj);
				break;
			case Rfnet.RFNET_EVE_RSP_SET_NETIO_RELAY_CTRL_FAIL:
				sendMessageToView(DVRMSG_NETIO_RELAY_CTRL_FAIL, obj);
				break;
			case Rfnet.RFNET_EVE_RSP_GET_SERIALIO_RELAY_NAMES:
				sendMessageToView(DVRMSG_SERIALIO_RELAY_NAMES, obj);
				break;
			case Rfnet.RFNET_EVE_RSP_GET_SERIALIO_RELAY_NAMES_FAIL:
				sendMessageToView(DVRMSG_SERIALIO_RELAY_NAMES_FAIL, obj);
				break;
			case Rfnet.RFNET_EVE_RSP_SET_SERIALIO_RELAY_NAMES:
			case Rfnet.RFNET_EVE_RSP_SET_SERIALIO_RELAY_NAMES_FAIL:
			case Rfnet.RFNET_EVE_RSP_GET_SERIALIO_RELAY_STATUS_FAIL:
			case Rfnet.RFNET_EVE_RSP_SET_SERIALIO_RELAY_CTRL:
				break;
			case Rfnet.RFNET_EVE_RSP_GET_SERIALIO_RELAY_STATUS:
				sendMessageToView(DVRMSG_SERIALIO_RELAY_STATUS, obj);
				break;
			case Rfnet.RFNET_EVE_RSP_SET_SERIALIO_RELAY_CTRL_FAIL:
				sendMessageToView(DVRMSG_SERIALIO_RELAY_CTRL_FAIL, obj);
				break;

			case Rfnet.RFNET_EVE_LOCAL_EVENT:
				// Local events update mDvrStatus in onLocalEvent, which sends its own messages.
				onLocalEvent((Rfnet.LocalEvent)obj);
				break;
			case Rfnet.RFNET_EVE_RSP_RAWDATA:
				sendMessageToView(DVRMSG_RAWDATA, obj);
				break;
			default:
				// Unknown events are reported as net status with the event number, and with a
				// message only when obj is a String.
				netStatus(String.format("UNKNOWN.. %d", eventID), (obj instanceof String)?(String)obj:"" );
				break;
			}
			return 0;
		}
	};

	/**
	 * One bitmap per channel, reused while the decoded size stays the same.
	 */
	private Bitmap[] mDvrBmpArray = new Bitmap[MAX_VIEW];
	/**
	 * Producer and consumer lock this list for add and poll; its size is read without the lock.
	 */
	LinkedList<Rfnet.DvrStream> mQueue = new LinkedList<Rfnet.DvrStream>();

	/**
	 * Dropping the cached bitmap makes the next frame allocate a new one; channel must be in
	 * 0..MAX_VIEW-1.
	 */
	public void resetVdecCh(int channel) {
		mDvrBmpArray[channel] = null;
		mRfvdec.reset(channel);
	}
	/**
	 * Takes effect from the next frame handed to the decoder.
	 */
	public void setVideoLimitSize(int w, int h) {
		mVideoLimitWidth = w;
		mVideoLimitHeight = h;
	}
	/**
	 * Bytes of video data counted in the last completed second; it only changes when a frame
	 * arrives, so it keeps its last value once frames stop.
	 */
	public int networkTotalBps() {
		return mNetworkTotalBps;
	}
	/**
	 * Needs mDvrStatus with arrays sized for max_ch.
	 */
	public void onLocalEvent(Rfnet.LocalEvent event) {
		int val;
		int channel;
		int i;
		switch(event.event_type) {
		case MN_EVENT_REC_CHSET:
			for(i=0; i < mDvrStatus.max_ch; ++i) {
				// Channel i is bit i%32 of word i/32, so channel 35 is bit 3 of data[1].
				if ( (event.data[i/32] & (1<<(i%32) ) ) == 0 )
					mDvrStatus.rec_array[i] = 0;
				else
					mDvrStatus.rec_array[i] = 1;
			}
			sendMessageToView(DVRMSG_RECTATUS,null);
			break;
		case MN_EVENT_REC_STATUS:
			val = event.data[0];
			val |= event.data[1];
			val |= event.data[2];
			// The three words are ORed and the upper 16 bits are folded into the lower. For
			// example, data[0] = 0x00010000 gives val = 0x00010001, which marks channels 0 and 16
			// as recording.
			val |= ((val>>16) & 0xffff);

			for(i=0; i < mDvrStatus.max_ch; ++i) {
				if ( ((1<<i) & val) == 0 )
					mDvrStatus.rec_array[i] = 0;
				else
					mDvrStatus.rec_array[i] = 1;
			}
			sendMessageToView(DVRMSG_RECTATUS,null);
			break;
		case MN_EVENT_ADT_REC_MODE:
			// 채널당 4비트
			byte[] aMode = new byte[mDvrStatus.max_ch];
			for(i=0;i<mDvrStatus.max_ch;i++)
				aMode[i] = (byte)((event.data[i/8]>>((i%8)*4)) & 0xf);
			sendMessageToView(DVRMSG_ADT_REC_MODE,aMode);
			break;
		case MN_EVENT_VIDEO_DISCONNECTION:
			// The channel index is in data[0]; an out-of-range index is ignored without a message.
			if ( event.data[0] < 0 || event.data[0] >= mDvrStatus.max_ch ) return;
			mDvrStatus.disconnect_array[event.data[0]] = 1;
			sendMessageToView(DVRMSG_EACH_CHANNELSTATUS,event.data[0]);
			break;
		case MN_EVENT_VIDEO_CONNECTION:
			if ( event.data[0] < 0 || event.data[0] >= mDvrStatus.max_ch ) return;
			mDvrStatus.disconnect_array[event.data[0]] = 0;
			sendMessageToView(DVRMSG_EACH_CHANNELSTATUS,event.data[0]);
			break;
		case MN_EVENT_SIGNAL_LOSS:
			if ( event.data[0] < 0 || event.data[0] >= mDvrStatus.max_ch ) return;
			mDvrStatus.signalloss_array[event.data[0]] = 1;
			sendMessageToView(DVRMSG_EACH_CHANNELSTATUS,event.data[0]);
			break;
		case MN_EVENT_SIGNAL_ACT:
			if ( event.data[0] < 0 || event.data[0] >= mDvrStatus.max_ch ) return;
			mDvrStatus.signalloss_array[event.data[0]] = 0;
			sendMessageToView(DVRMSG_EACH_CHANNELSTATUS,event.data[0]);
			break;
		case MN_EVENT_CONTINUOUS:
		case MN_EVENT_SENSOR:
		case MN_EVENT_SENSOR_STOP:
		case MN_EVENT_MOTION:
		case MN_EVENT_MOTION_STOP:
		case MN_EVENT_SOUND:
		case MN_EVENT_SOUND_STOP:
		case MN_EVENT_TEXT:
		case MN_EVENT_TEXT_STOP:
		case MN_EVENT_PCD:
		case MN_EVENT_PATTERN_STOP:
			channel = event.data[0];
			// Flag bits in event_array: 0x2 motion, 0x4 sensor, 0x8 sound, 0x10 text, 0x20 PCD.
			// PATTERN_STOP also clears 0x20. CONTINUOUS changes no bit but still notifies.
			if ( channel < 0 || channel >= mDvrStatus.max_ch ) return;
			switch( event.event_type ) {
			case MN_EVENT_CONTINUOUS:
				break;
			case MN_EVENT_MOTION:
				mDvrStatus.event_array[channel] |= 0x2;
				break;
			case MN_EVENT_SENSOR:
				mDvrStatus.event_array[channel] |= 4;
				break;
			case MN_EVENT_SOUND:
				mDvrStatus.event_array[channel] |= 0x8;
				break;
			case MN_EVENT_TEXT:
				mDvrStatus.event_array[channel] |= 0x10;
				break;
			case MN_EVENT_PCD:
				mDvrStatus.event_array[channel] |= 0x20;
				break;
			case MN_EVENT_MOTION_STOP:
				mDvrStatus.event_array[channel] &= ~2;
				break;
			case MN_EVENT_SENSOR_STOP:
				mDvrStatus.event_array[channel] &= ~4;
				break;
			case MN_EVENT_SOUND_STOP:
				mDvrStatus.event_array[channel] &= ~0x8;
				break;
			case MN_EVENT_TEXT_STOP:
				mDvrStatus.event_array[channel] &= ~0x10;
				break;
			case MN_EVENT_PATTERN_STOP:
				mDvrStatus.event_array[channel] &= ~0x20;
				break;
			default:
				return;
			}
			sendMessageToView(DVRMSG_EACH_CHANNELSTATUS,channel);
			break;
		default:
			break;
		}
	}

	/**
	 * Counts traffic, drops frames for disabled channels or inactive modes, paces output, decodes,
	 * and delivers a bitmap. It runs on both the Rfnet callback thread and mStreamThread. Returns
	 * -1 for a null stream or a bad channel, otherwise 0.
	 */
	public int decodingVideo(Rfnet.DvrStream stream) {
		boolean bLive = false;
		if ( stream == null ) return -1;
		// Bytes are counted before the filters below, so dropped frames still count toward
		// networkTotalBps.
		long now = new Date().getTime()/1000;
		synchronized (this) { // the stream thread decodes the single IPC channel
			if ( now != mNetworkCheckTime ) {
				mNetworkTotalBps = mNetworkCurBps;
				mNetworkCurBps = 0;
				mNetworkCheckTime = now;
			}
			mNetworkCurBps += stream.data.length;
		}
		// Needs mDvrStatus and its enable_ch to be set.
		if ( stream.channel < 0 || stream.channel >= MAX_VIEW || stream.channel >= mDvrStatus.enable_ch.length ) {
			return -1;
		}
		if ( mDvrStatus.enable_ch[stream.channel] == 0 ) {
			return 0;
		}
		switch( stream.stream_type) {
		case Rfnet.DvrStream.RF_STREAM_TYPE_LIVE:
			if ( !mDvrStatus.isLiveMode ) {
				return 0;
			}
			bLive = true;
			break;
		case Rfnet.DvrStream.RF_STREAM_TYPE_PB:
			if ( !mDvrStatus.isPlayMode ) {
				return 0;
			}
			// SKIP1 속도에서는 스트림 pts 에 맞춰 재생 속도를 조절
			if ( mNormalSpeed == Rfnet.PB_SPEED_SKIP1 && mDvrManagerListener != null ) {
				if ( mNormalEnableArray[stream.channel] == 0 ) {
					// The anchor is reset when pts goes back by more than 100 or forward by more
					// than 1500 since the previous frame.
					if ( mCheckPlayTime != 0 && ( mStreamPrevPts > (stream.pts + 100) || (stream.pts - mStreamPrevPts) > 1500) ) {
						mCheckPlayTime = 0;
					}
					mStreamPrevPts = stream.pts;
					if ( mCheckPlayTime == 0 ) {
						mCheckPlayTime = new Date().getTime();
						mCheckStreamTime = stream.pts;
					}
					while(true) {
			    		// ts is wall time elapsed minus (pts elapsed - 10). For example, with an
			    		// anchor pts of 1000 and a frame pts of 1500 seen 200 ms later, ts = 200 -
			    		// 490 = -290, so the loop sleeps in steps of at most 50 ms until ts
			    		// reaches 0. When ts is over 1000 the frame is late and the anchor is
			    		// reset.
			    		long ts = new Date().getTime() - mCheckPlayTime;
			    		ts = ts - (stream.pts - mCheckStreamTime - 10);
			    		if ( ts > 1000 ){
			    			mCheckPlayTime = 0;
			    			break;
			    		} else if ( ts >= 0 )
			    			break;
			    		int interval = (int)(0- ts);
			    		if ( interval > 50 ) interval = 50;
			    		try {
							Thread.sleep(interval);
						} catch (InterruptedException e) {
						}
		    		}
				
				} else {
					mNormalEnableArray[stream.channel] = 0;
				}
			}
			break;
		case Rfnet.DvrStream.RF_STREAM_TYPE_TRANSPB:
			if ( !mDvrStatus.isPlayMode ) {
				return 0;
			}
			bLive = false;
			break;
		}

		///////////////////////////////////////////////////////////////////////////////////////

		Rfvdec.VdecStream ss = new Rfvdec.VdecStream();
		ss.data = stream.data;
		ss.codec = stream.codec;
		ss.bDeinterlace = mDvrStatus.isD1Deinterlace == 0 ? false  : true;
		ss.limit_width = this.mVideoLimitWidth;
		ss.limit_height = this.mVideoLimitHeight;

		mRfvdec.sendStream(stream.channel, ss);

		///////////////////////////////////////////////////////////////////////////////////////
		// 720 초과 단일 IPC 라이브 영상은 pts 간격에 맞춰 출력 속도를 조절
		if (stream.stream_type == Rfnet.DvrStream.RF_STREAM_TYPE_LIVE && mLiveIpcCh == stream.channel && ss.height > 720 ) {
			long calc_pts = new Date().getTime();
			if ( stream.frame_num != 0 ) {
				long giveTime = stream.pts - mCheckStreamTime;
				if ( 0L <= giveTime && giveTime < 300L ) {
					if ( giveTime < 30 ) giveTime = 30;
					if ( mQueue.size() > 5 ) giveTime *= .8;
					while(mLiveIpcCh == stream.channel) {
						calc_pts = new Date().getTime();
						long time_check = calc_pts - mCheckPlayTime;
						if ( 0L < time_check && time_check < giveTime  ) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
							}
						} else
							break;
					}
				}
			}
			mCheckPlayTime = calc_pts;
			mCheckStreamTime = stream.pts;
		}
		// A width of 0 means the decoder has no picture for this frame.
		if ( ss.width > 0 ) {
			Bitmap bm= mDvrBmpArray[stream.channel];
			// A new bitmap is made only on first use or a size change; on OutOfMemoryError the
			// cache entry is cleared and the frame is skipped.
			if ( bm == null  || bm.getWidth() != ss.width || bm.getHeight() != ss.height ) {
				try {
					bm = Bitmap.createBitmap(ss.width, ss.height, Bitmap.Config.ARGB_8888);
				} catch(OutOfMemoryError e) {
					Log.d("bcwtest","DvrManager ... [Error] " + e);
					bm = null;
					mDvrBmpArray[stream.channel] = null;
					System.gc();
				}
			}
			mDvrBmpArray[stream.channel] = bm;
			// Only a getFrame result of 0 delivers the frame.
			if ( bm!= null && mRfvdec.getFrame(stream.channel, bm) == 0) {
				DvrImage dvrImage = new DvrImage();
				dvrImage.channel = stream.channel;
				dvrImage.imageData = bm;
				dvrImage.srcHeight = ss.src_height;
				dvrImage.srcWidth = ss.src_width;
				dvrImage.img_pts = stream.pts;
				dvrImage.isLive = bLive;
				dvrImage.codec = stream.codec;
				sendMessageToView(DVRMSG_UPDATE_CHANNEL, dvrImage);
			}
		}
		// enable_ch is checked again because another thread may have disabled the channel during
		// decoding; if so, its decoder state and bitmap are reset.
		if ( mDvrStatus.enable_ch[stream.channel] == 0 ) resetVdecCh(stream.channel);
		return 0;
	}
}
