/*
 * Records the device screen into an MPEG-4 file by feeding a MediaProjection, through a mirrored
 * virtual display, into the input surface of a MediaRecorder. One instance, created lazily by
 * getInstance, keeps the recorder, projection, virtual display and output path between calls.
 * Callers set the output path first, then call start with the result code and Intent from a
 * screen-capture grant, and later call stop. The optional listener hears when recording starts,
 * when it ends with the file path, and about any failure in start. On devices below Lollipop,
 * start and stop do nothing.
 */
package com.ObviMex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

public class ScreenRecManager
{
    /**
     * Created on the first getInstance call and then returned to every later caller.
     */
    private static ScreenRecManager mInstance;
    /**
     * May be null; each callback site checks it before calling.
     */
    public ScreenRecManagerListener mScreenRecManagerListener;

    private MediaRecorder mMediaRecorder;
    /**
     * Handed to MediaRecorder.setOutputFile in start and reported back through onScreenRecSuccess
     * in stop, so it has to be set before start.
     */
    private String mScreenRecordingFile;

    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private int mScreenResultCode;
    private Intent mScreenResultIntent;
    private Activity mActivity;
    
    public void setScreenRecManagerListener(ScreenRecManagerListener listener)
    {
        mScreenRecManagerListener = listener;
    }
    
    public static ScreenRecManager getInstance()
    {
        if (mInstance == null)
            mInstance = new ScreenRecManager();

        return mInstance;
    }

    void setOutfilePath(String path)
    {
        mScreenRecordingFile = path;
    }

    /**
     * The recording counts as active only while mVirtualDisplay is non-null, and start assigns
     * that field as its last step. So onScreenRecSuccess fires only for a recording that fully
     * started. It fires even when MediaRecorder.stop threw, because release and the callback still
     * run after the catch.
     */
    public void stop()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (mVirtualDisplay != null)
            {
                try{
                    mMediaRecorder.stop();
                } catch (Exception e){
                    Log.i ("bcwtest", "mMediaRecorder stop - " + e);
                }
                mMediaRecorder.release();
                mVirtualDisplay.release();
                mVirtualDisplay = null;
                if (mScreenRecManagerListener != null)
                    mScreenRecManagerListener.onScreenRecSuccess(mScreenRecordingFile);
            }

            // The projection is released separately from the recorder, so one that start obtained
            // before failing partway is still stopped here.
            if (mMediaProjection != null)
            {
                try{
                    mMediaProjection.stop();
                } catch (Exception e){
                    Log.i ("bcwtest", "mMediaProjection stop - " + e);
                }
                mMediaProjection = null;
            }
        }

    }

    /**
     * The MediaRecorder setters run in the order its state machine demands: source, then format,
     * then output file and encoding settings, then size and encoder, then prepare and start. Any
     * step that throws lands in the catch block below.
     */
    public void start(Context context, int resultCode, Intent intent)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try {
                int width;
                int height;
                DisplayMetrics metrics;
                WindowManager wndMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

                // Returns null when the result code is not a granted one. The later
                // createVirtualDisplay call then throws, and the catch block reports it.
                mMediaProjection = mediaProjectionManager.getMediaProjection(resultCode, intent);

                mMediaRecorder = new MediaRecorder();

                metrics = new DisplayMetrics();

                mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mMediaRecorder.setOutputFile(mScreenRecordingFile);
                // 3 * 1024 * 1024 = 3,145,728 bits per second at 15 frames per second.
                mMediaRecorder.setVideoEncodingBitRate(3 * 1024 * 1024);
                mMediaRecorder.setVideoFrameRate(15);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    wndMgr.getDefaultDisplay().getRealMetrics(metrics); //for getting real resolution
                else
                    wndMgr.getDefaultDisplay().getMetrics(metrics);

                width = metrics.widthPixels;
                height = metrics.heightPixels;

                // The video size equals the display size in pixels, so the mirrored frames are not
                // scaled.
                mMediaRecorder.setVideoSize(width, height);
                mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mMediaRecorder.prepare();
                mMediaRecorder.start();
                // The virtual display is created after the recorder has started, so frames go
                // straight into getSurface. AUTO_MIRROR copies the default display onto it.
                mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenCapture",
                        width, height, metrics.densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mMediaRecorder.getSurface(), null, null);
                if (mScreenRecManagerListener != null)
                    mScreenRecManagerListener.onScreenRecStart();
            } catch (Exception e){
                // The recorder has usually not been started here, so its stop call is expected to
                // throw; release and nulling still follow. The projection and virtual display
                // fields are left for stop to handle.
                Log.e ("bcwtest", "mMediaRecorder error1 - " + e);
                if (mMediaRecorder != null){
                    try {
                        mMediaRecorder.stop();
                    } catch (Exception e1){
                        Log.i ("bcwtest", "mMediaRecorder stop2 - " + e1);
                    }
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                }

                if (mScreenRecManagerListener != null)
                    mScreenRecManagerListener.onScreenRecException(e);
            }
        }

    }

    public interface ScreenRecManagerListener
    {
        void onScreenRecSuccess(String path);

        void onScreenRecStart();

        void onScreenRecException(Exception e);
    }

}
