// Stand-in for the vendor SDK's native video decoder (the body of com.valroro.sdk.Rfvdec's native methods),
// as a Robolectric shadow: the real library is not part of this tree. It decodes JPEG (codec 1) only.
package com.valroro.stub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valroro.sdk.Rfnet;
import com.valroro.sdk.Rfvdec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Rfvdec.class)
public class ShadowRfvdec {
    private final int[][] mPixels = new int[64][];
    private final int[] mWidth = new int[64], mHeight = new int[64];

    @Implementation
    protected int initialize(int maxChannels) {
        return maxChannels <= 64 ? 0 : -1;
    }

    @Implementation
    protected synchronized int reset(int ch) {
        if (ch < 0 || ch >= 64) return -1;
        mPixels[ch] = null;
        return 0;
    }

    @Implementation
    protected int sendStream(int ch, Rfvdec.VdecStream ss) {
        ss.width = ss.height = 0;
        if (ch < 0 || ch >= 64 || ss.codec != Rfnet.DvrStream.RF_CODEC_JPG || ss.data == null) return -1;
        Bitmap src = BitmapFactory.decodeByteArray(ss.data, 0, ss.data.length);
        if (src == null) return -1;
        int sw = src.getWidth(), sh = src.getHeight(), w = sw, h = sh;
        if (ss.limit_width > 0 && ss.limit_height > 0 && (sw > ss.limit_width || sh > ss.limit_height)) {
            float k = Math.min((float) ss.limit_width / sw, (float) ss.limit_height / sh);
            w = Math.max(1, (int) (sw * k));
            h = Math.max(1, (int) (sh * k));
        }
        int[] in = new int[sw * sh], out = new int[w * h];
        src.getPixels(in, 0, sw, 0, 0, sw, sh);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) out[y * w + x] = in[(y * sh / h) * sw + x * sw / w];
        synchronized (this) {
            mPixels[ch] = out;
            mWidth[ch] = w;
            mHeight[ch] = h;
        }
        ss.src_width = sw;
        ss.src_height = sh;
        ss.width = w;
        ss.height = h;
        return 0;
    }

    @Implementation
    protected synchronized int getFrame(int ch, Bitmap bm) {
        if (ch < 0 || ch >= 64 || mPixels[ch] == null || bm.getWidth() != mWidth[ch] || bm.getHeight() != mHeight[ch]) return -1;
        bm.setPixels(mPixels[ch], 0, mWidth[ch], 0, 0, mWidth[ch], mHeight[ch]);
        return 0;
    }
}
