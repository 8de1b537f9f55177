/*
 * Shows the devices from the login data as map markers and lets the user open a live DVR preview
 * in an overlay above the map. onCreate sets up the views and requests the map; onMapReady builds
 * the markers from each device's position and restores the saved camera or centers on the first
 * marker. Clicking an info window goes through gotoCheckDvr, which may ask for a password, and
 * then gotoDvr, which either opens the full live screen or connects inside the overlay. DvrManager
 * callbacks are posted to mHandler, where DvrViewCallback moves the connection state along.
 * Gestures on the canvas change the channel group or grid mode, and dvrEnableCh then rebuilds the
 * grid and requests the visible channels. mChMode, the per-mode start channels and mDvrConnectSt
 * are the state these steps share.
 */
package com.ObviMex.rinfra;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.InputType;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ObviMex.DVRView;
import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.site.DvrSite;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valroro.sdk.DvrManager;
import com.valroro.sdk.Rfnet;

import java.util.ArrayList;
import java.util.Arrays;

public class RInfraMapViewer extends AppCompatActivity  implements View.OnClickListener
	, OnMapReadyCallback
	, GoogleMap.OnInfoWindowClickListener
	, GoogleMap.OnInfoWindowLongClickListener
	, GoogleMap.OnMarkerClickListener
{
	/**
	 * SharedPreferences file and keys for the last camera state. All five values are written and
	 * read back as strings.
	 */
	static final String SHAREDPREF_NAME 	= "google_map";
	static final String MAPVIEWR_LATITUDE 	= "MAPVIEWR_LATITUDE";
	static final String MAPVIEWR_LONGITUDE 	= "MAPVIEWR_LONGITUDE";
	static final String MAPVIEWR_ZOOM 		= "MAPVIEWR_ZOOM";
	static final String MAPVIEWR_TILT 		= "MAPVIEWR_TILT";
	static final String MAPVIEWR_BEARING 	= "MAPVIEWR_BEARING";

	private GoogleMap mMap;
	/**
	 * Markers in the order makeMarkers added them, so a list index matches the list dialog and
	 * mCurMarkerIndex. Each marker's tag is its RspDeviceItem.
	 */
	public ArrayList<Marker> mMarkerList = new ArrayList<>();
	private Geocoder mGeocoder;
	private Button mBtnMarkerList;
	/**
	 * Index of the marker last chosen in the list dialog; it is preselected the next time the
	 * dialog opens.
	 */
	private int mCurMarkerIndex;

	private RInfraCommon mRinfraCommon;

	/**
	 * Device of the last clicked info window. gotoCheckDvr and gotoDvr read it, and the password
	 * dialog writes its device_hash.
	 */
	RInfraCommon.RspDeviceItem mSelectedDevice;
	/**
	 * Last password typed. It is prefilled the next time the dialog opens and lives only in memory
	 * for this activity instance.
	 */
	private String mPrevInputPw = "";

	/**
	 * Codes for gotoDvr: LIVE hands the site to the full live screen, while POPUP connects inside
	 * this screen's overlay.
	 */
	static final int DEVICE_MENU_LIVE = 10;
	static final int DEVICE_MENU_POPUP = 11;


	@Override
	public void onClick(View v)
	{
		// stopDvrConnect does nothing unless the overlay is visible.
		if(v.getId() == R.id.btn_close_viewer) {
			stopDvrConnect();
		}
		else if(v.getId() == R.id.btn_list) {
			if(mMarkerList.size() == 0)
				return;

			String[] arrName = new String[mMarkerList.size()];

			for(int i = 0; i < mMarkerList.size(); i++) {
				// addMarker sets every marker's tag to its device, so this cast holds for each
				// entry.
				RInfraCommon.RspDeviceItem device = (RInfraCommon.RspDeviceItem) mMarkerList.get(i).getTag();
				// Same label rule as addMarker: a tag of "B1" and a name of "Door" give "B1_Door",
				// and an empty or null tag gives just "Door".
				if(device.mana_tag != null && device.mana_tag.length() > 0) {
					arrName[i] = device.mana_tag +"_"+ device.device_name;
				}
				else {
					arrName[i] = device.device_name;
				}
			}

			AlertDialog.Builder builder = RappManager.makeAlert(this)
					.setTitle(R.string.rinfra_map_movetodevice);
			// Choosing an item animates the camera to that marker without changing zoom, opens its
			// info window, copies its title to the button and remembers the index.
			builder.setSingleChoiceItems(arrName, mCurMarkerIndex, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mCurMarkerIndex = id;
					Marker marker = mMarkerList.get(id);
					mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
					marker.showInfoWindow();
					mBtnMarkerList.setText(marker.getTitle());
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			AlertDialog Dialog = builder.create();
			Dialog.show();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes the click, so the map's default marker handling does not run.
		// The info window is opened here instead.
		marker.showInfoWindow();

		return true;
	}

	/**
	 * Uses the device's own policy when existPolicy is true and "a" otherwise, then builds a
	 * DvrSite with it. LIVE opens the full live screen and then closes the overlay; POPUP connects
	 * in the overlay. Any other value does nothing.
	 */
	void gotoDvr(int which) {
		String policy;
		if (mSelectedDevice.existPolicy()) {
			policy = mSelectedDevice.policy;
		} else {
			policy = "a";
		}

		switch(which) {
			case DEVICE_MENU_LIVE:
				mRappManager.gotoDvrSite(mSelectedDevice.toDvrSite(policy), null);
				stopDvrConnect();
				break;
			case DEVICE_MENU_POPUP:
				startDvrConnect(mSelectedDevice.toDvrSite(policy));
				break;
		}
	}

	void gotoCheckDvr(final int whichConnect) {
		// A device with a policy connects right away. Otherwise the user is asked for the device
		// password first.
		if(mSelectedDevice.existPolicy()) {
			gotoDvr(whichConnect);
		}
		else {
			// ID / PW 체크
			LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Reuses the id-search layout; its edit_id field becomes the password box.
			View layout = inflater.inflate(R.layout.rinfra_id_search, (ViewGroup)findViewById(R.id.layout_root));

			AlertDialog.Builder builder = RappManager.makeAlert(this);
			builder.setTitle(R.string.play_goto_live);
			builder.setView(layout);

			TextView discription = (TextView) layout.findViewById(R.id.discription);
			discription.setVisibility(View.VISIBLE);
			discription.setText(R.string.rinfra_mana_device_pw);

			final EditText mEditPW = (EditText) layout.findViewById(R.id.edit_id);
			// Masks the typed text as a password.
			mEditPW.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mEditPW.setText(mPrevInputPw);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard before the connect starts.
					imm.hideSoftInputFromWindow(mEditPW.getWindowToken(), 0);
					mPrevInputPw = mEditPW.getText().toString();
					// Stores the SHA-256 string of the typed text (even if empty) on the selected
					// device before gotoDvr converts that device into a site. Cancel leaves
					// device_hash as it was and starts nothing.
					mSelectedDevice.device_hash = RappManager.sha256String(mPrevInputPw);

					gotoDvr(whichConnect);
				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			AlertDialog dlg = builder.create();
			dlg.show();
		}
	}

	@Override
	public void onInfoWindowLongClick(Marker marker) {
		// A long press on an info window goes to the full live screen.
		mSelectedDevice = (RInfraCommon.RspDeviceItem)marker.getTag();
		gotoCheckDvr(DEVICE_MENU_LIVE);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// A plain click on an info window opens the preview in the overlay.
		mSelectedDevice = (RInfraCommon.RspDeviceItem)marker.getTag();
		gotoCheckDvr(DEVICE_MENU_POPUP);
	}

	/**
	 * Keeps the screen bright while the overlay streams. startDvrConnect acquires it and
	 * stopDvrConnect releases it.
	 */
	private PowerManager.WakeLock mWakeLock;

	@SuppressWarnings("deprecation")
	@SuppressLint("Wakelock")
	private void wakeLockInit() {
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// ON_AFTER_RELEASE counts the release as user activity, so the screen stays on a little
		// longer after streaming stops.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Map Viewer");
	}

	/**
	 * true acquires the lock. false releases it only if it is held, because releasing an unheld
	 * wake lock throws. Callers acquire only when the overlay was hidden, so each acquire is
	 * matched by one release.
	 */
	private void wakeLockPorc(boolean isWakeLock) {
		if(mWakeLock == null) {
			return;
		}

		if(isWakeLock) {
			mWakeLock.acquire();
		}
		else {
			if(mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Closes any overlay stream when the activity becomes visible again, for example after
		// returning from the live screen.
		stopDvrConnect();
	}

	@Override
	protected void onDestroy() {
		// saveCamPosition returns early when there are no markers. That also keeps mMap from being
		// read if the map never became ready.
		saveCamPosition();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_map_viewer);

		mRappManager = RappManager.getInstance();
		mDvrManager = DvrManager.getInstance();

		mRinfraCommon = RInfraCommon.getInstance();

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// onMapReady is called later, asynchronously; markers and camera are set up there.
		mapFragment.getMapAsync(this);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.btn_close_viewer).setOnClickListener(this);
		mBtnMarkerList = (Button)findViewById(R.id.btn_list);
		mBtnMarkerList.setOnClickListener(this);

		wakeLockInit();
		// initDvrViewer ends with the overlay hidden, so nothing streams until a device is chosen.
		initDvrViewer();
	}

	/**
	 * Builds the marker title with the same tag_name rule as the list dialog. The device is stored
	 * as the marker's tag so the click handlers can recover it.
	 */
	Marker addMarker(LatLng pos, RInfraCommon.RspDeviceItem device) {
		MarkerOptions options = new MarkerOptions();
		if(device.mana_tag != null && device.mana_tag.length() > 0) {
			options.title(device.mana_tag + "_" + device.device_name);
		}
		else {
			options.title(device.device_name);
		}
		options.position(pos);

		Marker marker = mMap.addMarker(options);
		marker.setTag(device);

		return marker;
	}

	void makeMarkers()
	{
		// position is a "lat,lng" string: "37.5,127.0" becomes LatLng(37.5, 127.0). Devices with
		// an empty position, or a position that does not split into exactly two parts, get no
		// marker.
		for(RInfraCommon.RspDeviceItem device : RInfraCommon.getInstance().getLoginData().devices) {
			if (device.position == null || device.position.length() == 0)
				continue;

			String[] strPos = device.position.split(",");
			if(strPos.length == 2) {
				LatLng pos = new LatLng(Double.valueOf(strPos[0]), Double.valueOf(strPos[1]));

				Marker marker = addMarker(pos, device);
				mMarkerList.add(marker);

				// 메뉴 설정부분
				if(mMarkerList.size() == 1) {
					if(device.mana_tag != null && device.mana_tag.length() > 0) {
						mBtnMarkerList.setText(device.mana_tag + "_" + device.device_name);
					}
					else {
						mBtnMarkerList.setText(device.device_name);
					}
					mCurMarkerIndex = 0;
				}
			}
		}
	}

	/**
	 * Default view for a position: centered on it at zoom 10, with no tilt and no bearing.
	 */
	private CameraPosition getCamPosition(LatLng pos) {
		return CameraPosition.builder()
				.target(pos)
				.zoom(10)
				.tilt(0)
				.bearing(0)
				.build();
	}

	/**
	 * Saved only when markers exist. commit writes synchronously before the activity is torn down.
	 */
	private void saveCamPosition() {
		if(mMarkerList == null || mMarkerList.size() == 0)
			return;

		CameraPosition pos = mMap.getCameraPosition();

		SharedPreferences prefs = getSharedPreferences(SHAREDPREF_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(MAPVIEWR_LATITUDE,  String.valueOf(pos.target.latitude));
		editor.putString(MAPVIEWR_LONGITUDE, String.valueOf(pos.target.longitude));
		editor.putString(MAPVIEWR_ZOOM,  	 String.valueOf(pos.zoom));
		editor.putString(MAPVIEWR_TILT, 	 String.valueOf(pos.tilt));
		editor.putString(MAPVIEWR_BEARING,   String.valueOf(pos.bearing));
		editor.commit();
	}

	/**
	 * Returns null when latitude or longitude is missing, so onMapReady falls back to the first
	 * marker. saveCamPosition writes all five keys together, so zoom, tilt and bearing are present
	 * whenever both coordinates are.
	 */
	private CameraPosition getPrevCamPosition() {
		SharedPreferences prefs = getSharedPreferences(SHAREDPREF_NAME, MODE_PRIVATE);

		String strLatitude = prefs.getString(MAPVIEWR_LATITUDE, "");
		String strLongitude = prefs.getString(MAPVIEWR_LONGITUDE, "");
		String strZoom = prefs.getString(MAPVIEWR_ZOOM, "");
		String strTilt = prefs.getString(MAPVIEWR_TILT, "");
		String strBearing = prefs.getString(MAPVIEWR_BEARING, "");

		if(strLatitude == null || strLongitude == null || strLatitude.length() == 0 || strLongitude.length() == 0) {
			return null;
		}

		LatLng position = new LatLng(Double.valueOf(strLatitude), Double.valueOf(strLongitude));
		return CameraPosition.builder()
				.target(position)
				.zoom(Float.valueOf(strZoom))
				.tilt(Float.valueOf(strTilt))
				.bearing(Float.valueOf(strBearing))
				.build();
	}

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		mGeocoder = new Geocoder(this);
		mMap = googleMap;

		// 마커 누르면 호출되는 곳.
		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnInfoWindowLongClickListener(this);
		mMap.setOnMarkerClickListener(this);
		mMap.getUiSettings().setZoomControlsEnabled(true);

		// 마커 세팅
		makeMarkers();
		// No device had a usable position, so the screen closes at once.
		if(mMarkerList.size() == 0) {
			finish();
			return;
		}

		CameraPosition prevPos = getPrevCamPosition();
		// On first use there is no saved position, so the first marker's info window is opened and
		// the camera centers on it.
		if(prevPos == null) {
			Marker marker = mMarkerList.get(0);
			marker.showInfoWindow();
			prevPos = getCamPosition(marker.getPosition());
		}
		// moveCamera jumps without animation to the restored or default view.
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(prevPos));

		checkMyLocation();
	}

	/**
	 * Turns on the my-location layer at once only when appCheckPermission returns false. Otherwise
	 * onRequestPermissionsResult turns it on after the user grants access.
	 */
	void checkMyLocation() {
		// Permission

		if (!RappManager.appCheckPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			enableMyLocation();
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// Only the first result is checked, whatever the request code.
		if (grantResults == null || grantResults.length == 0) {
			return;
		}

		if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
			return;
		}

		enableMyLocation();
	}

	void enableMyLocation() {
		mMap.setMyLocationEnabled(true);

		UiSettings settings = mMap.getUiSettings();
		settings.setMyLocationButtonEnabled(true);
	}


	// 상부 비디오 뷰어 영역
	FrameLayout mFlViewer;
	FrameLayout mFlCanvas;

	private TextView mTextConnecting;

	/**
	 * Sizes the overlay to a 16:9 strip of the display width. A 1080-pixel-wide screen gives
	 * 1080*9/16 = 607 after integer division. The overlay then stays hidden until a connect.
	 */
	private void setVideoGroupSize()
	{
		Display display = getWindowManager().getDefaultDisplay();

		ViewGroup.LayoutParams params = mFlViewer.getLayoutParams();
		params.height = display.getWidth() * 9 / 16;

		mFlViewer.setLayoutParams(params);

		mFlViewer.setVisibility(View.GONE);
	}

	void initDvrViewer() {
		mFlViewer = (FrameLayout) findViewById(R.id.fl_viewer);
		mFlCanvas = (FrameLayout) findViewById(R.id.canvas);
		// Touches on the video canvas go to the gesture detector, which drives paging, mode
		// changes and double taps.
		mFlCanvas.setOnTouchListener(mDvrTouchListener);

		mGesture = new GestureDetector(this, mGestureListener);
		mGesture.setOnDoubleTapListener(mDoubleTapListener);

		mTextConnecting = (TextView) findViewById(R.id.tv_connecting);

		setVideoGroupSize();
	}

	/**
	 * One DVRView per channel, indexed by channel number. startDvrConnect creates MAX_VIEW of them
	 * once, and later connections reuse them.
	 */
	DVRView m_View[];

	private View.OnTouchListener mDvrTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Only single-finger events reach the detector. Returning true keeps the canvas
			// receiving the rest of each gesture.
			if(event.getPointerCount() == 1) {
				mGesture.onTouchEvent(event);
			}

			return true;
		}
	};

	/**
	 * A fling must travel more than this many pixels, faster than this many pixels per second
	 * along the same axis.
	 */
	final static int SWIPE_MIN_DISTANCE = 120;
	final static int SWIPE_THRESHOLD_VELOCITY = 200;


	/**
	 * Direction codes for channelModeFling. A finger moving left gives SWIPE_RIGHT (next group),
	 * and a finger moving up gives SWIPE_BOTTOM (previous mode).
	 */
	private static final int SWIPE_LEFT = 2;
	private static final int SWIPE_RIGHT = 1;
	private static final int SWIPE_TOP = 3;
	private static final int SWIPE_BOTTOM = 4;

	private static final int CH_MODE_1 = 1;

	/**
	 * mChMode is the number of tiles in the grid (1, 4, 9 or 16). mChOldMode remembers the last
	 * multi-tile mode for a double tap. Each mStartNNCh is the first channel shown in that mode,
	 * kept separately per mode.
	 */
	int mChMode;
	int mChOldMode;
	int mStart01Ch;
	int mStart04Ch;
	int mStart09Ch;
	int mStart16Ch;

	private GestureDetector mGesture;

	private DvrManager mDvrManager;
	private RappManager mRappManager;

	/**
	 * Site of the current or last overlay connection. Its m_Mac is compared in startDvrConnect and
	 * in the MAC check after connect.
	 */
	private DvrSite mDvrConnectSite;

	private static final int DISPLAY_CH_MAX = 16;
	/**
	 * Tile container ids, indexed by position in the grid. Tiles the current grid layout lacks are
	 * not found by findViewById and are skipped when clearing.
	 */
	final int [] mLayerIdArray =
			{R.id.dvr_layer_1 , R.id.dvr_layer_2 , R.id.dvr_layer_3 , R.id.dvr_layer_4
					,R.id.dvr_layer_5 , R.id.dvr_layer_6 , R.id.dvr_layer_7 , R.id.dvr_layer_8
					,R.id.dvr_layer_9 , R.id.dvr_layer_10, R.id.dvr_layer_11, R.id.dvr_layer_12
					,R.id.dvr_layer_13, R.id.dvr_layer_14, R.id.dvr_layer_15, R.id.dvr_layer_16};

	/**
	 * Connection states. Frames, flings and double taps are acted on only in CONNECTED.
	 */
	private static final int DVR_CONNECT_ST_CONNECTING 		= 1;
	private static final int DVR_CONNECT_ST_CONNECTED 		= 2;
	private static final int DVR_CONNECT_ST_CONNECT_FAIL	= 3;
	private static final int DVR_CONNECT_ST_DISCONNECTED 	= 4;
	private int mDvrConnectSt;


	private static final int CH_MODE_4 = 4;
	private static final int CH_MODE_9 = 9;
	private static final int CH_MODE_16 = 16;

	/**
	 * Sets the state and the overlay text. CONNECTED clears the text, and a failure with detail
	 * appends it on a new line, so a timeout shows the connect-fail string followed by "TimeOut".
	 */
	private void setDvrConnectSt(int connectSt, String msg) {
		mDvrConnectSt = connectSt;

		String str = "";
		switch(connectSt)
		{
			case DVR_CONNECT_ST_CONNECTING:
				str = getString(R.string.connecting);
				break;

			case DVR_CONNECT_ST_CONNECT_FAIL:
				str = getString(R.string.connect_fail);
				if(msg.length() > 0) {
					str = str + "\n" + msg;
				}
				break;

			case DVR_CONNECT_ST_DISCONNECTED:
				str = getString(R.string.network_disconnected);
				break;

			case DVR_CONNECT_ST_CONNECTED:
				break;
		}

		mTextConnecting.setText(str);
	}

	/**
	 * Copies the site into an Rfnet.DvrSite, with is_sha256str set to 1 when the stored password
	 * is already a hash. When mUseRinfra is set, it connects through the policy-aware call.
	 * Callers treat a negative result as a failed start.
	 */
	public int startFirstDvr() {
		int ret = -1;

		DvrSite site = mDvrConnectSite;
		Rfnet.DvrSite info = new Rfnet.DvrSite();
		info.dvr_url = site.m_strIP;
		info.dvr_port = site.m_iPort;
		info.dvr_id = site.m_strID;
		info.dvr_pw = site.m_strPW;
		info.is_sha256str = site.m_sha256pw ? 1 : 0;

		if(RappManager.mUseRinfra) {
			ret = mDvrManager.startDvrRinfra(info, site.rinfra_policy);
		}
		else {
			ret = mDvrManager.startDvr(info);
		}

		return ret;
	}

	/**
	 * Releases the wake lock, then detaches the listener before stopping, so later manager
	 * callbacks are no longer forwarded to the handler. Finally it hides the overlay and empties
	 * the tiles.
	 */
	void stopDvrConnect() {
		if(mFlViewer.getVisibility() == View.VISIBLE) {
			wakeLockPorc(false);

			mDvrManager.setDvrManagerListener(null);
			mDvrManager.stopDvr();
			mFlViewer.setVisibility(View.GONE);

			TextView siteName = (TextView)findViewById(R.id.site_name);
			siteName.setText("");
			canvasRemoveChildAll();
		}
	}

	void startDvrConnect(DvrSite site) {
		// A repeated click on the same device (same MAC) while it is connecting or connected is
		// ignored.
		if(mFlViewer.getVisibility() == View.VISIBLE &&
				mDvrConnectSite.m_Mac.equals(site.m_Mac) &&
				(mDvrConnectSt == DVR_CONNECT_ST_CONNECTING || mDvrConnectSt == DVR_CONNECT_ST_CONNECTED)
		) {
			return;
		}

		if(m_View == null) {
			m_View = new DVRView[DvrManager.MAX_VIEW];
			for(int i = 0; i < DvrManager.MAX_VIEW; i++){
				m_View[i] = new DVRView(this);

				// Views are created only on the first connect, so the no-video image comes from
				// the first site that had one.
				if (site.rinfra_image != null) {
					m_View[i].mNoVideoImage = site.rinfra_image;
				}
			}
		}
		// Acquires the lock only when the overlay was hidden. Switching devices from a visible
		// overlay then does not acquire a second time.
		if(mFlViewer.getVisibility() == View.GONE) {
			wakeLockPorc(true);
		}

		// Stops any existing session before this activity's listener is attached and a new one
		// starts.
		if(mDvrManager.getDvrHandle() >= 0) {
			mDvrManager.stopDvr();
		}

		mDvrManager.setDvrManagerListener(mDvrManagerListener);
		canvasRemoveChildAll();

		mDvrConnectSite = site;
		mFlViewer.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.site_name)).setText(site.m_strName);

		int ret = startFirstDvr();
		if(ret < 0) {
			setDvrConnectSt(DVR_CONNECT_ST_CONNECT_FAIL, "");
		}
		else {
			// Arms a 30-second timeout before reporting CONNECTING. If no result arrives,
			// CALLBACK_NET_CHECK_CONNECT marks the attempt failed.
			sendMessageDelayedToHandler(DvrViewCallback.CALLBACK_NET_CHECK_CONNECT, 0, 30000);
			setDvrConnectSt(DVR_CONNECT_ST_CONNECTING, "");
		}
	}


	/**
	 * Created with the activity on its creating thread, so DvrManager callbacks reposted here
	 * touch views on that thread.
	 */
	private Handler mHandler = new Handler(this.new DvrViewCallback()); ;

	private class DvrViewCallback implements Handler.Callback {
		/**
		 * Shares the what space with the DvrManager message codes, so the switch cannot tell them
		 * apart if a manager code equals 1002.
		 */
		private static final int CALLBACK_NET_CHECK_CONNECT 	= 1002; // 연결 타임아웃 체크

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
				case DvrManager.DVRMSG_STARTUP_PROTOCOL: // DVR 연결 완료
					// Restarts the timeout, giving the session another 30 seconds to report
					// success or failure.
					mHandler.removeMessages(DvrViewCallback.CALLBACK_NET_CHECK_CONNECT);
					sendMessageDelayedToHandler(DvrViewCallback.CALLBACK_NET_CHECK_CONNECT, 0, 30000);
					break;

				case DvrManager.DVRMSG_CONNECT_FAIL:	// DVR 연결 실패
					mHandler.removeMessages(DvrViewCallback.CALLBACK_NET_CHECK_CONNECT);
					setDvrConnectSt(DVR_CONNECT_ST_CONNECT_FAIL, (String)msg.obj);
					break;

				case DvrManager.DVRMSG_CONNECT_SUCCESS:	// DVR 정보 (비디오 화면위 상태 표시)
					mHandler.removeMessages(DvrViewCallback.CALLBACK_NET_CHECK_CONNECT);
					Rfnet.DvrStatus dvrStatus = (Rfnet.DvrStatus) msg.obj;

					// Normalizes the site MAC before comparing, so "00:1a:2b:3c:4d:5e" becomes
					// "001A2B3C4D5E". The reported address must match it exactly.
					if(RappManager.mUseRinfra) {
						String mac = dvrStatus.mac_addr;
						String dvr_mac = mDvrConnectSite.m_Mac.replace(":", "").toUpperCase();
						if(!mac.equals(dvr_mac)) {
							mDvrManager.stopDvr();
							setDvrConnectSt(DVR_CONNECT_ST_CONNECT_FAIL, "MAC Address Missmatch");
							break;
						}
					}

					// Resets each channel's decoder, marks its view connected, and loads its
					// status and name. The state stays CONNECTING until LIVEREGISTERED arrives
					// after requestRegisterLive.
					for(int i = 0; i < dvrStatus.max_ch; i++) {
						mDvrManager.resetVdecCh(i);
						m_View[i].connectModeChange(true);
						chVideoStatus(i);
						m_View[i].setChannelName(dvrStatus.ch_name_array[i]);
					}

					resetDisplayMode();

					mDvrManager.requestRegisterLive();
					break;

				case DvrManager.DVRMSG_UPDATE_CHANNEL: 	// Decoder 로부터 이미지 리턴 (비디오 화면)
					// Drops frames that arrive before registration, and frames for channels
					// outside the visible window. In 4-tile mode starting at 4, only channels 4 to
					// 7 are drawn.
					if(mDvrConnectSt != DVR_CONNECT_ST_CONNECTED)
						break;

					DvrManager.DvrImage img = (DvrManager.DvrImage) msg.obj;
					int ch = img.channel;

					int startCh = getStartCh();
					if(ch < startCh || ch >= startCh + mChMode) {
						break;
					}

					m_View[ch].setDvrImage(img);
					m_View[ch].invalidate();

					break;

				case DvrManager.DVRMSG_DISCONNECTED:	// 연결 끊김
					setDvrConnectSt(DVR_CONNECT_ST_DISCONNECTED, (String)msg.obj);
					break;

				case DvrManager.DVRMSG_LIVEREGISTERED:	// 인증 성공
					setDvrConnectSt(DVR_CONNECT_ST_CONNECTED, "");
					// Registration completes the connection; dvrEnableCh builds the grid and
					// requests the visible channels.
					dvrEnableCh();
					break;

				case DvrManager.DVRMSG_LIVEREGISTERED_FAIL:	// DVR 로부터 인증 에러
					setDvrConnectSt(DVR_CONNECT_ST_CONNECT_FAIL, (String)msg.obj);
					mDvrManager.stopDvr();
					break;

				case DvrManager.DVRMSG_CHANNELSTATUS:	// 채널 상태 갱신
					Rfnet.DvrStatus status = mDvrManager.getDvrStatus();
					for(int i = 0; i < status.max_ch; i++) {
						chVideoStatus(i);
					}
					break;

				// Neither success nor failure arrived within 30 seconds of the last arm.
				case CALLBACK_NET_CHECK_CONNECT:
					setDvrConnectSt(DVR_CONNECT_ST_CONNECT_FAIL, "TimeOut");
					mDvrManager.stopDvr();
					break;
			}
			return false;
		}
	}

	/**
	 * The what value is either a DvrManager message code or CALLBACK_NET_CHECK_CONNECT; the object
	 * becomes Message.obj.
	 */
	public void sendMessageDelayedToHandler(int what, Object message, int delayMs) {

		Message msg = Message.obtain(mHandler, what, message);
		mHandler.sendMessageDelayed(msg, delayMs);
	}

	public void sendMessageToHandler(int what, Object message) {

		Message msg = Message.obtain(mHandler, what, message);
		mHandler.sendMessage(msg);
	}

	/**
	 * Forwards every manager message to mHandler unchanged. Audio data is ignored.
	 */
	private final DvrManager.DvrManagerListener mDvrManagerListener = new DvrManager.DvrManagerListener() {

		@Override
		public void onDvrMessage(int what, Object dvrData) {
			sendMessageToHandler(what, dvrData);
		}

		@Override
		public void onDvrAudioData(Rfnet.DvrStream dvrStream) {

		}
	};

	/**
	 * Disconnect takes precedence over signal loss, and signal loss over active. Any PTZ flag adds
	 * the PTZ icon.
	 */
	void chVideoStatus(int ch) {
		Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
		if(dvrStatus == null)
			return;

		// 연결실패비디오 세팅.

		if(dvrStatus.disconnect_array[ch] != 0) {
			m_View[ch].setChVideoStatus(DVRView.CH_VIDEO_STATUS_DISCONNECT);
		}
		else if(dvrStatus.signalloss_array[ch] != 0) {
			m_View[ch].setChVideoStatus(DVRView.CH_VIDEO_STATUS_LOSS);
		}
		else {
			m_View[ch].setChVideoStatus(DVRView.CH_VIDEO_STATUS_ACTIVE);
		}

		m_View[ch].setPtzImage(dvrStatus.ptzcam_array[ch] != 0 ? RappManager.getBitmapPtz(this) : null);

		// 모션/센서/매드 상관없이 이미지 하나만 표시한다.
		if((dvrStatus.event_array[ch] & 0x04) != 0)
			m_View[ch].setEventImage(RappManager.getBitmapSensor(this));
		else if((dvrStatus.event_array[ch] & 0x02) != 0)
			m_View[ch].setEventImage(RappManager.getBitmapMotion(this));
		else if((dvrStatus.event_array[ch] & 0x08) != 0)
			m_View[ch].setEventImage(RappManager.getBitmapSound(this));
		else if((dvrStatus.event_array[ch] & 0x20) != 0)
			m_View[ch].setEventImage(RappManager.getBitmapPcd(this));
		else if((dvrStatus.event_array[ch] & 0x10) != 0)
			m_View[ch].setEventImage(RappManager.getBitmapText(this));
		else
			m_View[ch].setEventImage(null);

		m_View[ch].invalidate();
	}

	/**
	 * Picks the smallest grid that fits: fewer than 4 channels gives 1 tile, 4 to 7 give 4, 8 to
	 * 15 give 9, and 16 or more give 16. Every mode also restarts at channel 0.
	 */
	void resetDisplayMode() {
		Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();

		if(dvrStatus.max_ch < CH_MODE_4) {
			mChOldMode = CH_MODE_1;
			mChMode = CH_MODE_1;
		}
		else if(dvrStatus.max_ch < CH_MODE_16/2) {
			mChOldMode = CH_MODE_4;
			mChMode = CH_MODE_4;
		}
		else if(dvrStatus.max_ch < CH_MODE_16) {
			mChOldMode = CH_MODE_9;
			mChMode = CH_MODE_9;
		}
		else {
			mChOldMode = CH_MODE_16;
			mChMode = CH_MODE_16;
		}

		{
			mStart01Ch = 0;
			mStart04Ch = 0;
			mStart09Ch = 0;
			mStart16Ch = 0;
		}
	}

	/**
	 * Returns the first visible channel for the current mode. An unknown mode falls back to the
	 * single-channel start.
	 */
	int getStartCh() {
		int startCh;

		switch(mChMode) {
			case CH_MODE_1:
				startCh = mStart01Ch;
				break;
			case CH_MODE_4:
				startCh = mStart04Ch;
				break;
			case CH_MODE_9:
				startCh = mStart09Ch;
				break;
			case CH_MODE_16:
				startCh = mStart16Ch;
				break;
			default:
				startCh = mStart01Ch;
				break;
		}

		return startCh;
	}

	/**
	 * Detaches the DVRViews from their tiles first, because a view that still has a parent cannot
	 * be added to another tile.
	 */
	void canvasRemoveChildAll() {
		// 모든화면 view 제거.
		for(int i = 0; i < DISPLAY_CH_MAX; i++) {
			FrameLayout fl = (FrameLayout)findViewById(mLayerIdArray[i]);
			if(fl == null) continue;

			fl.removeAllViews();
		}
		mFlCanvas.removeAllViews();
	}

	/**
	 * Inflates the grid layout for mChMode, then puts views startCh to startCh+mChMode-1 into
	 * tiles 0 onward. In 9-tile mode starting at 7 with 16 channels, views 7 to 15 fill tiles 0 to
	 * 8. Only channels below max_ch are flagged in enableCh. If inflation fails, it returns with
	 * an empty canvas and nothing flagged.
	 */
	void dvrViwResetting(byte [] enableCh)
	{
		Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
		if(dvrStatus == null)
			return;

		canvasRemoveChildAll();

		LayoutInflater li = LayoutInflater.from(this);
		try {

			switch(mChMode)
			{
				case CH_MODE_1:
					mFlCanvas.addView(li.inflate(R.layout.mode1, null));
					break;
				case CH_MODE_4:
					mFlCanvas.addView(li.inflate(R.layout.mode4, null));
					break;
				case CH_MODE_9:
					mFlCanvas.addView(li.inflate(R.layout.mode9, null));
					break;
				case CH_MODE_16:
					mFlCanvas.addView(li.inflate(R.layout.mode16, null));
					break;
			}
		} catch(Exception e) { return; }

		int startCh = getStartCh();
		for (int i=startCh; i<startCh + mChMode; i++) {
			FrameLayout fl = (FrameLayout)findViewById(mLayerIdArray[i - startCh]);
			fl.addView(m_View[i], -1, -1);

			if(i < dvrStatus.max_ch && enableCh != null) {
				enableCh[i] = 1;
			}
		}
	}

	/**
	 * Starts from an all-zero mask, so every channel that dvrViwResetting does not flag is
	 * cleared, has its decoder reset and gets no stream. Decode size is capped per mode: none for
	 * 1 tile, 960x540 for 4, 640x360 for 9 and 480x270 otherwise. Runs after registration, flings
	 * and double taps.
	 */
	void dvrEnableCh() {
		Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
		if(dvrStatus == null)
			return;

		byte[] enableCh = new byte[DvrManager.MAX_VIEW];
		java.util.Arrays.fill(enableCh, (byte)0);

		dvrViwResetting(enableCh);

		for(int i = 0; i < dvrStatus.max_ch; i++)
		{
			if(enableCh[i] == 0) {
				m_View[i].clearScreen();
				mDvrManager.resetVdecCh(i);
				m_View[i].invalidate();
			}
		}

		switch(mChMode)
		{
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

		mDvrManager.requestLiveEnableCh(enableCh);
	}

	/**
	 * Bounds are inclusive and in screen coordinates, so callers pass raw event coordinates.
	 */
	public boolean chkTouchInside(View view, int x, int y)
	{
		int vLocation[] = new int[2];
		view.getLocationOnScreen(vLocation);

		if( (x >= vLocation[0]) && (x <= vLocation[0] + view.getWidth()) &&
				(y >= vLocation[1]) && (y <= vLocation[1] + view.getHeight()))
		{
			return true;
		}
		else
			return false;
	}

	/**
	 * Returns -1, leaving everything unchanged, when there is no status or every channel already
	 * fits. Otherwise it advances by one page, wraps to 0, and pulls the last page back so it
	 * stays full. With 4 tiles and 6 channels: 0 goes to 4, which is clamped to 2 (channels 2 to
	 * 5), and 2 goes to 6, which wraps to 0.
	 */
	int displayGroupNext() {
		Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
		if(dvrStatus == null)
			return -1;

		switch(mChMode)
		{
			case CH_MODE_1:
				if(dvrStatus.max_ch <= 1)
					return -1;

				if(++mStart01Ch >= dvrStatus.max_ch)
				{
					mStart01Ch = 0;
				}
				break;

			case CH_MODE_4:
				if(dvrStatus.max_ch <= 4)
					return -1;

				mStart04Ch += 4;
				if (mStart04Ch >= dvrStatus.max_ch)
				{
					mStart04Ch = 0;
				}

				if(mStart04Ch + 4 > dvrStatus.max_ch)
					mStart04Ch = dvrStatus.max_ch - 4;

				break;

			case CH_MODE_9:
				if(dvrStatus.max_ch <= 9)
					return -1;

				mStart09Ch += 9;
				if (mStart09Ch >= dvrStatus.max_ch)
				{
					mStart09Ch = 0;
				}

				if(mStart09Ch + 9 > dvrStatus.max_ch)
					mStart09Ch = dvrStatus.max_ch - 9;

				break;

			case CH_MODE_16:
				if(dvrStatus.max_ch <= 16)
					return -1;


				mStart16Ch += 16;
				if (mStart16Ch >= dvrStatus.max_ch)
				{
					mStart16Ch = 0;
				}

				if(mStart16Ch + 16 > dvrStatus.max_ch)
					mStart16Ch = dvrStatus.max_ch - 16;
				break;

			default:
				return -1;
		}

		return 0;
	}

	/**
	 * An aligned start steps back one page, while an unaligned start (left by clamping) snaps down
	 * to the aligned page. A negative result wraps to the last full page. With 4 tiles and 6
	 * channels: 2 goes to 0, and 0 goes to -4, which wraps to 2.
	 */
	int displayGroupPrev() {
		Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
		if(dvrStatus == null)
			return -1;

		switch(mChMode)
		{
			case CH_MODE_1:
				if(dvrStatus.max_ch <= 1)
					return -1;

				if(--mStart01Ch < 0)
				{
					mStart01Ch = dvrStatus.max_ch - 1;
				}
				break;

			case CH_MODE_4:
				if(dvrStatus.max_ch <= 4)
					return -1;

				if(mStart04Ch % 4 == 0)
					mStart04Ch -= 4;
				else
					mStart04Ch = (mStart04Ch/4)*4;

				if (mStart04Ch < 0)
				{
					mStart04Ch = dvrStatus.max_ch - 4;
				}
				break;

			case CH_MODE_9:
				if(dvrStatus.max_ch <= 9)
					return -1;

				if(mStart09Ch % 9 == 0)
					mStart09Ch -= 9;
				else
					mStart09Ch = (mStart09Ch/9)*9;

				if (mStart09Ch < 0)
				{
					mStart09Ch = dvrStatus.max_ch - 9;
				}
				break;

			case CH_MODE_16:
				if(dvrStatus.max_ch <= 16)
					return -1;


				if(mStart16Ch % 16 == 0)
					mStart16Ch -= 16;
				else
					mStart16Ch = (mStart16Ch/16)*16;

				if (mStart16Ch < 0)
				{
					mStart16Ch = dvrStatus.max_ch - 16;
				}
				break;

			default:
				return -1;
		}


		return 0;
	}

	/**
	 * Cycles upward and skips grids larger than needed. With 16 channels the order is 1, 4, 9, 16,
	 * then back to 1 through the default case; with 6 channels it is 1, 4, 9, 1. Leaving a
	 * multi-tile mode records it in mChOldMode. Each mode keeps its own start channel.
	 */
	int displayModeNext() {
		Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
		if(dvrStatus == null)
			return -1;

		int newMode = CH_MODE_1;

		switch(mChMode)
		{
			case CH_MODE_1:
				if(dvrStatus.max_ch <= 1)
					return -1;

				newMode = CH_MODE_4;
				break;

			case CH_MODE_4:
				if(dvrStatus.max_ch > CH_MODE_4)
				{
					newMode = CH_MODE_9;
					break;
				}
				newMode = CH_MODE_1;
				break;

			case CH_MODE_9:
				if(dvrStatus.max_ch <= 9)
				{
					newMode = CH_MODE_1;
					break;
				}
				newMode = CH_MODE_16;
				break;

			default:
				break;
		}

		if(mChMode != CH_MODE_1)
			mChOldMode = mChMode;
		mChMode = newMode;

		return 0;
	}

	/**
	 * From 1 tile it jumps to the largest useful grid: 16 above 9 channels, 9 above 4, and 4
	 * otherwise. Other modes step down one size.
	 */
	int displayModePrev() {
		Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
		if(dvrStatus == null)
			return -1;

		int newMode = CH_MODE_1;

		switch(mChMode)
		{
			case CH_MODE_1:
				if(dvrStatus.max_ch <= 1)
					return -1;

				if(dvrStatus.max_ch > 4)
				{
					if(dvrStatus.max_ch > 9)
					{
						newMode = CH_MODE_16;
					}
					else
					{
						newMode = CH_MODE_9;
					}
				}
				else
				{
					newMode = CH_MODE_4;
				}
				break;

			case CH_MODE_4:
				newMode = CH_MODE_1;
				break;

			case CH_MODE_9:
				newMode = CH_MODE_4;
				break;

			case CH_MODE_16:
				newMode = CH_MODE_9;
				break;

			default:
				newMode = CH_MODE_1;
				break;
		}

		if(mChMode != CH_MODE_1)
			mChOldMode = mChMode;
		mChMode = newMode;

		return 0;
	}

	/**
	 * When a step returns -1, nothing changes. Otherwise the grid is rebuilt, then animated in the
	 * swipe direction.
	 */
	public void channelModeFling(int direction)
	{
		switch(direction){
			case SWIPE_RIGHT :
				if(displayGroupNext() < 0)
					return;
				break;
			case SWIPE_LEFT :
				if(displayGroupPrev() < 0)
					return;
				break;
			case SWIPE_BOTTOM :
				if(displayModePrev() < 0)
					return;
				break;
			case SWIPE_TOP :
				if(displayModeNext() < 0)
					return;
				break;
		}

		dvrEnableCh();

		Animation animation = null;
		switch (direction) {
			case SWIPE_RIGHT :
				animation = AnimationUtils.loadAnimation(this, R.anim.swipe_right);
				break;
			case SWIPE_LEFT :
				animation = AnimationUtils.loadAnimation(this, R.anim.swipe_left);
				break;
			case SWIPE_BOTTOM :
				animation = AnimationUtils.loadAnimation(this, R.anim.swipe_bottom);
				break;
			case SWIPE_TOP :
				animation = AnimationUtils.loadAnimation(this, R.anim.swipe_top);
				break;
			default:
				return;
		}

		mFlCanvas.startAnimation(animation);
	}

	private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent ev) {
			// Ignored until registration completes.
			if (mDvrConnectSt != DVR_CONNECT_ST_CONNECTED)
				return true;

			// In single mode, a double tap returns to the remembered grid, which keeps its own
			// start channel. It does nothing if no grid was ever used.
			if (mChMode == CH_MODE_1) {
				if (mChOldMode == CH_MODE_1) {
					return true;
				}

				mChMode = mChOldMode;

				dvrEnableCh();
			} else {
				int selChannel = -1;

				Rfnet.DvrStatus status = mDvrManager.getDvrStatus();
				if (status == null)
					return true;

				// In a grid, the first enabled channel whose view contains the tap is opened
				// alone, and the current grid is remembered for the way back.
				for (int ch = 0; ch < m_View.length; ch++) {
					if (status.enable_ch[ch] != 0x00 && chkTouchInside(m_View[ch], (int) ev.getRawX(), (int) ev.getRawY())) {
						selChannel = ch;
						break;
					}
				}

				if (selChannel >= 0) {
					mChOldMode = mChMode;
					mChMode = CH_MODE_1;
					mStart01Ch = selChannel;
					dvrEnableCh();
				}
			}

			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {

			return false;
		}
	};

	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Flings are ignored until the connection is registered.
			if(mDvrConnectSt != DVR_CONNECT_ST_CONNECTED)
				return true;

			// Horizontal movement is checked first, so a fling that passes both tests counts as a
			// page change rather than a mode change.
			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				channelModeFling(SWIPE_RIGHT);
			}
			else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				channelModeFling(SWIPE_LEFT);
			}
			else if(e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				channelModeFling(SWIPE_BOTTOM);
			}
			else if(e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				channelModeFling(SWIPE_TOP);
			}

			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// The touch listener returns true by itself, so this false does not stop later events
			// from reaching the detector.
			return false;
		}
	};
}
