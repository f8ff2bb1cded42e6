/*
 * Tests MainActivity's start-up against the server using the agent stored in preferences. The
 * checks cover the logged-in drawer header and unlocked drawer, opening NotiFragment when the
 * "notif" flag is set, and a drawer locked closed when the server is down. start() builds and
 * resumes the activity without the request tracking that ServerTestBase.login adds, so each test
 * waits for visible state instead.
 */
package com.dradaren.secretagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ServerTestBase {

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The header is the first child of the drawer's RecyclerView; this reads one TextView from it.
     */
    private String header(MainActivity a, int id) {
        return ((TextView) ((RecyclerView) a.findViewById(R.id.RecyclerView)).getChildAt(0).findViewById(id)).getText().toString();
    }

    /**
     * Lock mode of the left drawer.
     */
    private int lock(MainActivity a) {
        return ((DrawerLayout) a.findViewById(R.id.DrawerLayout)).getDrawerLockMode(Gravity.LEFT);
    }

    @Test
    public void logsInAndShowsProfile() throws Exception {
        // The slogan is changed on the server before start, using a token got with the
        // username-plus-phone password. A header showing "Shaken" proves the activity fetched the
        // profile from the server.
        String id = registeredAgent("james", "0612345678");
        String token = call("authenticate", null, new JSONObject().put("username", "james").put("password", "james0612345678")).getString("token");
        call("agent/updateSlogan", token, new JSONObject().put("agentId", id).put("slogan", "Shaken"));
        MainActivity a = start();
        waitFor(() -> shown(a) instanceof HomeFragment && header(a, R.id.slogan).equals("Shaken"));
        assertEquals("james", header(a, R.id.name));
        assertNotNull(prefs().getString("token", null));
        // The loading logo is hidden once Home shows.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.loadinglogo).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, lock(a));
    }

    @Test
    public void opensNotificationsAfterPush() throws Exception {
        // With "notif" true, start-up opens NotiFragment and sets the flag back to false.
        registeredAgent("james", "0612345678");
        prefs().edit().putBoolean("notif", true).commit();
        MainActivity a = start();
        waitFor(() -> shown(a) instanceof NotiFragment);
        assertFalse(prefs().getBoolean("notif", true));
    }

    @Test
    public void withoutServerLocksDrawer() throws Exception {
        // With the server stopped before start, login fails. The no-connection toast shows, the
        // drawer stays locked closed and no fragment is put in the container.
        registeredAgent("james", "0612345678");
        server.stop();
        MainActivity a = start();
        waitFor(() -> a.getString(R.string.toast_nocon).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, lock(a));
        assertEquals(null, shown(a));
    }
}
