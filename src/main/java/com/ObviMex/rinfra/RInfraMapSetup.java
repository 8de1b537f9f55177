/*
 * Lets the user place a map marker for one device and send its position to the server. onCreate
 * finds the device in the login data by the MAC passed under DEVICEMAC, closes the screen if none
 * matches, and requests the map asynchronously. onMapReady creates the geocoder, hooks map taps
 * and marker drags, and places the marker at the device's stored "lat,lng" position when it has
 * one. The marker's snippet holds the formatted position. The setup button sends that snippet, and
 * on success the callback copies it into the device and closes the screen.
 */
package com.ObviMex.rinfra;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraCommon.RspData;
import com.ObviMex.rinfra.RInfraCommon.RspDeviceItem;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class RInfraMapSetup extends AppCompatActivity implements 
	OnMapReadyCallback,
	OnMapClickListener,
	OnMarkerDragListener
{
	public static final String DEVICEMAC = "DEVICEMAC";
	
	private ProgressDialog mProgressDialog = null;
	public RInfraAlert mAlert = new RInfraAlert(this);
	RspDeviceItem mDevice;
	
	private GoogleMap mMap;
	private Marker mMarker;
	private Geocoder mGeocoder;

	@Override
	public void onMarkerDragStart(Marker m) {
		// During a drag the snippet is rewritten from the live position so the info window tracks
		// the coordinates.
		mMarker.setSnippet(position2String(mMarker.getPosition()));
		mMarker.showInfoWindow();
	}
	@Override
	public void onMarkerDrag(Marker m) {
		mMarker.setSnippet(position2String(mMarker.getPosition()));
		mMarker.showInfoWindow();
	}
	@Override
	public void onMarkerDragEnd(Marker m) {
		mMarker.setSnippet(position2String(mMarker.getPosition()));
		mMarker.showInfoWindow();
	}

	@Override
	public void onMapClick(LatLng ll) {
		setMarker(ll);
	}

	String position2String(LatLng ll) {
		// Locale.US keeps the decimal point a period, so 37.5665, 126.978 becomes
		// "37.56650,126.97800", the same two-part form onMapReady splits on the comma.
		return String.format(Locale.US, "%,.5f,%,.5f", ll.latitude, ll.longitude);
	}

	void setMarker(LatLng position) {
		String marker = position2String(position);

		// The marker is created on first use only; later calls move it and update its snippet but
		// keep its title.
		if (mMarker == null) {
			MarkerOptions markerOptions = new MarkerOptions();

			// The title is the device name, prefixed by the management tag when one is set; tag
			// "A1" and name "Gate" give "A1_Gate".
			if (mDevice.mana_tag == null || mDevice.mana_tag.length() <= 0) {
				markerOptions.title(mDevice.device_name);
			} else {
				markerOptions.title(mDevice.mana_tag + "_" + mDevice.device_name);
			}
			markerOptions.snippet(marker);
			markerOptions.position(position);
			markerOptions.draggable(true);
			mMarker = mMap.addMarker(markerOptions);
		} else {
			mMarker.setSnippet(marker);
			mMarker.setPosition(position);
		}
		mMarker.showInfoWindow();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_map_setup);

		String device_mac = getIntent().getStringExtra(DEVICEMAC);
		RInfraCommon.RspLogin login_data = RInfraCommon.getInstance().getLoginData();

		for (RspDeviceItem device : login_data.devices) {
			if (device.mac_address.equals(device_mac)) {
				mDevice = device;
				break;
			}
		}
		
		// With no device matching the MAC there is nothing to edit, so the screen closes before
		// any map work.
		if (mDevice == null) {
			finish();
			return;
		}

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);

		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		findViewById(R.id.btn_setup).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is sent until a marker exists, because the position comes from its
				// snippet.
				if (mMarker == null) {
					return;
				}

				if (RInfraCommon.getInstance().requestSetDevicePositon(
					mMarker.getSnippet(), 
					mDevice.mac_address, 
					mSetDevicePositionCallback) == 0) 
				{
					mProgressDialog = ProgressDialog.show(RInfraMapSetup.this, null, getString(R.string.rinfra_waiting), true, false);
				}
			}
		});

		EditText mSearchText = (EditText)findViewById(R.id.search_text);
		mSearchText.clearFocus();
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() { 
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				}

				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// The geocoder is created only in onMapReady, so a search typed before the map
					// is ready, or with empty text, does nothing.
					if (v.getText().toString().length() == 0 || mGeocoder == null) {
					} else {
						// 검색 하자!
						String str = v.getText().toString();
						List<Address> addressList = null;

						try {
							// Asks for up to 10 matches but uses only the first, and only when it
							// has both coordinates. An IOException leaves the list null and the
							// map unchanged.
							addressList = mGeocoder.getFromLocationName(
								str, // 주소
								10); // 최대 검색 결과 개수
						} catch (IOException e) {
							e.printStackTrace();
						}

						if (addressList != null) {
							if (addressList.size() > 0) {
								if (addressList.get(0).hasLongitude() && addressList.get(0).hasLatitude()) {
									moveToLatitude(new LatLng(
										addressList.get(0).getLatitude(),
										addressList.get(0).getLongitude()));
								}
							}
						}
					}
				}
				return false;
			}
		});
	}

	private Handler.Callback mSetDevicePositionCallback = new Handler.Callback() {
		public boolean handleMessage(Message message) {
			mProgressDialog.dismiss();
			RspData rspData = (RspData)message.obj;
			
			// A server error or a non-success reply leaves the device unchanged. On success the
			// stored position becomes the exact string that was sent.
			if (rspData.result != 0) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
			} else if (rspData.returnValue.equals("success")) {
				// 데이터 바꾸기
				mDevice.position = mMarker.getSnippet();
				// 알럿만 띄우고
				mAlert.noticeAlertWithFinish(getString(R.string.rinfra_device_set_success));
			} else {
				mAlert.noticeAlert(getString(R.string.rinfra_known) + "\n" + rspData.returnValue);
			}
			return false;
		}
	};

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGeocoder = new Geocoder(this);

		mMap = googleMap;
		mMap.setOnMapClickListener(this);			// 클릭 관련
		mMap.setOnMarkerDragListener(this);			// 드래그 관련
		mMap.getUiSettings().setZoomControlsEnabled(true);

		// 현재 나타내다하는 정보를 보여준다
		if (mDevice.position != null && mDevice.position.length() > 0) {
			String arr[] = mDevice.position.split(",");
			// Only a value with exactly two comma-separated parts is used.
			if (arr.length == 2) {
				moveToLatitude(new LatLng(Double.valueOf(arr[0]), Double.valueOf(arr[1])));
			}
		}

		// Runs after the stored position is applied. enableMyLocation returns early once a marker
		// exists, so a saved position wins over the last known location.
		checkMyLocation();
	}

	void moveToNone() {
		if (mMarker != null) return;
	}

	void moveToLatitude(LatLng ll) {
		// Zoom 15 is used for every jump, whether from the saved position, a search or the last
		// known location.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 15));
		setMarker(ll);
	}

	void enableMyLocation() {
		// 이미 정보가 있으면 빠져나간다
		if (mMarker != null) return;

		// Any exception thrown while enabling the location layer or fetching the location is
		// swallowed, and the screen keeps working without it.
		try {
			// Enable the my-location layer
			mMap.setMyLocationEnabled(true);
			mMap.getUiSettings().setMyLocationButtonEnabled(true);

			FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
			// The last known location arrives asynchronously. When present it places the marker; a
			// failed task or a null location leaves the map as it is.
			mFusedLocationClient.getLastLocation().addOnCompleteListener(this, new OnCompleteListener<Location>() {
				@Override
				public void onComplete(Task<Location> task) {
					if (task.isSuccessful()) {
						Location location = task.getResult();
						if (location != null) {
							moveToLatitude(new LatLng(
								location.getLatitude(), 
								location.getLongitude()));
						} else {
							moveToNone();
						}
					} else {
						moveToNone();
					}
				}
			});

		} catch (Exception ex) {
			// 위치를 쓸 수 없으면 무시한다
		}
	}


	void checkMyLocation() {
		boolean permission_ok = RappManager.appCheckPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if (permission_ok) return;
		enableMyLocation();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the first grant result is read, and an empty result is ignored.
		if (grantResults == null || grantResults.length == 0) return;

		if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
			moveToNone();
			return;
		}
		enableMyLocation();
	}
}
