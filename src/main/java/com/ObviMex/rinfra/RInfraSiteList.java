/*
 * Shows the signed-in user's devices in a searchable list, opens live view or a per-device menu
 * for each one, and runs the server requests behind those menu actions. Login data held by the
 * RInfraCommon singleton seeds both the device list and a rotating notice banner, and onCreate
 * refuses to run without it. Each server action shows a progress dialog only when its request call
 * returns 0. Its Handler.Callback field then dismisses that dialog and acts on the reply, reading
 * the device stored in mSelectedDevice. QR scanning, the push list and the setup screen are
 * started for a result, and onActivityResult dispatches on the request code.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ObviMex.Dlog;
import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraCommon.LoginRemember;
import com.ObviMex.rinfra.RInfraCommon.RspAddShare;
import com.ObviMex.rinfra.RInfraCommon.RspData;
import com.ObviMex.rinfra.RInfraCommon.RspDeviceItem;
import com.ObviMex.rinfra.RInfraCommon.RspGetDevKey;
import com.ObviMex.rinfra.RInfraCommon.RspLogin;
import com.ObviMex.rinfra.RInfraCommon.RspModifyDevice;
import com.ObviMex.rinfra.RInfraCommon.RspNoticeItem;
import com.ObviMex.rinfra.RInfraCommon.RspShareList;
import com.ObviMex.site.DvrSite;
import com.google.zxing.client.android.CaptureActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity that owns the device list, the notice banner and the reply handlers for every server
 * request it issues, all running on the main thread.
 */
public class RInfraSiteList extends Activity implements View.OnClickListener {
    /**
     * Fling thresholds for the notice banner: the horizontal travel in pixels and the horizontal
     * speed in pixels per second that a swipe must exceed.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Request codes for startActivityForResult; onActivityResult branches on these same values.
     */
    public static final int RINFRA_CALL_PUSH = 1;
    public static final int RINFRA_CALL_QRCODE_CAM = 4;
    public static final int RINFRA_CALL_SETUP = 5;

    /**
     * Request code passed with the camera permission request and checked again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_CODE_CAMERA = 11;

    /**
     * mListDevices is what the adapter shows and may be a filtered subset, while mDeviceItemList
     * below keeps the full list from the login reply.
     */
    private ListView mListView = null;
    private ArrayList<RspDeviceItem> mListDevices;
    private EditText mSearchText;
    private Button mSearchCancel;

    static final int DEVICE_MENU_ASREMOTE_REQUEST = 0;
    static final int DEVICE_MENU_ASREMOTE_CLOSE = 1;
    static final int DEVICE_MENU_MODIFY_NAME = 2;
    static final int DEVICE_MENU_INFO = 3;
    static final int DEVICE_MENU_SETUP = 4; // web setting
    static final int DEVICE_MENU_MONITOR = 5;
    static final int DEVICE_MENU_MAP_POINT = 6;
    static final int DEVICE_MENU_SHARE = 7;
    static final int DEVICE_MENU_MAX = 8;

    /**
     * Device that the last menu or connect-type dialog was opened for; reply callbacks that run
     * later read it, so it must stay set until the reply arrives.
     */
    private RspDeviceItem mSelectedDevice;

    /**
     * Text field of the rename dialog, kept so the OK handler can read the new name after the
     * dialog was built.
     */
    private EditText mDeviceName;

    /**
     * Full device list; it starts as the login data's own list and is replaced on re-login, and
     * search always filters from it.
     */
    public ArrayList<RspDeviceItem> mDeviceItemList;

    /**
     * Banner state: the flipper's children, the notice list and the page indicator views share one
     * index, so child i shows notice i.
     */
    ViewFlipper 			mNoticeFlipper;
    ArrayList<RspNoticeItem> mNoticeArray;
    View mNoticePageArray[];
    private View mNoticeView;
    ImageView mImageView;
    TextView mTextView;
    /**
     * Page indicator currently highlighted; noticeDelayNext compares it with the flipper's
     * displayed child to move the highlight.
     */
    int mNoticeIndex;
    /**
     * Created only when there is more than one notice; a null value stops the auto-advance, and
     * onDestroy nulls it for that reason.
     */
    private Handler mNoticeHandler;
    private GestureDetector mNoticeGesture;
    Animation mOutToLeft;
    Animation mOutToRight;
    Animation mInFromLeft;
    Animation mInFromRight;
    /**
     * True during the window after a first back press; a second press inside that window leaves
     * the screen.
     */
    boolean mBackKeyPressed = false;

    /**
     * Single shared progress dialog; each request overwrites it, so only one request should be
     * pending at a time for the dismiss in its callback to close the right one.
     */
    private ProgressDialog mProgressDialog = null;
    public RInfraAlert mAlert = new RInfraAlert(this);
    public RInfraCommon mRInfraCommon;
    public RappManager mRappManager;
    private RInfraPush mRInfraPush;

    /**
     * Message 0 arrives 2000 ms after the first back press and ends the double-press window.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.what == 0) {
                mBackKeyPressed = false;
            }
        }

    };

    private Callback mGetDevKeyCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            mProgressDialog.dismiss();

            RspGetDevKey rsp = (RspGetDevKey) msg.obj;
            if(rsp.result != 0) {
                mAlert.warningAlert(getString(R.string.rinfra_server_warning));
            }
            else if(rsp.returnValue.equals("success")) {
                String strConnectInfo = getConnectTypeInfo(mSelectedDevice, mSelectedDevice.selectConnect);
                String toMyWeb = "https://" + RappManager.mRinfraServer + "/goMyWeb.jsp?ip=" + strConnectInfo +
                        "&port=" + mSelectedDevice.web_port +
                        "&mac=" + mSelectedDevice.mac_address +
                        "&https_enable=" + mSelectedDevice.https_enable +
                        "&devkey=" + rsp.devKey + mSelectedDevice.device_hash;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(toMyWeb));
                startActivity(intent);
            } else {
                mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + rsp.returnValue);
            }

            return false;
        }
    };

    /**
     * Reply to adding a scanned device; the server answers with result codes such as "noregist"
     * and "existmac". On success the stored credentials are used to log in again, so the updated
     * device list arrives through mLoginCallback.
     */
    private Callback mAddDeviceOnMobileCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            mProgressDialog.dismiss();

            // As in every reply handler here, a nonzero result is a failed request and gets the
            // generic server warning, while any returnValue other than the known ones is shown
            // raw.
            RspData rsp = (RspData) msg.obj;
            if(rsp.result != 0) {
                mAlert.warningAlert(getString(R.string.rinfra_server_warning));
            } else if(rsp.returnValue.equals("noregist")) {
                mAlert.warningAlert(getString(R.string.rinfra_add_fail_device));
            } else if(rsp.returnValue.equals("existmac")) {
                mAlert.warningAlert(getString(R.string.rinfra_add_fail_user));
            } else if(rsp.returnValue.equals("success")) {
                // A return of 0 means the login request went out, so a new waiting dialog is shown
                // for mLoginCallback to dismiss.
                if(mRInfraCommon.requestLogin(mRInfraCommon.getLoginID(), mRInfraCommon.getLoginPW(), mLoginCallback) == 0) {
                    mProgressDialog = ProgressDialog.show(RInfraSiteList.this, null, getString(R.string.rinfra_waiting), true, false);
                }
            } else {
                mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + rsp.returnValue);
            }

            return false;
        }
    };

    /**
     * Reply to the re-login after adding a device; it stores the new login data and swaps in the
     * new device list.
     */
    private Callback mLoginCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            mProgressDialog.dismiss();

            RspLogin rsp = (RspLogin) msg.obj;
            if(rsp.result != 0) {
                mAlert.warningAlert(getString(R.string.rinfra_server_warning));
            } else if(rsp.returnValue.equals("success")) {
                mRInfraCommon.setLoginData(mRInfraCommon.getLoginID(), mRInfraCommon.getLoginPW(), rsp);
                // The list is replaced before search mode ends and mListDevices is rebuilt, so the
                // new device is visible even if a filter was active.
                mDeviceItemList = rsp.devices;

                if(mDeviceItemList.size() == 0)
                    mListView.setVisibility(View.GONE);
                else
                    mListView.setVisibility(View.VISIBLE);
                // Ending search hides the keyboard and cancel button; makeAllList then resets the
                // shown rows to the full list.
                final CustomAdapter adapter = (CustomAdapter) mListView.getAdapter();
                adapter.searchModeFinish();
                makeAllList();

                dvrListReflash();
                mAlert.noticeAlert(getString(R.string.rinfra_regist_success));
            } else {
                mAlert.noticeAlertWithFinish(getString(R.string.rinfra_known) + "\n" + rsp.returnValue);
            }

            return false;
        }
    };

    /**
     * Reply to the remote-support registration confirmed in AsRemoteRequest; only a notice or
     * warning is shown, and no list state changes.
     */
    private Callback mAsRemoteRegistCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            mProgressDialog.dismiss();

            RspData rsp = (RspData) msg.obj;
            if(rsp.result != 0) {
                mAlert.warningAlert(getString(R.string.rinfra_server_warning));
            } else if(rsp.returnValue.equals("success")) {
                mAlert.noticeAlert(getString(R.string.rinfra_asremote_success));
            } else {
                mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + rsp.returnValue);
            }

            return false;
        }
    };

    /**
     * Reply to closing the remote-support registration started from AsRemoteClose; like the one
     * above, it changes no local state.
     */
    private Callback mAsRemoteUnregistCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            mProgressDialog.dismiss();

            RspData rsp = (RspData) msg.obj;
            if(rsp.result != 0) {
                mAlert.warningAlert(getString(R.string.rinfra_server_warning));
            } else if(rsp.returnValue.equals("success")) {
                mAlert.noticeAlert(getString(R.string.rinfra_asremote_close_success));
            } else {
                mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + rsp.returnValue);
            }

            return false;
        }
    };

    /**
     * Reply to a rename; it writes the name the server returns into the selected item.
     */
    private Callback mDeviceNameChangeCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            mProgressDialog.dismiss();

            RspModifyDevice rsp = (RspModifyDevice) msg.obj;
            if(rsp.result != 0) {
                mAlert.warningAlert(getString(R.string.rinfra_server_warning));
            } else if(rsp.returnValue.equals("success")) {
                mAlert.noticeAlert(getString(R.string.rinfra_modify_success));
                // mListDevices holds the same item objects as mDeviceItemList, so updating this
                // one object renames the row in both lists and a plain refresh is enough.
                mSelectedDevice.device_name = rsp.device_name;
                dvrListReflash();
            } else {
                mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + rsp.returnValue);
            }

            return false;
        }
    };

    /**
     * Reply to creating a share; the new share is appended to the shared share list before the
     * share screen opens for the same device.
     */
    private Callback mAddShareCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            mProgressDialog.dismiss();

            RspAddShare rsp = (RspAddShare) msg.obj;
            if(rsp.result != 0) {
                mAlert.warningAlert(getString(R.string.rinfra_server_warning));
            } else if(rsp.returnValue.equals("success")) {
                mRInfraCommon.mShares.add(rsp.shareItem);

                Intent intent = new Intent(RInfraSiteList.this, RInfraShareList.class);
                intent.putExtra("DEVICEMAC", mSelectedDevice.mac_address);
                startActivity(intent);
            } else {
                mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + rsp.returnValue);
            }

            return false;
        }
    };

    /**
     * Reply to fetching a device's shares; if there are none, one is created at once and the share
     * screen opens from mAddShareCallback instead.
     */
    private Callback mGetShareListCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            mProgressDialog.dismiss();
            RspShareList rsp = (RspShareList) msg.obj;
            if(rsp.result != 0) {
                mAlert.warningAlert(getString(R.string.rinfra_server_warning));
            } else if(rsp.returnValue.equals("success")) {
                // An empty list leads to an add-share request; the waiting dialog is shown only
                // when the request is issued.
                if(rsp.shares.size() == 0) {
                    // Expiry is ten days from now in epoch seconds, since 86400 seconds make one
                    // day.
                    long shareExpiryTime = System.currentTimeMillis() / 1000 + 86400 * 10;
                    // Integer division drops the part of the hour: a time of 1864000 gives 1864000
                    // / 3600 = 517, and 517 * 3600 = 1861200.
                    shareExpiryTime = shareExpiryTime / 3600 * 3600; // 0:00:00 ~ 0:59:59 -> 0:00:00
                    if(mRInfraCommon.requestAddShare(mSelectedDevice.mac_address, mSelectedDevice.selectConnect, mSelectedDevice.device_name, shareExpiryTime, getString(R.string.rinfra_lang), mAddShareCallback) == 0) {
                        mProgressDialog = ProgressDialog.show(RInfraSiteList.this, null, getString(R.string.rinfra_waiting), true, false);
                    }
                    return true;
                } else {
                    // Existing shares replace the shared list, which RInfraShareList reads
                    // together with the DEVICEMAC extra.
                    mRInfraCommon.mShares = rsp.shares;

                    Intent intent = new Intent(RInfraSiteList.this, RInfraShareList.class);
                    intent.putExtra("DEVICEMAC", mSelectedDevice.mac_address);
                    startActivity(intent);
                }
            } else {
                mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + rsp.returnValue);
            }

            return false;
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Push list and setup screens are started for a result so that a chosen event or a logout
        // request comes back to onActivityResult.
        if(id == R.id.gotopushlist) {
            Intent intent = new Intent(this, RInfraPushList.class);
            startActivityForResult(intent, RINFRA_CALL_PUSH);
        } else if(id == R.id.goto_setup) {
            Intent intent = new Intent(this, RInfraSetup.class);
            startActivityForResult(intent, RINFRA_CALL_SETUP);
        } else if(id == R.id.map_viewer) {
            // The map opens only if at least one device has a non-empty position; otherwise a
            // warning is shown instead.
            for(RspDeviceItem item : mDeviceItemList) {
                if(item.position != null && item.position.length() > 0) {
                    Intent intent = new Intent(this, RInfraMapViewer.class);
                    startActivity(intent);
                    return;
                }
            }
            mAlert.warningAlert(getString(R.string.rinfra_map_no_data));
        } else if(id == R.id.add_device) {
            // Adding a device first asks for confirmation, then checks the camera permission
            // before the scanner opens.
            mAlert.askAlert(getString(R.string.add) + " - " + getString(R.string.site_add_qr_camera), getString(R.string.rinfra_qrcode_msg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (RappManager.appCheckPermissionWithCode(RInfraSiteList.this, "android.permission.CAMERA", PERMISSION_CODE_CAMERA)) {
                        // continues in onRequestPermissionsResult
                        return;
                    }
                    goToQrcode();
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, which comes from an interrupted request, does nothing; only the
        // first grant result is checked because a single permission is requested.
        if (grantResults != null && grantResults.length != 0) {
            // A denied camera permission ends the add-device flow quietly.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED)
                return;

            if(requestCode == PERMISSION_CODE_CAMERA) {
                goToQrcode();
            }

        }
    }


    /**
     * Starts the barcode scanner with its scan action; the scanned text comes back in the
     * SCAN_RESULT extra under RINFRA_CALL_QRCODE_CAM.
     */
    void goToQrcode() {
        Intent scanner = new Intent(this, CaptureActivity.class);
        // NO_HISTORY keeps the scanner out of the back stack once it returns.
        scanner.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        scanner.setAction("com.google.zxing.client.android.SCAN");
        startActivityForResult(scanner, RINFRA_CALL_QRCODE_CAM);
    }

    /**
     * Needs login data set up beforehand; it builds the list, the banner and the title icon from
     * that data, then decides what to open automatically.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rinfra_list);
        mRInfraPush = RInfraPush.getInstance(this);
        mRappManager = RappManager.getInstance();
        mRappManager.setContext(this);
        mRInfraCommon = RInfraCommon.getInstance();
        // Without login data (for example, after the process was recreated), it starts the app's
        // launch activity and closes itself instead of building the screen.
        if(mRInfraCommon.getLoginData() == null) {
            Log.d("bcwtest", "~~~~~~~~~~~~~~~~~~~~~~~~~ ######################## RInfraSiteList finish");
            PackageManager pm = getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(this.getPackageName());
            startActivity(intent);
            finish();
            return;
        }
        // This must be set before dvrListCreate, because makeAllList and the adapter read
        // mDeviceItemList.
        mDeviceItemList = mRInfraCommon.getLoginData().devices;

        mTextView = (TextView) findViewById(R.id.title);
        mImageView = (ImageView) findViewById(R.id.imageTitle);
        // The title icon is downloaded in the background; LoadImage swaps it in for the title text
        // only if decoding succeeds.
        if(mRInfraCommon.getLoginData().mana_icon_url != null && mRInfraCommon.getLoginData().mana_icon_url.length() > 0) {
            new LoadImage().execute(mRInfraCommon.getLoginData().mana_icon_url);
        }

        // Without push support the button stays in the layout but is invisible and has no
        // listener.
        if(RInfraPush.getInstance(this).enablePush()) {
            findViewById(R.id.gotopushlist).setOnClickListener(this);
        } else {
            findViewById(R.id.gotopushlist).setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.goto_setup).setOnClickListener(this);
        findViewById(R.id.add_device).setOnClickListener(this);
        // Non-subscribers lose the add-device group; the adapter also hides their per-device menu
        // button.
        if(!mRInfraCommon.isSubscriber())
            findViewById(R.id.group_add).setVisibility(View.GONE);
        findViewById(R.id.map_viewer).setOnClickListener(this);
        dvrListCreate();
        dvrListReflash();
        noticeViewInit();

        // Startup actions are chosen in order: a server alert first, then a push-list request,
        // then a device selected by the nextCode extra, then the saved auto-connect device.
        String nextCode = getIntent().getStringExtra("nextCode");
        String alert_msg = mRInfraCommon.getLoginData().alert_msg;
        String alert_url = mRInfraCommon.getLoginData().alert_url;
        // The server's "service_warning" value is replaced by a localized text, while any other
        // message is shown as sent.
        if(alert_msg != null && alert_msg.length() > 0) {
            if(alert_msg.equals("service_warning")) {
                alert_msg = getString(R.string.rinfra_service_warning);
            }
            if(alert_url != null && alert_url.length() > 0) {
                mAlert.noticeAlertWithUrl(alert_msg, alert_url);
            } else {
                mAlert.warningAlert(alert_msg);
            }
        }
        else if(nextCode != null && nextCode.equals("goPushlist")) {
            Intent intent = new Intent(this, RInfraPushList.class);
            startActivityForResult(intent, RINFRA_CALL_PUSH);
        }
        else {
            // Any other nextCode is taken as the tail of a MAC address, matched case-insensitively
            // after removing colons.
            if(nextCode != null && nextCode.length() > 0) {
                boolean isFind = false;
                for(RspDeviceItem item : mDeviceItemList) {
                    // Example: "00:1A:2B:3C:4D:5E" becomes "001a2b3c4d5e", and a nextCode of
                    // "4D5E" takes the last four characters "4d5e", which match.
                    String macTail = item.mac_address.replace(":", "");
                    macTail = macTail.toLowerCase();
                    String tail = macTail.substring(macTail.length() - nextCode.length());
                    if(tail.equals(nextCode.toLowerCase())) {
                        dvrStart(item.toDvrSite(), null);
                        isFind = true;
                        break;
                    }
                }
                if(!isFind) {
                    mAlert.warningAlert("No Search Device : " + nextCode);
                }
            }
            else if(mRInfraCommon.mPrefAutoConnect.length() > 0) {
                // The auto-connect preference holds a full MAC address that must match exactly; if
                // no device matches, the preference is cleared so later launches stop looking for
                // it.
                boolean isFind = false;
                for(RspDeviceItem item : mDeviceItemList) {
                    if(item.mac_address.equals(mRInfraCommon.mPrefAutoConnect)) {
                        dvrStart(item.toDvrSite(), null);
                        isFind = true;
                        break;
                    }
                }
                if(!isFind) {
                    mRInfraCommon.saveAutoConnect("");
                }
            }
        }
    }

    // Accepts 12 hex digits or a colon-separated MAC address and normalizes it to "xx:xx:xx:xx:xx:xx".
    void verifyQrstring(String qrcode)
    {
        // Builds macAddress character by character and clears it on the first bad character, so
        // any input that is rejected ends with a length other than 17.
        String macAddress = "";
        // The do-while(false) block lets a null code break straight to the length check, which
        // then rejects it.
        do {
            if(qrcode == null)
                break;
            // Lowercasing first means 'A'-'F' pass the same test as 'a'-'f'.
            if(qrcode.length() == 12) {
                qrcode = qrcode.toLowerCase();
                byte[] qrBytes = qrcode.getBytes();
                for(int i = 0; i < qrBytes.length; i++) {
                    // The ranges are the ASCII codes for '0'-'9' and 'a'-'f'.
                    if(48 <= qrBytes[i] && qrBytes[i] <= 57 || 97 <= qrBytes[i] && qrBytes[i] <= 102) {
                        macAddress += new String(qrBytes, i, 1);
                        // A colon is added after every odd index except the last: "001a2b3c4d5e"
                        // becomes "00:1a:2b:3c:4d:5e".
                        if(i % 2 == 1 && i < 11)
                            macAddress += ":";
                    }
                    else {
                        macAddress = "";
                        break;
                    }
                }
            } else if(qrcode.length() == 17) {
                // In the colon form, indexes 2, 5, 8, 11 and 14 must be ':' and every other index
                // must be a hex digit.
                qrcode = qrcode.toLowerCase();
                byte[] qrBytes = qrcode.getBytes();
                for(int i = 0; i < qrBytes.length; i++) {
                    // For example, "00-1a-..." fails at index 2 and clears the result.
                    if(i % 3 == 2 ? qrBytes[i] == ':' : (48 <= qrBytes[i] && qrBytes[i] <= 57 || 97 <= qrBytes[i] && qrBytes[i] <= 102)) {
                        macAddress += new String(qrBytes, i, 1);
                    }
                    else {
                        macAddress = "";
                        break;
                    }
                }
            }
        } while(false);

        // Any other input length skips both branches and leaves macAddress empty, so it falls into
        // this warning.
        if(macAddress.length() != 17) {
            mAlert.warningAlert(getString(R.string.unknown_qr_code));
            return;
        }

        // A device already in the full list is rejected locally, before any request is sent.
        for(RspDeviceItem item : mDeviceItemList) {
            if(item.mac_address.equals(macAddress)) {
                mAlert.warningAlert(getString(R.string.rinfra_existme));
                return;
            }
        }

        // The reply goes to mAddDeviceOnMobileCallback, which logs in again on success.
        if(mRInfraCommon.requestAddDeviceOnMobile(macAddress, mAddDeviceOnMobileCallback) == 0) {
            mProgressDialog = ProgressDialog.show(RInfraSiteList.this, null, getString(R.string.rinfra_waiting), true, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result carries no data, so returning here keeps the branches below from
        // reading a missing intent.
        if(resultCode == RESULT_CANCELED)
            return;

        if(requestCode == RINFRA_CALL_QRCODE_CAM) {
            // The scanner returns its text in the SCAN_RESULT extra, and verifyQrstring validates
            // it.
            Bundle receivedData = data.getExtras();
            String qrcode = receivedData.getString("SCAN_RESULT");
            verifyQrstring(qrcode);
        } else if(requestCode == RINFRA_CALL_PUSH) {
            // The push list returns the chosen device's MAC and a play time; the first device with
            // that MAC is started at that time.
            String macAddress = data.getStringExtra("select_mac");
            Date playTime = (Date) data.getSerializableExtra("play_time");
            for(RspDeviceItem dvr : mDeviceItemList) {
                Dlog.d("bcwtest", "dvr.m_Mac = " + dvr.mac_address +", play_time = " + playTime);
                if(dvr.mac_address.equals(macAddress)) {
                    dvrStart(dvr.toDvrSite(), playTime);
                    break;
                }
            }
        } else if(requestCode == RINFRA_CALL_SETUP) {
            // Setup asks for logout through a boolean extra; the user still has to confirm it.
            boolean isLogout = data.getBooleanExtra("logout", false);
            if(isLogout) {
                mAlert.askAlert(getString(R.string.rinfra_logout), getString(R.string.rinfra_ask_logout), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logout keeps the remember-me flag and user ID but clears the stored
                        // password, clears the login data and returns to the login screen.
                        LoginRemember remember = mRInfraCommon.getLoginRemember();
                        mRInfraCommon.setLoginRemember(remember.isCheck, remember.userID, "");
                        mRInfraCommon.setLoginData("", "", null);
                        Intent intent = new Intent(RInfraSiteList.this, RInfraLogin.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }
        return;
    }

    public void dvrMonitorStart(DvrSite dvr)
    {
        // Does nothing unless the site has an IP; the monitor start is handed to RappManager.
        if(dvr != null && dvr.m_strIP != null) {
            mRappManager.gotoDvrMonitorSite(dvr);
        }
    }

    public void dvrStart(DvrSite dvr, Date playTime)
    {
        // A null playTime is used for plain live view, and a date comes from the push list.
        if(dvr != null && dvr.m_strIP != null) {
            mRappManager.gotoDvrSite(dvr, playTime);

        }
    }

    @Override
    protected void onDestroy() {
        // With mNoticeHandler null, a pending banner message stops at the null check in its
        // handleMessage and noticeDelayNext schedules no more.
        mHandler = null;
        mNoticeHandler = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While search mode is active (the cancel button is showing), back leaves search mode
        // instead of counting as a back press.
        if(mSearchCancel != null && mSearchCancel.getVisibility() != View.GONE) { // if search mode
            final CustomAdapter adapter = (CustomAdapter) mListView.getAdapter();
            adapter.searchCancelAction();
        } else if (mBackKeyPressed == false) {
            // The first press shows a toast and opens a 2000 ms window; mHandler closes it by
            // clearing the flag.
            Toast.makeText(RInfraSiteList.this, R.string.quit_message, Toast.LENGTH_SHORT).show();
            mBackKeyPressed = true;
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            // A second press inside the window clears the login data before leaving, so returning
            // to this screen goes through onCreate's relaunch path.
            mRInfraCommon.setLoginData("", "", null);
            super.onBackPressed();
        }
    }

    void dvrListCreate()
    {
        // mListDevices must exist before the adapter is attached, because getCount reads its size.
        makeAllList();
        mListView = (ListView) findViewById(R.id.listview);

        mListView.setAdapter(new CustomAdapter());
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // An empty device list hides the whole ListView, including the search row.
        if(mDeviceItemList.size() == 0)
            mListView.setVisibility(View.GONE);
    }

    void dvrListReflash()
    {
        // Only redraws rows; it does not rebuild mListDevices, so callers that change the list
        // itself call makeAllList first.
        CustomAdapter adapter = (CustomAdapter) mListView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    void makeAllList() {
        // A new list that copies references, so search can replace mListDevices without touching
        // mDeviceItemList, while the items stay shared.
        mListDevices = new ArrayList<RspDeviceItem>();
        for(RspDeviceItem item : mDeviceItemList) {
            mListDevices.add(item);
        }
    }

    String getConnectTypeInfo(RspDeviceItem device, int connectType) {
        // Any connect type other than private or P2P falls back to the public IP.
        switch (connectType) {
            case RspDeviceItem.CONNECT_TYPE_PRIVATE:
                return device.private_ip;
            case RspDeviceItem.CONNECT_TYPE_P2P:
                return device.p2p_uid;
        }
        return device.public_ip;
    }

    String getConnectTypeString(int connectType)
    {
        // As with getConnectTypeInfo, any other type is labelled external.
        switch(connectType) {
            case RspDeviceItem.CONNECT_TYPE_PRIVATE:
                return getString(R.string.rinfra_internal);
            case RspDeviceItem.CONNECT_TYPE_P2P:
                return "P2P";
        }
        return getString(R.string.rinfra_external);
    }

    void deviceConnectType(RspDeviceItem device) {
        // The chosen device is saved for the item click handler, which writes the new connect type
        // into it.
        mSelectedDevice = device;
        // The array is sized for four entries, so the device is expected to report no more than
        // four supported connect types.
        final String[] texts = new String[4];
        int menuCount = 0;
        // Each entry reads "<type label> - <address>", for example an internal type with its
        // private IP.
        for(int i = 0; i < mSelectedDevice.suportConnectCount; i++) {
            texts[menuCount++] = getConnectTypeString(mSelectedDevice.suportConnectType[i]) + " - " + getConnectTypeInfo(mSelectedDevice, mSelectedDevice.suportConnectType[i]);
        }
        // The entries are copied into an array of exact length so the dialog shows no empty rows.
        final String[] menus = new String[menuCount];
        for(int i = 0; i < menuCount; i++) {
            menus[i] = texts[i];
        }

        Builder builder = RappManager.makeAlert(this).setTitle(R.string.rinfra_menu);
        builder.setItems(menus, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog position maps straight to suportConnectType, because entries were
                // added in that order.
                mSelectedDevice.saveConnectType(mSelectedDevice.suportConnectType[which]);
                dvrListReflash();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    void deviceMenu(RspDeviceItem device) {
        mSelectedDevice = device;
        // menuIds maps each dialog position to a DEVICE_MENU_* value, and menuTextIds maps each
        // value to its label.
        final int[] menuIds = new int[DEVICE_MENU_MAX];
        final int[] menuTextIds = new int[DEVICE_MENU_MAX];
        menuTextIds[DEVICE_MENU_ASREMOTE_REQUEST] = R.string.rinfra_asremote_request;
        menuTextIds[DEVICE_MENU_ASREMOTE_CLOSE] = R.string.rinfra_asremote_close;
        menuTextIds[DEVICE_MENU_MODIFY_NAME] = R.string.rinfra_device_name_change;
        menuTextIds[DEVICE_MENU_INFO] = R.string.rinfra_device_info;
        menuTextIds[DEVICE_MENU_SETUP] = R.string.rinfra_device_web_setting;
        menuTextIds[DEVICE_MENU_MONITOR] = R.string.rinfra_device_monitor_mirroring;
        menuTextIds[DEVICE_MENU_MAP_POINT] = R.string.rinfra_map_point;
        menuTextIds[DEVICE_MENU_SHARE] = R.string.rinfra_share_live;
        int menuCount = 0;
        // With one value skipped, seven entries remain, so from position 4 onward the value is one
        // higher than the position (position 4 opens DEVICE_MENU_MONITOR).
        for(int i = 0; i < DEVICE_MENU_MAX; i++) {
            if(DEVICE_MENU_SETUP == i) // web setting is not offered in this menu
                continue;
            menuIds[menuCount++] = i;
        }
        // The labels are resolved in displayed order through menuIds.
        final String[] menus = new String[menuCount];
        for(int i = 0; i < menuCount; i++) {
            menus[i] = getString(menuTextIds[menuIds[i]]);
        }

        Builder builder = RappManager.makeAlert(this).setTitle(R.string.rinfra_menu);
        builder.setItems(menus, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dispatches on the mapped menu value, not on the raw dialog position.
                switch(menuIds[which]) {
                    case DEVICE_MENU_ASREMOTE_REQUEST:
                        mAlert.askAlert(getString(R.string.rinfra_asremote_request), getString(R.string.rinfra_asremote_comment) + "\n" + getString(R.string.rinfra_warning_ask), new AsRemoteRequest());
                        break;
                    case DEVICE_MENU_ASREMOTE_CLOSE:
                        mAlert.askAlert(getString(R.string.rinfra_asremote_close), getString(R.string.rinfra_asremote_close_comment), new AsRemoteClose());
                        break;
                    case DEVICE_MENU_MODIFY_NAME: {
                        // The rename dialog reuses the rinfra_id_search layout and fills its
                        // edit_id field with the current name.
                        LayoutInflater inflater = (LayoutInflater) RInfraSiteList.this.getApplicationContext().getSystemService(RInfraSiteList.LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.rinfra_id_search, (ViewGroup) findViewById(R.id.layout_root));

                        Builder alertBuilder = RappManager.makeAlert(RInfraSiteList.this).setTitle(R.string.rinfra_device_name_change);
                        alertBuilder.setView(layout);

                        // Saved in the field so the OK handler reads the text as edited.
                        mDeviceName = (EditText) layout.findViewById(R.id.edit_id);
                        mDeviceName.setText(mSelectedDevice.device_name);

                        alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The reply goes to mDeviceNameChangeCallback, which applies the
                                // name the server confirms.
                                if(mRInfraCommon.requestDeviceNameChange(mDeviceNameChangeCallback, mSelectedDevice.mac_address, mDeviceName.getText().toString()) == 0) {
                                    mProgressDialog = ProgressDialog.show(RInfraSiteList.this, null, getString(R.string.rinfra_waiting), true, false);
                                }
                            }
                        });

                        alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        alertBuilder.show();
                        break;
                    }

                    case DEVICE_MENU_INFO: {
                        // The info text starts with the MAC address, adds one address line per
                        // supported connect type, and ends with the ports.
                        String strInfo = getString(R.string.rinfra_mac_address) + " - " + mSelectedDevice.mac_address + "\n";
                        // A P2P line shows the UID with ".p2p" appended, and types other than
                        // private or P2P are listed as the external public IP.
                        for(int i = 0; i < mSelectedDevice.suportConnectCount; i++) {
                            switch(mSelectedDevice.suportConnectType[i]) {
                                case RspDeviceItem.CONNECT_TYPE_PRIVATE:
                                    strInfo += "IP (" + getString(R.string.rinfra_internal) + ") - " + mSelectedDevice.private_ip + "\n";
                                    break;
                                case RspDeviceItem.CONNECT_TYPE_P2P:
                                    strInfo += "P2P - " + mSelectedDevice.p2p_uid + ".p2p" + "\n";
                                    break;
                                default:
                                    strInfo += "IP (" + getString(R.string.rinfra_external) + ") - " + mSelectedDevice.public_ip + "\n";
                                    break;
                            }
                        }
                        strInfo += getString(R.string.rinfra_connect_port) + " - " + mSelectedDevice.client_port + "\n";
                        strInfo += getString(R.string.rinfra_web_port) + " - " + mSelectedDevice.web_port + "\n";
                        mAlert.normalAlert(getString(R.string.rinfra_device_info), strInfo);
                        break;
                    }
                    case DEVICE_MENU_SETUP:
                        if(mSelectedDevice.selectConnect == RspDeviceItem.CONNECT_TYPE_P2P) {
                            mAlert.noticeAlert(getString(R.string.not_support) + ": P2P");
                            break;
                        }
                        if(mRInfraCommon.requestGetDevKey(mSelectedDevice.mac_address,mGetDevKeyCallback) == 0) {
                            mProgressDialog = ProgressDialog.show(RInfraSiteList.this, null, getString(R.string.rinfra_waiting), true, false);
                        }
                        break;
                    // Monitoring goes through dvrMonitorStart, which checks for an IP just as
                    // dvrStart does.
                    case DEVICE_MENU_MONITOR:
                        dvrMonitorStart(mSelectedDevice.toDvrSite());
                        break;
                    // Map point setup receives the device through the DEVICEMAC extra, the same
                    // key the share screens use.
                    case DEVICE_MENU_MAP_POINT: {
                        Intent intent = new Intent(RInfraSiteList.this, RInfraMapSetup.class);
                        intent.putExtra("DEVICEMAC", mSelectedDevice.mac_address);
                        startActivity(intent);
                        break;
                    }

                    // Fetches the device's shares; mGetShareListCallback then opens the share list
                    // or creates a first share.
                    case DEVICE_MENU_SHARE:
                        // The shared list is emptied first so shares from a device selected
                        // earlier never show up.
                        mRInfraCommon.mShares.clear();
                        if(mRInfraCommon.requestGetShareList(mSelectedDevice.mac_address, mGetShareListCallback) == 0) {
                            mProgressDialog = ProgressDialog.show(RInfraSiteList.this, null, getString(R.string.rinfra_waiting), true, false);
                        }
                        break;
                }
                // The menu dialog closes after any choice; follow-up dialogs were already opened
                // above.
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void noticeViewInit() {
        // Builds up to five banner pages from the login notices and wires swipe, tap and timed
        // rotation; with no notices the banner is hidden and nothing else is set up.
        mNoticeView = findViewById(R.id.noticeview);
        mNoticeArray = mRInfraCommon.getLoginData().notice;
        // Returning here leaves the gesture detector, flipper and handler null, which the other
        // notice methods rely on not being reached.
        if(mNoticeArray == null || mNoticeArray.size() == 0) {
            mNoticeView.setVisibility(View.GONE);
            return;
        }
        // The detector turns touches on the banner into swipes (change page) and taps (open the
        // notice).
        mNoticeGesture = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            public boolean onDown(MotionEvent e) {
                return false;
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A left swipe needs more than 120 px of travel and a horizontal speed above 200
                // px/s; for example, moving from x=400 to x=250 fast enough shows the next notice.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    noticeViewNext();
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    noticeViewPrev();
                }
                return true;
            }

            public void onLongPress(MotionEvent e) {
            }

            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            public void onShowPress(MotionEvent e) {
                Log.d("bcwtest", "################################### onShowPress");
            }

            // The displayed child index is used as the notice index, which holds because children
            // were added in list order.
            public boolean onSingleTapUp(MotionEvent e) {
                // The notice screen receives the notice's body URL and its button URL and name.
                int idx = mNoticeFlipper.getDisplayedChild();
                Log.d("bcwtest", "################################### onSingleTapUp "+ idx);
                RspNoticeItem item = mNoticeArray.get(idx);
                Intent intent = new Intent(RInfraSiteList.this, RInfraNotice.class);
                intent.putExtra("noti_url", item.body_url);
                intent.putExtra("btn_url", item.btn_url);
                intent.putExtra("btn_name", item.btn_name);
                startActivity(intent);
                return false;
            }
        });
        // The flipper must be found before noticeViewItem adds pages to it.
        mNoticeFlipper = (ViewFlipper) findViewById(R.id.noticeflipper);

        // At most five notices are shown, matching the five page indicators.
        for(int i = 0; i < mNoticeArray.size() && i < 5; i++) {
            noticeViewItem(i);
        }
        mNoticeIndex = 0;
        // Indicators with no notice behind them are hidden; with five or more notices the hiding
        // loop below does not run.
        mNoticePageArray = new View[5];
        mNoticePageArray[0] = findViewById(R.id.noti_page1);
        mNoticePageArray[1] = findViewById(R.id.noti_page2);
        mNoticePageArray[2] = findViewById(R.id.noti_page3);
        mNoticePageArray[3] = findViewById(R.id.noti_page4);
        mNoticePageArray[4] = findViewById(R.id.noti_page5);
        for(int i = mNoticeArray.size(); i < 5; i++) {
            mNoticePageArray[i].setVisibility(View.GONE);
        }
        // The banner consumes every touch and feeds only single-pointer events to the detector.
        mNoticeView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getPointerCount() == 1) {
                    mNoticeGesture.onTouchEvent(event);
                }
                return true;
            }
        });
        // Auto-rotation starts only with two or more notices; with one notice mNoticeHandler stays
        // null and noticeDelayNext does nothing.
        if(mNoticeArray.size() > 1) {
            mNoticeHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Guards against a message that arrives after onDestroy cleared the handler.
                    if (mNoticeHandler == null) return;
                    noticeViewNext();
                }
            };
            noticeDelayNext();
        }
    }

    void noticeViewItem(int index) {
        // Each notice becomes one inflated page that shows only its name and is added at the end
        // of the flipper.
        RspNoticeItem item = mNoticeArray.get(index);
        View layoutView = LayoutInflater.from(this).inflate(R.layout.rinfra_noticeitem, null);
        mNoticeFlipper.addView(layoutView);
        TextView noticeText = (TextView) layoutView.findViewById(R.id.notice_text);
        noticeText.setText(item.notice_name);
    }

    public void noticeDelayNext() {
        // With a null handler, it neither updates the indicators nor reschedules.
        if(mNoticeHandler == null)
            return;
        // The highlight moves from the previous page to the displayed one only when they differ.
        int old = mNoticeIndex;
        mNoticeIndex = mNoticeFlipper.getDisplayedChild();
        if(old != mNoticeIndex) {
            mNoticePageArray[old].setBackgroundResource(R.drawable.rinfra_select2);
            mNoticePageArray[mNoticeIndex].setBackgroundResource(R.drawable.rinfra_select1);
        }
        // Pending messages are removed first, so a manual swipe restarts the 5-second timer
        // instead of adding a second one.
        mNoticeHandler.removeMessages(0);
        mNoticeHandler.sendEmptyMessageDelayed(0, 5 * 1000);
    }

    public void noticeViewNext() {
        // With one page or none, nothing moves, because the timer and the swipes share this
        // method.
        if(mNoticeArray.size() <= 1)
            return;
        // The slide animations are made once on first use and reused; each one shifts by one
        // parent width in 300 ms.
        if (mOutToLeft == null) {
            mOutToLeft = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, +0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f
            );
            mOutToLeft.setDuration(300);
            mOutToLeft.setInterpolator(new AccelerateDecelerateInterpolator());
        }

        if (mInFromRight == null) {
            mInFromRight = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f
            );
            mInFromRight.setDuration(300);
            mInFromRight.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        mNoticeFlipper.setOutAnimation(mOutToLeft);
        mNoticeFlipper.setInAnimation(mInFromRight);
        // Rescheduling after each step keeps the rotation running and updates the page indicator.
        mNoticeFlipper.showNext();
        noticeDelayNext();
    }

    void noticeViewPrev() {
        // Mirrors noticeViewNext, but the old page slides out to the right and the new one comes
        // in from the left.
        if(mNoticeArray.size() <= 1)
            return;
        if (mOutToRight == null) {
            mOutToRight = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, +0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f
            );
            mOutToRight.setDuration(300);
            mOutToRight.setInterpolator(new AccelerateDecelerateInterpolator());
        }

        if (mInFromLeft == null) {
            mInFromLeft = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f
            );
            mInFromLeft.setDuration(300);
            mInFromLeft.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        mNoticeFlipper.setInAnimation(mInFromLeft);
        mNoticeFlipper.setOutAnimation(mOutToRight);
        // showPrevious wraps from the first page to the last, and noticeDelayNext then moves the
        // highlight to match.
        mNoticeFlipper.showPrevious();
        noticeDelayNext();
    }

    /**
     * Adapter over mListDevices with an extra search row at position 0; device rows are shifted by
     * one.
     */
    private class CustomAdapter extends BaseAdapter {
        /**
         * Number of rows placed before the devices.
         */
        private final int ENABLE_LIST_SEARCH = 1;
        /**
         * The search row is inflated once and returned for every request of position 0, so its
         * text and focus survive scrolling.
         */
        private View mSearchView = null;
        private LayoutInflater mInflater;

        public CustomAdapter() {
            mInflater = (LayoutInflater) RInfraSiteList.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        /**
         * With three devices this returns 4: the search row plus three device rows.
         */
        public int getCount() {
            // first row is the search box
            return RInfraSiteList.this.mListDevices.size() + ENABLE_LIST_SEARCH;
        }

        /**
         * Position 0 yields an empty string for the search row, and position n yields device n-1.
         */
        public Object getItem(int position) {
            return (position == 0) ? "" : RInfraSiteList.this.mListDevices.get(position - 1);
        }

        /**
         * Case-insensitive substring match on device names against the full list; the empty
         * keyword is handled by searchCancelAction instead.
         */
        void serachAction(String keyword) {
            RInfraSiteList.this.mListDevices = new ArrayList<RspDeviceItem>();
            for(RspDeviceItem item : RInfraSiteList.this.mDeviceItemList) {
                if(item.device_name.toLowerCase().contains(keyword.toLowerCase())) {
                    RInfraSiteList.this.mListDevices.add(item);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Does nothing if the search row was never built or search mode is already off; otherwise
         * it hides the keyboard, clears the text and hides the cancel button.
         */
        void searchModeFinish() {
            if(mSearchCancel == null)
                return;
            if(mSearchCancel.getVisibility() == View.GONE)
                return;
            InputMethodManager imm = (InputMethodManager) RInfraSiteList.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
            mSearchText.setText("");
            mSearchText.clearFocus();
            mSearchCancel.setVisibility(View.GONE);
        }

        /**
         * Leaves search mode and restores the full list, which onBackPressed and the cancel button
         * both use.
         */
        void searchCancelAction() {
            searchModeFinish();
            // A filtered list is always a subset of the full list, so equal sizes mean nothing was
            // filtered and no rebuild is needed.
            if(mDeviceItemList.size() == RInfraSiteList.this.mListDevices.size())
                return;
            RInfraSiteList.this.makeAllList();
            notifyDataSetChanged();
        }

        /**
         * Returns the cached search view at position 0; for other rows it fills a device row and
         * binds its buttons to that row's item.
         */
        public View getView(int position, View content, ViewGroup parent) {
            View view = content;
            // The search view's listeners are set again on each call; they capture nothing
            // row-specific.
            if(position == 0) {
                // mSearchText and mSearchCancel are assigned only here, so they stay null until
                // the list first draws its top row.
                if(mSearchView == null) {
                    mSearchView = mInflater.inflate(R.layout.rinfra_item_search, null);

                    mSearchText = (EditText) mSearchView.findViewById(R.id.search_text);
                    mSearchText.clearFocus();
                    mSearchCancel = (Button) mSearchView.findViewById(R.id.search_cancel);
                    mSearchCancel.setVisibility(View.GONE);
                }
                // Focusing the search field enters search mode by showing the cancel button.
                mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            mSearchCancel.setVisibility(View.VISIBLE);
                        }
                    }
                });
                mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The search key can arrive with a null event, while Enter arrives as a
                        // key event; only the key-down half of Enter is acted on, so a search does
                        // not run twice.
                        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                                if (v.getText().toString().length() == 0) {
                                    searchCancelAction();
                                } else {
                                    serachAction(v.getText().toString());
                                }
                            }
                        }
                        // Returning false lets the default editor action handling proceed as well.
                        return false;
                    }
                });

                mSearchCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchCancelAction();
                    }
                });
                return mSearchView;
            }
            // The cached search view can come back as a recycled view, so it is never reused as a
            // device row.
            if (view == null || mSearchView == view) {
                view = mInflater.inflate(R.layout.rinfra_item_site, null);
            }

            // The position is shifted by one because of the search row.
            final RspDeviceItem deviceItem = RInfraSiteList.this.mListDevices.get(position - 1);

            TextView siteName = (TextView) view.findViewById(R.id.device_name);
            siteName.setText(deviceItem.device_name);

            // Only subscribers get the per-device menu; for others, the menu area is hidden but
            // keeps its space.
            if(RInfraSiteList.this.mRInfraCommon.isSubscriber()) {
                view.findViewById(R.id.btn_device_menu).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deviceMenu(deviceItem);
                    }
                });
            } else {
                view.findViewById(R.id.device_menuview).setVisibility(View.INVISIBLE);
            }
            view.findViewById(R.id.device_liveview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DvrSite dvr = deviceItem.toDvrSite();
                    dvrStart(dvr, null);
                }
            });
            // The connect-type button appears only when there is a choice, and it shows the
            // currently selected type.
            if(deviceItem.suportConnectCount > 1) {
                view.findViewById(R.id.device_connecttype).setVisibility(View.VISIBLE);

                Button btnConnectType = (Button) view.findViewById(R.id.device_connecttype);
                btnConnectType.setText(getConnectTypeString(deviceItem.selectConnect));

                view.findViewById(R.id.device_connecttype).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deviceConnectType(deviceItem);
                    }
                });
            } else {
                view.findViewById(R.id.device_connecttype).setVisibility(View.INVISIBLE);
            }

            return view;
        }

        /**
         * Row ids equal positions, so the search row has id 0.
         */
        public long getItemId(int position) {
            return position;
        }

    }

    /**
     * Confirm-button action for the remote-support request; it uses the device saved in
     * mSelectedDevice by deviceMenu.
     */
    class AsRemoteRequest implements DialogInterface.OnClickListener {
        @Override public void onClick(DialogInterface dialog, int which) {
            if(mRInfraCommon.requestAsRemoteRegist(mAsRemoteRegistCallback, mSelectedDevice.mac_address) == 0) {
                mProgressDialog = ProgressDialog.show(RInfraSiteList.this, null, getString(R.string.rinfra_waiting), true, false);
            }
        }
    }

    /**
     * Confirm-button action for closing remote support, also on mSelectedDevice; the reply goes to
     * mAsRemoteUnregistCallback.
     */
    class AsRemoteClose implements DialogInterface.OnClickListener {
        @Override public void onClick(DialogInterface dialog, int which) {
            if(mRInfraCommon.requestAsRemoteUnregist(mAsRemoteUnregistCallback, mSelectedDevice.mac_address) == 0) {
                mProgressDialog = ProgressDialog.show(RInfraSiteList.this, null, getString(R.string.rinfra_waiting), true, false);
            }
        }
    }

    /**
     * Downloads the management icon from the URL passed to execute and decodes it into a bitmap
     * off the main thread.
     */
    private class LoadImage extends AsyncTask<String, String, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Bitmap doInBackground(String... args) {
            // Any failure (a bad URL, a network error, or content that is not a stream) is printed
            // and yields null.
            try (InputStream in = (InputStream)new URL(args[0]).getContent()) {
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            // On success the bitmap is kept in the login data and replaces the title text; on null
            // the text title stays.
            if(image != null) {
                mRInfraCommon.getLoginData().mana_icon_image = image;
                mTextView.setVisibility(View.GONE);
                mImageView.setImageBitmap(image);
                mImageView.setVisibility(View.VISIBLE);
            }
        }

    }
}
