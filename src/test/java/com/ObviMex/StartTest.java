/*
 * Checks which screen IntroActivity starts on launch. With a site saved in local mode it opens
 * SiteListActivity listing that site; with app_package set to the NETUS package in preferences it
 * opens RInfraLogin. Each test starts from AppState.fresh.
 */
package com.ObviMex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.rinfra.RInfraLogin;
import com.ObviMex.site.DvrSite;
import com.ObviMex.site.DvrSiteList;
import com.ObviMex.site.SiteListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        AppState.fresh();
    }

    @Test
    public void localStartOpensSiteListWithSavedSite() {
        // RappManager is created before the site is added, and AppState.fresh afterwards starts
        // the app over, so intro and the list must read the site back from storage.
        RappManager.getInstance();
        DvrSite site = new DvrSite();
        site.m_strName = "Shop";
        site.m_strIP = "127.0.0.1";
        site.m_iPort = 9100;
        site.m_strID = "admin";
        site.m_strPW = "1234";
        DvrSiteList.getInstance(AppState.app()).AddDVR(site, AppState.app());
        AppState.fresh();

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(SiteListActivity.class.getName(), next.getComponent().getClassName());

        // The site list is built from the intent intro started, and row 0 is inflated to read the
        // name.
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class, next).setup().get();
        ListView listView = list.findViewById(R.id.listview);
        assertEquals(1, listView.getAdapter().getCount());
        TextView name = listView.getAdapter().getView(0, null, listView).findViewById(R.id.item_name);
        assertEquals("Shop", name.getText().toString());
    }

    @Test
    public void rinfraStartOpensLogin() {
        // commit writes synchronously, so the package is stored before IntroActivity reads it.
        AppState.prefs().edit().putInt("app_package", RappManager.PACKAGE_NETUS).commit();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Intro reaches login only through main-looper tasks, so the looper is advanced 3 seconds
        // of virtual time before the started intent is read.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(RInfraLogin.class.getName(), next.getComponent().getClassName());
        // Building RInfraLogin from that intent checks that the login screen starts without
        // throwing.
        Robolectric.buildActivity(RInfraLogin.class, next).setup();
    }
}
