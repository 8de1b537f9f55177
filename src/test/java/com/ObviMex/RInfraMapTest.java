/*
 * Robolectric tests that log in as subs1 against a locally started server, set a device's position
 * by tapping the map in the setup screen, and then find that position again on the map viewer.
 * Each test opens its server in try-with-resources, so the server process ends with the test. The
 * helper map reads private fields of the map library's objects by reflection, to reach the markers
 * and listeners a user would tap. The first test follows the position from saving, through a fresh
 * app state, to the marker, the info-window tile and the live view. The second test checks the
 * saved text under a German locale.
 */
package com.ObviMex;

import static com.ObviMex.RInfraServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ObviMex.rinfra.RInfraCommon;
import com.ObviMex.rinfra.RInfraMapSetup;
import com.ObviMex.rinfra.RInfraMapViewer;
import com.ObviMex.rinfra.RInfraSiteList;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RInfraMapTest {
    @Before
    public void setUp() {
        // Each test starts from AppState.fresh(). The map test calls it again mid-test so that the
        // position it later reads has to come back from the server.
        AppState.fresh();
    }

    @After
    public void tearDown() {
        com.valroro.stub.ShadowRfnet.reset(); // the library's workers stop with the test
    }

    /** The map stand-in's private state: what a person sees and taps on the map. */
    @SuppressWarnings("unchecked")
    static <T> T map(FragmentActivity a, String field) throws ReflectiveOperationException {
        // Idling first runs pending main-thread work, so the map that the fragment sets up
        // asynchronously is in place before its fields are read.
        ShadowLooper.idleMainLooper(); // getMapAsync
        Object fragment = a.getSupportFragmentManager().findFragmentById(R.id.map);
        // There are two reflection hops: the fragment's private map field gives the GoogleMap, and
        // the named field of that map, such as "markers" or "mapClickListener", is read from it. A
        // wrong name throws NoSuchFieldException, which leaves the method as a
        // ReflectiveOperationException.
        Field m = SupportMapFragment.class.getDeclaredField("map");
        m.setAccessible(true);
        Field f = GoogleMap.class.getDeclaredField(field);
        f.setAccessible(true);
        // The cast is unchecked, so a wrong T only fails where the caller assigns the value. For
        // example, taking "markers" as a listener throws ClassCastException at the call site.
        return (T) f.get(m.get(fragment));
    }

    @Test
    public void positionSavedFromMapSetupShowsOnMapViewerWithItsLiveTile() throws Exception {
        // The server is pointed at with the PACKAGE_NETUS package setting. Try-with-resources
        // stops the server process even when an assertion fails.
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            RInfraSiteList list = RInfraLoginTest.login(RInfraLoginTest.openLogin(), "subs1", "Subs#1234");
            // Before any position is set, pressing the map viewer button shows the no-data dialog
            // instead of opening the viewer.
            assertEquals(text(R.string.rinfra_map_no_data), message(clickForDialog(list.findViewById(R.id.map_viewer))));
            RInfraSiteListTest.menu(list.findViewById(R.id.listview), 1, R.string.rinfra_map_point);
            RInfraMapSetup setup = next(list, RInfraMapSetup.class);
            GoogleMap.OnMapClickListener tap = map(setup, "mapClickListener");
            // Calling the stored click listener directly acts as a user's tap at these
            // coordinates.
            tap.onMapClick(new LatLng(37.5665, 126.978));
            // btn_setup saves the tapped position and shows the success dialog. Pressing OK must
            // then finish the setup screen.
            AlertDialog saved = clickForDialog(setup.findViewById(R.id.btn_setup));
            assertEquals(text(R.string.rinfra_device_set_success), message(saved));
            press(saved, AlertDialog.BUTTON_POSITIVE);
            assertTrue(setup.isFinishing());

            AppState.fresh(); // the server kept it
            list = RInfraLoginTest.login(RInfraLoginTest.openLogin(), "subs1", "Subs#1234");
            // Both coordinates are written with five decimals and joined by a comma with no space:
            // 37.5665 becomes "37.56650" and 126.978 becomes "126.97800".
            assertEquals("37.56650,126.97800", RInfraCommon.getInstance().getLoginData().devices.get(0).position);

            list.findViewById(R.id.map_viewer).performClick();
            RInfraMapViewer viewer = next(list, RInfraMapViewer.class);
            // With one positioned device, the viewer holds exactly one marker, titled with the
            // device's name and placed at the saved latitude to within 1e-9.
            List<Marker> markers = map(viewer, "markers");
            assertEquals(1, markers.size());
            assertEquals("Stand-in DVR", markers.get(0).getTitle());
            assertEquals(37.5665, markers.get(0).getPosition().latitude, 1e-9);
            // Clicking the info window shows the fl_viewer overlay with the site name, without
            // leaving the map screen.
            GoogleMap.OnInfoWindowClickListener open = map(viewer, "infoWindowClickListener");
            open.onInfoWindowClick(markers.get(0));
            assertEquals(View.VISIBLE, viewer.findViewById(R.id.fl_viewer).getVisibility());
            assertEquals("Stand-in DVR", ((TextView) viewer.findViewById(R.id.site_name)).getText().toString());
            // the tile connects to the DVR and shows its 16 channels, named, with pictures limited to 480x270
            ViewerTest.until("live tile", () -> viewer.findViewById(R.id.dvr_layer_16) != null
                    && !((DVRView) ((ViewGroup) viewer.findViewById(R.id.dvr_layer_1)).getChildAt(0)).isEmptyScreen());
            // This is the first tile of dvr_layer_1. The wait above has already seen layer 16
            // exist and this tile stop being empty, so its name and picture can be read now.
            DVRView tile = (DVRView) ((ViewGroup) viewer.findViewById(R.id.dvr_layer_1)).getChildAt(0);
            assertEquals("Door", tile.getName());
            assertEquals(480, ViewerTest.image(tile).imageData.getWidth());
            // Closing the overlay sets it to GONE, and the map screen stays open.
            viewer.findViewById(R.id.btn_close_viewer).performClick();
            assertEquals(View.GONE, viewer.findViewById(R.id.fl_viewer).getVisibility());
            // A long click on the info window instead starts DvrViewActivity, with the marker's
            // device, identified by its MAC, set as the site to connect to.
            GoogleMap.OnInfoWindowLongClickListener live = map(viewer, "infoWindowLongClickListener");
            live.onInfoWindowLongClick(markers.get(0));
            nextIntent(viewer, DvrViewActivity.class);
            assertEquals("00:1a:2b:3c:4d:5e", RappManager.getInstance().mDvrConnectSite.m_Mac);
        }
    }

    @Test
    public void positionIsSavedWithDecimalPointsInACommaLocale() throws Exception {
        // The default locale is saved here and restored in finally, so GERMANY does not carry over
        // to later tests in the same JVM.
        java.util.Locale locale = java.util.Locale.getDefault();
        // GERMANY formats decimals with a comma, as in 37,56650, which would blur with the comma
        // between latitude and longitude. The assertion below requires points regardless of
        // locale.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try (RInfraServer server = new RInfraServer().point(RappManager.PACKAGE_NETUS)) {
            RInfraSiteList list = RInfraLoginTest.login(RInfraLoginTest.openLogin(), "subs1", "Subs#1234");
            RInfraSiteListTest.menu(list.findViewById(R.id.listview), 1, R.string.rinfra_map_point);
            RInfraMapSetup setup = next(list, RInfraMapSetup.class);
            GoogleMap.OnMapClickListener tap = map(setup, "mapClickListener");
            tap.onMapClick(new LatLng(37.5665, 126.978));
            assertEquals(text(R.string.rinfra_device_set_success), message(clickForDialog(setup.findViewById(R.id.btn_setup))));
            // This value is read straight after saving, with no new login.
            assertEquals("37.56650,126.97800", RInfraCommon.getInstance().getLoginData().devices.get(0).position);
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }
}
