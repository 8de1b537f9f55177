/*
 * Runs the full-screen viewer for one recorder site: it opens a connection through the shared
 * DvrManager, shows live or recorded video in 1, 4, 9 or 16 channel grids, and drives PTZ, pinch
 * zoom, playback speed and seek, guard and relay popups, screenshots and screen recording.
 * onCreate takes the site from RappManager and registers mDvrManagerListener. onStart calls
 * onViewResume, which starts the connection on the first pass and posts a 30-second timeout; later
 * passes re-register the stream that onViewPause dropped. Every DvrManager event is reposted onto
 * mHandler, so DvrViewCallback handles it on the main thread. A successful connect calls startLive
 * or startPlay, and mConnectSt then decides which requests each control sends. The channel fields
 * mChMode and mStart*Ch, the zoom fields and mSearchDate are shared by the gesture handlers, the
 * button listeners and the message handler, and each change to them is pushed to the views and the
 * recorder through dvrEnableCh.
 */
package com.ObviMex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ObviMex.calendar.SearchDateActivity;
import com.ObviMex.calendar.VideoSearchData;
import com.ObviMex.site.DvrSite;
import com.ObviMex.site.DvrSiteList;
import com.valroro.sdk.DvrManager;
import com.valroro.sdk.Rfnet;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DvrViewActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Connection states held in mConnectSt. They decide which register or unregister request a
	 * mode switch sends and which control bar is shown. The state drops back to NONE after a
	 * disconnect or a failed first connection.
	 */
	private static final int CONNECT_ST_NONE = 0;
	private static final int CONNECT_ST_CONNECTING = 1;
	private static final int CONNECT_ST_LIVE = CONNECT_ST_CONNECTING + 1;
	private static final int CONNECT_ST_PB = CONNECT_ST_LIVE + 1;

	/**
	 * Each mode value is also the number of tiles in the grid, and its square root is the number
	 * of columns. For example, mode 9 gives 3 columns, so dvrViwResetting gives the first 3 tiles
	 * the top-row text margin.
	 */
	private static final int CH_MODE_1 = 1;
	private static final int CH_MODE_4 = 4;
	private static final int CH_MODE_9 = 9;
	private static final int CH_MODE_16 = 16;

	/**
	 * Fling thresholds, in pixels and pixels per second. A fling counts on an axis only when both
	 * the distance and the speed on that axis pass these limits.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Directions passed to channelModeFling. A finger moving left produces SWIPE_RIGHT, which
	 * pages to the next channel group, and a finger moving up produces SWIPE_BOTTOM, which steps
	 * to a smaller grid.
	 */
	private static final int SWIPE_RIGHT = 1;
	private static final int SWIPE_LEFT = SWIPE_RIGHT + 1;
	private static final int SWIPE_TOP = SWIPE_LEFT + 1;
	private static final int SWIPE_BOTTOM = SWIPE_TOP + 1;

	/**
	 * Sub-panel indexes of the etc window. Their order must match the layout_sel array in
	 * etcWindowStartSub, and ETC_SUB_MAX is the loop bound there.
	 */
	private static final int ETC_SUB_VERSION = 0;
	private static final int ETC_SUB_RELAY = ETC_SUB_VERSION+1;
	private static final int ETC_SUB_TWOWAYAUDIO = ETC_SUB_RELAY+1;
	private static final int ETC_SUB_EMERGENCYCALL= ETC_SUB_TWOWAYAUDIO+1;
	private static final int ETC_SUB_MAX = ETC_SUB_EMERGENCYCALL+1;

	/**
	 * Relay slots shown in the etc window. This is the size of both mRelayStatus and mBtnEtcRelay;
	 * slots at or above the recorder's max_relay are disabled.
	 */
	private static final int ETC_RELAY_MAX = 4;


	private static final int DISPLAY_CH_MAX = 16;


    /**
     * PLAY STATUS
     */
    private static final int PLAY_STATUS_RV_FAST     = 0;
    /**
     * These values index the views array in setPlayState, so their order must stay rewind fast,
     * rewind play, pause, forward play, forward fast.
     */
    private static final int PLAY_STATUS_RV_PLAY     = PLAY_STATUS_RV_FAST + 1;
    private static final int PLAY_STATUS_PAUSE       = PLAY_STATUS_RV_PLAY + 1;
    private static final int PLAY_STATUS_FW_PLAY     = PLAY_STATUS_PAUSE + 1;
    private static final int PLAY_STATUS_FW_FAST     = PLAY_STATUS_FW_PLAY + 1;
	private static final int PLAY_STATUS_MAX = PLAY_STATUS_FW_FAST + 1;

	/**
	 * Background alpha on the 0 to 255 scale, applied to every playback button in initView so the
	 * video shows through.
	 */
	private static final int ALPHA_VALUE           = 220;


	/**
	 * mIsFirst takes these values. FIRST makes the next onViewResume open a new connection; FINAL
	 * means one has been started. onViewPause sets it back to FIRST when the session is no longer
	 * connected.
	 */
	private static final int FIRST_FLAG_FIRST = 0;
	private static final int FIRST_FLAG_FINAL = FIRST_FLAG_FIRST + 2;

	/**
	 * Request codes that let onActivityResult tell the search, external I/O and screen-capture
	 * results apart.
	 */
	private static final int REQUESTCODE_NETIO_ACTIVITY = 2568;
	private static final int REQUESTCODE_SEARCH_DATE = 2567;
	private static final int REQUEST_MEDIA_PROJECTION = 2;

	/**
	 * Permission request codes. onRequestPermissionsResult uses them to rerun the action that had
	 * to wait for the grant.
	 */
	private static final int PERMISSION_CODE_SCREENSHOT = 1;
	private static final int PERMISSION_CODE_TWOWAY = 2;
	private static final int PERMISSION_CODE_RECORDING = 3;

	/**
	 * Guard labels, indexed by the guard state from DVRMSG_GUARD_GET and by the choice made in the
	 * guard dialog. The SD set replaces the first two labels with relay off and relay on.
	 */
	int[] guardStringArraySTD =
	{
			R.string.rinfra_guard_end,
			R.string.rinfra_guard_start,
			R.string.rinfra_guard_part,
	};
	int[] guardStringArraySD =
	{
			R.string.relay_off,
			R.string.relay_on,
			R.string.rinfra_guard_part,
	};
	/**
	 * Points at either the STD or the SD array. Connect success switches it to SD only when
	 * enable_selfguard is 4.
	 */
	int[] guardStringArray = guardStringArraySTD;

	private DvrManager mDvrManager;
	private RappManager mRappManager;
    private FrameLayout mMainView;
    private FrameLayout mFlCanvas;
    private Button mBtnGuard;
    private Button mBtnNetioRelay;
    private Button mBtnSerialioRelay;
    private Button mBtnPtzSpeed;

    private View mBtnEtcRelay[];
    private View mBtnEtcTwoWayAudio;
    private View mBtnEtcClose;
    private View mViewEtc;
    /**
     * Last relay states copied from DVRMSG_RELAY_STATUS. Tapping a relay button requests the
     * opposite of the stored byte, and the button look changes only when the next status message
     * arrives.
     */
    byte mRelayStatus[] = new byte[ETC_RELAY_MAX];

    private View mViewTopBar;
    private View mViewTime;
    private View mBpsText;
    private View mViewZoom;

    private AudioManager mAudioManager;

	private View mViewPtz;
	private View mPtzSpeedView;
	private View mViewController;
    private View mPlayCtrl;
    private View mPlayRvFast;
    private View mPlayRvPlay;
    private View mPlayPause;
    private View mPlayFwPlay;
    private View mPlayFwFast;
    private View mPlayMode;
    private View mPlaySearch;
    private View mPlayGotoLive;
    private TextView mPlaySpeed;
    private View mPlayTransPb;
    /**
     * True while transcoded playback is active. It picks the requestPlayTranspbCtrl* calls over
     * the requestPlayCtrl* calls and turns off the per-grid video size limit.
     */
    boolean mIsTransPB;
    /**
     * Set by RappManager.activityStart in onStart. While it is true, onViewResume neither connects
     * nor re-registers.
     */
    private boolean mIsGotoPasswd = false;

    private SeekBar mPlayTimeBar; // seconds within the hour
    /**
     * A value of -1 means no seek is pending. After playJump it holds the seek target, and for the
     * next 1.5 seconds frame times are written here instead of moving the bar, until
     * checkTimeSlide applies them.
     */
    private int mPrevPlayTimer;

	/**
	 * Scale runs from 1 to 4. The zoom point is the pixel offset of the scaled image's top-left
	 * corner and is kept at or below 0. The prev fields are snapshots taken when a pinch begins.
	 */
	private float mZoomScale = 1.0f;
	private float mPrevZoomScale = 1.0f;
	private float mZoomStartGap;
	private float mPrevZoomPointX = 0;
	private float mPrevZoomPointY = 0;
	private float mZoomPointX = 0;
	private float mZoomPointY = 0;

	/**
	 * Size of the video area in pixels, computed by setVideoGroupSize. Zoom clamping and the
	 * visible rectangle are measured against it.
	 */
	private int mVideoGroupWidth;
	private int mVideoGroupHeight;
	private EditText mEditWebPort;

    /**
     * Result of the screen-capture consent. It is kept so later recordings can start without
     * asking again.
     */
    private int mScreenResultCode = Activity.RESULT_CANCELED;
	private Intent mScreenResultIntent = null;

	/**
	 * First channel shown in each grid mode; getStartCh picks the one for mChMode. mChOldMode
	 * keeps the last multi-channel mode so a double tap in single view can return to it.
	 */
	int mStart01Ch, mStart04Ch, mStart09Ch, mStart16Ch;
    int mChOldMode, mChMode;
    public Date mConnectPlayTime;
    public DvrSite mDvrConnectSite;
    /**
     * Date and hour of the playback that is registered. Incoming frames update its min and sec,
     * the search screen replaces its day and hour, and continue-play moves its hour.
     */
    public Rfnet.DvrPlay mSearchDate;
	VideoSearchData mVideoSearchData;
    public Rfnet.DvrTransPbSpeed mTransPBSpeed;
	DvrNetioActivity.DvrExtIoData mDvrExtIoData;



	/**
	 * Keeps the screen on while video is shown. It is acquired in onViewResume and released in
	 * onViewPause.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Last finger position of a pan. Both at zero means no pan is in progress, which is why a
	 * two-finger touch clears them.
	 */
	private float mTouchStartX, mTouchStartY;
	private GestureDetector mGesture;
	/**
	 * PTZ buttons act while held: ACTION_DOWN sends the move or zoom command and ACTION_UP or
	 * ACTION_CANCEL sends the matching stop. The preset and speed buttons consume every event but
	 * act only on release.
	 */
	private View.OnTouchListener  mDvrPtzTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (isDvrConnected() == false)
				return false;

			// PTZ command codes: 1 up, 2 down, 3 left, 4 right, 5 zoom in, 6 zoom out.
			// On release a move is ended with 0 and a zoom with 9.
			int command = 0;
			// Zoom buttons keep this default stop code; the four direction buttons replace it with
			// PTZ_STOP.
			int stopCommand = Rfnet.PTZ_ZOOMFOCUS_STOP;
			int viewID = view.getId();
			if (viewID == R.id.ptz_up)
			{
				command = Rfnet.PTZ_UP;
				stopCommand = Rfnet.PTZ_STOP;
			}
			else if (viewID == R.id.ptz_down)
			{
				command = Rfnet.PTZ_DOWN;
				stopCommand = Rfnet.PTZ_STOP;
			}
			else if (viewID == R.id.ptz_left)
			{
				command = Rfnet.PTZ_LEFT;
				stopCommand = Rfnet.PTZ_STOP;
			}
			else if (viewID == R.id.ptz_right)
			{
				command = Rfnet.PTZ_RIGHT;
				stopCommand = Rfnet.PTZ_STOP;
			}
			else if (viewID == R.id.ptz_zoom_in)
			{
				command = Rfnet.PTZ_ZOOMIN;
			}
			else if (viewID == R.id.ptz_zoom_out)
			{
				command = Rfnet.PTZ_ZOOMOUT;
			}
			else if (viewID == R.id.btn_ptz_preset)
			{
				// Returning true for every event keeps the touch stream coming, so the ACTION_UP
				// that opens the dialog is delivered.
				if (event.getAction() == MotionEvent.ACTION_UP)
					presetQuickAction();
				return true;
			}
			else if (viewID == R.id.btn_ptz_speed)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
					alertPtzSpeed();
				return true;
			}
			else
			{
				return false;
			}
			// Commands always target mStart01Ch, the channel of the single view, because the PTZ
			// panel is only kept open in single-channel mode on a PTZ camera.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mDvrManager.requestLivePtzControl(mStart01Ch, command, 0);
					return true;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					mDvrManager.requestLivePtzControl(mStart01Ch, stopCommand, 0);
					return true;
			}

			return false;
		}
	};

	/**
	 * Handles the toolbar and playback buttons. Apart from the connection check, each branch only
	 * sends requests; most on-screen results follow later through DvrViewCallback messages.
	 */
	private View.OnClickListener mDvrCtrlClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int viewID = view.getId();

			if (isDvrConnected() == false)
				return;
			if (viewID == R.id.btn_mode)
			{
				channelModeFling(SWIPE_BOTTOM);
			}
			else if (viewID == R.id.btn_ptz)
			{
				touchPtzBtn(mViewPtz);
			}
			else if (viewID == R.id.btn_pb)
			{
				startPlay(null);
			}
			else if (viewID == R.id.btn_oss)
			{
				// Opens another installed app by package name. When that app is absent,
				// getLaunchIntentForPackage returns null, the addCategory call throws, and the
				// catch opens the app's store page instead; a failure there is ignored.
				try {
					PackageManager manager = getPackageManager();
					Intent intent = manager.getLaunchIntentForPackage("com.goodflys.iotliving");
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					startActivity(intent);
				} catch (Exception e) {
					try {
						Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + "com.goodflys.iotliving");
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} catch (Exception exc) {
					}
				}
			}
			else if (viewID == R.id.btn_guard)
			{
				// The guard dialog depends on enable_selfguard. Values 1, 3 and 4 show the guard
				// list, with the third, partial entry only for 1. Value 2 shows the smart lock
				// menu. Any other value does nothing.
				final Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
				if (dvrStatus == null)
					return;

				if (dvrStatus.enable_selfguard == 1
					|| dvrStatus.enable_selfguard == 3
					|| dvrStatus.enable_selfguard == 4
					)
				{
					List<String> stringList = new ArrayList<String>();
					stringList.add(getString(guardStringArray[0]));
					stringList.add(getString(guardStringArray[1]));
					if (dvrStatus.enable_selfguard == 1 )
						stringList.add(getString(guardStringArray[2]));



					final AlertDialog.Builder ad = makeAlert().setTitle(R.string.rinfra_policy_security);
					// The pre-checked row is mGuardEnable, the last state reported by
					// DVRMSG_GUARD_GET. The chosen row index is sent as the new guard state, and
					// the button refreshes when DVRMSG_GUARD_SET triggers a new guard query.
					ad.setSingleChoiceItems(stringList.toArray(new String[stringList.size()]), mGuardEnable, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// For the PACKAGE_KPSKT build, choosing release while the guard is on
							// first shows a consent dialog, and only its positive button sends
							// state 0. If the guard is already off, nothing is sent.
							if (RappManager.mPackage == RappManager.PACKAGE_KPSKT && which == 0) {
								if (mGuardEnable == 0)
									return;

								AlertDialog.Builder builder = makeAlert();
								builder.setTitle(R.string.rinfra_guard_end);
								builder.setMessage("원격으로 방범 상태를 해제하는 경우에는 고객님의 각별한 주의가 요구됩니다. \n본인은 원격 방범상태를 해제하는 것에 동의하고 방범 해제 중 발생하는 침입 및 도난 사고등에 대하여 회사의 책임이 없음을 확인합니다. ");
								builder.setPositiveButton("동의", new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										mDvrManager.requestSetupSetGuard(0, mDvrConnectSite.rinfra_user);
									}
								});
								builder.setNegativeButton("비동의", new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
									}
								});
								builder.create().show();
							} else {
								mDvrManager.requestSetupSetGuard(which, mDvrConnectSite.rinfra_user);
							}
						}
					});
					ad.setNegativeButton(R.string.cancel, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					ad.create().show();
				}
				else if(dvrStatus.enable_selfguard == 2) // SmartLock
				{
					// The row order here is start, end, door open, and the row index is sent
					// unchanged to requestSetupSetSmartlock.
					final String items[] =
					{
							getString(R.string.rinfra_guard_start),
							getString(R.string.rinfra_guard_end),
							getString(R.string.rinfra_guard_door_open),
					};

					AlertDialog.Builder builder = makeAlert().setTitle(R.string.rinfra_guard_smartlock);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mDvrManager.requestSetupSetSmartlock(which);
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					builder.create().show();
				}
			}
			else if (viewID == R.id.btn_setup)
			{
				LayoutInflater inflater=(LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View webView=inflater.inflate(R.layout.web_connect, (ViewGroup)findViewById(R.id.layout_root));
				AlertDialog.Builder builder=makeAlert();
				builder.setTitle(R.string.connecting_web_service);
				builder.setView(webView);
				mEditWebPort=(EditText) webView.findViewById(R.id.edit_web_port);
				mEditWebPort.setText(String.valueOf(getWebPort()));
				mEditWebPort.setSelection(mEditWebPort.length());
				builder.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
						if (dvrStatus == null)
							return;

						Uri uri = Uri.parse(String.format("%s%s:%s", dvrStatus.enable_https != 0 ? "https://" : "http://",mDvrConnectSite.m_strIP,mEditWebPort.getText()));
						Intent i = new Intent(Intent.ACTION_VIEW,uri);
						startActivity(i);
					}
				});
				builder.setNegativeButton(R.string.cancel, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				builder.create().show();
			}
			else if (viewID == R.id.play_rv_fast)
			{
				// In transcoded mode the first press, when neither reverse button is selected,
				// starts at speed 1. Each later press steps the speed with nextTransPbSpeed. Speed
				// 1 is shown as reverse play and any other speed as reverse fast.
				if (mIsTransPB) {
					if (mPlayRvFast.isSelected() == false && mPlayRvPlay.isSelected() == false) {
						mTransPBSpeed = Rfnet.TRANSPB_SPEED_1;
					} else {
						nextTransPbSpeed();
					}

					if (mTransPBSpeed == Rfnet.TRANSPB_SPEED_1) {
						setPlayState(PLAY_STATUS_RV_PLAY);
					} else {
						setPlayState(PLAY_STATUS_RV_FAST);
					}
					mDvrManager.requestPlayTranspbCtrlRvPlay(mTransPBSpeed);
					drawTransPbSpeed();
				}
				else {
					// In normal playback, reverse fast is tied to the grid size: single view asks
					// for Ix1, the 4 grid for Ix2, and larger grids for Ix4.
					if (mChMode == CH_MODE_1)
						mDvrManager.requestPlayCtrlSpeed(Rfnet.PB_RV_SPEED_Ix1);
					else if (mChMode == CH_MODE_4)
						mDvrManager.requestPlayCtrlSpeed(Rfnet.PB_RV_SPEED_Ix2);
					else
						mDvrManager.requestPlayCtrlSpeed(Rfnet.PB_RV_SPEED_Ix4);

					setPlayState(PLAY_STATUS_RV_FAST);
				}
			}
			else if (viewID == R.id.play_rv_play)
			{
				// Reverse play at normal speed exists only in transcoded mode. setConnectSt and
				// transPbStart(false) disable this button otherwise.
				if (mIsTransPB) {
					mTransPBSpeed = Rfnet.TRANSPB_SPEED_1;
					mDvrManager.requestPlayTranspbCtrlRvPlay(mTransPBSpeed);
					drawTransPbSpeed();
					setPlayState(PLAY_STATUS_RV_PLAY);
				}
			}
			else if (viewID == R.id.play_pause)
			{
				if (mIsTransPB)
					transpbCtrlActionPause();
				else
					playCtrlActionPause();
			}
			else if (viewID == R.id.play_fw_play)
			{
				if (mIsTransPB) {
					mTransPBSpeed = Rfnet.TRANSPB_SPEED_1;
					mDvrManager.requestPlayTranspbCtrlFwPlay(mTransPBSpeed);
					drawTransPbSpeed();
					setPlayState(PLAY_STATUS_FW_PLAY);
				}
				else {
					mDvrManager.requestPlayCtrlSpeed(Rfnet.PB_SPEED_SKIP1);
					setPlayState(PLAY_STATUS_FW_PLAY);
				}
			}
			else if (viewID == R.id.play_fw_fast)
			{
				if (mIsTransPB) {
					if (mPlayFwFast.isSelected() == false && mPlayFwPlay.isSelected() == false) {
						mTransPBSpeed = Rfnet.TRANSPB_SPEED_1;
					} else {
						nextTransPbSpeed();
					}

					if (mTransPBSpeed == Rfnet.TRANSPB_SPEED_1) {
						setPlayState(PLAY_STATUS_FW_PLAY);
					} else {
						setPlayState(PLAY_STATUS_FW_FAST);
					}

					mDvrManager.requestPlayTranspbCtrlFwPlay(mTransPBSpeed);
					drawTransPbSpeed();
				}
				else {
					if (mChMode == CH_MODE_1)
						mDvrManager.requestPlayCtrlSpeed(Rfnet.PB_SPEED_Ix1);
					else if (mChMode == CH_MODE_4)
						mDvrManager.requestPlayCtrlSpeed(Rfnet.PB_SPEED_Ix2);
					else
						mDvrManager.requestPlayCtrlSpeed(Rfnet.PB_SPEED_Ix4);

					setPlayState(PLAY_STATUS_FW_FAST);
				}
			}
			else if (viewID == R.id.play_mode)
			{
				channelModeFling(SWIPE_BOTTOM);
			}
			else if (viewID == R.id.play_search)
			{
				// Passes the current playback time to the search screen. The day, month and hour
				// lists it asks for arrive as DVRMSG_SEARCH_* messages forwarded to
				// mVideoSearchData, and the chosen time comes back in onActivityResult.
				Intent intent = new Intent(DvrViewActivity.this, SearchDateActivity.class);

				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.DATE, mSearchDate.day);
				calendar.set(Calendar.HOUR_OF_DAY, mSearchDate.hour);
				calendar.set(Calendar.MINUTE, mSearchDate.min);
				calendar.set(Calendar.MONTH, mSearchDate.month-1);
				calendar.set(Calendar.YEAR, mSearchDate.year);

				Bundle bundle = new Bundle();
				bundle.putLong("KEY_SEARCHDATE_CURRENT",  calendar.getTimeInMillis());
				intent.putExtras(bundle);

				mVideoSearchData = VideoSearchData.getNewInstance(calendar.getTime(), mDvrManager);

				startActivityForResult(intent, REQUESTCODE_SEARCH_DATE);
			}
			else if (viewID == R.id.play_trans_pb)
			{
				// Stopping transcoded playback switches back locally at once. Starting it only
				// sends the request, and the mode changes when DVRMSG_TRANSPB_STATUS reports it
				// active.
				if (mIsTransPB) {
					mPlayTransPb.setSelected(false);
					mDvrManager.requestPlayTranspbCtrlStop();
					transPbStart(false);
				}
				else
				{
					mDvrManager.requestPlayTranspbCtrlStart();
				}
			}
			else if (viewID == R.id.play_goto_live)
			{
				startLive();
			}
			else if (viewID == R.id.btn_screenshot)
			{
				// A true result means a permission request was raised. The screenshot then runs
				// from onRequestPermissionsResult only if the permission is granted.
				if (RappManager.appCheckPermissionWithCode(DvrViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_CODE_SCREENSHOT))
					return;

				screenshot(getWindow().getDecorView());
			}
			else if (viewID == R.id.btn_screenrecording)
				togleScreenRecording();
			else if (viewID == R.id.btn_112msg)
			{
				final Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
				if (dvrStatus == null)
					return;

				// Opens an SMS draft to 112 with the install location and the site's message text;
				// the user still has to send it.
				Uri uri = Uri.parse("sms:112");
				Intent in = new Intent(Intent.ACTION_SENDTO, uri);
				in.putExtra("sms_body", dvrStatus.install_location + " " + mDvrConnectSite.rinfra_kps112msg);
				startActivity(in);
			}
			else if (viewID == R.id.btn_relay)
			{
				// These four buttons open, switch or close a sub-panel of the etc window through
				// onClickEtcEnable.
				onClickEtcEnable(ETC_SUB_RELAY);
			}
			else if (viewID == R.id.btn_netio_relay)
			{
				// Only asks for the relay names. The DVRMSG_*_RELAY_NAMES reply opens
				// DvrNetioActivity, and a _FAIL reply shows a not-supported notice.
				mDvrManager.requestSetupGetNetioRelayNames();
			}
			else if (viewID == R.id.btn_serialio_relay)
			{
				mDvrManager.requestSetupGetSerialioRelayNames();
			}
			else if (viewID == R.id.btn_speaking)
			{
				onClickEtcEnable(ETC_SUB_TWOWAYAUDIO);
			}
			else if (viewID == R.id.btn_info)
			{
				onClickEtcEnable(ETC_SUB_VERSION);
			}
			else if (viewID == R.id.btn_emergencycall)
			{
				onClickEtcEnable(ETC_SUB_EMERGENCYCALL);
			}
		 }
	};

	/**
	 * Hit test in raw screen coordinates that includes the right and bottom edges. A view that is
	 * not laid out has width 0, so only its exact corner point can match.
	 */
	public boolean chkTouchInside(View view, int x, int y) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);

		if ( x >= location[0] && x <= (location[0] + view.getWidth()) && y >= location[1] &&  y <= (location[1]+view.getHeight()))
			return true;

		return false;
	}

	/**
	 * One finger pans a zoomed image and feeds the detector for flings, taps and double taps. Two
	 * fingers feed the pinch detector and clear the pan start, so lifting one finger does not make
	 * the image jump. The listener always consumes the event.
	 */
	private View.OnTouchListener mDvrTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int touchCount = event.getPointerCount();


			switch (touchCount)
			{
				case 1:
					dragAction(event);
					mGesture.onTouchEvent(event);
				break;
				case 2:
					mTouchStartX = 0;
					mTouchStartY =0;
					mScale.onTouchEvent(event);
				break;

			}

			return true;
		}
	};

	/**
	 * Pans only while zoomed. Each move adds the finger delta to the zoom point and makes the
	 * current position the new start. redrawCanvas then clamps the point so the image still covers
	 * the video area.
	 */
	public void dragAction(MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mZoomScale > 1.0f) {
					mTouchStartX = event.getX();
					mTouchStartY = event.getY();
				}
			break;
			case MotionEvent.ACTION_MOVE:
				if ( mZoomScale > 1.0f && (mTouchStartX != 0||mTouchStartY !=0))
				{
					float distX = event.getX() - mTouchStartX;
					float distY = event.getY() - mTouchStartY;

					mZoomPointX += distX;
					mZoomPointY += distY;

					mTouchStartX = event.getX();
					mTouchStartY = event.getY();

					redrawCanvas();
				}
			break;
		}
	}

	/**
	 * Flings page channels or change the grid only when the view is not zoomed, because a
	 * one-finger drag then pans instead. Horizontal tests come first, so a diagonal fling that
	 * passes both axes counts as horizontal.
	 */
	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent motionEvent) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent motionEvent) {

		}

		@Override
		public boolean onScroll(MotionEvent motionEvent,
								MotionEvent motionEvent1, float v, float v1) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent motionEvent) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
							   float velocityX, float velocityY) {

			if (mZoomScale > 1.0f)
				return true;

			// For example, a finger moving from x 500 to x 300 at -900 px/s gives 200 > 120 and
			// 900 > 200, so the result is SWIPE_RIGHT and the next channel group.
			if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			{
				channelModeFling(SWIPE_RIGHT);
			}
			else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			{
				channelModeFling(SWIPE_LEFT);
			}
			else if ((e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
			{
				channelModeFling(SWIPE_BOTTOM);
			}
			else if ((e2.getY() - e1.getY()) > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
			{
				channelModeFling(SWIPE_TOP);
			}

			return true;
		}

		@Override
		public boolean onDown(MotionEvent motionEvent) {

			return false;
		}
	};

	/**
	 * A single tap toggles the live or playback bar. In live view this happens only in landscape,
	 * because onConfigurationChanged keeps the live bar shown in portrait.
	 */
	private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
			switch(mConnectSt) {
				case CONNECT_ST_CONNECTING:
				case CONNECT_ST_LIVE:
					if (isPortrate() == false)
						liveControlOnOff(null);
					break;
				case CONNECT_ST_PB:
					playControlOnOff(null);
					break;
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent motionEvent) {

			if (mZoomScale > 1.0f)
				return true;

			if (isDvrConnected() == false) {
				return true;
			}

			// Double tap in single view goes back to the remembered multi-channel mode. mChOldMode
			// stays CH_MODE_1 on a recorder that has never shown a grid, and then nothing happens.
			if (mChMode == CH_MODE_1)
			{
				if (mChOldMode != CH_MODE_1)
				{
					mChMode = mChOldMode;
					dvrEnableCh();
				}
				return true;
			}

			int selectCh = -1;
			Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
			if (dvrStatus == null)
				return true;


			// Finds the tapped tile by raw screen position, skipping channels not enabled in the
			// status. The channel found becomes the single view, and the current grid mode is kept
			// for the way back.
			for (int i = 0; i < m_View.length; i++)
			{
				if (dvrStatus.enable_ch[i] == 0)
					continue;
				if (chkTouchInside(m_View[i], (int)motionEvent.getRawX(), (int)motionEvent.getRawY()))
				{
					selectCh = i;
					break;
				}
			}

			if (selectCh < 0)
				return true;

			mChOldMode = mChMode;
			mChMode = CH_MODE_1;
			mStart01Ch = selectCh;
			dvrEnableCh();
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent motionEvent) {

			return false;
		}
	};

	private ScaleGestureDetector mScale;
	/**
	 * Pinch zoom works only in single-channel view. The new scale is the scale at pinch start plus
	 * 0.01 per pixel of span change: a start span of 300 px, a span of 450 px and a start scale of
	 * 1.0 give 2.5. The result is clamped to the range 1 to 4.
	 */
	private ScaleGestureDetector.OnScaleGestureListener mScaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector scaleGestureDetector) {

			if (mChMode != CH_MODE_1)
				return true;

			if (mZoomStartGap == 0.0f)
				return true;

			float currentGap = scaleGestureDetector.getCurrentSpan();
			float  newSpan;

			newSpan = currentGap - mZoomStartGap;
			newSpan *= 0.01f;


			float zoomFactor = mPrevZoomScale + newSpan;

			// Pinching in while already at full size changes nothing and causes no redraw.
			if (mZoomScale <= 1.0f && zoomFactor <= 1.0f)
				return true;

			if (zoomFactor <= 1.0f )
				zoomFactor = 1.0f;
			else if(zoomFactor > 4.0f)
				zoomFactor = 4.0f;

			if (mZoomScale == zoomFactor)
				return true;

			// Steps under 0.1 are ignored to limit redraws; reaching exactly 1 or 4 still applies.
			if ( zoomFactor != 1.0f && zoomFactor != 4.0f && Math.abs( mZoomScale - zoomFactor ) < 0.1  )
				return true;

			mZoomScale = zoomFactor;

			if ( zoomFactor == 1.0f )
			{
				mZoomPointX = mZoomPointY = 0.0f;
				mViewZoom.setVisibility(View.INVISIBLE);
			}
			else {
				// The offset moves back by half the growth so the zoom stays centred on the same
				// point. For a 1280-wide area going from 1.0 to 2.0, the width grows by 1280 and X
				// moves from 0 to -640.
				float newWidth = mVideoGroupWidth * mZoomScale;
				float newHeight = mVideoGroupHeight * mZoomScale;
				float prevWidth = mVideoGroupWidth * mPrevZoomScale;
				float prevHeight = mVideoGroupHeight * mPrevZoomScale;

				mZoomPointX = mPrevZoomPointX - (newWidth - prevWidth) / 2;
				mZoomPointY = mPrevZoomPointY - (newHeight - prevHeight) / 2;

				mViewZoom.setVisibility(View.VISIBLE);
			}

			redrawCanvas();

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
			// A start gap of 0 tells onScale that this pinch is not allowed, which happens when
			// disconnected or in a grid.
			mZoomStartGap = 0.0f;
			if (isDvrConnected() == false)
				return true;
			if (mChMode != CH_MODE_1)
				return true;


			mZoomStartGap = scaleGestureDetector.getCurrentSpan();
			mPrevZoomScale = mZoomScale;
			mPrevZoomPointX = mZoomPointX;
			mPrevZoomPointY = mZoomPointY;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

			mZoomStartGap = 0;
		}
	};
	/**
	 * Close works even without a connection. Each relay button requests the opposite of its last
	 * reported state, and the button look changes only when DVRMSG_RELAY_STATUS arrives.
	 */
	private View.OnClickListener mDvrEtcClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int viewID = view.getId();

			if (viewID == R.id.etc_close)
                etcWindowHide();

			if (isDvrConnected() == false)
				return;
			if (viewID == R.id.etc_twowayaudio_start)
			{
				if (RappManager.appCheckPermissionWithCode(DvrViewActivity.this, Manifest.permission.RECORD_AUDIO, PERMISSION_CODE_TWOWAY))
					return;

				togleTwoWayAudio();
			}
			else if (viewID == R.id.etc_relay_out1)
			{
				mDvrManager.requestSetRelayStatus(0, mRelayStatus[0] == 0 ? 1 : 0);
			}
			else if (viewID == R.id.etc_relay_out2)
			{
				mDvrManager.requestSetRelayStatus(1, mRelayStatus[1] == 0 ? 1 : 0);
			}
			else if (viewID == R.id.etc_relay_out3)
			{
				mDvrManager.requestSetRelayStatus(2, mRelayStatus[2] == 0 ? 1 : 0);
			}
			else if (viewID == R.id.etc_relay_out4)
			{
				mDvrManager.requestSetRelayStatus(3, mRelayStatus[3] == 0 ? 1 : 0);
			}
		}
	};

	/**
	 * One DVRView per channel, up to DvrManager.MAX_VIEW. Grid changes detach these views and
	 * reattach a different run of them into the layer frames.
	 */
	DVRView m_View[];
	private int mIsFirst = FIRST_FLAG_FIRST;
    private ProgressDialog m_ProgressDialog = null;

    /**
     * Last guard state from DVRMSG_GUARD_GET. It is used as the checked row in the guard dialog
     * and reset to 0 when guard polling starts.
     */
    private int mGuardEnable;
    /**
     * Timestamp, in seconds, of the last frame whose time was displayed. Screenshot and recording
     * file names use it as a suffix.
     */
    private long mTime;

	/**
	 * Replaced in initView by a pattern that follows RappManager's time locale; the Locale.US
	 * setting keeps the digits ASCII.
	 */
	private  SimpleDateFormat m_SimpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

	private int mConnectSt;
	/**
	 * The sub-panel currently shown in the etc window. etcWindowHide uses it to stop two-way audio
	 * when that panel closes.
	 */
	private int mEtcSubCurrent;
	private Toast mToast;

    /**
     * The connection itself is not opened here but in onViewResume, which onStart calls. Without a
     * site or a site IP, the screen closes at once.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer);

		mRappManager = RappManager.getInstance();
		mDvrManager = DvrManager.getInstance();
		mDvrConnectSite = mRappManager.mDvrConnectSite;
		mConnectPlayTime = mRappManager.mConnectPlayTime;

		if (mDvrConnectSite == null || mDvrConnectSite.m_strIP == null )
		{
			finish();
			return;		
		}

		Dlog.d("bcwtest", "DvrViewActivity onCreate mDvrManager.getDvrHandle() = " + mDvrManager.getDvrHandle());
		// DvrManager is a single shared instance, so a session left open elsewhere is stopped
		// before this screen takes over its listener.
		if ( mDvrManager.getDvrHandle() >=0  )
			mDvrManager.stopDvr();
		mDvrManager.setDvrManagerListener(mDvrManagerListener);

		wakeLockInit();
		initView();

		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		mIsFirst = FIRST_FLAG_FIRST;
		mConnectSt = CONNECT_ST_NONE;

	}

    private AlertDialog.Builder makeAlert() {
        return RappManager.makeAlert(this);
    }

    /**
     * Recording stops and the stream is unregistered before RappManager.activityStop runs, so
     * nothing keeps capturing or streaming while the screen is hidden.
     */
    public void onStop() {
		stopScreenRecording();

		onViewPause();
		RappManager.activityStop(this);
		Dlog.d("bcwtest", "################################ onStop");

		super.onStop();
	}

	/**
	 * activityStart may send the user to a password screen. Its result is stored so onViewResume
	 * does nothing until the screen starts again without that detour.
	 */
	public void onStart() {
		super.onStart();

		Dlog.d("bcwtest", "################################ onStart");
		mIsGotoPasswd = RappManager.activityStart(this, false);
		onViewResume();
	}

	/**
	 * Used by dialogs that end the screen: closes any open session and then finishes.
	 */
	void dvrStopFinish() {

		if ( mDvrManager.getDvrHandle() >=0  )
			mDvrManager.stopDvr();
		finish();
	}
	/**
	 * Back first closes an open PTZ or etc popup. Only when neither is open does it stop the
	 * session and leave.
	 */
	public void onBackPressed() {

		if (closePopupWindow())
			return;

		mDvrManager.stopDvr();
		super.onBackPressed();
	}
	/**
	 * Closes at most one popup per call, the PTZ panel first, and returns whether anything was
	 * closed.
	 */
	public boolean closePopupWindow() {
		if (mViewPtz.getVisibility() == View.VISIBLE) {
			mViewPtz.setVisibility(View.INVISIBLE);
			return true;
		}

		if (mViewEtc.getVisibility() == View.VISIBLE) {
			etcWindowHide();
			return true;
		}
		return false;
	}
	/**
	 * Copies the saved site into the SDK's site struct; rinfra sites connect with their policy. A
	 * negative result means the start failed, and onViewResume then shows a failure dialog that
	 * closes the screen.
	 */
	public int startFirstDvr() {
		int ret;

		Rfnet.DvrSite dvrSite = new Rfnet.DvrSite();
		dvrSite.dvr_url = mDvrConnectSite.m_strIP;
		dvrSite.dvr_port = mDvrConnectSite.m_iPort;
		dvrSite.dvr_id = mDvrConnectSite.m_strID;
		dvrSite.dvr_pw = mDvrConnectSite.m_strPW;
		dvrSite.is_sha256str = mDvrConnectSite.m_sha256pw == true ? 1 : 0;

		if (mDvrConnectSite.rinfra_enable)
			ret = mDvrManager.startDvrRinfra(dvrSite, mDvrConnectSite.rinfra_policy);
		else
			ret = mDvrManager.startDvr(dvrSite);
		return ret;
	}

	/**
	 * Reaches the recorder by its MAC address plus the ".p2p" suffix instead of an IP and port,
	 * with the same login fields.
	 */
	public int startP2pDvr() {
		Rfnet.DvrSite dvrSite = new Rfnet.DvrSite();
		dvrSite.dvr_url = mDvrConnectSite.m_Mac + ".p2p";
		dvrSite.dvr_id = mDvrConnectSite.m_strID;
		dvrSite.dvr_pw = mDvrConnectSite.m_strPW;
		dvrSite.is_sha256str = mDvrConnectSite.m_sha256pw == true ? 1 : 0;

		return mDvrManager.startDvr(dvrSite);
	}

	/**
	 * The flags keep the screen fully bright while held; ON_AFTER_RELEASE lets it stay on for a
	 * short time after release.
	 */
	private void wakeLockInit() {
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
        		| PowerManager.ON_AFTER_RELEASE;
		mWakeLock = pm.newWakeLock(flags, "Dvr Viewer");
	}

	/**
	 * Release is guarded by isHeld, so pausing twice, or pausing before any acquire, does not
	 * throw.
	 */
	private void wakeLockPorc(boolean flag) {
		if (mWakeLock == null)
			return;

		if (flag)
		{
			mWakeLock.acquire();
		}
		else
		{
			if(mWakeLock.isHeld())
				mWakeLock.release();
		}
	}
	/**
	 * First pass: enter the connecting state, start the session, schedule the 30 000 ms timeout
	 * and show the progress dialog, which success, failure or the timeout later removes. Later
	 * passes re-register the mode that onViewPause dropped. Playback resumes at mSearchDate, whose
	 * min and sec incoming frames keep current.
	 */
	public void onViewResume() {
		if (mIsGotoPasswd)
			return;

		wakeLockPorc(true);

		if (mIsFirst == FIRST_FLAG_FIRST) {
			setConnectSt(CONNECT_ST_CONNECTING);
			mIsFirst = FIRST_FLAG_FINAL;
			if (startFirstDvr() < 0) {
				makeAlert()
						.setTitle(R.string.warning)
						.setMessage(R.string.connect_fail)
						.setNeutralButton(R.string.ok, 
								new DialogFinishClickListener()).show();
				return;
			}
			sendMessageDelayedToHandler(DvrViewCallback.CALLBACK_NET_CHECK_CONNECT, 0, 3 * 10 * 1000);
			startProgress();
		} else {
			if (isDvrConnected() == false)
				return;

			if (mConnectSt != CONNECT_ST_PB) {
				startLive();
			}
			else
			{
				startPlay(mSearchDate);
			}
		}
	}
	
	/**
	 * Without a live session, the session is closed and mIsFirst is reset so the next resume
	 * reconnects. Otherwise the session stays open: two-way audio is stopped and only the live or
	 * playback stream is unregistered, with guard polling stopped for live.
	 */
	public void onViewPause() {
		wakeLockPorc(false);
		stopProgress();
		closePopupWindow();
		mHandler.removeMessages(DvrViewCallback.CALLBACK_NET_CHECK_CONNECT);

		if (isDvrConnected() == false) {
			mDvrManager.stopDvr();
			mIsFirst = FIRST_FLAG_FIRST;
			return;
		}

		if (mDvrManager.getDvrStatus().enableTwowayaudio) {
			mRappManager.aencClearQueue();
			mDvrManager.requestTwoWayAudioStop();
		}

		if (mConnectSt != CONNECT_ST_PB) {
			mDvrManager.requestUnregisterLive();
			guardIntervalEnd();
		} else {
			mDvrManager.requestUnregisterPlay();
		}
	}

	public void onResume() {
		super.onResume();
		Dlog.d("bcwtest", "################################ 44 onResume");
	}

	public void onPause() {
		Dlog.d("bcwtest", "################################ 44 onPause");
		
		super.onPause();
	}


	public void onDestroy() {
		Dlog.d("bcwtest", "################################ onDestroy");
		mDvrManager.setDvrManagerListener(null);
		if ( mDvrManager.getDvrHandle() >=0  )
			mDvrManager.stopDvr();

		super.onDestroy();
	}

    /**
     * Needs both an open handle and a non-null status. Most controls check this before sending
     * requests.
     */
    public boolean isDvrConnected() {
    	if ( mDvrManager.getDvrHandle() < 0 )
    		return false;
    	Rfnet.DvrStatus dvrStatus =  mDvrManager.getDvrStatus();
    	if (dvrStatus == null)
    		return false;

    	return true;
    }

	/**
	 * Unregisters playback first, and setConnectSt(LIVE) resets the views. The progress dialog and
	 * guard polling start only when the register request returns 0; DVRMSG_LIVEREGISTERED then
	 * closes the dialog and applies the channel set.
	 */
	public void startLive() {
		if (mConnectSt == CONNECT_ST_PB)
			mDvrManager.requestUnregisterPlay();
		setConnectSt(CONNECT_ST_LIVE);
		if (mDvrManager.requestRegisterLive() == 0)
		{
			startProgress();
			guardIntervalStart();
		}
	}
	/**
	 * Stores the date and its year index, and the date object is kept, not copied. Nothing is
	 * registered until startPlay is called.
	 */
	public void setPlayTime(int yindex, Rfnet.DvrPlay date) {
		mSearchDate = date;
		mSearchDate.year_index = yindex;
	}
	/**
	 * Converts Calendar's 0-based month to the 1-based month the DvrPlay struct holds. year_index
	 * is left for the caller to set.
	 */
	Rfnet.DvrPlay dateToDvrPlayTime( Date date)
	{
		Rfnet.DvrPlay dvrPlay = new Rfnet.DvrPlay();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date.getTime());
		dvrPlay.year = c.get(Calendar.YEAR);
		dvrPlay.month = c.get(Calendar.MONTH)+1;
		dvrPlay.day = c.get(Calendar.DATE);
		dvrPlay.hour = c.get(Calendar.HOUR_OF_DAY);
		dvrPlay.min = c.get(Calendar.MINUTE);
		dvrPlay.sec = c.get(Calendar.SECOND);
		return dvrPlay;
	}
	/**
	 * Unregisters whichever stream is active first. A null date means the start of the current
	 * hour: 14:37:12 becomes 14:00:00 with year_index 0. The progress dialog shows only when the
	 * register request returns 0, and DVRMSG_PLAYREGISTERED or _FAIL closes it.
	 */
	public void startPlay(Rfnet.DvrPlay playDate) {
		if (mConnectSt == CONNECT_ST_LIVE) {
			mDvrManager.requestUnregisterLive();
			guardIntervalEnd();
		}
		else
		{
			mDvrManager.requestUnregisterPlay();
		}


		if (playDate == null)
		{
			playDate = dateToDvrPlayTime(new Date());
			playDate.year_index = 0;
			playDate.sec = 0;
			playDate.min = 0;
		}
		mSearchDate = playDate;
		setConnectSt(CONNECT_ST_PB);

		if (mDvrManager.requestRegisterPlay(mSearchDate) == 0) {
			startProgress();
		}
	}
	/**
	 * Steps the speed through 1, 2, 4, 8, 16, 32, 300 and back to 1. Any other value is left
	 * unchanged.
	 */
	public void nextTransPbSpeed() {
		if (mTransPBSpeed == Rfnet.TRANSPB_SPEED_1)
			mTransPBSpeed = Rfnet.TRANSPB_SPEED_2;
		else if (mTransPBSpeed == Rfnet.TRANSPB_SPEED_2)
			mTransPBSpeed = Rfnet.TRANSPB_SPEED_4;
		else if (mTransPBSpeed == Rfnet.TRANSPB_SPEED_4)
			mTransPBSpeed = Rfnet.TRANSPB_SPEED_8;
		else if (mTransPBSpeed == Rfnet.TRANSPB_SPEED_8)
			mTransPBSpeed = Rfnet.TRANSPB_SPEED_16;
		else if (mTransPBSpeed == Rfnet.TRANSPB_SPEED_16)
			mTransPBSpeed = Rfnet.TRANSPB_SPEED_32;
		else if (mTransPBSpeed == Rfnet.TRANSPB_SPEED_32)
			mTransPBSpeed = Rfnet.TRANSPB_SPEED_300;
		else if (mTransPBSpeed == Rfnet.TRANSPB_SPEED_300)
			mTransPBSpeed = Rfnet.TRANSPB_SPEED_1;
	}
    public void drawTransPbSpeed() {
		// Shows the speed as, for example, "x4".
		String speed = String.format("x%d", mTransPBSpeed.speed);
		mPlaySpeed.setText(speed);
	}
	/**
	 * Selects exactly one of the five play buttons. isRvMode and playContinuesDialog read these
	 * selection states, so they double as the current play direction.
	 */
	public void setPlayState(int playState) {
		View views[] = {mPlayRvFast, mPlayRvPlay, mPlayPause, mPlayFwPlay, mPlayFwFast};
    	for (int i = 0; i < PLAY_STATUS_MAX; i++) {
    		View view = views[i];
    		if (playState == i)
				view.setSelected(true);
    		else
    			view.setSelected(false);
    	}
	}
	/**
	 * If the package lookup fails, the version stays empty and the result ends in "Ver ".
	 */
	public String getAppVersion() {
		String version = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.app_name));
		sb.append(" Ver ");
		sb.append(version);
		return sb.toString();
	}

	/**
	 * Button listener for fatal dialogs: stops the session and closes the screen.
	 */
	class DialogFinishClickListener implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int which) {
			dvrStopFinish();
		}
	}
	
	/**
	 * Button listener that only lets the dialog close.
	 */
	class DialogClickListener implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int which) {
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Ignores changes made by setProgress from incoming frames. Every user drag step jumps,
		// and releasing the bar jumps once more.
		if ( fromUser == false )
			return;

		if (seekBar == mPlayTimeBar) {
			playJump(seekBar.getProgress());
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar == mPlayTimeBar) {
			playJump(seekBar.getProgress());
		}
	}

	/**
	 * The value is seconds within the current hour, so 754 shows as "12:34". Audio is cleared so
	 * old sound does not play after the jump. The bar then holds for 1.5 s, and any earlier hold
	 * timer is removed first, so frames from before the jump cannot pull the bar back.
	 */
	void playJump(int value) {
		if (mIsTransPB) {
			mDvrManager.requestPlayTranspbCtrlJump(value);
		}
		else {
			mDvrManager.requestPlayCtrlJump(value);
		}
		mRappManager.audioClearBuf();
		mPrevPlayTimer = value;
		mHandler.removeMessages(DvrViewCallback.CALLBACK_CHECK_TIME_SLIDE);
		sendMessageDelayedToHandler(DvrViewCallback.CALLBACK_CHECK_TIME_SLIDE, 0, 1500);

		String timeString = String.format("%02d:%02d", value / 60, value % 60);
		mToast.setText(timeString);
		mToast.show();
	}

    /**
     * Ends the hold: the bar moves to the last stored value, which is the newest frame time or
     * else the jump target, and -1 lets frames move the bar again.
     */
    void checkTimeSlide() {
		mPlayTimeBar.setProgress(mPrevPlayTimer);
		mPrevPlayTimer = -1;
	}

	/**
	 * While a seek hold is active, the frame time is only stored for checkTimeSlide. Otherwise it
	 * moves the bar at once.
	 */
	void setTimeSlideValue(int value) {
		if (mPrevPlayTimer >= 0) {
			mPrevPlayTimer = value;
			return;
		}
		mPlayTimeBar.setProgress(value);
	}
	
	/**
	 * A new orientation changes the video area, so zoom is reset, the area and canvas are
	 * recomputed, and any recording is stopped. In live view the control bar is forced visible in
	 * portrait and hidden in landscape.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		zoomResetScale();
		setVideoGroupSize();
		resetCanvas();
		stopScreenRecording();

		if (mConnectSt == CONNECT_ST_LIVE)
			liveControlOnOff(isPortrate());
	}

    /**
     * Returns the CCTV folder under the shared Pictures directory, creating each level if missing.
     * mkdir failures are not checked, so a later file write fails instead.
     */
    public File getPictureDir() {
		File photoStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (!photoStorageDir.exists()) {
			photoStorageDir.mkdir();
		}
    	File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CCTV");
    	if(!file.exists()){
			file.mkdir();
		}
    	return file;
    }

    /**
     * Captures the window's drawing cache as a PNG named after the site IP and mTime, then asks
     * the media scanner to index it. Any exception shows the failure toast. The cache is turned
     * off again on both paths.
     */
    public void screenshot(View v) {
    	v.setDrawingCacheEnabled(true);
    	Bitmap bitmap = v.getDrawingCache();

		String imageName = mDvrConnectSite.m_strIP + "_" + mTime + ".png";
    	try {
    		File dir = getPictureDir();
    		File file = new File(dir, imageName);
 	        file.createNewFile();

			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();

			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.parse("file://" + file.getPath())));
			mToast.setText(R.string.screenshot_success);
			mToast.show();
		} catch (Exception e) {
			mToast.setText(R.string.screenshot_fail);
			mToast.show();
	         e.printStackTrace();
		}

		v.setDrawingCacheEnabled(false);
	}

	/**
	 * Pausing transcoded playback also resets the speed to 1, so the next play or fast press
	 * starts from x1.
	 */
	void transpbCtrlActionPause() {
		mTransPBSpeed = Rfnet.TRANSPB_SPEED_1;
		drawTransPbSpeed();
		mDvrManager.requestPlayTranspbCtrlPause();
		setPlayState(PLAY_STATUS_PAUSE);
	}

	void playCtrlActionPause() {
		mDvrManager.requestPlayCtrlSpeed(Rfnet.PB_SPEED_PAUSE);
		setPlayState(PLAY_STATUS_PAUSE);
	}

	/**
	 * Pressing the button of the panel already shown closes the window, pressing another button
	 * switches panels, and pressing any of them while the window is closed opens it on that panel.
	 */
	void onClickEtcEnable(int etcMode) {
		if (mViewEtc.getVisibility() == View.VISIBLE) {
			if (mEtcSubCurrent == etcMode)
				etcWindowHide();
			else
				etcWindowStartSub(etcMode);
		}
		else {
			etcWindowShow(etcMode);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
		// Only the first grant result is checked, since each request asks for one permission. A
		// grant reruns the action that was waiting.
		if (grantResults == null || grantResults.length == 0)
			return;

		if (grantResults[0] == PackageManager.PERMISSION_DENIED )
			return;


		if (requestCode == PERMISSION_CODE_SCREENSHOT) {
			screenshot(getWindow().getDecorView());
		} else if (requestCode == PERMISSION_CODE_TWOWAY) {
			togleTwoWayAudio();
		} else if (requestCode == PERMISSION_CODE_RECORDING) {
			askScreenRecording();
		}
	}
	/**
	 * Compares the default display's current width and height, which change when the device
	 * rotates.
	 */
	public boolean isPortrate() {
		Display display = getWindowManager().getDefaultDisplay();
		return  display.getWidth() < display.getHeight();
	}



	/**
	 * The current state comes from the recorder status. The panel updates when
	 * DVRMSG_TWOWAYAUDIO_START or _STOP arrives, and start also sets up the audio encoder.
	 */
	void togleTwoWayAudio() {
		if (mDvrManager.getDvrStatus().enableTwowayaudio) {
			mRappManager.aencClearQueue();
			mDvrManager.requestTwoWayAudioStop();
		} else {
			mDvrManager.requestTwoWayAudioStart();
		}
	}

	/**
	 * A recorder reports a usable web port only as a positive value; 0 or a missing status means
	 * no setup button.
	 */
	public boolean isEnableSetupBtn() {
		final Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
		if (dvrStatus == null)
			return false;
		return (dvrStatus.web_port > 0);

	}
	
	/**
	 * Returns 0 when there is no status, which pre-fills the port field with "0".
	 */
	public int getWebPort() {
		final Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
        if (dvrStatus == null) 
            return 0;
        return dvrStatus.web_port;
	}
	/**
	 * Binds the two number buttons; each opens the dialer with the number filled in but does not
	 * place the call.
	 */
	public void etcWindowEmergencyCall() {
		findViewById(R.id.etc_call112).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_DIAL);
				i.setData(Uri.parse("tel:112"));
				startActivity(i);
			}
		});
		findViewById(R.id.etc_call119).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_DIAL);
				i.setData(Uri.parse("tel:119"));
				startActivity(i);
			}
		});
	}
	/**
	 * An unknown net_interface value leaves the connection type blank, and a missing status leaves
	 * both fields empty.
	 */
	public void etcWindowVersion() {
		String connect_type = "";
		String version = "";
		Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
		if (dvrStatus != null)
		{
			version = dvrStatus.fw_version;
			switch(dvrStatus.net_interface)
			{
				case Rfnet.RF_NETIF_TCP:
					connect_type = "TCP/IP";
					break;
				case Rfnet.RF_NETIF_P2P:
					connect_type = "P2P";
					break;
				case Rfnet.RF_NETIF_RELAY:
					connect_type = "RELAY";
					break;
			}
		}
		((TextView)findViewById(R.id.etc_connect_type)).setText(getString(R.string.connect) +": " + connect_type);
		((TextView)findViewById(R.id.etc_version_dvr)).setText(R.string.dvr_version);
		((TextView)findViewById(R.id.etc_version_dvr_val)).setText(version);
	}
	/**
	 * Slots at or above max_relay are disabled. For example, max_relay 2 disables out3 and out4
	 * and marks out1 and out2 by their bytes in mRelayStatus. With 0 relays the panel shows not
	 * supported.
	 */
	public void etcWindowRelayStatus() {
		int relay_count = 0;

		Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
		if (dvrStatus != null) {
			relay_count = dvrStatus.max_relay;
		}

		if (relay_count == 0)
			((TextView) findViewById(R.id.etc_relay_text)).setText(R.string.not_support);


		for (int i = 0; i < ETC_RELAY_MAX; i++)
		{
			if (relay_count <= i)
			{
				mBtnEtcRelay[i].setEnabled(false);
			}
			else if ( mRelayStatus[i] == 0 )
			{
				mBtnEtcRelay[i].setSelected(false);
			}
			else
			{
				mBtnEtcRelay[i].setSelected(true);
			}
		}
	}
	/**
	 * A twowayaudio value of 0 means the recorder has none, so the button is disabled. Otherwise
	 * the button and label follow enableTwowayaudio.
	 */
	public void etcWindowTwoWayAudioStatus() {
		int twowayaudio = 0;
		boolean enableTwowayaudio = false;
		Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
		if (dvrStatus != null) {
			twowayaudio = dvrStatus.twowayaudio;
			enableTwowayaudio = dvrStatus.enableTwowayaudio;
		}
		if (twowayaudio == 0) {
			((TextView) findViewById(R.id.etc_twowayaudio_text)).setText(R.string.not_support);
			mBtnEtcTwoWayAudio.setEnabled(false);
		} else {
			if ( enableTwowayaudio ) {
				mBtnEtcTwoWayAudio.setSelected(true);
				((TextView) findViewById(R.id.etc_twowayaudio_text)).setText(R.string.relay_on);
			} else {
				mBtnEtcTwoWayAudio.setSelected(false);
				((TextView) findViewById(R.id.etc_twowayaudio_text)).setText(R.string.relay_off);
			}
		}
	}
	/**
	 * Uses mEtcSubCurrent, not the argument, to decide: closing or leaving the two-way panel stops
	 * any active audio.
	 */
	public void etcWindowEndSub(int etcMode) {

		if (mEtcSubCurrent == ETC_SUB_TWOWAYAUDIO) {
			mRappManager.aencClearQueue();
			mDvrManager.requestTwoWayAudioStop();
		}
	}
	/**
	 * Shows only the chosen panel's layout, then sets the title and fills the panel from the
	 * current status.
	 */
	public void etcWindowStartSub(int etcMode) {
		mEtcSubCurrent = etcMode;
		int layout_sel[] = {
			R.id.etc_version,
			R.id.etc_relay,
			R.id.etc_twowayaudio,
			R.id.etc_emergencycall,
		};

		for(int i = 0; i< ETC_SUB_MAX; i++)
		{
			if (mEtcSubCurrent == i)
			{
				findViewById(layout_sel[i]).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(layout_sel[i]).setVisibility(View.INVISIBLE);
			}
		}

		switch(mEtcSubCurrent)
		{
			case ETC_SUB_VERSION:
				((TextView) findViewById(R.id.etc_title)).setText(R.string.etc_sub_version);
				etcWindowVersion();
				break;
			case ETC_SUB_RELAY:
				((TextView) findViewById(R.id.etc_title)).setText(R.string.etc_sub_relay);
				etcWindowRelayStatus();
				break;
			case ETC_SUB_TWOWAYAUDIO:
				((TextView) findViewById(R.id.etc_title)).setText(R.string.etc_sub_twoway_audio);
				etcWindowTwoWayAudioStatus();
				break;
			case ETC_SUB_EMERGENCYCALL:
				((TextView) findViewById(R.id.etc_title)).setText(R.string.emergency_call);
				etcWindowEmergencyCall();
				break;

		}
    }
    
    /**
     * Does nothing if the window is already open; otherwise it closes the PTZ panel first so only
     * one popup is visible.
     */
    public void etcWindowShow(int etcMode) {
    	if (mViewEtc.getVisibility() == View.VISIBLE)
    		return;
    	closePopupWindow();
		mViewEtc.setVisibility(View.VISIBLE);
		etcWindowStartSub(etcMode);

		
	}

	/**
	 * Stops two-way audio through etcWindowEndSub before hiding, so closing the window also ends a
	 * call.
	 */
	public void etcWindowHide() {
		if (mViewEtc.getVisibility() != View.VISIBLE)
			return;

		etcWindowEndSub(mEtcSubCurrent);
		mViewEtc.setVisibility(View.INVISIBLE);

	}


	/**
	 * Lists the recorder's channel names with the single-view channel checked. The view is rebuilt
	 * only when a different channel is picked.
	 */
	public void channelQuickAction()
	{
		if (isDvrConnected() == false)
			return;
		final Rfnet.DvrStatus dvrStatus =  mDvrManager.getDvrStatus();
		String chName[] = new String[dvrStatus.max_ch];
		for (int i = 0; i < dvrStatus.max_ch; i++)
             chName[i] = dvrStatus.ch_name_array[i];
		
        AlertDialog.Builder builder = makeAlert().setTitle(R.string.channel);
        builder.setSingleChoiceItems(chName, mStart01Ch, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	if (mStart01Ch != which )
            	{
            		mStart01Ch = which;
            		dvrEnableCh();
            	}
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();		
	}
	
	/**
	 * Remembered between dialogs so the last chosen row is pre-checked.
	 */
	private int prev_select_preset = 0;
	/**
	 * Rows 0 to 254 read "1" to "255" and row 255 reads "OSD". A numbered row sends preset which +
	 * 1, so the row "5" at index 4 runs preset 5. The OSD row sends 42 and posts CALLBACK_PTZ_STOP
	 * 50 ms later.
	 */
	public void presetQuickAction()
	{
		int i;
		if (isDvrConnected() == false)
			return;

        String items[] = new String[256];
        for (i = 1; i < 256; i++)
        	items[i-1] = String.format("%d",i);
        int osd = 255;
		items[osd] = String.format("OSD");
 
        AlertDialog.Builder builder = makeAlert().setTitle(R.string.preset);
        builder.setSingleChoiceItems(items, prev_select_preset, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	prev_select_preset = which;
            	dialog.dismiss();
            	if (which == osd) {
					// 42: OSD mode, stopped again shortly after
					mDvrManager.requestLivePtzControl(mStart01Ch, 42, 0);
					sendMessageDelayedToHandler(DvrViewCallback.CALLBACK_PTZ_STOP, 42, 50);
				}
            	else {
					// 21: load preset
					mDvrManager.requestLivePtzControl(mStart01Ch, Rfnet.PTZ_PRESET_RUN, which + 1);
				}
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();		
	}
	
	/**
	 * Returns to full size and clears every offset and the pinch snapshot; the caller redraws.
	 */
	public void zoomResetScale()
	{ 
		mZoomStartGap = 0;
		mZoomScale = 1.0f;
		mPrevZoomScale = 1.0f;
		mZoomPointY = 0;
		mZoomPointX = 0;
		mPrevZoomPointY = 0;
		mPrevZoomPointX = 0;
		mViewZoom.setVisibility(View.INVISIBLE);
	}

	/**
	 * Pages forward one grid, wrapping to 0, and pulls a short last page back so it stays full.
	 * With 10 channels in the 4 grid the starts go 0, 4, 6, 0 (8 + 4 > 10 gives 6). A return of -1
	 * means the mode has no second page or there is no status.
	 */
	int displayGroupNext() {

		Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
		if (dvrStatus == null)
			return -1;

		switch( mChMode )
		{
			case CH_MODE_1:
				if (dvrStatus.max_ch <= 1) return -1;
				if (++mStart01Ch >=  dvrStatus.max_ch)
					mStart01Ch = 0;
				break;
			case CH_MODE_4:
				if (dvrStatus.max_ch <= 4) return -1;
				if ((mStart04Ch += 4) >= dvrStatus.max_ch)
					mStart04Ch = 0;
				if (mStart04Ch + 4 > dvrStatus.max_ch)
					mStart04Ch = dvrStatus.max_ch - 4;
				break;
			case CH_MODE_9:
				if (dvrStatus.max_ch <= 9) return -1;
				if ((mStart09Ch += 9) >= dvrStatus.max_ch ) 
					mStart09Ch = 0;
				if (mStart09Ch + 9 > dvrStatus.max_ch )
					mStart09Ch = dvrStatus.max_ch - 9;
				break;
			case CH_MODE_16:
				if (dvrStatus.max_ch <= 16) return -1;
				if ((mStart16Ch += 16) >= dvrStatus.max_ch)
					mStart16Ch = 0;
				if (mStart16Ch + 16 > dvrStatus.max_ch)
					mStart16Ch = dvrStatus.max_ch - 16;
				break;
			default:
				return -1;
		}

		return 0;
	}
	/**
	 * Pages back. An aligned start drops one page, and a start left unaligned by the forward clamp
	 * rounds down, so 6 becomes 4. Going below 0 wraps to the last full page, so 0 with 10
	 * channels in the 4 grid gives 6.
	 */
	int displayGroupPrev() {

		Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
		if (dvrStatus == null)
			return -1;

		switch( mChMode )
		{
			case CH_MODE_1:
				if (dvrStatus.max_ch <= 1) return -1;
				if (--mStart01Ch < 0)
					mStart01Ch = dvrStatus.max_ch - 1;
				break;
			case CH_MODE_4:
				if (dvrStatus.max_ch <= 4) return -1;
				if ((mStart04Ch % 4) == 0)
					mStart04Ch -= 4;
				else
					mStart04Ch = (mStart04Ch / 4)*4;
				if (mStart04Ch < 0)
					mStart04Ch = dvrStatus.max_ch - 4;
				break;
			case CH_MODE_9:
				if (dvrStatus.max_ch <= 9) return -1;
				if ((mStart09Ch % 9) == 0)
					mStart09Ch -= 9;
				else
					mStart09Ch = (mStart09Ch / 9)*9;
				if (mStart09Ch < 0)
					mStart09Ch = dvrStatus.max_ch - 9;
				break;
			case CH_MODE_16:
				if (dvrStatus.max_ch <= 16) return -1;
				if ((mStart16Ch % 16) == 0)
					mStart16Ch -= 16;
				else
					mStart16Ch = (mStart16Ch / 16)*16;
				if (mStart16Ch < 0)
					mStart16Ch = dvrStatus.max_ch - 16;
				break;
			default:
				return -1;
		}

		return 0;
	}

	/**
	 * Grows the grid 1, 4, 9, 16, but only to sizes the channel count needs; past that it wraps to
	 * single view. The multi mode being left is remembered for double-tap return.
	 */
	int displayModeNext() {
		Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
		if (dvrStatus == null)
			return -1;

		int nextMode;
		switch( mChMode )
		{
			case CH_MODE_1:
				if (dvrStatus.max_ch <= 1) return -1;
				nextMode = CH_MODE_4;
				break;
			case CH_MODE_4:
				nextMode = (dvrStatus.max_ch > 4) ? CH_MODE_9 : CH_MODE_1;
				break;
			case CH_MODE_9:
				nextMode = (dvrStatus.max_ch > 9) ? CH_MODE_16 : CH_MODE_1;
				break;
			default:
				nextMode = CH_MODE_1;
				break;
		}

		if (mChMode != CH_MODE_1)
			mChOldMode = mChMode;
		mChMode = nextMode;

		return 0;
	}

	/**
	 * Shrinks the grid 16, 9, 4, 1. From single view it jumps to the largest grid the channel
	 * count needs, so 8 channels go to the 9 grid.
	 */
	int displayModePrev() {
		Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
		if (dvrStatus == null)
			return -1;
		int nextMode ;
		switch( mChMode )
		{
			case CH_MODE_1:
				if (dvrStatus.max_ch <= 1) return -1;
				if (dvrStatus.max_ch > 4)
				{
					nextMode = (dvrStatus.max_ch > 9) ? CH_MODE_16 : CH_MODE_9;
				}
				else
					nextMode = CH_MODE_4;
				break;
			case CH_MODE_4:
				nextMode = CH_MODE_1;
				break;
			case CH_MODE_9:
				nextMode = CH_MODE_4;
				break;
			case CH_MODE_16:
				nextMode = CH_MODE_9;
				break;
			default:
				nextMode = CH_MODE_1;
				break;
		}

		if (mChMode != CH_MODE_1)
			mChOldMode = mChMode;
		mChMode = nextMode;
		return 0;
	}
	
	/**
	 * Returns the first channel of the current grid; an unknown mode falls back to the single-view
	 * channel.
	 */
	int getStartCh() {
    	switch(mChMode)
    	{
	    	case CH_MODE_1:
	    		return mStart01Ch;
	    	case CH_MODE_4:
	    		return mStart04Ch;
	    	case CH_MODE_9:
	    		return mStart09Ch;
	    	case CH_MODE_16:
	    		return mStart16Ch;
	    }
    	return mStart01Ch;
	}
	/**
	 * Rebuilds the grid: empties all 16 layer frames, resets zoom, inflates the mode layout and
	 * attaches channels startCh to startCh + mode - 1 in order. Channels that exist are marked in
	 * enableSet. In transcoded playback, tiles at positions at or above limit_transpb_channel are
	 * flagged disabled, so with limit 4 in the 9 grid, positions 4 to 8 are.
	 */
	void dvrViwResetting(byte[] enableSet) {
		Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
		if (dvrStatus == null)
			return;
		int i;

		int dvr_layer[] = {
			R.id.dvr_layer_1, R.id.dvr_layer_2, R.id.dvr_layer_3, R.id.dvr_layer_4,
			R.id.dvr_layer_5, R.id.dvr_layer_6, R.id.dvr_layer_7, R.id.dvr_layer_8,
			R.id.dvr_layer_9, R.id.dvr_layer_10, R.id.dvr_layer_11, R.id.dvr_layer_12,
			R.id.dvr_layer_13, R.id.dvr_layer_14, R.id.dvr_layer_15, R.id.dvr_layer_16,
		};
		for (i = 0; i < dvr_layer.length; i++) {
			FrameLayout flayout = (FrameLayout) findViewById(dvr_layer[i]);
			if (flayout != null)
				flayout.removeAllViews();
		}

		zoomResetScale();
		resetCanvas();

		LayoutInflater inflater;
		inflater = LayoutInflater.from(this);
		try {
			switch (mChMode) {
				case CH_MODE_1:
					mFlCanvas.removeAllViews();
					mFlCanvas.addView(inflater.inflate(R.layout.mode1, null));
					break;
				case CH_MODE_4:
					mFlCanvas.removeAllViews();
					mFlCanvas.addView(inflater.inflate(R.layout.mode4, null));
					break;
				case CH_MODE_9:
					mFlCanvas.removeAllViews();
					mFlCanvas.addView(inflater.inflate(R.layout.mode9, null));
					break;
				case CH_MODE_16:
					mFlCanvas.removeAllViews();
					mFlCanvas.addView(inflater.inflate(R.layout.mode16, null));
					break;

			}
		} catch( Exception e ) {
			return;
		}


		Rect rect = new Rect();
		mViewTime.getDrawingRect(rect);
		// The top-row text margin is 70% of the time bar height: a 40 px bar gives 28 px, so the
		// labels clear the overlay.
		int barSize =  (int)((double) ( rect.bottom - rect.top + 1)  * 0.7);

		int modeSqrt = (int)Math.sqrt(mChMode);
		int startCh = getStartCh();
		int layoutIndex;
		for (i = startCh; i < (startCh + mChMode); i++) {
			layoutIndex =i - startCh;
			if ( layoutIndex < modeSqrt )
				m_View[i].setTextMargin(barSize);
			else
				m_View[i].setTextMargin(0);
			FrameLayout flayout = (FrameLayout) findViewById(dvr_layer[i - startCh]);

			flayout.addView(m_View[i], -1, -1);
			if (i < dvrStatus.max_ch) {
				if ( enableSet != null )
					enableSet[i] = 1;
				if (dvrStatus.limit_transpb_channel> 0) {
					if (mConnectSt == CONNECT_ST_PB && mIsTransPB && layoutIndex >= dvrStatus.limit_transpb_channel )
					{
						m_View[i].transPbDisable(true);
					}
					else
					{
						m_View[i].transPbDisable(false);
					}
				}
			}
		}
	}
	/**
	 * Applies the current grid: builds the enable mask through dvrViwResetting and clears and
	 * resets the decoder of each channel not shown. It then sets the stream size limit (none for
	 * single view or transcoded playback, smaller for larger grids) and sends the mask and audio
	 * channel for live or playback.
	 */
	void dvrEnableCh() {
		Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
		if (dvrStatus == null)
			return;

		byte[] enable = new byte[DvrManager.MAX_VIEW];
		Arrays.fill(enable, (byte) 0);

		dvrViwResetting(enable);

		for (int i = 0; i < dvrStatus.max_ch; i++) {
			if ( enable[i] == 0)
			{
				m_View[i].clearScreen();
				mDvrManager.resetVdecCh(i);
				m_View[i].invalidate();
			}
		}

		if ( mConnectSt == CONNECT_ST_PB && mIsTransPB ) {
			mDvrManager.setVideoLimitSize(0, 0);
		}
		else {
			switch(mChMode) {
				case CH_MODE_1:
					mDvrManager.setVideoLimitSize(0, 0);
					break;
				case CH_MODE_4:
					mDvrManager.setVideoLimitSize(960, 540);
					break;
				case CH_MODE_9:
					mDvrManager.setVideoLimitSize(640, 360);
					break;
				default:
					mDvrManager.setVideoLimitSize(480, 270);
					break;
			}
		}

		if (mConnectSt == CONNECT_ST_LIVE) {
			mDvrManager.requestLiveEnableCh(enable);

			// The PTZ panel stays open only in single view on a PTZ channel; when it stays, the
			// speed is reloaded for that channel. Live audio plays only in single view on a
			// channel that has audio, and -1 turns it off.
			if ( (CH_MODE_1 != mChMode || !m_View[mStart01Ch].getPtzConnect()) && mViewPtz.getVisibility() == View.VISIBLE )
				mViewPtz.setVisibility(View.INVISIBLE);

			if (mViewPtz.getVisibility() == View.VISIBLE)
				loadPtzSpeed();

			if (CH_MODE_1 == mChMode && m_View[mStart01Ch].getAudioConnect()) {
				mDvrManager.requestLiveAudioCh(mStart01Ch);
			} else {
				mDvrManager.requestLiveAudioCh(-1);
			}
		}
		else if (mConnectSt == CONNECT_ST_PB){
			if (mIsTransPB)
				mDvrManager.requestPlayTranspbChset(enable);
			else
				mDvrManager.requestPlayCtrlChset(enable);

			mRappManager.audioClearBuf();
			// Playback audio follows only the grid size; old buffered sound is cleared first so it
			// does not play over the new channel.
			if (CH_MODE_1 == mChMode) {
				mDvrManager.requestPlayAudioCh(mStart01Ch);
			} else {
				mDvrManager.requestPlayAudioCh(-1);
			}
		}
	}

	/**
	 * If the change is refused with a negative result, nothing is redrawn and no animation runs;
	 * otherwise the grid is applied and the matching slide animation plays.
	 */
	public void channelModeFling(int direction) {
		switch (direction) {
			case SWIPE_RIGHT:
				if (displayGroupNext() < 0)
					return;
				break;
			case SWIPE_LEFT:
				if (displayGroupPrev() < 0)
					return;
				break;
			case SWIPE_BOTTOM:
				if (displayModePrev() < 0)
					return;
				break;
			case SWIPE_TOP:
				if (displayModeNext() < 0)
					return;
				break;

		}
		dvrEnableCh();

		Animation anim;
		switch (direction) {
			case SWIPE_RIGHT:
				anim = AnimationUtils.loadAnimation(this, R.anim.swipe_right);
				break;
			case SWIPE_LEFT:
				anim = AnimationUtils.loadAnimation(this, R.anim.swipe_left);
				break;
			case SWIPE_BOTTOM:
				anim = AnimationUtils.loadAnimation(this, R.anim.swipe_bottom);
				break;
			case SWIPE_TOP:
				anim = AnimationUtils.loadAnimation(this, R.anim.swipe_top);
				break;
			default:
				return;
		}
		mFlCanvas.startAnimation(anim);
	}
	

	/**
	 * Safe to call when no dialog is open; clearing the field also tells the timeout handler that
	 * the connection already answered.
	 */
	private void stopProgress() {
		if (m_ProgressDialog != null) {
			m_ProgressDialog.dismiss();
			m_ProgressDialog = null;
		}
	}

	/**
	 * The dialog is not cancelable by touch, but the back key stops the session, cancels the
	 * timeout and closes the screen. The cancel listener does the same.
	 */
	private void startProgress() {

		m_ProgressDialog = ProgressDialog.show(DvrViewActivity.this,
				mDvrConnectSite.m_strName,
				getString(R.string.connecting), true, false);
		
		m_ProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& !event.isCanceled() ) {
					if (m_ProgressDialog != null) {
						m_ProgressDialog.dismiss();
						m_ProgressDialog = null;
						mHandler.removeMessages(DvrViewCallback.CALLBACK_NET_CHECK_CONNECT);
						dvrStopFinish();
					}
					return true;
				}
				return false;
			}
			
		});
		m_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				m_ProgressDialog = null;
				mHandler.removeMessages(DvrViewCallback.CALLBACK_NET_CHECK_CONNECT);
				dvrStopFinish();
			}
		});
	}
	
    /**
     * A second press closes the panel. Otherwise it searches the channels from the single-view
     * channel onward, wrapping, for the first PTZ camera, switches single view to it and opens the
     * panel. Without a PTZ camera nothing opens.
     */
    private void touchPtzBtn(View ptzView) {
    	if (ptzView.getVisibility() == View.VISIBLE) {
        	ptzView.setVisibility(View.INVISIBLE);
        	return;
    	}

		if (isDvrConnected() == false)
			return;

		int search_ch = mStart01Ch;
		Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
		for ( int i = 0; i <= dvrStatus.max_ch; ++i  ) {
			if ( m_View[search_ch].getPtzConnect() ) {
				closePopupWindow();

				if ( mChMode != CH_MODE_1 || mStart01Ch != search_ch) {
					mStart01Ch = search_ch;
					mChMode = CH_MODE_1;
					dvrEnableCh();
				}

				ptzView.setVisibility(View.VISIBLE);

				if (mViewPtz == ptzView)
					loadPtzSpeed();
				break;
			}
			++search_ch;
			if ( search_ch >= dvrStatus.max_ch )
				search_ch = 0;
		}
    }
		
    /**
     * Recomputes the zoom window and repaints only the single-view channel, the only one that can
     * be zoomed.
     */
    private void redrawCanvas() {
		resetCanvas();
		m_View[mStart01Ch].invalidate();
	}
	/**
	 * The offset is clamped between area size minus scaled size and 0, so the scaled image always
	 * covers the area. The view gets the window as fractions: area 1280, scale 2 and X -640 give
	 * width 2560, left 0.25 and right 0.5. Right and bottom hold the area-to-scaled ratio, not an
	 * edge.
	 */
	private void resetCanvas() {
		if (mZoomScale > 1.0f) {
			float width, height;
			width = (float)mVideoGroupWidth * mZoomScale;
			height = (float)mVideoGroupHeight * mZoomScale;

			if ((mZoomPointX + width) < mVideoGroupWidth) {
				mZoomPointX = mVideoGroupWidth - (width);
			}
			if ((mZoomPointY + height) < mVideoGroupHeight) {
				mZoomPointY = mVideoGroupHeight - (height);
			}
			
			if ( mZoomPointX > 0.0f )
				mZoomPointX = 0.0f;

			if ( mZoomPointY > 0.0f )
				mZoomPointY = 0.0f;
			
			RectF rectF = new RectF();
			rectF.left = (0.0f - mZoomPointX) / (width);
			rectF.right = (float)mVideoGroupWidth / (width);
			rectF.top = (0.0f - mZoomPointY) / (height);
			rectF.bottom = (float)mVideoGroupHeight / (height);
			m_View[mStart01Ch].setZoomState(true, rectF);
		}
		else {
			// When not zoomed, the canvas fills the parent in a dimension equal to the display;
			// otherwise it is sized to the computed area and centred.
			m_View[mStart01Ch].setZoomState(false, null);
			Display display = getWindowManager().getDefaultDisplay();
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
			(
					(mVideoGroupWidth == display.getWidth()) ?  ViewGroup.LayoutParams.MATCH_PARENT : mVideoGroupWidth,
					(mVideoGroupHeight == display.getHeight()) ? ViewGroup.LayoutParams.MATCH_PARENT : mVideoGroupHeight,
					Gravity.CENTER
			);
			mFlCanvas.setLayoutParams(params);
		}
	}
	/**
	 * Portrait, or any display taller than 4:3, uses the full width with a 4:3 height (1080 wide
	 * gives 810). A display wider than 16:9 uses the full height with a 16:9 width (2400 by 1080
	 * gives 1920 by 1080). Anything between uses the whole display.
	 */
	private void setVideoGroupSize() {
    	boolean isPortrate =isPortrate();
   		Display display = getWindowManager().getDefaultDisplay();

   		if ( isPortrate || display.getHeight() > display.getWidth() * 3/4 ) {
   			mVideoGroupWidth = display.getWidth();
   			mVideoGroupHeight = mVideoGroupWidth * 3/4;
		} else {
			if ( display.getWidth() > display.getHeight() * 16/9) {
				mVideoGroupHeight = display.getHeight();
				mVideoGroupWidth = mVideoGroupHeight * 16/9;
			} else {
				mVideoGroupWidth = display.getWidth();
				mVideoGroupHeight = display.getHeight();
			}
	   	}


   		// Portrait keeps the status bar and a 50 dp top bar; landscape goes full screen with a 40
   		// dp bar.
   		if (isPortrate)
   			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        for (int i = 0; i < m_View.length; i++)
            m_View[i].setLandscapeMode(!isPortrate);

        ViewGroup.LayoutParams layoutParams = mViewTopBar.getLayoutParams();
        layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (isPortrate) ? 50 : 40, getResources().getDisplayMetrics());
        mViewTopBar.setLayoutParams(layoutParams);
   	}
    /**
     * Creates every channel view before any listener can touch m_View, then binds the buttons, the
     * touch and gesture detectors and the playback bar. The mode starts as single view on channel
     * 0 until setConnectSt picks a grid from the channel count.
     */
    private void initView() {
		m_View = new DVRView[DvrManager.MAX_VIEW];
		for (int i = 0; i < DvrManager.MAX_VIEW; i++) {

			m_View[i] = new DVRView(this);
			if (mDvrConnectSite.rinfra_image != null)
				m_View[i].mNoVideoImage = mDvrConnectSite.rinfra_image;
		}
		mChOldMode = CH_MODE_1;
		mChMode = mChOldMode;
		mStart01Ch = mStart04Ch = mStart09Ch = mStart16Ch = 0;

		findViewById(R.id.btn_mode).setOnClickListener(mDvrCtrlClickListener);
		findViewById(R.id.btn_ptz).setOnClickListener(mDvrCtrlClickListener);
		findViewById(R.id.btn_pb).setOnClickListener(mDvrCtrlClickListener);
		findViewById(R.id.btn_setup).setOnClickListener(mDvrCtrlClickListener);
		findViewById(R.id.btn_guard).setOnClickListener(mDvrCtrlClickListener);
		findViewById(R.id.btn_112msg).setOnClickListener(mDvrCtrlClickListener);
		findViewById(R.id.btn_emergencycall).setOnClickListener(mDvrCtrlClickListener);
        findViewById(R.id.btn_speaking).setOnClickListener(mDvrCtrlClickListener);
        findViewById(R.id.btn_relay).setOnClickListener(mDvrCtrlClickListener);
		findViewById(R.id.btn_netio_relay).setOnClickListener(mDvrCtrlClickListener);
		findViewById(R.id.btn_serialio_relay).setOnClickListener(mDvrCtrlClickListener);
        findViewById(R.id.btn_info).setOnClickListener(mDvrCtrlClickListener);
        findViewById(R.id.btn_oss).setOnClickListener(mDvrCtrlClickListener);

		mBtnGuard = (Button)findViewById(R.id.btn_guard);
		mBtnNetioRelay =(Button)findViewById(R.id.btn_netio_relay);
		mBtnSerialioRelay =(Button)findViewById(R.id.btn_serialio_relay);

        mViewTopBar = findViewById(R.id.top_bar);
        mViewTime = findViewById(R.id.datetime);
        mBpsText = findViewById(R.id.bpsText);
        mViewZoom = findViewById(R.id.zoomText);

        mViewPtz =  findViewById(R.id.ptz);
        mViewController =  findViewById(R.id.controller);

        mMainView = (FrameLayout) findViewById(R.id.mainView);
        mFlCanvas = (FrameLayout) findViewById(R.id.dvr_canvas);

		((TextView)findViewById(R.id.site_name)).setText(mDvrConnectSite.m_strName);
        findViewById(R.id.btn_screenshot).setOnClickListener(mDvrCtrlClickListener);
        if (supportStreenRec())
		{
			View screenrec = findViewById(R.id.btn_screenrecording);
			screenrec.setVisibility(View.VISIBLE);
			screenrec.setOnClickListener(mDvrCtrlClickListener);
		}

        if (RappManager.mEnableOSS)
        	findViewById(R.id.btn_oss).setVisibility(View.VISIBLE);

        // Per-package buttons and view flags. PACKAGE_KPSCCTV falls through to default after
        // showing the 112 message button.
        switch(RappManager.mPackage)
		{
			case RappManager.PACKAGE_AURATEC3:
			case RappManager.PACKAGE_ACATCH2:
			case RappManager.PACKAGE_ATVIEW:
			case RappManager.PACKAGE_SAFEALLPRO:
			case RappManager.PACKAGE_BLUEVISION:
			case RappManager.PACKAGE_BNS:
			case RappManager.PACKAGE_HCN:
				findViewById(R.id.btn_emergencycall).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.btn_relay)).setText("경보울림");
				for (int i = 0; i < m_View.length; i++)
					m_View[i].mLoss2icon = true;
				break;
			case RappManager.PACKAGE_KPSKT:
				findViewById(R.id.btn_112msg).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.btn_relay)).setText("경보울림");
				for (int i = 0; i < m_View.length; i++)
					m_View[i].mNoDisplayResolution = true;
				break;
			case RappManager.PACKAGE_KPSCCTV:
				findViewById(R.id.btn_112msg).setVisibility(View.VISIBLE);
			default:
				break;
		}

        mBtnEtcClose = findViewById(R.id.etc_close);

        mViewEtc = findViewById(R.id.etc_window);

		mBtnEtcRelay = new View[ETC_RELAY_MAX];

		mBtnEtcRelay[0] = findViewById(R.id.etc_relay_out1);
		mBtnEtcRelay[1] = findViewById(R.id.etc_relay_out2);
		mBtnEtcRelay[2] = findViewById(R.id.etc_relay_out3);
		mBtnEtcRelay[3] = findViewById(R.id.etc_relay_out4);
		mBtnEtcTwoWayAudio = findViewById(R.id.etc_twowayaudio_start);


		mBtnEtcClose.setOnClickListener(mDvrEtcClickListener);
		mBtnEtcTwoWayAudio.setOnClickListener(mDvrEtcClickListener);


		for (int i = 0; i < mBtnEtcRelay.length; i++)
			mBtnEtcRelay[i].setOnClickListener(mDvrEtcClickListener);


		findViewById(R.id.ptz_up).setOnTouchListener(mDvrPtzTouchListener);
		findViewById(R.id.ptz_down).setOnTouchListener(mDvrPtzTouchListener);
		findViewById(R.id.ptz_left).setOnTouchListener(mDvrPtzTouchListener);
		findViewById(R.id.ptz_right).setOnTouchListener(mDvrPtzTouchListener);
		findViewById(R.id.ptz_zoom_in).setOnTouchListener(mDvrPtzTouchListener);
		findViewById(R.id.ptz_zoom_out).setOnTouchListener(mDvrPtzTouchListener);
		findViewById(R.id.btn_ptz_preset).setOnTouchListener(mDvrPtzTouchListener);

		mPtzSpeedView = findViewById(R.id.view_ptz_speed);
		mBtnPtzSpeed = (Button) findViewById(R.id.btn_ptz_speed);
		mBtnPtzSpeed.setOnTouchListener(mDvrPtzTouchListener);

        mMainView.setOnTouchListener(mDvrTouchListener);
        mGesture = new GestureDetector(this, mGestureListener);
        mGesture.setOnDoubleTapListener(mDoubleTapListener);
		mScale = new ScaleGestureDetector(this, mScaleListener);

		setVideoGroupSize();


        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);



		mPlayCtrl = findViewById(R.id.pb_controllers);
		mPlayTimeBar = (SeekBar) findViewById(R.id.play_time_bar);
		mPlayRvFast = findViewById(R.id.play_rv_fast);
		mPlayRvPlay = findViewById(R.id.play_rv_play);
		mPlayPause = findViewById(R.id.play_pause);
		mPlayFwPlay = findViewById(R.id.play_fw_play);
		mPlayFwFast = findViewById(R.id.play_fw_fast);
		mPlayMode = findViewById(R.id.play_mode);
		mPlaySearch = findViewById(R.id.play_search);
		mPlayTransPb = findViewById(R.id.play_trans_pb);
        mPlayGotoLive = findViewById(R.id.play_goto_live);
        mPlaySpeed = (TextView)findViewById(R.id.play_speed);
		mPlayRvFast.getBackground().setAlpha(ALPHA_VALUE);
		mPlayRvFast.setOnClickListener(mDvrCtrlClickListener);
		mPlayRvPlay.getBackground().setAlpha(ALPHA_VALUE);
		mPlayRvPlay.setOnClickListener(mDvrCtrlClickListener);
		mPlayPause.getBackground().setAlpha(ALPHA_VALUE);
		mPlayPause.setOnClickListener(mDvrCtrlClickListener);
		mPlayFwPlay.getBackground().setAlpha(ALPHA_VALUE);
		mPlayFwPlay.setOnClickListener(mDvrCtrlClickListener);
		mPlayFwFast.getBackground().setAlpha(ALPHA_VALUE);
		mPlayFwFast.setOnClickListener(mDvrCtrlClickListener);
		mPlayMode.getBackground().setAlpha(ALPHA_VALUE);
		mPlayMode.setOnClickListener(mDvrCtrlClickListener);
		mPlaySearch.getBackground().setAlpha(ALPHA_VALUE);
		mPlaySearch.setOnClickListener(mDvrCtrlClickListener);
		mPlayTransPb.getBackground().setAlpha(ALPHA_VALUE);
		mPlayTransPb.setOnClickListener(mDvrCtrlClickListener);
        mPlayGotoLive.getBackground().setAlpha(ALPHA_VALUE);
		mPlayGotoLive.setOnClickListener(mDvrCtrlClickListener);
		mPlayTimeBar.setOnSeekBarChangeListener(this);
		// Seconds within one hour, 0 to 3599; each incoming frame sets it from its time within the
		// hour.
		mPlayTimeBar.setMax(60*60-1);


		// One reused toast, so a quick series of seek times replaces the text instead of queuing
		// toasts.
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, -50);


		if ( mRappManager.mTimeLocale == RappManager.TIME_LOCALE_D_M_Y )
			m_SimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        else if ( mRappManager.mTimeLocale == RappManager.TIME_LOCALE_M_D_Y )
			m_SimpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        else
			m_SimpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		
		zoomResetScale();
    }

    /**
     * A null argument toggles the bar, a value forces it, and a call that would change nothing
     * returns early. The top bar is GONE, not INVISIBLE, when hidden, so it takes no space.
     */
    public void liveControlOnOff(Boolean on) {
    	
    	boolean vis = false;
    	boolean isVisible = (mViewController.getVisibility() == View.VISIBLE);
    	if ( on == null )
    	{
    		vis  = !isVisible;
    	}
    	else
    		vis = on;

    	if ( vis == isVisible )
    		return;
    	
    	if (vis) {
			mViewController.setVisibility(View.VISIBLE);
			mViewTopBar.setVisibility(View.VISIBLE);
		}
        else {
			mViewController.setVisibility(View.INVISIBLE);
			mViewTopBar.setVisibility(View.GONE);
		}
    }
    
    /**
     * Same rules as liveControlOnOff, applied to the playback bar.
     */
    public void playControlOnOff(Boolean on) {
    	boolean vis = false;
    	boolean isVisible = (mPlayCtrl.getVisibility() == View.VISIBLE);
    	if ( on == null )
    	{
    		vis  = !isVisible;
    	}
    	else
    		vis = on;

    	if ( vis == isVisible )
    		return;
    	
    	if (vis) {
			mPlayCtrl.setVisibility(View.VISIBLE);
			mViewTopBar.setVisibility(View.VISIBLE);
		}
        else {
			mPlayCtrl.setVisibility(View.INVISIBLE);
			mViewTopBar.setVisibility(View.GONE);
		}
    }
	/**
	 * Both replies arrive as messages. DVRMSG_PTZ_GET_SPEED updates the button and maximum and
	 * then shows the speed control.
	 */
	private void loadPtzSpeed() {
		mDvrManager.requestLivePtzMaxSpeed(mStart01Ch);
		mDvrManager.requestLivePtzGetSpeed(mStart01Ch);
	}

	/**
	 * Default number of speed choices, used until a speed reply for the current channel supplies
	 * the camera's maximum.
	 */
	private int mPtzMaxSpeed = 10;
	/**
	 * The button text holds the current 1-based speed, and the checked row is that value minus 1.
	 * A pick updates the button at once and sends which + 1.
	 */
	public void alertPtzSpeed() {
		int i;
        String items[] = new String[mPtzMaxSpeed];
        for (i = 0; i < mPtzMaxSpeed; i++)
        	items[i] = String.format("%d", i+1);
 
        AlertDialog.Builder builder = makeAlert().setTitle(R.string.speed);
        builder.setSingleChoiceItems(items, Integer.valueOf(mBtnPtzSpeed.getText().toString()) - 1, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mBtnPtzSpeed.setText(String.valueOf(which + 1));
				mDvrManager.requestLivePtzSetSpeed(mStart01Ch, which + 1);
				}
		});
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();		
    }



	/**
	 * Handles both DvrManager events reposted by mDvrManagerListener and this screen's own delayed
	 * timers on the main thread. Each case reads msg.obj as the type its event carries. Returning
	 * false has no effect on delivery, because the handler has no other handling of its own.
	 */
	private class DvrViewCallback implements Handler.Callback {
		private static final int CALLBACK_NET_CHECK_CONNECT = 1002;
		private static final int CALLBACK_PTZ_STOP = 1005;
		private static final int CALLBACK_CHECK_TIME_SLIDE = 1006;
		private static final int CALLBACK_CHECK_GUARD_INTERVAL = 1007;
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what)
			{
				case DvrManager.DVRMSG_LIVEREGISTERED: // live started
					stopProgress();

					dvrEnableCh();
					break;
				case DvrManager.DVRMSG_CONNECT_SUCCESS: // DVR status received
				{
					// Stops the connect timeout first. For rinfra sites, the reported MAC must
					// equal the saved MAC with colons removed and in upper case; on a mismatch the
					// session is dropped and a closing error is shown.
					mHandler.removeMessages(DvrViewCallback.CALLBACK_NET_CHECK_CONNECT);

					stopProgress();
					Rfnet.DvrStatus dvrStatus = (Rfnet.DvrStatus) msg.obj;
					if (mDvrConnectSite.rinfra_enable && !dvrStatus.mac_addr.equals(mDvrConnectSite.m_Mac.replace(":", "").toUpperCase()))
					{
						mDvrManager.stopDvr();
						makeAlert()
								.setTitle(R.string.warning)
								.setMessage(getString(R.string.connect_fail) + "\nCode : MAC Address Missmatch")
								.setNeutralButton(R.string.ok, new DialogFinishClickListener()).show();
						break;
					}

					// Saves the reported MAC to the site list. A net_version parsed as 2.0 or
					// higher also triggers the site list's sha256PW step for this site.
					if (dvrStatus.mac_addr != null && dvrStatus.mac_addr.length() > 0)
						DvrSiteList.getInstance(DvrViewActivity.this).changeMac(mDvrConnectSite, dvrStatus.mac_addr, DvrViewActivity.this);

					Dlog.d("bcwtest", "Float.valueOf(dvrStatus.net_version) = " + Float.valueOf(dvrStatus.net_version));
					if (Float.valueOf(dvrStatus.net_version) >= 2.0f)
						DvrSiteList.getInstance(DvrViewActivity.this).sha256PW(mDvrConnectSite, DvrViewActivity.this);


					for(int i = 0; i < dvrStatus.max_ch; i++)
					{
						chVideoStatus(i);
						m_View[i].setChannelName(dvrStatus.ch_name_array[i]);
					}

					// The web setup button needs a positive web port and is hidden in rinfra
					// builds, where isNoSetup is true.
					if (dvrStatus.web_port > 0 && (isNoSetup() == false) )
						findViewById(R.id.btn_setup).setVisibility(View.VISIBLE);
					else
						findViewById(R.id.btn_setup).setVisibility(View.GONE);


					// The guard and external I/O buttons show only for rinfra sites flagged as
					// guard sites on recorders that report guard support. The expansion bits
					// decide which relay buttons appear.
					if (mDvrConnectSite.rinfra_enable && dvrStatus.enable_selfguard > 0 && mDvrConnectSite.rinfra_is_guard)
					{
						if (dvrStatus.enable_selfguard == 4)
							guardStringArray = guardStringArraySD;
						else
							guardStringArray = guardStringArraySTD;

						mBtnGuard.setVisibility(View.VISIBLE);

						// bit 0: net I/O, bit 2: serial I/O
						if ((dvrStatus.enable_expansion & Rfnet.RFNET_EXPANSION_NETIO) != 0)
							mBtnNetioRelay.setVisibility(View.VISIBLE);
						if ((dvrStatus.enable_expansion & Rfnet.RFNET_EXPANSION_SERIALIO) != 0)
							mBtnSerialioRelay.setVisibility(View.VISIBLE);

					}

					// A start time handed over with the site opens straight into playback at that
					// time; otherwise the screen starts in live view.
					if (mConnectPlayTime != null) {
						Rfnet.DvrPlay dvrPlay = dateToDvrPlayTime(mConnectPlayTime);
						dvrPlay.year_index = 0;
						startPlay(dvrPlay);
					}
					else {
						startLive();
					}
					break;
				}
				case DvrManager.DVRMSG_PLAYREGISTERED: // playback started
				{
					stopProgress();
					Rfnet.RspPlay rspPlay = (Rfnet.RspPlay) msg.obj;
					// Exception bits from the recorder disable transcoded playback or reverse fast
					// for this session.
					if ((rspPlay.exceptions & DvrManager.PB_NO_TRANSPB) != 0) {
						mPlayTransPb.setEnabled(false);
						mPlayTransPb.setSelected(false);
					}
					if ((rspPlay.exceptions & DvrManager.PB_NO_REVERSE) != 0) {
						mPlayRvFast.setEnabled(false);
						mPlayRvFast.setSelected(false);
					}

					// If the single-view channel has no recording, the first channel that has one
					// becomes the single-view channel before the grid is applied.
					if (rspPlay.enableChArray[mStart01Ch] == 0)
					{
						Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
						for(int i = 0; i < dvrStatus.max_ch; i++)
						{
							if (rspPlay.enableChArray[i] != 0)
							{
								mStart01Ch = i;
								break;
							}
						}
					}
					dvrEnableCh();
					break;
				}
				case DvrManager.DVRMSG_LIVEREGISTERED_FAIL: // live failed
					stopProgress();
					break;
				case DvrManager.DVRMSG_PLAYREGISTERED_FAIL: // playback failed
				{
					stopProgress();
					String errorReason = (String)msg.obj;
					if (errorReason.equals("nodata")) {
						makeAlert().setTitle(R.string.notice).setMessage(getString(R.string.no_gop))
								.setNeutralButton(R.string.ok, new DialogClickListener()).show();
					} else {
						makeAlert().setTitle(R.string.notice).setMessage("Can't play back. \nCode : " + errorReason).setNeutralButton(R.string.ok, new DialogClickListener()).show();
					}
					break;
				}
				// Closes the search and external I/O screens that rely on this connection, then
				// shows a notice whose OK closes this screen.
				case DvrManager.DVRMSG_DISCONNECTED: // network disconnected
					if (mVideoSearchData != null)
						mVideoSearchData.closeCtrlActivity();
					if (mDvrExtIoData != null)
						mDvrExtIoData.closeCtrlActivity();
					makeAlert()
							.setTitle(R.string.notice)
							.setMessage(R.string.network_disconnected)
							.setNeutralButton(R.string.ok, new DialogFinishClickListener()).show();
					setConnectSt(CONNECT_ST_NONE);
					break;
				case DvrManager.DVRMSG_UPDATE_CHANNEL: // decoded image
				{
					// Frames are dropped when there is no connection state, and live frames
					// arriving during playback are dropped. Only channels in the visible grid get
					// the image.
					if ( mConnectSt == CONNECT_ST_NONE )
					{
						break;
					}
					DvrManager.DvrImage dvrImage = (DvrManager.DvrImage) msg.obj;
					if (mConnectSt == CONNECT_ST_PB && dvrImage.isLive )
					{
						break;
					}

					int ch = dvrImage.channel;
					int start_ch = getStartCh();
					if (start_ch <= ch && ch < (start_ch + mChMode)) {
						m_View[ch].setDvrImage(dvrImage);
						m_View[ch].invalidate();
					}
					// && binds tighter than ||, so the time text refreshes when playback time
					// changes, when live time moves forward, or when it falls more than 10 s
					// behind. Small backward jitter in live view is ignored.
					long img_pts = dvrImage.img_pts / 1000L;
					if (mConnectSt == CONNECT_ST_PB && img_pts != mTime
							|| mTime < img_pts
							|| (img_pts + 10) < mTime)
					{
						mTime = img_pts;
						if (mRappManager.mPrefDisTime)
						{
							// Subtracting the zone offset cancels the offset the formatter adds
							// back, so the pts fields print as they are, with no zone shift.
							long utcTimeLong = convertLocalTimeToUTC(mTime * 1000L);
							Date date=new Date( utcTimeLong );
							((TextView)mViewTime).setText( m_SimpleDateFormat.format(date));
						}
						if (mRappManager.mPrefDisBps)
							((TextView)mBpsText).setText(String.format("%dkbps", mDvrManager.networkTotalBps()/1024*8));
					}
					// Playback position within the hour, read in the same zone-free way. A frame
					// at 14:12:34 in hour 14 gives 754, sets the bar and stores min 12 and sec 34
					// in mSearchDate so a resume restarts there.
					if (mConnectSt == CONNECT_ST_PB) {
						long nowSec = dvrImage.img_pts / 1000L;
						long nowHour = (nowSec / 3600) % 24;
						if ( nowHour == mSearchDate.hour ) {
							long value = nowSec%(60*60);
							setTimeSlideValue((int)value);
                            mSearchDate.min = (int)(value) / 60;
                            mSearchDate.sec = (int)(value) % 60;
						}
					}
					break;
				}
				case DvrManager.DVRMSG_RELAY_STATUS: // relay status
					// Copies only the first four status bytes, then refreshes the relay panel if
					// it is open.
					System.arraycopy(msg.obj, 0, mRelayStatus, 0, ETC_RELAY_MAX);
					etcWindowRelayStatus();
					break;

				case MSG_CALLBACK_PLAY_END:
					playContinuesDialog();
					break;

				// Acts only if the progress dialog is still up, meaning no success or failure
				// arrived within the 30 seconds.
				case DvrViewCallback.CALLBACK_NET_CHECK_CONNECT:
					if (m_ProgressDialog != null) {
						stopProgress();
						mDvrManager.stopDvr();
						makeAlert()
								.setTitle(R.string.warning)
								.setMessage(getString(R.string.connect_fail) + "\nCode : TimeOut")
								.setNeutralButton(R.string.ok, new DialogFinishClickListener()).show();
					}
					break;

				// Follow-up to the OSD preset: only the 42 marker triggers the second PTZ command
				// on the single-view channel.
				case DvrViewCallback.CALLBACK_PTZ_STOP:
					if ((Integer) msg.obj != 42)
						break;
					mDvrManager.requestLivePtzControl(mStart01Ch, 9, 0);
					break;
				case DvrViewCallback.CALLBACK_CHECK_TIME_SLIDE:
					checkTimeSlide();
					break;
				// Polls the guard state every 5 s while a session handle is open. guardIntervalEnd
				// removes the pending poll when live view ends.
				case DvrViewCallback.CALLBACK_CHECK_GUARD_INTERVAL:

					if (mDvrManager.getDvrHandle() >= 0) {
						mDvrManager.requestSetupGetGuard();
						sendMessageDelayedToHandler(DvrViewCallback.CALLBACK_CHECK_GUARD_INTERVAL, 0, 5 * 1000);
					}
					break;

				// The recorder has answered but is still setting up, so the 30-second timeout
				// starts over and the session no longer counts as new.
				case DvrManager.DVRMSG_STARTUP_PROTOCOL: // first connection in progress
					mIsFirst = FIRST_FLAG_FINAL;
					mHandler.removeMessages(CALLBACK_NET_CHECK_CONNECT);
					sendMessageDelayedToHandler(DvrViewCallback.CALLBACK_NET_CHECK_CONNECT, 0, 3 * 10 * 1000);
					break;
				case DvrManager.DVRMSG_CONNECT_FAIL: // first connection failed
				{
					mHandler.removeMessages(CALLBACK_NET_CHECK_CONNECT);
					stopProgress();
					StringBuilder sb = new StringBuilder();
					sb.append(getString(R.string.connect_fail));
					sb.append("\nCode : ");
					sb.append((String)msg.obj);
					makeAlert()
							.setTitle(R.string.warning)
							.setMessage(sb.toString()).setNeutralButton(R.string.ok,
							new DialogFinishClickListener()).show();
					setConnectSt(CONNECT_ST_NONE);
					break;
				}
				// Refreshes the status icons of every channel from the latest status.
				case DvrManager.DVRMSG_CHANNELSTATUS: // channel list changed
				{
					Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
					for(int i = 0; i < dvrStatus.max_ch; i++)
					{
						chVideoStatus(i);
					}
					break;
				}
				// Only acted on in playback. The button follows the reported state, and
				// transPbStart runs only when the local mode differs from it.
				case DvrManager.DVRMSG_TRANSPB_STATUS: // transcoded playback support
				if (mConnectSt == CONNECT_ST_PB) {
					int isSupport = (int) msg.obj;
					switch (isSupport) {
						case Rfnet.TRANSPB_STATUS_ENABLE:
							mPlayTransPb.setEnabled(true);
							mPlayTransPb.setSelected(false);
							if (mIsTransPB)
								transPbStart(false);
							break;
						case Rfnet.TRANSPB_STATUS_ACTIVE:
							mPlayTransPb.setEnabled(true);
							mPlayTransPb.setSelected(true);
							if (mIsTransPB == false)
								transPbStart(true);
							break;
						case Rfnet.TRANSPB_STATUS_DISABLE:
							mPlayTransPb.setEnabled(false);
							mPlayTransPb.setSelected(false);
							if (mIsTransPB)
								transPbStart(false);
							break;
					}
				}
				break;
				case DvrManager.DVRMSG_AUDIOINFO: // speaker status
				{
					Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();

					// One byte per channel turns the speaker icon on or off. In live single view,
					// the audio channel is then requested again in case the current channel just
					// gained audio.
					byte speaker[]= (byte[]) msg.obj;
					for(int i = 0; i< dvrStatus.max_ch; i++ ) {
						m_View[i].setSpeakerImage((speaker[i] != 0) ? RappManager.getBitmapSpeaker(DvrViewActivity.this) : null);
						m_View[i].invalidate();

					}
					if ( dvrStatus.isLiveMode && CH_MODE_1 == mChMode && m_View[mStart01Ch].getAudioConnect() )
					{
						mDvrManager.requestLiveAudioCh(mStart01Ch);
					}
				}
				break;
				case DvrManager.DVRMSG_RECTATUS: // record status
				{
					Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
					for(int i = 0; i< dvrStatus.max_ch; i++ ) {
						m_View[i].setRecImage((dvrStatus.rec_array[i] != 0) ? RappManager.getBitmapRec(DvrViewActivity.this) : null);
						m_View[i].invalidate();
					}
				}
				break;
				case DvrManager.DVRMSG_EACH_CHANNELSTATUS: // video status of one channel
					chVideoStatus((Integer)msg.obj);
				break;
				case DvrManager.DVRMSG_TWOWAYAUDIO_START: // two-way audio started
					etcWindowTwoWayAudioStatus();
					mRappManager.aencInit();
					break;
				case DvrManager.DVRMSG_TWOWAYAUDIO_STOP: // two-way audio stopped
					etcWindowTwoWayAudioStatus();
                    break;
                case DvrManager.DVRMSG_GUARD_SET: // guard state changed
                    mDvrManager.requestSetupGetGuard();
                    break;
                case DvrManager.DVRMSG_GUARD_GET: // guard state
                {
                    // An intrusion flag overrides the state label, and the button is shown
                    // selected when either the intrusion flag or the guard state is set.
                    Rfnet.RspSetupGetGuard guard = (Rfnet.RspSetupGetGuard) msg.obj;
					mGuardEnable = guard.guardEnable;
					if (guard.guardInvasion != 0 || guard.guardEnable != 0)
					{
						mBtnGuard.setSelected(true);
						if (guard.guardInvasion != 0)
							mBtnGuard.setText(R.string.rinfra_guard_invasion);
						else
							mBtnGuard.setText(guardStringArray[guard.guardEnable]);
					}
					else
					{
						mBtnGuard.setSelected(false);
						mBtnGuard.setText(guardStringArray[guard.guardEnable]);
					}
					break;
                }
				case DvrManager.DVRMSG_NETIO_RELAY_NAMES_FAIL: // net I/O not supported
				{
					makeAlert()
							.setTitle(R.string.notice)
							.setMessage(getString(R.string.net_io) + " " + getString(R.string.not_support))
							.setNeutralButton(R.string.ok, null).show();
					break;
				}
				// Keeps the reply in mDvrExtIoData before opening DvrNetioActivity, so later relay
				// status and failure messages can be routed to that screen.
				case DvrManager.DVRMSG_NETIO_RELAY_NAMES: // net I/O relay names
				{
					Intent intent = new Intent(DvrViewActivity.this, DvrNetioActivity.class);
					mDvrExtIoData =	DvrNetioActivity.DvrExtIoData.getNewInstance(msg.obj);
					startActivityForResult(intent, REQUESTCODE_NETIO_ACTIVITY);
					break;
				}

				case DvrManager.DVRMSG_NETIO_RELAY_STATUS: // net I/O relay status
				{
					if (mDvrExtIoData != null)
						mDvrExtIoData.rspNetioRelayStatus((Rfnet.RspNetioRelay) msg.obj);
					break;
				}
				case DvrManager.DVRMSG_NETIO_RELAY_CTRL_FAIL: // net I/O relay control failed
				{
					if (mDvrExtIoData != null)
						mDvrExtIoData.rspNetioRelayCtrlFail((String) msg.obj);
					break;
				}

				case DvrManager.DVRMSG_SERIALIO_RELAY_NAMES: // serial I/O relay names
				{
					Intent intent = new Intent(DvrViewActivity.this, DvrNetioActivity.class);
					mDvrExtIoData =	DvrNetioActivity.DvrExtIoData.getNewInstance(msg.obj);
					startActivityForResult(intent, REQUESTCODE_NETIO_ACTIVITY);
					break;
				}

				case DvrManager.DVRMSG_SERIALIO_RELAY_STATUS: // serial I/O relay status
				{
					if (mDvrExtIoData != null)
						mDvrExtIoData.rspSerialioRelayStatus((Rfnet.RspSerialioRelay) msg.obj);
					break;
				}
				case DvrManager.DVRMSG_SERIALIO_RELAY_CTRL_FAIL: // serial I/O relay control failed
				{
					if (mDvrExtIoData != null)
						mDvrExtIoData.rspSerialioRelayCtrlFail((String) msg.obj);
					break;
				}
				case DvrManager.DVRMSG_SERIALIO_RELAY_NAMES_FAIL: // serial I/O not supported
				{
					makeAlert()
							.setTitle(R.string.notice)
							.setMessage(getString(R.string.serial_io) + " " + getString(R.string.not_support))
							.setNeutralButton(R.string.ok, null).show();
					break;
				}

				case DvrManager.DVRMSG_GUARD_SET_FAIL: // guard setup failed
				{
					// The "ckzone" failure code gets a zone-specific message; every other code
					// gets the generic setup failure.
					if (((String)msg.obj).equals("ckzone"))
					{
						makeAlert().setTitle(R.string.rinfra_policy_security).setMessage(R.string.rinfra_guard_fail_zone)
								.setNeutralButton(R.string.ok, null).show();
					}
					else
					{
						makeAlert().setTitle(R.string.rinfra_policy_security).setMessage(R.string.rinfra_guard_fail_setup)
								.setNeutralButton(R.string.ok, null).show();
					}
					break;
				}


				case DvrManager.DVRMSG_PTZ_GET_SPEED: // PTZ speed
				{
					Rfnet.PtzSpeed ptzSpeed = (Rfnet.PtzSpeed) msg.obj;
					// Replies for a channel other than the current single view are ignored. The
					// maximum speed comes from the per-channel status array.
					if ( ptzSpeed.channel ==  mStart01Ch ) {
						Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
						mPtzMaxSpeed = dvrStatus.ptz_max_speed[mStart01Ch];
						mBtnPtzSpeed.setText(String.valueOf(ptzSpeed.speed));
						mPtzSpeedView.setVisibility(View.VISIBLE);
					}
					break;
				}

				// Search replies go to the data object created when the search screen was opened;
				// without one they are dropped.
				case DvrManager.DVRMSG_SEARCH_YEARINDEX: // search: year index
					if (mVideoSearchData != null)
						mVideoSearchData.responseYearIndex((Rfnet.RspYearIndex)msg.obj);
					break;
				case DvrManager.DVRMSG_SEARCH_MONTH: // search: month
					if (mVideoSearchData != null)
						mVideoSearchData.responseMonth((Rfnet.RspMonth)msg.obj);
					break;
				case DvrManager.DVRMSG_SEARCH_DAY: // search: day
					if (mVideoSearchData != null)
						mVideoSearchData.responseDay((Rfnet.RspDay)msg.obj);
					break;
			}
			return false;
		}
	}
	/**
	 * Handler(Callback) binds to the looper of the thread that builds the activity, the main
	 * thread, so every UI update in DvrViewCallback runs there.
	 */
	private Handler mHandler = new Handler(new DvrViewCallback());

	/**
	 * Private message code handled as the end of the playback hour; its value is kept apart from
	 * the CALLBACK_* codes and, presumably, from the DVRMSG_* codes.
	 */
	private static final int MSG_CALLBACK_PLAY_END = 11;



	/**
	 * Events are reposted as handler messages so they are handled in order on the main thread.
	 * Audio is played straight from the callback, and only for the single-view channel.
	 */
	private DvrManager.DvrManagerListener mDvrManagerListener = new DvrManager.DvrManagerListener() {
		@Override
		public void onDvrMessage(int msg, Object obj) {
			sendMessageToHandler(msg, obj);
		}
		@Override
		public void onDvrAudioData(Rfnet.DvrStream data) {
			if (mChMode == CH_MODE_1 && data.channel == mStart01Ch)
				mRappManager.audioOutput(data.data);
		}
	};

	/**
	 * Subtracts the default zone's offset at that instant; in a +9 h zone, 1 000 000 000 ms
	 * becomes 1 000 000 000 - 32 400 000.
	 */
	public static long convertLocalTimeToUTC(long timeLong) {
		TimeZone tz = TimeZone.getDefault();
		return timeLong - tz.getOffset(timeLong);
	}
    /**
     * Wraps the data in msg.obj; CALLBACK_PTZ_STOP relies on the Integer this produces for the
     * marker it checks.
     */
    public void sendMessageDelayedToHandler(final int what, Object data, int milliTime) {
    	Message message = Message.obtain(mHandler, what, data);
    	mHandler.sendMessageDelayed(message, milliTime);
    }

    public void sendMessageToHandler(int what, Object data) {
    	Message message = Message.obtain(mHandler, what, data);
    	mHandler.sendMessage(message);    	
    }

	/**
	 * Turning transcoding on pauses at x1, enables both reverse buttons and removes the size
	 * limit. Turning it off pauses normal playback, disables reverse play and keeps reverse fast
	 * only on TCP/IP links. Both paths reapply the grid.
	 */
	void transPbStart(boolean isStart) {
		mIsTransPB = isStart;

		if (isStart) {
			transpbCtrlActionPause();
			mPlayRvPlay.setEnabled(true);
			mPlayRvFast.setEnabled(true);
			mDvrManager.setVideoLimitSize(0, 0);
			dvrEnableCh();
		} else {
			playCtrlActionPause();
			Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
			mPlayRvPlay.setEnabled(false);
			if (dvrStatus.net_interface != Rfnet.RF_NETIF_TCP) // not TCP/IP
				mPlayRvFast.setEnabled(false);

			mPlaySpeed.setText("");

			dvrEnableCh();
		}
	}

	/**
	 * Picks the grid from the channel count: under 4 gives 1, under 8 gives 4, under 16 gives 9,
	 * otherwise 16. So 8 channels use the 9 grid, and every page starts at channel 0.
	 */
	void resetDisplayMode() {
		Rfnet.DvrStatus dvrStatus =  mDvrManager.getDvrStatus();
		if (dvrStatus.max_ch < 4)
			mChOldMode = mChMode = CH_MODE_1;
		else if (dvrStatus.max_ch < 8)
			mChOldMode = mChMode =  CH_MODE_4;
		else if (dvrStatus.max_ch < 16)
			mChOldMode = mChMode =  CH_MODE_9;
		else
			mChOldMode = mChMode =  CH_MODE_16;

		mStart01Ch = mStart04Ch = mStart09Ch = mStart16Ch = 0;
	}

	/**
	 * The new state is stored before the status check, so a null status leaves the state changed
	 * but skips the view setup. Live and playback reset every decoder and view mode. The grid is
	 * reset only when coming from another state, so a new playback hour keeps the current grid.
	 */
	void setConnectSt(int st) {
		Rfnet.DvrStatus dvrStatus =  mDvrManager.getDvrStatus();

		int prv_st = mConnectSt;
		mConnectSt = st;
		switch(mConnectSt) {
			case CONNECT_ST_CONNECTING:
				break;
			case CONNECT_ST_LIVE:
				if (dvrStatus == null)
					return;

				for ( int i = 0; i < dvrStatus.max_ch;++i) {
					m_View[i].connectModeChange(true);
					mDvrManager.resetVdecCh(i);
				}
				if (prv_st != CONNECT_ST_LIVE ) {
					resetDisplayMode();
					dvrViwResetting(null);
				}
				playControlOnOff(false);
				liveControlOnOff(true);
				break;
			case CONNECT_ST_PB:
				if (dvrStatus == null)
					return;

				// Two-way audio is stopped on entering playback, and the etc and PTZ popups are
				// closed because they apply to live view.
				if (dvrStatus.enableTwowayaudio) {
					mRappManager.aencClearQueue();
					mDvrManager.requestTwoWayAudioStop();
				}

				closePopupWindow();
				liveControlOnOff(false);
				playControlOnOff(true);

				for ( int i = 0; i < dvrStatus.max_ch;++i) {
					m_View[i].setSpeakerImage(null);
					m_View[i].connectModeChange(false);
					mDvrManager.resetVdecCh(i);
				}

				if (prv_st != CONNECT_ST_PB)
					resetDisplayMode();
				// Each new playback registration starts with no pending seek, normal mode and
				// transcoding disabled until DVRMSG_TRANSPB_STATUS reports support, then pauses
				// until the user picks a direction.
				mPrevPlayTimer = -1;
				mIsTransPB = false;
				dvrViwResetting(null);
				mPlayRvPlay.setEnabled(false);
				if (dvrStatus.net_interface != Rfnet.RF_NETIF_TCP) // not TCP/IP
					mPlayRvFast.setEnabled(false);
				mPlaySpeed.setText("");
				mPlayTransPb.setEnabled(false);
				mPlayTransPb.setSelected(false);
				setPlayState(PLAY_STATUS_PAUSE);
				break;
		}
	}

	/**
	 * Disconnect takes priority over signal loss. The event icon comes from the first set bit in
	 * the order 0x04, 0x02, 0x08, 0x20, 0x10.
	 */
	void chVideoStatus(int ch) {
		Rfnet.DvrStatus dvrStatus =  mDvrManager.getDvrStatus();
		if (dvrStatus == null)
			return;

		if (dvrStatus.disconnect_array[ch] != 0)
			m_View[ch].setChVideoStatus(DVRView.CH_VIDEO_STATUS_DISCONNECT);
		else if (dvrStatus.signalloss_array[ch] != 0)
			m_View[ch].setChVideoStatus(DVRView.CH_VIDEO_STATUS_LOSS);
		else
			m_View[ch].setChVideoStatus(DVRView.CH_VIDEO_STATUS_ACTIVE);

		m_View[ch].setPtzImage((dvrStatus.ptzcam_array[ch] != 0) ? RappManager.getBitmapPtz(this) : null);

		if ( (dvrStatus.event_array[ch] & 0x04) != 0)
			m_View[ch].setEventImage(RappManager.getBitmapSensor(this));
		else if ( (dvrStatus.event_array[ch] & 0x02) != 0)
			m_View[ch].setEventImage(RappManager.getBitmapMotion(this));
		else if ( (dvrStatus.event_array[ch] & 0x08) != 0)
			m_View[ch].setEventImage(RappManager.getBitmapSound(this));
		else if ( (dvrStatus.event_array[ch] & 0x20) != 0)
			m_View[ch].setEventImage(RappManager.getBitmapPcd(this));
		else if ( (dvrStatus.event_array[ch] & 0x10) != 0)
			m_View[ch].setEventImage(RappManager.getBitmapText(this));
		else
			m_View[ch].setEventImage(null);
		m_View[ch].invalidate();
	}
	/**
	 * A disabled button does not count even if it still looks selected.
	 */
	boolean isRvMode() {
		if ( mPlayRvFast.isEnabled() && mPlayRvFast.isSelected() )
			return true;
		else if ( mPlayRvPlay.isEnabled() && mPlayRvPlay.isSelected() )
			return true;
		return false;
	}

	/**
	 * Direction remembered while the continue dialog is open, so the yes button knows whether to
	 * step the hour back or forward.
	 */
	int mIsContinuPlay = 0;
	private static final int CONTINUESPLSY_NONE = 0;
	private static final int CONTINUESPLSY_WAIT_RV = 1;
	private static final int CONTINUESPLSY_WAIT_FW = 2;

	private AlertDialog mContinueDialog = null;
	/**
	 * At the end of a playback hour, unless paused or a dialog is already open, playback pauses
	 * and asks whether to go on. Reverse needs hour > 0 and forward needs hour < 23, so playback
	 * never crosses midnight. Reverse from hour 13 restarts at 12:59:59; forward restarts at
	 * 14:00:00.
	 */
	void playContinuesDialog() {
		Dlog.d("bcwtest", "######################## VideoManager.DVRMSG_PLAY_END " + mIsContinuPlay);
		Dlog.d("bcwtest", "######################## VideoManager.DVRMSG_PLAY_END " + mIsContinuPlay);
		Dlog.d("bcwtest", "######################## VideoManager.DVRMSG_PLAY_END " + mIsContinuPlay);
		Dlog.d("bcwtest", "######################## VideoManager.DVRMSG_PLAY_END " + mIsContinuPlay);
		Dlog.d("bcwtest", "######################## VideoManager.DVRMSG_PLAY_END " + mIsContinuPlay);

		if ( mPlayPause.isSelected() )
			return;
		if (mContinueDialog != null && mContinueDialog.isShowing())
			return;

		if (isRvMode() && mSearchDate.hour > 0 || isRvMode() == false && mSearchDate.hour < 23 ) {
			mIsContinuPlay = !isRvMode() ? CONTINUESPLSY_WAIT_FW : CONTINUESPLSY_WAIT_RV;
			if ( mIsTransPB )
				transpbCtrlActionPause();
			else
				playCtrlActionPause();

			AlertDialog.Builder builder = makeAlert();
			builder.setTitle(R.string.title_continue_play);
			builder.setMessage(R.string.message_continue_play);
			builder.setPositiveButton(R.string.yes, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					if (mIsContinuPlay == CONTINUESPLSY_WAIT_RV) {
						--mSearchDate.hour;
						mSearchDate.min = 59;
						mSearchDate.sec = 59;
					} else {
						++mSearchDate.hour;
						mSearchDate.min = 0;
						mSearchDate.sec = 0;
					}
					mDvrManager.requestUnregisterPlay();
					startPlay(mSearchDate);
					mIsContinuPlay = CONTINUESPLSY_NONE;
				}
			});
			builder.setNegativeButton(R.string.no, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mIsContinuPlay = CONTINUESPLSY_NONE;
				}
			});

			mContinueDialog = builder.show();
		}
	}

	private boolean isNoSetup() {
		if (RappManager.mUseRinfra)
			return true;
		return false;
	}

	/**
	 * Removes the pending guard poll so no further guard queries are sent.
	 */
	private void guardIntervalEnd() {
		mHandler.removeMessages(DvrViewCallback.CALLBACK_CHECK_GUARD_INTERVAL);
	}
	/**
	 * Runs only when the guard button is visible. It clears the cached state and queries at once;
	 * the handler then repeats every 5 s.
	 */
	private void guardIntervalStart() {
		if ( mBtnGuard.getVisibility() == View.VISIBLE)
		{
			mGuardEnable = 0;
			sendMessageToHandler(DvrViewCallback.CALLBACK_CHECK_GUARD_INTERVAL, 0);
		}
	}

	ScreenRecManager mScreenRecManager = null;
	/**
	 * Screen capture through MediaProjection needs API 21 or later, so the record button is only
	 * shown there.
	 */
	private boolean supportStreenRec(){
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
	}
	private ScreenRecManager.ScreenRecManagerListener mScreenRecManagerListener=new ScreenRecManager.ScreenRecManagerListener(){
		@Override
		public void onScreenRecStart() {
			findViewById(R.id.btn_screenrecording).setSelected(true);
		}

		@Override
		public void onScreenRecSuccess(String strFileName) {
			mToast.setText(R.string.screenrec_success);
			mToast.show();
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://"+strFileName)));
			findViewById(R.id.btn_screenrecording).setSelected(false);
		}
		@Override
		public void onScreenRecException(Exception e) {
			mToast.setText("Screen Recording Error");
			mToast.show();
			stopScreenRecording();
		}
	};
	/**
	 * Works as a toggle: a running recorder is stopped. Otherwise storage permission is checked
	 * first, and a pending request resumes through onRequestPermissionsResult.
	 */
	void togleScreenRecording() {
		if (mScreenRecManager != null) {
			stopScreenRecording();
			return;
		}

		if (RappManager.appCheckPermissionWithCode(DvrViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_CODE_RECORDING))
			return;

		askScreenRecording();
	}
	/**
	 * On API 29 and later the recording also runs through a foreground service, so that service is
	 * stopped as well.
	 */
	private void stopScreenRecording() {

		if (mScreenRecManager != null) {
			mScreenRecManager.stop();
			mScreenRecManager.setScreenRecManagerListener(null);
			mScreenRecManager = null;

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
				Intent intent = new Intent(this, ScreenRecService.class);
				stopService(intent);
			}
		}
	}
	/**
	 * The first recording opens the system capture consent screen, and its result arrives in
	 * onActivityResult. Later recordings reuse the stored consent.
	 */
	void askScreenRecording() {
		if(mScreenResultIntent == null)
		{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				MediaProjectionManager projectionManager = (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE);
				startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
			}
			return;
		}

		startScreenRecording();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// A refused capture consent is not stored, so the next record press asks again.
		if(requestCode == REQUEST_MEDIA_PROJECTION){
			if(resultCode != RESULT_OK){
				return;
			}
			mScreenResultCode = resultCode;
			mScreenResultIntent = data;
			startScreenRecording();
		} else if (requestCode == REQUESTCODE_SEARCH_DATE && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			Calendar calendar = Calendar.getInstance();
			if (bundle != null)
				calendar.setTimeInMillis(bundle.getLong("KEY_SEARCHDATE_RESULT", calendar.getTimeInMillis()));
			mSearchDate.day = calendar.get(Calendar.DATE);
			mSearchDate.hour = calendar.get(Calendar.HOUR_OF_DAY);
			mSearchDate.min = calendar.get(Calendar.MINUTE);
			mSearchDate.month = calendar.get(Calendar.MONTH)+1;
			mSearchDate.year = calendar.get(Calendar.YEAR);
			mSearchDate.sec = 0;
			mSearchDate.year_index = mVideoSearchData.getYearIndex(mSearchDate.day, mSearchDate.hour);
		}
	}
	/**
	 * Writes to the CCTV picture folder as the site IP plus mTime plus ".mp4". On API 29 and later
	 * the consent is handed to a foreground service, and on older versions the recorder starts
	 * directly.
	 */
	private void startScreenRecording(){
		if(mScreenResultIntent == null)
			return;


		mScreenRecManager = ScreenRecManager.getInstance();
		mScreenRecManager.setScreenRecManagerListener(mScreenRecManagerListener);
		mScreenRecManager.setOutfilePath(getPictureDir().getPath() + "/" + mDvrConnectSite.m_strIP + "_" + mTime + ".mp4");

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			Intent intent = new Intent(this, ScreenRecService.class);
			intent.putExtra("code", mScreenResultCode);
			intent.putExtra("data", mScreenResultIntent);
			startForegroundService(intent);
		} else {
			mScreenRecManager.start(this, mScreenResultCode, mScreenResultIntent);
		}
	}

}
