/*
 * Full-screen activity that connects to a remote DVR through the shared DvrManager singleton,
 * shows the video frames it sends, and turns touches and buttons into remote mouse and key events.
 * onCreate checks the chosen site, stops any session left open on the manager and installs a
 * listener. onStart then calls onViewResume, which starts the connection on the first pass and
 * arms a 30-second timeout and a progress dialog. Every manager callback is re-posted to mHandler,
 * where DvrViewCallback handles connect results, monitor registration, disconnects, timeouts and
 * frame updates. DvrInnerView draws the latest frame with pinch zoom and pan, and maps view points
 * onto the DVR screen resolution given at registration. onStop runs onViewPause, which unregisters
 * the monitor when still connected and otherwise stops the session.
 */
package com.ObviMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ObviMex.site.DvrSite;
import com.valroro.sdk.DvrManager;
import com.valroro.sdk.Rfnet;

import java.util.Date;

public class DvrMonitorActivity extends Activity {

	/**
	 * The Drag and Move buttons select these modes, and DvrInnerView.onTouchEvent uses them to
	 * pick which handler receives each touch.
	 */
	static final int ACTION_TYPE_NONE 					= 0;
	static final int ACTION_TYPE_DRAG					= 1 ;
	static final int ACTION_TYPE_MOVE					= 2 ;
	
	private RappManager 	mRappManager;
	private DvrManager 		mDvrManager;
    private DvrInnerView	mDvrView;
    public	DvrSite			mDvrConnectSite;
    
    /**
     * FIRST means the next onViewResume starts a new connection, and FINAL means one has already
     * been started. onViewPause sets it back to FIRST when the link is down.
     */
    private static final int FIRST_FLAG_FIRST = 0 ;
    private static final int FIRST_FLAG_FINAL = 2 ;
	private int mIsFirst = FIRST_FLAG_FIRST;
	/**
	 * Holds the result of RappManager.activityStart. While it is true, onViewResume returns before
	 * doing anything.
	 */
	private Boolean mIsGotoPasswd = false;
	
    private PowerManager.WakeLock	mWakeLock;
    
    public int mActionType = ACTION_TYPE_NONE;
    
    /**
     * The handler is built without a Looper, so it binds to the thread that creates the activity.
     * Callbacks from the manager are therefore handled there, whichever thread they arrive on.
     */
    private Handler mHandler = new Handler(new DvrViewCallback());
    
	/**
	 * Plain holder for a connection description. user and hash start as empty strings rather than
	 * null.
	 */
	public class DvrMoniterInfo {
		public String	proto;
		public String  	ip;
		public int   	port;
		public String	codec;
		public String  user   = "";
		public String  hash   = "";
	}
	
	/**
	 * Every error alert's OK button uses this listener. It stops the session if a handle is open
	 * and then closes the activity.
	 */
	class DialogFinishClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			DvrMonitorActivity.this.dvrStopFinish();
		}
	};
    
	private View mMonitorView ;  // layout id : R.id.monitorView
	
	/**
	 * Only passes each message code and payload on to mHandler, so no UI work runs on the calling
	 * thread. Audio data is ignored.
	 */
	private DvrManager.DvrManagerListener mDvrManagerListener = new DvrManager.DvrManagerListener() {
        
		public void onDvrMessage(int what, Object obj) {
			DvrMonitorActivity.this.sendMessageToHandler(what, obj);
        }		

		public void onDvrAudioData(Rfnet.DvrStream dvrStream) {
		}
		
	};
    
    /**
     * Non-null exactly while a connecting or registering dialog is shown. The timeout case reads
     * it to tell whether the app is still waiting.
     */
    private ProgressDialog m_ProgressDialog = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);//화면설정
        mRappManager = RappManager.getInstance();
        mDvrManager = DvrManager.getInstance();
        mDvrConnectSite = mRappManager.mDvrConnectSite;
        // Without a site or an IP there is nothing to connect to. The return keeps the rest of
        // setup from running on a null site.
        if (mDvrConnectSite == null || mDvrConnectSite.m_strIP == null) {
            finish();
            return;
        }
        
        // A non-negative handle means an earlier session is still open on the shared manager, so
        // it is stopped before this screen starts its own.
        if (mDvrManager.getDvrHandle() >= 0) {
        	mDvrManager.stopDvr();
        }
        mDvrManager.setVideoLimitSize(0,0);
        // Registered here and cleared in onDestroy, so manager messages reach this activity only
        // while it exists.
        mDvrManager.setDvrManagerListener(mDvrManagerListener);
		
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        /*버튼 정의*/
		mMonitorView = findViewById(R.id.monitorView);
		
		View monitorMenu = findViewById(R.id.monitorMenu);
		// Menu and Esc send key events to the DVR, with the point fixed at 0,0.
		monitorMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    DvrMonitorActivity.this.mDvrManager.requestMonitorMouseEvent(Rfnet.RF_MOUSE_KEY_MENU, 0, 0);
			}
		});
		
		View monitorEsc = findViewById(R.id.monitorEsc);
		monitorEsc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    DvrMonitorActivity.this.mDvrManager.requestMonitorMouseEvent(Rfnet.RF_MOUSE_KEY_ESC, 0, 0);
			}
		});
		
		View monitorDrag = findViewById(R.id.monitorDrag);
		// Pressing the same mode button twice returns to ACTION_TYPE_NONE, because setActionType
		// toggles.
		monitorDrag.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DvrMonitorActivity.this.setActionType(ACTION_TYPE_DRAG);
			}
		});

		View monitorMove = findViewById(R.id.monitorMove);
		monitorMove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DvrMonitorActivity.this.setActionType(ACTION_TYPE_MOVE);
			}
		});

		View backBtn = findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DvrMonitorActivity.this.onBackPressed();
			}
		});
		
		/*Frame Layout선언*/
		mDvrView = new DvrInnerView(this);
		((FrameLayout)mMonitorView).addView(mDvrView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// mActionType is already NONE, so the toggle leaves it NONE and both buttons are drawn
		// unselected. reset(true) then turns on version-2 touch routing.
		setActionType(ACTION_TYPE_NONE);
		mDvrView.reset(true);
		wakeLockInit();
		mIsFirst = FIRST_FLAG_FIRST;
		setVideoGroupSize();
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputes the video view size after a rotation or other configuration change.
        setVideoGroupSize();
    }
    
    /**
     * A square display counts as landscape, because only width < height returns true.
     */
    public boolean isPortrate() {
    	Display defaultDisplay = getWindowManager().getDefaultDisplay();
        int width = defaultDisplay.getWidth();
        int height = defaultDisplay.getHeight();
        if (width < height) {
        	return true;
        }
        return false;
    }
    
    /**
     * Fits the video view to the display. Portrait, or a height above 3/4 of the width, gives full
     * width with a 4:3 height: 1080x1920 gives 1080x810. In landscape wider than 16:9 the width is
     * cut to height*16/9: 2340x1080 gives 1920x1080. A 1920x1080 display keeps its own size. All
     * arithmetic is integer.
     */
    private void setVideoGroupSize() {
    	boolean isPortrate = isPortrate();
        
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        int width = defaultDisplay.getWidth();
        int height = defaultDisplay.getHeight();
        if (isPortrate || defaultDisplay.getHeight() > defaultDisplay.getWidth() * 3 / 4) {
        	width = defaultDisplay.getWidth();
        	height = width * 3 / 4;
        } else {
            if (defaultDisplay.getWidth() > defaultDisplay.getHeight() * 16 / 9) {
            	width = defaultDisplay.getHeight() * 16 / 9;
            	height = defaultDisplay.getHeight();
            } 
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        
        // 전체 화면을  채우려면 내려야마아함.
        if (width == defaultDisplay.getWidth()) {
        	// -1 is ViewGroup.LayoutParams.MATCH_PARENT, so a dimension equal to the display fills
        	// the parent. This overrides the value passed to the constructor above.
        	width = -1; 
        }
        if (height == defaultDisplay.getHeight()) {
        	height = -1;
        }
        layoutParams.width = width;
        layoutParams.height = height;
        		
        mDvrView.setLayoutParams(layoutParams);
    }
    
	/**
	 * SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while held. ON_AFTER_RELEASE
	 * keeps it lit for a short while after release.
	 */
	private void wakeLockInit() {
		// wake 락    	
    	mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Dvr Viewer");
	}
		
	/**
	 * @param flag 폰의 전원을 켤것인지 아닌지를 결정한다. false 일경우 스크린이 꺼진다.
	 */
	private void wakeLockPorc(boolean flag) {

		// Guards calls made before wakeLockInit has run.
		if (mWakeLock == null)
			return;

		if (flag) {
			mWakeLock.acquire();
		} else {
			// Releasing a lock that is not held throws, so release only happens when isHeld
			// reports true.
			if (mWakeLock.isHeld()){
				mWakeLock.release();
			}
		}
		
	}

    /**
     * Copies the site into an Rfnet.DvrSite, with the hashed-password flag as 1 or 0. It uses the
     * Rinfra start, with the site's policy, when RappManager.mUseRinfra is set. onViewResume
     * treats a negative return as failure.
     */
    public int startFirstDvr() {
		Rfnet.DvrSite site = new Rfnet.DvrSite();
		
		site.dvr_url = mDvrConnectSite.m_strIP;						
		site.dvr_port = mDvrConnectSite.m_iPort;
		site.dvr_id = mDvrConnectSite.m_strID;
		site.dvr_pw = mDvrConnectSite.m_strPW;
		site.is_sha256str = mDvrConnectSite.m_sha256pw ? 1 : 0;
        if(RappManager.mUseRinfra){
			return mDvrManager.startDvrRinfra(site, mDvrConnectSite.rinfra_policy);
        }
            else{
            return mDvrManager.startDvr(site);
    	}
		
    }
    public int startP2pDvr() {

		Rfnet.DvrSite site = new Rfnet.DvrSite();
		
		// The P2P address is the site's MAC plus a .p2p suffix, and no port is set.
		site.dvr_url = mDvrConnectSite.m_Mac + ".p2p";						
		site.dvr_id = mDvrConnectSite.m_strID;
		site.dvr_pw = mDvrConnectSite.m_strPW;
		site.is_sha256str = mDvrConnectSite.m_sha256pw ? 1 : 0;
		
		return mDvrManager.startDvr(site);
    }
        
    private AlertDialog.Builder makeAlert() {
    	return RappManager.makeAlert(this);
	} 
    
    @Override
    public void onStop() {
    	// The pause work runs before super.onStop, while the activity is still valid for dialogs
    	// and the handler.
    	onViewPause();
    	RappManager.activityStop(this);
    	Dlog.d("bcwtest", "################################ onStop");
    	super.onStop();
    }

    @Override
    public void onStart() {
    	super.onStart();
    	Dlog.d("bcwtest", "################################ onStart");
    	// The flag returned here decides whether onViewResume connects or returns at once.
    	mIsGotoPasswd = RappManager.activityStart(this, false);
    	onViewResume();
    }

    void dvrStopFinish() {
    	// Stops only when a handle exists, then closes the activity. Error alerts and
    	// progress-dialog cancellation both come here.
    	if ( mDvrManager.getDvrHandle() >= 0 ) {
    		mDvrManager.stopDvr();
    	}
        finish();
    }

    public void sendMessageDelayedToHandler(int msg, Object obj, int delayMillis ) {
        // Message.obtain takes a pooled Message with what set to msg and obj to the payload.
        // removeMessages(msg) cancels a delayed one before it fires.
        Message m = Message.obtain(mHandler, msg, obj);
        mHandler.sendMessageDelayed(m,delayMillis);
    }
        
    public void sendMessageToHandler(int msg, Object obj ) {
        Message m = Message.obtain(mHandler, msg, obj);
        mHandler.sendMessage(m);
    }
        
    private class DvrViewCallback implements Handler.Callback {
    
    	/**
    	 * A local message code that is switched on alongside the DvrManager codes in the same
    	 * handler.
    	 */
    	private static final int CALLBACK_NET_CHECK_CONNECT		= 1002;

    	@Override
    	public boolean handleMessage(Message msg) {
    		switch(msg.what) {
    		case DvrManager.DVRMSG_CONNECT_SUCCESS :
				// The pending 30-second timeout is cancelled first, so it cannot fire while the
				// monitor is being registered.
				mHandler.removeMessages(CALLBACK_NET_CHECK_CONNECT);
				stopProgress();
				// Mac Address 가 일치하지 않을때..
		    	if ( RappManager.mUseRinfra && !((Rfnet.DvrStatus)msg.obj).mac_addr.equals(mDvrConnectSite.m_Mac.replace(":", "").toUpperCase())) {
		    		// Reached when Rinfra is in use and the reported mac_addr differs from the
		    		// site MAC with colons removed and letters uppercased. A stored
		    		// aa:bb:cc:dd:ee:ff compares as AABBCCDDEEFF. Returning false skips
		    		// startMonitor.
		    		mDvrManager.stopDvr();
					makeAlert()
					.setTitle(R.string.warning)
	                .setMessage(getString(R.string.connect_fail) + "\nCode : MAC Address Missmatch") 
	                .setNeutralButton(R.string.ok, new DialogFinishClickListener()).show();
		    		return false;
		    	}
				startMonitor();
    			break;
        	case	DvrManager.DVRMSG_MONITORREGISTERED :
        		stopProgress();
        		Rfnet.RspRegisterMonitor rsp = (Rfnet.RspRegisterMonitor)msg.obj;
        		// The reply gives the DVR screen resolution that DvrInnerView uses to map touch
        		// points.
        		mDvrView.setMonitorInfo(rsp.monitorWidth, rsp.monitorHeight);
        		break;        		
        	case	DvrManager.DVRMSG_MONITORREGISTERED_FAIL :
        		stopProgress();
        		break;
    		case DvrManager.DVRMSG_DISCONNECTED :
    			makeAlert()
    			.setTitle(R.string.notice)
                .setMessage(R.string.network_disconnected) 
    			.setNeutralButton(R.string.ok, new DialogFinishClickListener()).show();
    			break;		
    		case DvrManager.DVRMSG_CONNECT_FAIL :
				mHandler.removeMessages(CALLBACK_NET_CHECK_CONNECT);
				stopProgress();
				// For this message the payload is a String failure code, which is appended to the
				// alert text.
				makeAlert()
				.setTitle(R.string.warning)
                .setMessage(getString(R.string.connect_fail) + "\nCode : " + (String)msg.obj)
                .setNeutralButton(R.string.ok, new DialogFinishClickListener()).show();
    			break;

    		case DvrManager.DVRMSG_STARTUP_PROTOCOL	:
				mHandler.removeMessages(CALLBACK_NET_CHECK_CONNECT);
				// Removing before resending keeps exactly one timeout pending, restarting the
				// 30-second wait from this point.
				sendMessageDelayedToHandler ( CALLBACK_NET_CHECK_CONNECT, 0, 30000);
				break;
				
    		case CALLBACK_NET_CHECK_CONNECT	:
    	        // The timeout counts only while a progress dialog is still up. Success and failure
    	        // paths stop the dialog and cancel this message.
    	        if (m_ProgressDialog != null) {
					stopProgress();
					mDvrManager.stopDvr();
					makeAlert()
					.setTitle(R.string.warning)
		            .setMessage(getString(R.string.connect_fail) + "\nCode : TimeOut")
		            .setNeutralButton(R.string.ok, new DialogFinishClickListener()).show();
    	        }
				break;
    			
    		case	DvrManager.DVRMSG_UPDATE_CHANNEL	:	// videoData
    			// The frame's bitmap replaces the view's current image and triggers a redraw.
    			DvrManager.DvrImage msgimage = (DvrManager.DvrImage) msg.obj;
    			mDvrView.setVideoImage(msgimage.imageData);

    			break;
    		}
			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;    		
    	}
    }


    public void onViewResume() {

		// Returns early after the password flow was started, so no connection or wake lock is
		// taken.
		if ( mIsGotoPasswd ) {
    		return;
		}

    	wakeLockPorc(true);
		if (mIsFirst == FIRST_FLAG_FIRST) {
			// The flag is set before starting, so any later resume only re-registers the monitor
			// instead of reconnecting.
			mIsFirst = FIRST_FLAG_FINAL;
    		if (startFirstDvr() < 0) {
    			makeAlert()
    			.setTitle(R.string.warning)
                .setMessage(R.string.connect_fail)
                .setNeutralButton(R.string.ok, new DialogFinishClickListener()).show();
    			return ;
    		}
    		// Arms the same 30-second timeout that the connect messages cancel or restart, then
    		// shows the waiting dialog.
    		sendMessageDelayedToHandler ( DvrViewCallback.CALLBACK_NET_CHECK_CONNECT, 0, 30000);
    		startProgress();
    	} else {
    		// On later resumes the session may still be open, and onViewPause only unregistered
    		// the monitor, so it is registered again.
    		if ( isDvrConnected() ) {
    			startMonitor();
    		}
    	}
    }
    
    public void startMonitor() {
    	// Any current registration is dropped before a new one is requested. A return of 0 shows a
    	// dialog that MONITORREGISTERED or MONITORREGISTERED_FAIL dismisses.
    	mDvrManager.requestUnregisterMonitor();
    	if (mDvrManager.requestRegisterMonitor() == 0){
			startProgress();
    	}
    }
        
    /**
     * Connected means the manager has a handle of at least 0 and a non-null status.
     */
    public boolean isDvrConnected() {
    	if ( mDvrManager.getDvrHandle() < 0 ) {
    		return false;
    	}
    	if ( mDvrManager.getDvrStatus() != null ) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Releases the wake lock, closes dialogs and cancels the timeout. A live session is kept with
     * only the monitor unregistered. Otherwise it is stopped and mIsFirst is reset, so the next
     * resume reconnects.
     */
    public void onViewPause() {    		
    	wakeLockPorc(false);
		stopProgress();
		closePopupWindow();
		mHandler.removeMessages(DvrViewCallback.CALLBACK_NET_CHECK_CONNECT);

    	if ( isDvrConnected() ) {
    		mDvrManager.requestUnregisterMonitor();
    	} else {
			mDvrManager.stopDvr();
			mIsFirst = FIRST_FLAG_FIRST;
    	}
    }

    /**
     * Toggles the mode. From DRAG, pressing Drag gives NONE, while pressing Move gives MOVE. The
     * Drag and Move buttons' selected state then mirrors the result.
     */
    public void setActionType(int actionType) {
    	if ( actionType == mActionType ) {
    		mActionType = ACTION_TYPE_NONE;
    	} else {
    		mActionType = actionType;
    	}
		Log.d("bcwtest", "mActionType = " + mActionType);
    	Button btnDrag = (Button)findViewById(R.id.monitorDrag);
    	Button btnMove = (Button)findViewById(R.id.monitorMove);

    	switch (mActionType) {
    	case ACTION_TYPE_NONE:
    		btnDrag.setSelected(false);
    		btnMove.setSelected(false);
    		break;
    	case ACTION_TYPE_DRAG:
    		btnDrag.setSelected(true);
    		btnMove.setSelected(false);
    		break;
    	case ACTION_TYPE_MOVE:
    		btnDrag.setSelected(false);
    		btnMove.setSelected(true);
    		break;
    	}
		Log.d("bcwtest", "btnDrag = " + btnDrag.isSelected());
		Log.d("bcwtest", "btnMove = " + btnMove.isSelected());
    }

    @Override
	public void onResume(){
		super.onResume();
		// Acquired again on each resume, and released in onPause below.
		mWakeLock.acquire();		
	}
	@Override
	public void onPause() {      
	    if (mWakeLock.isHeld()) {
	        mWakeLock.release();
	    }
	    super.onPause();       
	}	

    @Override
    public void onBackPressed () {
    	// closePopupWindow returns false, so back always stops the DVR session before the default
    	// back handling.
    	if (closePopupWindow()) {
    		return;
    	}
		mDvrManager.stopDvr();
    	super.onBackPressed();
    }

    @Override
    public void onDestroy() {
    	// Clears the listener so the manager no longer posts messages to a destroyed activity.
    	mDvrManager.setDvrManagerListener(null);
    	super.onDestroy();
    }
        
    /**
     * Safe to call repeatedly: the null check makes a second call do nothing.
     */
    private void stopProgress() {
        if (m_ProgressDialog != null) {
        m_ProgressDialog.dismiss();
        m_ProgressDialog = null;
        }
    }
    
    private void startProgress() {
        
        // Indeterminate and not cancelable by touch. The title is the site name.
        m_ProgressDialog = ProgressDialog.show(this, mDvrConnectSite.m_strName,
                getString(R.string.connecting), true, false);
        
        m_ProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface arg0,
                    int keyCode, KeyEvent event) { 
                // Key listeners receive both down and up events for back. The first dismisses the
                // dialog, cancels the timeout and stops the session. The second finds the field
                // null and is only consumed.
                if(KeyEvent.KEYCODE_BACK == keyCode && !event.isCanceled()) {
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

        // A cancel of the dialog is handled like the back key: the timeout is cancelled and the
        // activity stops and finishes.
        m_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            m_ProgressDialog = null;
        	mHandler.removeMessages(DvrViewCallback.CALLBACK_NET_CHECK_CONNECT);
            dvrStopFinish();                
            }
        }); 
    }    
    public boolean closePopupWindow() {
		// Reports that no popup was closed, so callers continue their normal work.
		return false;
    }
    public void connectFail() {
    }
    
    /**
     * Draws the latest frame and interprets touches. Zoom is kept in mZoomScale, clamped to 1..4.
     * mZoomPointX/Y is the visible window's offset inside a virtual image of view size times
     * scale.
     */
    public class DvrInnerView extends View  {
    	
    	static final int TOUCH_NONE 					= 0;
    	static final int TOUCH_DOWN					 	= 1 ;
    	static final int TOUCH_DRAG 					= 2 ;
    	static final int TOUCH_ZOOM 					= 3 ;

    	/**
    	 * Used for coordinate mapping until MONITORREGISTERED supplies the real resolution.
    	 */
    	private int mMonitorWidth = 1920;
    	private int mMonitorHeight = 1080;
    	
    	private Bitmap 		 mVideoData = null;
    	
    	int mTouchMode = TOUCH_NONE;
    	float mTouchStartX;
    	float mTouchStartY;
    	int mDragCount;
    	Date mDownTime = null;
		float oldDist;
		float newDist;
		Date mPrevDownTime = null;
		float mTouchPrevStartX;
		float mTouchPrevStartY;
		private boolean mIsVer2;

    	private float mZoomScale = 1.0f;
    	private float mZoomPointX = 0.0f;
    	private float mZoomPointY = 0.0f;

    	public DvrInnerView(Context context) {
    		super(context);
    	}
    	
    	/**
    	 * Clears zoom, pan and double-tap history. isVer2 decides whether onTouchEvent routes
    	 * touches by mActionType.
    	 */
    	public void reset(boolean isVer2) {
    		mZoomScale = 1.0f;
    		mZoomPointX = 0.0f;
    		mZoomPointY = 0.0f;
    		mPrevDownTime = null;
    		mIsVer2 = isVer2;
    	}
    	
    	public void setMonitorInfo(int monitorWidth, int monitorHeight) {
    		mMonitorWidth = monitorWidth;
    		mMonitorHeight = monitorHeight;
    	}
    	
   		public Bitmap getVideoBmp() {
    		return mVideoData;
    	}
    	    	
    	public void setVideoImage(Bitmap videoData ) {
    		// A null frame also resets zoom, so the next frame starts unzoomed.
    		if ( videoData == null ) {
    			mZoomScale = 1.0f;
    	    	mZoomPointX = 0.0f;
    	    	mZoomPointY = 0.0f;
    		}
    		mVideoData = videoData;
    		invalidate();
    		
    	}
    	
    	/**
    	 * Distance between the first two pointers. It is only called while at least two are down:
    	 * on POINTER_DOWN and in zoom mode.
    	 */
    	private float spacing(MotionEvent event) {
    		float x = event.getX(0) - event.getX(1);
    		float y = event.getY(0) - event.getY(1);
    		return (float) Math.sqrt(x * x + y * y);
    	}
    	/**
    	 * Clamps the offset to 0..view*(scale-1). A 1000 px wide view at scale 2 has a 2000 px
    	 * virtual width, so X stays within 0..1000.
    	 */
    	public void startPointCheck() {
    		float zoomWidth = getWidth() * mZoomScale; 
    		float zoomHeight = getHeight() * mZoomScale;
    		if ( mZoomPointX < 0 ) mZoomPointX = 0;
    		if ( mZoomPointX + getWidth() > zoomWidth ) {
    			mZoomPointX = zoomWidth - getWidth() ;
    		}
    		if ( mZoomPointY < 0 ) mZoomPointY = 0;
    		if ( mZoomPointY + getHeight() > zoomHeight ) {
    			mZoomPointY = zoomHeight - getHeight() ; 
    		}
    	}
    	public boolean checkClickTime() {
    		if ( mDownTime == null ) {
    			return false;
    		}
    		long delayTime;
    		Date now = new Date();
    		
    		delayTime = now.getTime() - mDownTime.getTime();
			
    		// A tap counts as a click only if the finger went down less than 300 ms ago.
    		if ( 0 <= delayTime && delayTime < 300 ) {
    			return true;
    		}
    		return false;
    	}
    	
    	public boolean checkDoubleTime(MotionEvent event) {
			long delayTime;
    		if ( mPrevDownTime == null ) {
    			return false;
    		}
    		
    		// Compares this down time with the previous tap's down time, so mDownTime must already
    		// be set by the caller.
    		delayTime = mDownTime.getTime() - mPrevDownTime.getTime();

    		if ( 0 <= delayTime && delayTime < 500 ) {
    			
        		float disX = event.getX() - mTouchPrevStartX;
        		float disY = event.getY() - mTouchPrevStartY;
    			// A double click needs two downs less than 500 ms apart, and the current point
    			// within 40 px of the earlier start on each axis.
    			if ( -40 <= disX && disX <= 40 
    					&& -40 <= disY && disY <= 40 ) {
    				return true;
    			}
    		}
    		return false;
    	}
    	
    	public int getMoniterPointX(MotionEvent event) {
    		float zoomWidth = getWidth() * mZoomScale;
    		float newX = mZoomPointX + event.getX();

    		// Adds the pan offset, then scales from virtual to monitor pixels. With a 1000 px view
    		// at scale 2, offset 500 and touch x 250: 750*1920/2000 gives 720.
    		return (int)(newX * mMonitorWidth / zoomWidth);
    	}

    	public int getMoniterPointY(MotionEvent event) {
    		float zoomHeight = getHeight() * mZoomScale;
    		float newY = mZoomPointY + event.getY();

    		return (int)(newY * mMonitorHeight / zoomHeight);
    	}

    	public void TouchProcess(MotionEvent event) {
    		// ACTION_MASK removes the pointer index, so the second finger's down arrives as
    		// ACTION_POINTER_DOWN.
    		int action = event.getAction() & MotionEvent.ACTION_MASK; 
    		switch (action) {
    		case MotionEvent.ACTION_DOWN:
    			mTouchStartX = event.getX();
    			mTouchStartY = event.getY();
    			mTouchMode = TOUCH_DRAG;
    			break;
    		case MotionEvent.ACTION_MOVE:
    			if ( mTouchMode == TOUCH_DRAG ) {
    				// Dragging pans only when zoomed. The offset moves opposite to the finger, and
    				// the start point is updated each step so movement is incremental.
    				if ( mZoomScale > 1.0f ) {
    					// move zoomed area
        				if ( mTouchStartX == 0 && mTouchStartY == 0 ) return;

						float x = mTouchStartX - event.getX();
						float y = mTouchStartY - event.getY();    		    				
    		    			
						mZoomPointX += x;
						mZoomPointY += y;

						startPointCheck();
						
    		    		mTouchStartX = event.getX();
    					mTouchStartY = event.getY();    		    				
    				}
    				return;
    			}
    			if ( mTouchMode == TOUCH_ZOOM ) {
    				newDist = spacing(event);
    				// Ignores changes of 20 px or less. Beyond that, scale changes by delta/100,
    				// so a 50 px spread adds 0.5.
    				if ( newDist - oldDist  > 20f
    						|| newDist - oldDist < -20f
    				) {
    					// Zoom image
						float sx = getWidth();
						sx = sx * mZoomScale; 
						float sy = getHeight();
						sy = sy * mZoomScale; 
    					mZoomScale += (newDist-oldDist)/100;
    					
    		    		if ( mZoomScale > 4.0f ) mZoomScale = 4.0f;
    		    		if ( mZoomScale < 1.0f ) mZoomScale = 1.0f;

    		    		float zoomWidth = getWidth();
    		    		zoomWidth = zoomWidth * mZoomScale; 
						float zoomHeight = getHeight();
						zoomHeight = zoomHeight * mZoomScale;

						// Shifts the offset by half the growth to keep the center in place. A 1000
						// px width going from scale 1 to 1.5 adds 250 to X.
						mZoomPointX += ((zoomWidth - sx) / 2);
						mZoomPointY += ((zoomHeight - sy) / 2);
						
						startPointCheck();
    					    					
    					oldDist = newDist;
    				}
    			}
    			break;
    		case MotionEvent.ACTION_POINTER_DOWN:
    			// A second finger switches to zoom mode and records the baseline distance that
    			// later moves are measured against.
    			mTouchMode = TOUCH_ZOOM;
    			oldDist = spacing(event);
    			newDist = oldDist; 
    			Log.d("zoom", "oldDist=" + oldDist);
    			Log.d("zoom", "mode=ZOOM" );
    			break;
    		case MotionEvent.ACTION_UP:
    		case MotionEvent.ACTION_POINTER_UP:
    			// Any finger lifting ends both pan and zoom until a new first-finger down.
    			mTouchMode = TOUCH_NONE;
    			break;
    		}
     	}
    	
    	public void moveAction(MotionEvent event) {
    		int action = event.getAction() & MotionEvent.ACTION_MASK; 
    		switch (action) {
    		case MotionEvent.ACTION_MOVE:
				// Move mode sends only pointer positions, with no button state.
				DvrMonitorActivity.this.mDvrManager.requestMonitorMouseEvent(Rfnet.RF_MOUSE_MOVE, getMoniterPointX(event), getMoniterPointY(event));  // mouse move
    			break;
    		}
    	}

    	public void dragAction(MotionEvent event) {
    		int action = event.getAction() & MotionEvent.ACTION_MASK; 
    		switch (action) {
    		case MotionEvent.ACTION_MOVE:
				// Each move while down is sent as a left-button drag at the mapped point.
				DvrMonitorActivity.this.mDvrManager.requestMonitorMouseEvent(Rfnet.RF_MOUSE_L_DRAG, getMoniterPointX(event), getMoniterPointY(event));  // Drag lbutton down
    			break;
    		case MotionEvent.ACTION_DOWN:
    			mTouchStartX = event.getX();
    			mTouchStartY = event.getY();
				mDownTime = new Date();
				// A quick second press near the first becomes a double click, and the history is
				// cleared so a third press starts over. Otherwise a left down is sent and this
				// press is remembered.
				if ( checkDoubleTime(event) ) {
		    		DvrMonitorActivity.this.mDvrManager.requestMonitorMouseEvent(Rfnet.RF_MOUSE_L_DBCLK, getMoniterPointX(event), getMoniterPointY(event));  // double click
					mPrevDownTime = null;
				} else {
					DvrMonitorActivity.this.mDvrManager.requestMonitorMouseEvent(Rfnet.RF_MOUSE_L_DOWN, getMoniterPointX(event), getMoniterPointY(event));  // Lbutton Down
					mPrevDownTime = mDownTime;
					mTouchPrevStartX = mTouchStartX;
					mTouchPrevStartY = mTouchStartY;

				}
    			break;
    		case MotionEvent.ACTION_UP:

    			DvrMonitorActivity.this.mDvrManager.requestMonitorMouseEvent(Rfnet.RF_MOUSE_L_UP, getMoniterPointX(event), getMoniterPointY(event));  // Lbutton Up
    			break;

    		}
    	}
    	/**
    	 * On release, a press shorter than 300 ms sends either a down and up or, for a quick
    	 * second tap, a double click and up. Longer presses send nothing. The previous start point
    	 * comes from TouchProcess, which runs first.
    	 */
    	public void normalAction(MotionEvent event) {
    		int action = event.getAction() & MotionEvent.ACTION_MASK; 
    		switch (action) {
    		case MotionEvent.ACTION_DOWN:
    			mDownTime = new Date();
    			break;
    		case MotionEvent.ACTION_UP:
    			if ( checkClickTime() ) {
    				if ( checkDoubleTime(event) ) {
    					mPrevDownTime = null;

    					DvrMonitorActivity.this.mDvrManager.requestMonitorMouseEvent(Rfnet.RF_MOUSE_L_DBCLK, getMoniterPointX(event), getMoniterPointY(event));  // double click
    					DvrMonitorActivity.this.mDvrManager.requestMonitorMouseEvent(Rfnet.RF_MOUSE_L_UP, getMoniterPointX(event), getMoniterPointY(event));  // Lbutton Up
					} else {
						mPrevDownTime = mDownTime;
						mTouchPrevStartX = mTouchStartX;
						mTouchPrevStartY = mTouchStartY;

    					DvrMonitorActivity.this.mDvrManager.requestMonitorMouseEvent(Rfnet.RF_MOUSE_L_DOWN, getMoniterPointX(event), getMoniterPointY(event));  // Lbutton Down

    					DvrMonitorActivity.this.mDvrManager.requestMonitorMouseEvent(Rfnet.RF_MOUSE_L_UP, getMoniterPointX(event), getMoniterPointY(event));  // Lbutton Up

					}
    			}
    			break;
    		}
    	}

    	@Override
    	public boolean onTouchEvent(MotionEvent event) {
    		// In version-2 mode NONE combines zoom/pan with clicks, while DRAG and MOVE only send
    		// mouse events. Otherwise only zoom/pan runs. Returning true keeps the rest of the
    		// gesture coming to this view.
    		if ( mIsVer2 ) {
        		switch (mActionType) {
        		case ACTION_TYPE_NONE:
        			TouchProcess(event);
        			invalidate();
        			normalAction(event);
        			break;
            	case ACTION_TYPE_DRAG:
            		dragAction(event);
            		break;
            	case ACTION_TYPE_MOVE:
            		moveAction(event);
            		break;
            	}
    		} else {
    			TouchProcess(event);
    			invalidate();
    		}
    		return true;
    	}
        
    	@Override
    	protected void onDraw(Canvas canvas) {   
    		int w = getWidth();
    		int h = getHeight();
    		Paint p = new Paint();
    		p.setStyle(Paint.Style.FILL);
    		p.setColor(Color.BLACK);
    		Bitmap bmp = mVideoData;
    		
    		if ( bmp != null ) {
    			Rect src = new Rect();
    			Rect dest = new Rect();
    			dest.top = 0;
    			// The destination is the whole view, so the frame is stretched to the view's size.
    			// setVideoGroupSize sets that size.
    			dest.bottom = h -1;
    			dest.left = 0;
    			dest.right = w -1;
    			// zoom
    			if ( mZoomScale  > 1.0f ) {

    	    		float zoomWidth = getWidth();
    	    		float zoomHeight = getHeight();
    	    		zoomWidth = zoomWidth * mZoomScale;
    	    		zoomHeight = zoomHeight * mZoomScale;
    	    		
    	    		float bmpWidth = bmp.getWidth();
    	    		float bmpHeight = bmp.getHeight();
    				// The same clamping as startPointCheck, applied again before drawing.
    				if ( mZoomPointX < 0 ) mZoomPointX = 0;
    				if ( mZoomPointX + getWidth() > zoomWidth ) {
    					mZoomPointX = zoomWidth - getWidth() ;
    				}
    				if ( mZoomPointY < 0 ) mZoomPointY = 0;
    				if ( mZoomPointY + getHeight() > zoomHeight ) {
    					mZoomPointY = zoomHeight - getHeight() ; 
    				}
    				// Maps the visible window back to bitmap pixels. A 1920 px bitmap in a 1000 px
    				// view at scale 2 with X 500 gives left 480 and right 1439.
    				src.top = (int)(bmpHeight * mZoomPointY / zoomHeight) ;
    				src.bottom = (int)(bmpHeight * (mZoomPointY + getHeight() -1) / zoomHeight) ;
    				src.left = (int)(bmpWidth * mZoomPointX / zoomWidth) ;
    				src.right = (int)(bmpWidth * (mZoomPointX + getWidth() -1) / zoomWidth) ;
    				
            		canvas.drawBitmap(bmp, src, dest, p);
            		
    			} else {
        			// normal
    				src.top = 0 ;
    				// Unzoomed, the whole bitmap is drawn into the view.
    				src.bottom = bmp.getHeight()-1;
    				src.left = 0 ;
    				src.right = bmp.getWidth()-1 ;
            		canvas.drawBitmap(bmp, src, dest, p);
    			}
    		}
    	}
        
    }

}
