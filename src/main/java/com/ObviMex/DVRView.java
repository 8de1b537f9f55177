/*
 * Draws one video channel: a black background, the latest DvrManager.DvrImage frame stretched to
 * fill the view or cropped to a zoom rectangle, then overlay icons, a resolution label, status
 * text or a logo, and a centered camera title. Callers push state through the setters, clearScreen
 * and connectModeChange, and onDraw reads those fields on each pass, copying the frame, zoom
 * rectangle and zoom flag into locals first. Live versus playback mode decides which icons and
 * status messages appear and which name is shown. Flags on the RappManager singleton decide
 * whether icons, the resolution text and the title are drawn.
 */
package com.ObviMex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.valroro.sdk.DvrManager;

public class DVRView extends View {
    /**
     * Codes accepted by setChVideoStatus; in live mode any value other than ACTIVE hides the frame
     * and shows a status message or logo instead.
     */
    public static final int CH_VIDEO_STATUS_ACTIVE = 0;
    public static final int CH_VIDEO_STATUS_DISCONNECT = 2;
    public static final int CH_VIDEO_STATUS_LOSS = 1;
    private RectF mZoomRect;
    private boolean mIsLive = true;
    private DvrManager.DvrImage mDvrImage = null;
    private Bitmap mSpeakerImage = null;
    private Bitmap mEventImage = null;
    private Bitmap mRecImage = null;
    private Bitmap mPtzImage = null;
    public Bitmap mNoVideoImage = null;
    public boolean mNoDisplayResolution = false;
    /**
     * When true, every non-active live status draws the logo instead of the signal-loss text.
     */
    public boolean mLoss2icon = false;
    private String mPlayName = null;
    private String mCameraName = null;
    private String mStrSignalLoss = null;
    private String mStrDisconnect = null;
    private boolean mIsZoom = false;
    private int mTextMargin = 0;
    private boolean mIsLandscape = false;
    private int mChVideoStatus = CH_VIDEO_STATUS_ACTIVE;
    /**
     * When set, onDraw drops the frame and its overlays and draws the not_support string centered.
     */
    private boolean mIsTransPbDisable = false;
    private Context mContext = null;
    private RappManager mRappManager = null;

    public void transPbDisable(boolean flag)
    {
        mIsTransPbDisable = flag;
    }


    public DVRView(Context context) {
        super(context);
        mContext = context;
        // Both status labels are resolved once here and cached for every later draw.
        mStrSignalLoss = mContext.getText(R.string.signal_loss).toString();
        mStrDisconnect = mContext.getText(R.string.video_disconnected).toString();
        mNoVideoImage = RappManager.getBitmapNovideo(context);
        mRappManager = RappManager.getInstance();
    }

    public void setSpeakerImage(Bitmap bm) {
        mSpeakerImage = bm;
    }
    public void setEventImage(Bitmap bm) {
        mEventImage = bm;
    }
    public void setRecImage(Bitmap bm) {
        mRecImage = bm;
    }
    public void setPtzImage(Bitmap bm) {
        mPtzImage = bm;
    }
    public void setChannelName(String name) {
        mCameraName = name;
    }

    /**
     * The playback name is used only in playback mode and only when one was set; otherwise the
     * camera name is returned, and if that is null onDraw draws no title.
     */
    public String getName() {
        if (!mIsLive && mPlayName != null) {
            return mPlayName;
        } else {
            return mCameraName;
        }
    }

    public void setChVideoStatus(int chVideoStatus) {
        mChVideoStatus = chVideoStatus;
    }

    public void clearScreen() {
        mDvrImage = null;
    }
    public boolean isEmptyScreen()
    {
        if( mDvrImage == null ) return true;
        return false;

    }

    /**
     * Clears the playback name, the frame and the event and record icons so they do not carry over
     * into the new mode; the speaker and PTZ icons are kept.
     */
    public void connectModeChange(boolean islive)
    {
        mPlayName = null;
        mDvrImage=null;
        mEventImage=null;
        mRecImage=null;
        mIsLive= islive;
        clearScreen();
    }

    public void setPlayName(String name) {
        mPlayName = name;
    }

    /**
     * Audio and PTZ availability are inferred only from whether an icon bitmap is set, so setting
     * the icon to null reports the feature as unavailable.
     */
    public boolean getAudioConnect()
    {
        if( mSpeakerImage != null ) {
            return true;
        }
        return false;
    }

    public boolean getPtzConnect()
    {
        if( mPtzImage != null ) {
            return true;
        }
        return false;
    }

    public void setDvrImage(DvrManager.DvrImage image) {
        mDvrImage = image;
    }

    public void setLandscapeMode(boolean flag) {
        mIsLandscape = flag;
    }

    /**
     * The rectangle is stored as given. onDraw reads left and top as fractions of the frame, reads
     * right and bottom as a fractional width and height, and treats a negative top as a
     * destination height in pixels.
     */
    public void setZoomState(boolean isZoom, RectF rect) {
        mZoomRect = rect;
        mIsZoom = isZoom;
    }

    /**
     * Setting a margin also turns zoom off, so the next draw shows the full frame with its
     * overlays and title.
     */
    public void setTextMargin(int textMargin) {
        mTextMargin = textMargin;
        mIsZoom = false;
    }

    /**
     * Requires mNoVideoImage to be non-null with non-zero dimensions. Example: an 800x600 view and
     * a 200x100 logo give a height of 240 and a width of 480. That is more than the 400 limit, so
     * the logo becomes 400x200, drawn with its top-left corner at 200,200.
     */
    private void drawLogo(Canvas canvas) {
        Rect src = new Rect();
        Rect dest = new Rect();
        Paint paint = new Paint();
        int canvasWidth = getWidth();
        int canvasHeight = getHeight();
        // logo takes 40% of the height, limited to half the width
        int imageHeight = (int) (canvasHeight * 0.4);
        int imageWidth = mNoVideoImage.getWidth() * imageHeight / mNoVideoImage.getHeight();
        int maxWidth = (int) (canvasWidth * 0.5);
        if (imageWidth > maxWidth) {
            imageHeight = mNoVideoImage.getHeight() * maxWidth / mNoVideoImage.getWidth();
            imageWidth = maxWidth;
        }

        src.top = 0;
        src.bottom = mNoVideoImage.getHeight()-1;
        src.left = 0;
        src.right = mNoVideoImage.getWidth()-1;
        dest.top = (canvasHeight - imageHeight) / 2;
        dest.left = (canvasWidth - imageWidth) / 2;
        dest.bottom = dest.top + imageHeight - 1;
        dest.right = dest.left + imageWidth - 1;

        canvas.drawBitmap(mNoVideoImage, src, dest, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int canvasWidth = this.getWidth();
        int canvasHeight = this.getHeight();

        Paint paint = new Paint();
        Rect src = new Rect();
        Rect dest = new Rect();
        float textsize;
        int iconsize;
        float scale = 1;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, canvasWidth, canvasHeight, paint);

        // Scale is taken relative to a 960-pixel-wide view and capped at 1. Icon and text sizes
        // clamp it below at 0.4: a 480-wide view gives icon 25 and text 20, and a 300-wide view
        // (0.3125) gives icon 20 and text 16.
        scale = (float)canvasWidth/960.0f;
        if( scale > 1 ) scale = 1;

        // Locals hold one value of each field for this whole pass, even if a setter replaces the
        // field while drawing.
        DvrManager.DvrImage dvrimage = mDvrImage;
        RectF zoomrect = mZoomRect;
        boolean iszoom = mIsZoom;
        int deviceWidth = canvasWidth;
        int deviceHeight = canvasHeight;



        int imageWidth = 0;
        int imageHeight = 0;
        // Both offsets stay zero, so icons sit flush with the view edges and the resolution
        // baseline is not shifted.
        int iconoffset = 0;
        int datetime_y_offset=0;
        iconsize = (int)(50f*((scale<0.4f)?0.4f:scale));
        textsize=40f*((scale<0.4f)?0.4f:scale);



        Bitmap imageView = null;
        // The width and height come from the DvrImage's srcWidth and srcHeight, not from the
        // bitmap, and are used only for the resolution label.
        if( dvrimage != null ) {
            imageView = dvrimage.imageData;
            imageWidth = dvrimage.srcWidth;
            imageHeight = dvrimage.srcHeight;
        }

        // A non-active live channel gets no frame, which also skips the icons and resolution
        // label. Playback frames are not affected by the status.
        if( mChVideoStatus != CH_VIDEO_STATUS_ACTIVE && mIsLive == true ){
            imageView = null;
        }
        if( mIsTransPbDisable ) {
            imageView = null;
        }

        if( imageView != null ) {
            if( iszoom & (zoomrect!=null) ) {
                int rectheight;
                dest.left = 0;
                dest.right = deviceWidth-1;
                // A negative top is taken as a pixel height, centered vertically and clamped to
                // the view, and the source starts at row 0. Example: view height 600 and top -300
                // give destination rows 150 to 449.
                if( zoomrect.top < 0 ) {
                    rectheight = (int)-zoomrect.top;
                    dest.top = (deviceHeight - rectheight) / 2;
                    dest.bottom = dest.top + rectheight -1;
                    if( dest.top < 0 ) {
                        dest.top = 0;
                    }
                    if( dest.bottom >= deviceHeight ) {
                        dest.bottom = deviceHeight-1;
                    }
                    src.top = 0;
                } else {
                    // Otherwise the crop fills the whole view, and top is a fraction of the bitmap
                    // height.
                    dest.top = 0;
                    dest.bottom = deviceHeight-1;
                    src.top = (int)(imageView.getHeight()*zoomrect.top);
                }

                // Example: a 1280x720 bitmap with left 0.25, top 0.5, right 0.5 and bottom 0.5
                // gives source columns 320 to 959 and rows 360 to 719. The clamps below pull any
                // overshoot back to the last column or row.
                src.left = (int)(imageView.getWidth()*zoomrect.left);
                src.bottom = src.top + (int)(imageView.getHeight()*zoomrect.bottom)-1;
                src.right = src.left + (int)(imageView.getWidth()*zoomrect.right)-1;

                if( src.bottom >= imageView.getHeight() ) {
                    src.bottom = imageView.getHeight()-1;
                }
                if( src.right >= imageView.getWidth() ) {
                    src.right = imageView.getWidth()-1;
                }
            } else {
                // Without zoom, the whole bitmap is stretched over the whole view, and its aspect
                // ratio is not kept.
                dest.top = 0;
                dest.bottom = deviceHeight-1;
                dest.left = 0;
                dest.right = deviceWidth-1;

                src.top = 0;
                src.bottom = imageView.getHeight()-1;
                src.left = 0;
                src.right = imageView.getWidth()-1;
            }

            canvas.drawBitmap(imageView, src, dest, paint);
        }


        if( imageView != null ) {
            // A zoomed frame is drawn bare: no icons, resolution, status or title follow.
            if (iszoom == true) {
                return;
            }
            // The bottom row is laid out as follows: speaker in the bottom-right square, PTZ two
            // icons wide just left of it, event in the bottom-left square, and record two icons
            // wide right of event. With icon 50 on an 800-wide view, the speaker spans x 750 to
            // 799 and PTZ spans 650 to 749. Only the speaker also shows in playback.
            if (mSpeakerImage != null && mRappManager.mPrefDisIcon == true) {
                src.top = 0;
                src.bottom = mSpeakerImage.getHeight() - 1;
                src.left = 0;
                src.right = mSpeakerImage.getWidth() - 1;

                dest.top = deviceHeight - iconsize - iconoffset;
                dest.left = deviceWidth - iconsize - iconoffset;
                dest.bottom = dest.top + iconsize - 1;
                dest.right = dest.left + iconsize - 1;

                canvas.drawBitmap(mSpeakerImage, src, dest, paint);
            }

            if (mPtzImage != null && mIsLive == true && mRappManager.mPrefDisIcon == true) {
                src.top = 0;
                src.bottom = mPtzImage.getHeight() - 1;
                src.left = 0;
                src.right = mPtzImage.getWidth() - 1;

                dest.top = deviceHeight - iconsize - iconoffset;
                dest.left = deviceWidth - iconsize * 3  - iconoffset;
                dest.bottom = dest.top + iconsize - 1;
                dest.right = dest.left + iconsize * 2  - 1;

                canvas.drawBitmap(mPtzImage, src, dest, paint);
            }

            if (mEventImage != null && mIsLive == true && mRappManager.mPrefDisIcon == true) {
                src.top = 0;
                src.bottom = mEventImage.getHeight() - 1;
                src.left = 0;
                src.right = mEventImage.getWidth() - 1;

                dest.top = deviceHeight - iconsize  - iconoffset;
                dest.left = 0 + iconoffset;
                dest.bottom = dest.top + iconsize - 1;
                dest.right = dest.left + iconsize - 1;

                canvas.drawBitmap(mEventImage, src, dest, paint);
            }
            if (mRecImage != null && mIsLive == true && mRappManager.mPrefDisIcon == true) {
                src.top = 0;
                src.bottom = mRecImage.getHeight() - 1;
                src.left = 0;
                src.right = mRecImage.getWidth() - 1;

                dest.top = deviceHeight - iconsize - iconoffset;
                dest.left = iconsize + iconoffset;
                dest.bottom = dest.top + iconsize - 1;
                dest.right = dest.left + iconsize * 2 - 1;

                canvas.drawBitmap(mRecImage, src, dest, paint);
            }
            if (mRappManager.mPrefDisBps == true) {
                if (!mNoDisplayResolution) {
                    // The label starts at 3.5 icons, just past the record icon's span, which ends
                    // at 3 icons. Its baseline sits 0.4 of an icon above the bottom. Four black
                    // copies offset by 2 pixels form an outline under the white text.
                    String playInfo = String.format("%dx%d", imageWidth, imageHeight);
                    paint.setTextSize(textsize);
                    int x = (int) (3.5 * iconsize) + iconoffset;
                    int y = (deviceHeight - (int) (iconsize * 0.4)) - datetime_y_offset;

                    paint.setColor(Color.BLACK);
                    canvas.drawText(playInfo, x + 0, y + 2, paint);
                    canvas.drawText(playInfo, x + 2, y + 0, paint);
                    canvas.drawText(playInfo, x + 0, y - 2, paint);
                    canvas.drawText(playInfo, x - 2, y + 0, paint);

                    paint.setColor(Color.WHITE);
                    canvas.drawText(playInfo, x, y, paint);
                }
            }
        }

        // Zoom also suppresses status text and the title when no frame was drawn.
        if( iszoom == true ) {
            return;
        }

        String name = getName();

        if (mChVideoStatus != CH_VIDEO_STATUS_ACTIVE && mIsLive == true ) {
            String signalStr = mStrSignalLoss;
            boolean bVideoLoss = false;
            boolean bVideoDisconnect = false;
            int textColor = Color.WHITE;

            // With mLoss2icon set, every non-active status shows the logo. Otherwise LOSS gives
            // red signal-loss text, DISCONNECT gives the logo, and any other non-active code sets
            // neither flag and falls through to white signal-loss text.
            if( !mLoss2icon ) {
                if (mChVideoStatus == CH_VIDEO_STATUS_LOSS) {
                    bVideoLoss = true;
                    textColor = Color.RED;
                } else if (mChVideoStatus == CH_VIDEO_STATUS_DISCONNECT) {
                    bVideoDisconnect = true;
                    textColor = Color.WHITE;
                }
            } else {
                bVideoDisconnect = true;
                textColor = Color.WHITE;
            }

            if( bVideoDisconnect ) {
                drawLogo(canvas);
            } else {
                paint.setTextSize(textsize);
                // Centers the text horizontally, with the baseline at the vertical midpoint.
                int x = (int) (deviceWidth - paint.measureText(signalStr)) / 2;
                int y = deviceHeight / 2  ;
                paint.setColor(textColor);
                canvas.drawText(signalStr, x, y, paint);
            }
        }

        // No frame or icons were drawn in this mode, so only this message marks the view, and it
        // overlaps any status text at the same position.
        if ( mIsTransPbDisable ){
            String ErrorStr = mContext.getText(R.string.not_support).toString();
            paint.setTextSize(textsize);
            int x = (int) (deviceWidth - paint.measureText(ErrorStr)) / 2;
            int y = deviceHeight / 2 ;
            paint.setColor(Color.WHITE);
            canvas.drawText(ErrorStr, x, y, paint);
        }

        if (name != null && mRappManager.mPrefCamTitle == true) {
            paint.setTextSize(textsize);
            int x = (int) (deviceWidth - paint.measureText(name)) / 2;
            // y starts at half the text size and is pushed down to mTextMargin in landscape when
            // the margin is larger. Ascent is negative, so subtracting it moves the baseline down
            // until the glyph tops sit near y.
            int y = (int)(textsize/2.0f);
            if( mIsLandscape && mTextMargin > y ) {
                y = mTextMargin;
            }
            y -= paint.ascent();

            paint.setColor(Color.BLACK);
            canvas.drawText(name, x + 0, y + 2, paint);
            canvas.drawText(name, x + 2, y + 0, paint);
            canvas.drawText(name, x + 0, y - 2, paint);
            canvas.drawText(name, x - 2, y + 0, paint);

            paint.setColor(Color.WHITE);
            canvas.drawText(name, x, y, paint);
        }
    }
}
