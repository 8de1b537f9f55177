/*
 * Shows the saved DVR sites from the DvrSiteList singleton in a ListView and lets the user add,
 * edit, delete or connect to them, or open the push list and settings. Each child screen is
 * started with startActivityForResult using a DF_MODE_* request code, and onActivityResult
 * dispatches on that code to refresh the list or continue the QR flow. A QR code, scanned by
 * camera or decoded with ZXing from a picked image, goes through qrcodeStringParse to
 * QrcodeManager; the host the user picks then opens SiteAddActivity with prefilled fields. The
 * selected row lives only in the adapter's mPosition, which every row action reads through
 * dvrListPosition.
 */
package com.ObviMex.site;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ObviMex.Dlog;
import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.push.DvrPush;
import com.ObviMex.push.PushListActivity;
import com.ObviMex.setting.SettingsActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;

public class SiteListActivity extends Activity implements View.OnClickListener {
	/**
	 * Message 0 is posted 2000 ms after a first back press and clears mBackKeyPressed, which
	 * closes the double-press-to-exit window.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mBackKeyPressed = false;
				break;
			}
		}
	};
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; results for
	 * DF_MODE_CONNECT are dropped there.
	 */
	public static final int DF_MODE_ADD = 1;
	public static final int DF_MODE_MODIFY = 2;
	public static final int DF_MODE_CONNECT = 3;
	public static final int DF_MODE_QRCODE_CAM = 4;
	public static final int DF_MODE_QRCODE_ALBUM = 5;
	public static final int DF_MODE_PUSHLIST = 6;
	public static final int DF_MODE_SETTINGS = 7;
	/**
	 * Indices into the add-site choice dialog; ADD_SITE_MAX sizes the items array, so it must stay
	 * one past the last index.
	 */
	private static final int ADD_SITE_MANUAL = 0;
	private static final int ADD_SITE_QRCODE_CAM = 1;
	private static final int ADD_SITE_QRCODE_ALBUM = 2;
	private static final int ADD_SITE_MAX = 3;
	/**
	 * Request codes matched in onRequestPermissionsResult to resume the action that needed the
	 * permission.
	 */
	private static final int PERMISSION_CODE_CAMERA = 11;
	private static final int PERMISSION_CODE_ALBUM = 12;
	private String[] mSelectSites;
	private ListView mListView;
	/**
	 * Passed to qrcodeFail, which shows the same message whatever the type.
	 */
	private static final int QRCODE_FAIL_UNKNOWN_FILE = 0;
	private static final int QRCODE_FAIL_UNKNOWN_QRCODE = 1;
	/**
	 * Built by qrcodeStringParse and read later by qrcodeSelectSite, possibly from a dialog click,
	 * so it must be set before that dialog is shown.
	 */
	private DvrSite mQrcodeSite;
	private DvrSiteList mDvrSiteList;
	public DvrPush mDvrPush;
	public RappManager mRappManager;
	boolean mBackKeyPressed = false;
	/**
	 * Set after a camera scan returns so the next onStart hands true to RappManager.activityStart
	 * once, then it is cleared.
	 */
	public boolean mPasswdNoCheck = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		mRappManager = RappManager.getInstance();
		mRappManager.setContext(this);
		mDvrPush = DvrPush.getInstance(this);
		mDvrSiteList = DvrSiteList.getInstance(this);
		findViewById(R.id.add).setOnClickListener(this);
		findViewById(R.id.modify).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);
		findViewById(R.id.connect).setOnClickListener(this);
		// With push disabled the button stays in the layout but is hidden, and push is turned off
		// for every stored site.
		if (mDvrPush.enablePush()) {
			findViewById(R.id.gotopushlist).setOnClickListener(this);
		} else {
			findViewById(R.id.gotopushlist).setVisibility(View.INVISIBLE);
			mDvrSiteList.allPushDisable(this);
		}
		findViewById(R.id.goto_setup).setOnClickListener(this);
		// The adapter must exist before dvrListReflash, which fetches it from mListView.
		dvrListCreate();
		dvrListReflash();
		RappManager.mPasswdCount = 0;
		mPasswdNoCheck = false;
	}

	@Override
	public void onStop() {
		RappManager.activityStop(this);
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The flag is consumed here, so it affects only this one start.
		RappManager.activityStart(this, mPasswdNoCheck);
		mPasswdNoCheck = false;
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.add) {
			onClickAdd(v);
		} else if (id == R.id.modify) {
			onClickModify(v);
		} else if (id == R.id.delete) {
			onClickDelete(v);
		} else if (id == R.id.connect) {
			onClickConnect(v);
		} else if (id == R.id.gotopushlist) {
			onClickGotoPushList(v);
		} else if (id == R.id.goto_setup) {
			onClickGotoSetting(v);
		}
	}

	private void onClickAdd(View v) {
		AlertDialog.Builder dialog;
		// The list is capped at 250 sites; at or above that only a notice is shown and nothing
		// opens.
		if (mDvrSiteList.GetSize() >= 250) {
			dialog = RappManager.makeAlert(this);
			dialog.setTitle(R.string.fail).setMessage(R.string.max_site_list)
					.setNeutralButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).show();
			return;
		}
		// Below API 15 the QR options are skipped and manual entry opens directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			siteAddManual();
			return;
		}
		String[] items = new String[ADD_SITE_MAX];
		items[ADD_SITE_MANUAL] = getString(R.string.site_add_manual);
		items[ADD_SITE_QRCODE_CAM] = getString(R.string.site_add_qr_camera);
		items[ADD_SITE_QRCODE_ALBUM] = getString(R.string.site_add_qr_album);
		dialog = RappManager.makeAlert(this).setTitle(R.string.add_site);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface inter, int which) {
				boolean ret_b;
				inter.dismiss();
				switch (which) {
				case ADD_SITE_MANUAL:
					siteAddManual();
					break;
				case ADD_SITE_QRCODE_CAM:
					// Only a false return starts the scan here; otherwise the scan starts only
					// from onRequestPermissionsResult with PERMISSION_CODE_CAMERA.
					ret_b = RappManager.appCheckPermissionWithCode(SiteListActivity.this,
							Manifest.permission.CAMERA, PERMISSION_CODE_CAMERA);
					if (!ret_b) {
						siteAddQrcodeCam();
					}
					break;
				case ADD_SITE_QRCODE_ALBUM:
					ret_b = RappManager.appCheckPermissionWithCode(SiteListActivity.this,
							Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_CODE_ALBUM);
					if (!ret_b) {
						siteAddQrcodeAlbum();
					}
					break;
				}
			}
		};
		dialog.setItems(items, listener);
		dialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = dialog.create();
		alert.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			   int[] grantResults) {
		// Only the first grant result is checked; an empty or null result array does nothing.
		if(grantResults == null || grantResults.length == 0) {
			return;
		}
		if(grantResults[0] == PackageManager.PERMISSION_DENIED){
			return;
		}
		switch (requestCode) {
			case PERMISSION_CODE_CAMERA:
				siteAddQrcodeCam();
				break;
			case PERMISSION_CODE_ALBUM:
				siteAddQrcodeAlbum();
				break;
		}
	}

	private void siteAddManual() {
		Intent intent = new Intent(this, SiteAddActivity.class);
		// -1 marks a new site; onClickModify passes the selected row index instead.
		intent.putExtra("index", -1);
		startActivityForResult(intent, DF_MODE_ADD);
	}

	private void siteAddQrcodeCam() {
		Intent intent = new Intent(this, CaptureActivity.class);
		// NO_HISTORY keeps the scanner out of the back stack once it returns.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setAction("com.google.zxing.client.android.SCAN");
		startActivityForResult(intent, DF_MODE_QRCODE_CAM);
	}

	private void siteAddQrcodeAlbum() {
		// The crop extras ask for output to temp.jpg on external storage, but the result is read
		// through data.getData() in onActivityResult.
		Intent intent = new Intent(Intent.ACTION_PICK);
		Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory()
				+ "/temp.jpg"));
		intent.putExtra("crop", "true");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("noFaceDetection", true);
		intent.setType("vnd.android.cursor.dir/image");
		startActivityForResult(intent, DF_MODE_QRCODE_ALBUM);
	}

	private void onClickModify(View v) {
		// Returns -1 until a row has been tapped, so these checks also cover "no selection".
		int index = dvrListPosition();
		if (index < 0 || index >= mDvrSiteList.GetSize()) {
			return;
		}
		Intent intent;
		DvrSite data;
		data = mDvrSiteList.GetDVR(index);
		if (data == null) {
			return;
		}
		intent = new Intent(this, SiteAddActivity.class);
		intent.putExtra("index", index);
		startActivityForResult(intent, DF_MODE_MODIFY);
	}

	private void onClickDelete(View v) {
		int index = dvrListPosition();
		if (index < 0 || index >= mDvrSiteList.GetSize()) {
			return;
		}
		AlertDialog.Builder ad = RappManager.makeAlert(SiteListActivity.this);
		ad.setTitle(R.string.notice);
		ad.setMessage(R.string.delete_message);
		ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				// The selection is read and bounds-checked again when Yes is tapped, so the row
				// deleted is the one selected at confirmation.
				int index = dvrListPosition();
				if (index < 0 || index >= mDvrSiteList.GetSize()) {
					return;
				}
				mDvrSiteList.DeleteDVR(index, SiteListActivity.this);
				// Removing the same index from the adapter keeps its rows in step with DvrSiteList
				// order.
				dvrListRemove(index);
			}
		});
		ad.setNegativeButton(R.string.no, null);
		ad.show();
	}

	private void onClickGotoSetting(View v) {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivityForResult(intent, DF_MODE_SETTINGS);
	}

	private void onClickGotoPushList(View v) {
		Intent intent = new Intent(SiteListActivity.this, PushListActivity.class);
		startActivityForResult(intent, DF_MODE_PUSHLIST);
	}

	private void onClickConnect(View v) {
		int index = dvrListPosition();
		if (index < 0 || index >= mDvrSiteList.GetSize()) {
			return;
		}
		DvrSite data = mDvrSiteList.GetDVR(index);
		dvrStart(data);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Connect results are ignored even when successful; any other cancelled result is ignored
		// too.
		if (requestCode == DF_MODE_CONNECT) {
			return;
		} else if (resultCode == RESULT_CANCELED) {
			return;
		}
		if (requestCode == DF_MODE_ADD) {
			// Relies on a newly added site being appended at the end of DvrSiteList, so only that
			// entry is appended instead of reloading; QR adds come here too.
			dvrListAdd(mDvrSiteList.GetDVR(mDvrSiteList.GetSize() - 1));
			// Push is interrupted after any change to the site list.
			mDvrPush.threadInterrupt();
		} else if (requestCode == DF_MODE_MODIFY) {
			dvrListReflash();
			mDvrPush.threadInterrupt();
		} else if (requestCode == DF_MODE_QRCODE_CAM) {
			mPasswdNoCheck = true;
			Bundle bundle = data.getExtras();
			String scanResult = bundle.getString("SCAN_RESULT");
			qrcodeStringParse(scanResult);
			return;
		} else if (requestCode == DF_MODE_QRCODE_ALBUM) {
			Bitmap image = null;
			Result rawResult = null;
			Uri ImageCaptureUri = data.getData();
			try {
				Dlog.d("bcwtest", " onActivityResult mImageCaptureUri = "
						+ ImageCaptureUri);
				image = MediaStore.Images.Media.getBitmap(getContentResolver(),
						ImageCaptureUri);
			} catch (IOException e) {
				Dlog.d("bcwtest", " onActivityResult e = " + e);
				e.printStackTrace();
			}
			Dlog.d("bcwtest", " onActivityResult 1");
			if (image != null) {
				Dlog.d("bcwtest", " onActivityResult 2");
				// The bitmap is shrunk by an integer factor of its longer side over 400; e.g.
				// 1600x1200 gives 1600/400 = 4 and 400x300, while 700x500 gives 1 and stays
				// unchanged.
				int sample_size = 1;
				int dst_size = 400;
				if (image.getWidth() > image.getHeight()) {
					if (image.getWidth() > dst_size) {
						sample_size = image.getWidth() / dst_size;
					}
				} else {
					if (image.getHeight() > dst_size) {
						sample_size = image.getHeight() / dst_size;
					}
				}
				if (sample_size > 1) {
					Bitmap resized;
					resized = Bitmap.createScaledBitmap(image, image.getWidth()
							/ sample_size, image.getHeight() / sample_size, true);
					// The original is recycled once the scaled copy replaces it, so only one full
					// bitmap is held.
					image.recycle();
					image = resized;
				}
				rawResult = qrcodeDecoding(image);
				// If the upright image fails, a single retry is made on a copy rotated 90 degrees.
				if (rawResult == null) {
					int image_w = image.getWidth();
					int image_h = image.getHeight();
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					Bitmap rotated = Bitmap.createBitmap(image, 0, 0, image_w,
							image_h, matrix, true);
					image.recycle();
					rawResult = qrcodeDecoding(rotated);
				}
			}
			if (rawResult != null) {
				Dlog.d("bcwtest", " rawResult = " + rawResult.toString());
				Dlog.d("bcwtest",
						" rawResult fromat = " + rawResult.getBarcodeFormat().toString());
				// ZXing's Result.toString returns the decoded text, which is parsed the same way
				// as a camera scan.
				qrcodeStringParse(rawResult.toString());
			} else {
				qrcodeFail(QRCODE_FAIL_UNKNOWN_FILE);
			}
		} else if (requestCode == DF_MODE_PUSHLIST) {
			// Only a 12-character MAC opens a site; any other length is ignored.
			String mac = data.getStringExtra("select_mac");
			Date playTime = (Date)data.getSerializableExtra("play_time");
			if (mac.length() == 12) {
				DvrSite site = DvrPush.getInstance(this).getPushDvrSite(mac);
				dvrStart(site, playTime);
			}
		}
	}

	public void dvrStart(DvrSite site){
		dvrStart(site, null);
	}

	public void dvrStart(DvrSite site, Date playTime) {
		// A null site or one without an IP does nothing.
		if (site == null || site.m_strIP == null) {
			return;
		}
		mRappManager.gotoDvrSite(site, playTime);
	}

	@Override
	public void onBackPressed() {
		if (!mBackKeyPressed) {
			Toast.makeText(this, R.string.quit_message, Toast.LENGTH_SHORT).show();
			mBackKeyPressed = true;
			// A second press within the 2000 ms window ends the activity and then the whole
			// process.
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			super.onBackPressed();
			System.exit(0);
		}
	}

	/**
	 * fail_type is not consulted; every failure shows the unknown-QR message.
	 */
	public void qrcodeFail(int fail_type) {
		AlertDialog.Builder dialog = RappManager.makeAlert(this);
		dialog.setTitle(R.string.fail).setMessage(R.string.unknown_qr_code)
				.setNeutralButton(R.string.ok, null).show();
	}

	/**
	 * Overwrites only the host of mQrcodeSite with the chosen one, then opens SiteAddActivity in
	 * add mode with QRCODE 1 and the fields prefilled, the port sent as a string.
	 */
	public void qrcodeSelectSite(String select_ip) {
		mQrcodeSite.m_strIP = select_ip;
		Intent intent = new Intent(this, SiteAddActivity.class);
		intent.putExtra("index", -1);
		intent.putExtra("QRCODE", 1);
		intent.putExtra("IP", mQrcodeSite.m_strIP);
		intent.putExtra("PORT", Integer.toString(mQrcodeSite.m_iPort));
		intent.putExtra("ID", mQrcodeSite.m_strID);
		intent.putExtra("PW", mQrcodeSite.m_strPW);
		startActivityForResult(intent, DF_MODE_ADD);
	}

	/**
	 * Copies the bitmap's ARGB pixels into an int array, wraps them as a luminance source,
	 * binarizes them with HybridBinarizer and lets MultiFormatReader try its formats;
	 * ReaderException yields null, and the reader is reset in finally.
	 */
	public Result qrcodeDecoding(Bitmap bmp) {
		MultiFormatReader multiFormatReader = new MultiFormatReader();
		Result rawResult = null;
		int[] intArray = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(intArray, 0, bmp.getWidth(), 0, 0, bmp.getWidth(),
				bmp.getHeight());
		LuminanceSource source = new RGBLuminanceSource(bmp.getWidth(),
				bmp.getHeight(), intArray);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			rawResult = multiFormatReader.decode(bitmap);
		} catch (ReaderException e) {
			rawResult = null;
		} finally {
			multiFormatReader.reset();
		}
		return rawResult;
	}

	public void qrcodeStringParse(String qrcode_data) {
		// Ten slots, though at most four are filled below.
		String[] unique_list = new String[10];
		int unique_count = 0;
		QrcodeManager qs_manager = new QrcodeManager();
		QrcodeManager.QrcodeData q_data = qs_manager.qrcodeDecryption(qrcode_data);
		if (q_data == null) {
			qrcodeFail(QRCODE_FAIL_UNKNOWN_QRCODE);
			return;
		}
		// Hosts are collected in the order domain, public IP, private IP, P2P, which is also the
		// order shown in the chooser.
		if (q_data.domainUrl.length() > 0) {
			unique_list[unique_count++] = q_data.domainUrl;
		}
		if (q_data.publicIP.length() > 0) {
			unique_list[unique_count++] = q_data.publicIP;
		}
		if (q_data.privateIP.length() > 0) {
			unique_list[unique_count++] = q_data.privateIP;
		}
		if (q_data.p2pUrl.length() > 0) {
			unique_list[unique_count++] = q_data.p2pUrl;
		}
		mQrcodeSite = new DvrSite();
		// An empty port leaves the DvrSite default.
		if (q_data.port.length() > 0)
			mQrcodeSite.m_iPort = Integer.parseInt(q_data.port);
		mQrcodeSite.m_strID = q_data.userID;
		// No host fails, one host goes straight to SiteAddActivity, and more than one shows a
		// chooser.
		if (unique_count == 0) {
			qrcodeFail(QRCODE_FAIL_UNKNOWN_QRCODE);
			return;
		} else if (unique_count == 1) {
			qrcodeSelectSite(unique_list[0]);
		} else {
			// Copied into a field so the dialog listener can index it by the tapped position.
			mSelectSites = new String[unique_count];
			for (int i = 0; i < unique_count; i++) {
				mSelectSites[i] = unique_list[i];
			}
			AlertDialog.Builder dialog = RappManager.makeAlert(this);
			dialog.setTitle(R.string.ip_host);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface inter, int which) {
					inter.dismiss();
					qrcodeSelectSite(mSelectSites[which]);
				}
			};

			dialog.setItems(mSelectSites, listener);
			dialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog alert = dialog.create();
			alert.show();
		}
	}

	// Custom List Management

	private AdapterView.OnItemClickListener mClickListItem = new AdapterView.OnItemClickListener() {
		// Tapping only records the position and redraws the list for the highlight; actions run
		// from the buttons.
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			CustomAdapter adapter = (CustomAdapter) mListView.getAdapter();
			adapter.setPosition(position);
		}
	};

	void dvrListCreate() {
		mListView = (ListView) findViewById(R.id.listview);
		CustomAdapter adapter = new CustomAdapter();
		mListView.setOnItemClickListener(mClickListItem);
		mListView.setAdapter(adapter);
		// Single choice mode is set, but the highlight comes from the adapter's mPosition in
		// getView.
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	int dvrListPosition() {
		CustomAdapter adapter = (CustomAdapter) mListView.getAdapter();
		return adapter.mPosition;
	}

	void dvrListAdd(DvrSite data) {
		CustomAdapter adapter = (CustomAdapter) mListView.getAdapter();
		if (RappManager.getSiteType(data.m_strIP) == RappManager.SITE_TYPE_P2P) {
			adapter.add(data.m_strName, data.m_strIP);
		} else {
			adapter.add(data.m_strName, data.m_strIP + ":" + data.m_iPort);
		}
		adapter.notifyDataSetChanged();
	}

	void dvrListRemove(int pos) {
		CustomAdapter adapter = (CustomAdapter) mListView.getAdapter();
		adapter.remove(pos);
	}

	/**
	 * Rebuilds every row from DvrSiteList in its order, so adapter positions equal site indexes.
	 */
	void dvrListReflash() {
		DvrSite site;
		CustomAdapter adapter = (CustomAdapter) mListView.getAdapter();
		adapter.clear();
		int index, count = mDvrSiteList.GetSize();
		for (index = 0; index < count; index++) {
			site = mDvrSiteList.GetDVR(index);
			if (RappManager.getSiteType(site.m_strIP) == RappManager.SITE_TYPE_P2P) {
				adapter.add(site.m_strName, site.m_strIP);
			} else {
				adapter.add(site.m_strName, site.m_strIP + ":" + site.m_iPort);
			}
		}
		adapter.notifyDataSetChanged();
	}

	// ListView CustomAdapter
	private class CustomAdapter extends BaseAdapter {
		/**
		 * Each entry is a two-element String array of name then address.
		 */
		private ArrayList<Object> mData;
		/**
		 * Selected row, -1 for none; it is not changed when rows are added or removed.
		 */
		private int mPosition;
		private LayoutInflater mInflater;

		public CustomAdapter() {
			super();
			mPosition = -1;
			mData = new ArrayList<Object>();
			mInflater = (LayoutInflater) SiteListActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void add(String name, String ip) {
			mData.add(new String[] { name, ip });
		}

		/**
		 * remove notifies the list itself, while add and clear leave that to the caller.
		 */
		public void remove(int position) {
			mData.remove(position);
			notifyDataSetChanged();
		}

		public void clear() {
			mData.clear();
		}

		public void setPosition(int position) {
			mPosition = position;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView name, naddress;
			View base;
			// A view is inflated only when none is recycled; a reused view is refilled below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item, null);
				base = convertView.findViewById(R.id.item_layout);
			}
			String[] sitedata = (String[]) mData.get(position);
			base = convertView.findViewById(R.id.item_layout);
			name = (TextView) convertView.findViewById(R.id.item_name);
			naddress = (TextView) convertView.findViewById(R.id.item_secondary);
			name.setText(sitedata[0]);
			naddress.setText(sitedata[1]);
			// Only the row at mPosition gets the selected background; every other row gets the
			// normal one, so recycled views don't keep stale highlights.
			if (mPosition == position) {
				base.setBackgroundResource(R.drawable.action_list_background);
			} else {
				base.setBackgroundResource(R.drawable.action_list_item);
			}
			return convertView;
		}
	}
	/**
	 * For a domain-type site, sends one UDP request to "noti." plus the host without its first
	 * label on port 5301 and waits up to 5 s; on a matching reply it reads a 32-byte text field,
	 * strips colons and spaces, uppercases it and stores it as the site's MAC.
	 */
	public class DdnsMacRunnable implements Runnable {
		public int mSiateIndex = 0;

		public DdnsMacRunnable(int siateIndex) {
			super();
			mSiateIndex = siateIndex;
		}

		@Override
		public void run() {
			String dns_server;
			String ddns_mac;
			DvrSite site;
			site = mDvrSiteList.GetDVR(mSiateIndex);
			if (RappManager.getSiteType(site.m_strIP) != RappManager.SITE_TYPE_DOMAIN) {
				return;
			}
			DatagramSocket ds = null;
			int index, type, offset, port = 5301;
			int length, data_size = 132;
			try {
				// E.g. "cam.example.com" gives index 3 and the server "noti.example.com".
				index = site.m_strIP.indexOf(".", 0); // domain.com
				dns_server = "noti." + site.m_strIP.substring(index + 1); // noti.domain.com
				ds = new DatagramSocket();
				InetAddress sa;
				sa = InetAddress.getByName(dns_server);
				byte data[] = new byte[data_size];
				// request header, big-endian
				type = 0x7840;
				data[0] = (byte) (type >> 24);
				data[1] = (byte) (type >> 16);
				data[2] = (byte) (type >> 8);
				data[3] = (byte) type;
				offset = 4;
				length = site.m_strIP.length();
				// The host string goes in from offset 4; its length is the string's char count,
				// copied from getBytes in the default charset.
				System.arraycopy(site.m_strIP.getBytes(), 0, data, offset, length);
				// Twelve '0' characters go at offset 68, after a 64-byte host field.
				offset = 4 + 64;
				length = "000000000000".length();
				System.arraycopy("000000000000".getBytes(), 0, data, offset, length);
				DatagramPacket dp = new DatagramPacket(data, data_size, sa, port);
				String receiveStr;
				ds.setSoTimeout(5000);
				ds.send(dp);
				// The reply is received into the same packet and buffer, so it overwrites the
				// request; with the 5000 ms timeout a silent server throws here and ends in the
				// catch.
				ds.receive(dp);
				data = dp.getData();
				if (data[3] == 0x40) {
					receiveStr = new String(data, 4, 32);
					receiveStr = receiveStr.replace(":", "");
					receiveStr = receiveStr.replace(" ", "");
					ddns_mac = receiveStr.toUpperCase();
					Dlog.d("bcwtest", "DDNS GET MAC ADDRESS = " + ddns_mac);
					DvrSite current = mDvrSiteList.GetDVR(mSiateIndex);
					// The site at that index is read again and its host compared, so the MAC is
					// not written onto a different site if the list changed meanwhile.
					if (current.m_strIP.compareTo(site.m_strIP) == 0) {
						DvrSiteList.getInstance(SiteListActivity.this).changeMac(current,
								ddns_mac, SiteListActivity.this);
					}
				}
				ds.close();
			} catch (Exception e) {
				// Any failure, including DNS lookup, timeout or a short host, is only logged and
				// leaves the site unchanged.
				Dlog.d("bcwtest", "DDNS GET MAC ERROR = " + e.toString());
			} finally {
				if (ds != null)
					ds.close();
			}
			return;
		}
	}
}
