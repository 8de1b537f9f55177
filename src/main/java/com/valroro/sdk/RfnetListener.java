/*
 * Callbacks for a network session's video, audio and event data, keyed by session ID.
 */
package com.valroro.sdk;

public interface RfnetListener {
    int onRfnetVideo(int sessionID, Rfnet.DvrStream stream);
    int onRfnetAudio(int sessionID, Rfnet.DvrStream stream);
    int onRfnetEvent(int sessionID, int eventID, Object obj);
}
