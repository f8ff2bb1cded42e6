/*
 * Tests how MainActivity handles GPS fixes for a logged-in agent: it stores each fix in
 * preferences, recentres the map and sends the position to the server. Fixes are fed in through
 * ServerTestBase.fix. The map camera is read from the fragment in R.id.container, and the server
 * side is read through serverLat() by reflection. Main looper time is moved on by three minutes
 * between fixes. The second test starts with GPS off and the "positionE" preference false, and
 * checks that the app asks for location settings yet sends nothing.
 */
package com.dradaren.secretagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import standin.server.ApiServer;

public class LocationTest extends ServerTestBase {
    /**
     * The activity that login() returned, used by mapLat.
     */
    MainActivity a;

    ShadowLocationManager gps() {
        return shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Finds the map view by its id inside the fragment now shown and returns the latitude of its
     * camera target.
     */
    double mapLat(int mapId) {
        MapView map = (MapView) a.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(mapId);
        return map.getMap().getCameraPosition().target.latitude;
    }

    // The stand-in server shows no agent's position: read what it keeps.
    double serverLat() throws Exception {
        // Reads the server's private "agents" map, keyed by the Integer form of the stored
        // agentId, then that entry's "lat" field. With no agentId stored, Integer.valueOf("")
        // throws NumberFormatException.
        Field f = ApiServer.class.getDeclaredField("agents");
        f.setAccessible(true);
        Object agent = ((Map<?, ?>) f.get(server)).get(Integer.valueOf(prefs().getString("agentId", "")));
        f = agent.getClass().getDeclaredField("lat");
        f.setAccessible(true);
        return f.getDouble(agent);
    }

    @Test
    public void fixKeptRecentredAndSent() throws Exception {
        registeredAgent("james", "0612345678");
        a = login();
        fix(48.85, 2.35);
        // The fix is stored as strings, so Double.toString gives "48.85" and "2.35".
        assertEquals("48.85/2.35", prefs().getString("lat", "") + "/" + prefs().getString("lng", ""));
        assertEquals(48.85, mapLat(R.id.mapview), 0);
        // Exactly one update listener is registered while position is on.
        assertEquals(1, gps().getLocationUpdateListeners().size());
        // The position reaches the server asynchronously, so the test polls until the server's
        // value changes.
        waitFor(() -> serverLat() == 48.85);
        // After myFAB2 and then mylocation are clicked and three minutes of looper time pass, the
        // next fix must both recentre the map and reach the server.
        a.findViewById(R.id.myFAB2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.mylocation).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        fix(48.86, 2.36);
        assertEquals(48.86, mapLat(R.id.mapview), 0);
        waitFor(() -> serverLat() == 48.86);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        fix(10, 10); // a background fix far from the last one is kept, not sent
        // Waiting for every queued request to finish shows that none sent 10,10. The stored lat
        // changes while the server keeps 48.86.
        waitFor(() -> done.containsAll(sent));
        assertEquals("10.0", prefs().getString("lat", ""));
        assertEquals(48.86, serverLat(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // Three minutes later, a fix close to the kept 10,10 position is sent.
        fix(10.001, 10.001);
        waitFor(() -> serverLat() == 10.001);
    }

    @Test
    public void gpsOffAsksSettingsAndPositionOffSendsNone() throws Exception {
        registeredAgent("james", "0612345678");
        login(); // position on: background updates asked for
        // The first activity is destroyed before GPS is disabled and position is turned off, so
        // the second login() starts under both conditions.
        controller.pause().stop().destroy();
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        prefs().edit().putBoolean("positionE", false).commit();
        a = login(); // started again with position off
        // With the GPS provider disabled at start, the app opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(48.85, 2.35);
        assertEquals("48.85", prefs().getString("lat", ""));
        // The fix still reaches preferences, but no update listener is registered.
        assertTrue(gps().getLocationUpdateListeners().isEmpty());
        // Every broadcast is implicit; none is addressed to a component.
        for (Intent i : shadowOf(a.getApplication()).getBroadcastIntents())
            assertNull(i.getComponent());
    }
}
