/*
 * Exercises the navigation drawer with real touches: a menu button opens it, frames are drawn so
 * its animations advance, then an entry is tapped at a given position in the drawer's RecyclerView
 * and the resulting screen or intent is checked. Pending requests are awaited before each tap.
 * famous seeds the server with a profile whose header shows a slogan and one badge.
 */
package com.dradaren.secretagent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.Callable;

public class DrawerTest extends ServerTestBase {
    /** Registers james on the server with a slogan, alerts "Vol" (3 confirmations: a badge) then "Arme". */
    static void famous(ServerTestBase t) throws Exception {
        String id = t.registeredAgent("james", "0612345678");
        // The password is the agent name followed by its phone number.
        String token = t.call("authenticate", null, new JSONObject().put("username", "james").put("password", "james0612345678")).getString("token");
        t.call("agent/updateSlogan", token, new JSONObject().put("agentId", id).put("slogan", "Toujours pret"));
        for (String type : new String[]{"Vol", "Arme"})
            t.call("alert/create", token, new JSONObject().put("agentId", id).put("lat", 0).put("lng", 0).put("adresse", "Gare").put("type", type));
        // The first alert created gets id 1 here; three other agents confirm it, which shows the
        // header's first badge, while the second alert gets no confirmations.
        for (int i = 1; i < 4; i++) {
            String[] o = t.agent("agent" + i, "070000000" + i);
            t.call("alert/confirm", o[1], new JSONObject().put("alertId", 1).put("agentId", o[0]));
        }
    }

    static Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Clicks the shown screen's menu button: the drawer opens. */
    static void menu(MainActivity a) {
        View v = shown(a).getView();
        (v.findViewById(R.id.button_menu) != null ? v.findViewById(R.id.button_menu) : v.findViewById(R.id.button_menu2)).performClick();
        // The drawer reports open only after its slide has run, hence the frames before the check.
        frames(a);
        assertTrue(MainActivity.Drawer.isDrawerOpen(a.mRecyclerView));
    }

    /** Once the app's requests are answered, opens the drawer by the menu button, then a finger's tap on its entry at this position. */
    static void tap(MainActivity a, int position) {
        // Capped at 100 rounds of frames so a request that never completes cannot hang the test;
        // done holding all of sent means every request got its answer.
        for (int i = 0; i < 100 && !done.containsAll(sent); i++)
            frames(a);
        menu(a);
        RecyclerView rv = a.mRecyclerView;
        // Scrolling first lays the entry out, so findViewByPosition returns a view for it.
        rv.scrollToPosition(position);
        frames(a);
        View child = rv.getLayoutManager().findViewByPosition(position);
        // Touching 20 px in from the row's left edge at its vertical centre lands inside the
        // entry; DOWN then UP 50 ms apart makes a tap, not a long press.
        float x = child.getX() + 20, y = child.getY() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // These frames let the drawer close and the tapped entry's screen change take place.
        frames(a);
    }

    /** Runs the main looper and draws the window: the drawer and the ripple move as they are drawn. */
    static void frames(MainActivity a) {
        // The 480×800 canvas only gives draw a target; 60 rounds of 20 ms make 1.2 s of
        // main-looper time.
        Canvas c = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            a.getWindow().getDecorView().draw(c);
        }
    }

    @Test
    public void menuButtonsOpenTheDrawerAndEntriesOpenScreens() throws Exception {
        registeredAgent("james", "0612345678");
        MainActivity a = login();
        // Drawer positions pair by index with the screens they open; position 2 comes last and
        // returns to Home.
        int[] positions = {3, 4, 6, 7, 2};
        Class<?>[] screens = {ProfilFragment.class, NotiFragment.class, SettingsFragment.class, AboutFragment.class, HomeFragment.class};
        for (int i = 0; i < positions.length; i++) {
            tap(a, positions[i]);
            assertEquals(screens[i], shown(a).getClass());
            assertFalse(MainActivity.Drawer.isDrawerOpen(a.mRecyclerView));
        }
    }

    @Test
    public void feedbackAndEntriesWorkAgain() throws Exception {
        registeredAgent("james", "0612345678");
        MainActivity a = login();
        for (int i = 0; i < 2; i++) {
            // Tapped twice to show the entry still works after a chooser was started once; each
            // time a chooser wraps a mail intent to the feedback address whose subject names the
            // agent.
            tap(a, 8);
            Intent chooser = shadowOf(a).getNextStartedActivity();
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("james"));
        }
        tap(a, 3);
        // Waits until the profile's requests are answered before using its button.
        waitFor(() -> done.containsAll(sent));
        shown(a).getView().findViewById(R.id.myFAB).performClick();
        frames(a);
        assertTrue(shown(a) instanceof AddAlertFragment);
        tap(a, 3);
        assertTrue(shown(a) instanceof ProfilFragment);
    }

    @Test
    public void headerShowsTheProfileFromTheServer() throws Exception {
        famous(this);
        final MainActivity a = login();
        menu(a);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                frames(a);
                // Polls with frames, since the header fills only after the server's profile answer
                // arrives.
                return ((TextView) a.mRecyclerView.getLayoutManager().findViewByPosition(0).findViewById(R.id.slogan)).getText().toString().equals("Toujours pret");
            }
        });
        View h = a.mRecyclerView.getLayoutManager().findViewByPosition(0);
        assertEquals("james", ((TextView) h.findViewById(R.id.name)).getText().toString());
        // Badge 1 shows from the three confirmations; badge 2 stays hidden.
        assertEquals(View.VISIBLE, h.findViewById(R.id.badge1_ac).getVisibility());
        assertEquals(View.INVISIBLE, h.findViewById(R.id.badge2_ac).getVisibility());
    }

    @Test
    public void notifFragment2ShowsItsThirtyRows() throws Exception {
        registeredAgent("james", "0612345678");
        MainActivity a = login();
        // Swapped in directly with commitNow, bypassing the drawer, so its view exists at once.
        a.getSupportFragmentManager().beginTransaction().replace(R.id.container, new NotifFragment2()).commitNow();
        RecyclerView list = (RecyclerView) shown(a).getView();
        assertEquals(30, list.getAdapter().getItemCount());
        list.scrollToPosition(29);
        frames(a);
        View last = list.getLayoutManager().findViewByPosition(29);
        // Rows are numbered from 1, so position 29 shows Name_30.
        assertEquals("Name_30", ((TextView) last.findViewById(R.id.txtName2)).getText().toString());
    }
}
