package com.ObviMex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Test helper: the app's singletons and statics live for the whole process, as after a fresh start. */
public class AppState {
    /**
     * The Robolectric application used as the app's Context.
     */
    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Clears what a new process would not have, so each test starts the app afresh. */
    public static void fresh() {
        set(RappManager.class, "mInstanceRappManager", null);
        // -1 is the "no package yet" state that PushMessagingService checks for.
        RappManager.mPackage = -1;
        RappManager.mUseRinfra = false;
        RappManager.mRinfraServer = "";
        RappManager.mPushServer = "";
        RappManager.mP2PServer = "";
        RappManager.mPasswdCount = 0;
        set(com.ObviMex.site.DvrSiteList.class, "mInstanceSiteList", null);
        // Must run before mInstanceDvrPush is cleared, because it reads that instance.
        blankPushToken();
        set(com.ObviMex.push.DvrPush.class, "mInstanceDvrPush", null);
        set(com.ObviMex.rinfra.RInfraCommon.class, "mInstance", null);
        set(com.ObviMex.rinfra.RInfraPush.class, "mInstanceRInfraPush", null);
        com.ObviMex.rinfra.RInfraPush.mRegId = "";
        com.valroro.stub.ShadowRfnet.reset();
        set(com.valroro.sdk.DvrManager.class, "mInstance", null);
        set(com.ObviMex.calendar.VideoSearchData.class, "mInstance", null);
        set(DvrNetioActivity.DvrExtIoData.class, "mInstance", null);
        set(ScreenRecManager.class, "mInstance", null);
    }

    public static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // The fields are static, so the target object is null.
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test instead of leaving old state behind.
            throw new AssertionError(e);
        }
    }

    /** The registration thread of a former DvrPush would live on and build the next test's DvrSiteList
     *  with its old Context: a new process has no such thread, so it is stopped. */
    @SuppressWarnings("removal")
    private static void blankPushToken() {
        try {
            Field f = com.ObviMex.push.DvrPush.class.getDeclaredField("mInstanceDvrPush");
            f.setAccessible(true);
            Object push = f.get(null);
            if (push != null) {
                ((com.ObviMex.push.DvrPush) push).mRegId = "";
                Field t = com.ObviMex.push.DvrPush.class.getDeclaredField("mPushThread");
                t.setAccessible(true);
                ((Thread) t.get(push)).stop();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
