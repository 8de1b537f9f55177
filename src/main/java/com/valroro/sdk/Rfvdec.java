/*
 * Native video decoder front end. getInstance loads the core library through Rfcore before
 * creating the single instance, so the library is loaded before any native method is called.
 * Encoded data goes in per channel as a VdecStream, and decoded frames come out into a Bitmap.
 */
package com.valroro.sdk;

import android.graphics.Bitmap;

public class Rfvdec {
    private static Rfvdec mInstance = null;

    public static class VdecStream {
        public byte[] data;
        public int codec;
        public boolean bDeinterlace;
        public int limit_width;
        public int limit_height;
        public int width;
        public int height;
        public int src_width;
        public int src_height;
    }

    static public Rfvdec getInstance() {
        if (mInstance == null) {
            Rfcore.getInstance();
            mInstance = new Rfvdec();
        }
        return mInstance;
    }

    private Rfvdec() {
    }

    public native int initialize(int maxChannels);
    public native int reset(int channel);
    public native int sendStream(int channel, VdecStream ss);
    public native int getFrame(int channel, Bitmap bm);
}
