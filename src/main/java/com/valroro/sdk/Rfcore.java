/*
 * Lazy singleton whose first getInstance loads the native rfcore library once per process.
 */
package com.valroro.sdk;

public class Rfcore {
    private static Rfcore mInstance = null;

    static public Rfcore getInstance() {
        if (mInstance == null) {
            System.loadLibrary("rfcore");
            mInstance = new Rfcore();
        }
        return mInstance;
    }

    private Rfcore() {
    }
}
