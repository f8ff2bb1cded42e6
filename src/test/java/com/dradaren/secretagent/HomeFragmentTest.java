/*
 * Runs the home screen against the test server from a real login. The agent's position is stored
 * in preferences before opening, and alerts are seeded through other agents. Checks cover the
 * map's markers and camera, the sliding list panel, the detail card with likes, comments and
 * sharing, the toasts and the pushed-alert badge. The main looper is advanced by hand with idle,
 * and holding the server's lock makes answers arrive late.
 */
package com.dradaren.secretagent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** From login: home (markers, list, toasts, badge, search, my-location button, panel) and one alert. */
public class HomeFragmentTest extends ServerTestBase {
    String me, token;
    MainActivity activity;
    HomeFragment home;

    @Before
    public void agentJames() throws Exception {
        // Every test starts with the agent registered and keeps its token for direct server calls.
        me = registeredAgent("james", "0612345678");
        token = call("authenticate", null, new JSONObject().put("username", "james").put("password", "james0612345678")).getString("token");
    }

    /** Starts the app with the agent at lat,lng; waits for Home and the answers to its requests. */
    void open(String lat, String lng) throws Exception {
        // The stored lat/lng is where Home centres the map and around which nearby alerts are
        // fetched.
        prefs().edit().putString("lat", lat).putString("lng", lng).commit();
        activity = login();
        // Login lands on Home; whenever Home is reopened, this field has to be looked up again, as
        // the tests do.
        home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    List<View> markers() {
        return markers(home.rootView.findViewById(R.id.mapview));
    }

    CameraPosition camera() {
        return ((MapView) home.rootView.findViewById(R.id.mapview)).getMap().getCameraPosition();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    void idle(int seconds) {
        // Advances the main looper's clock and runs what falls due; idle(0) only runs tasks that
        // are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void showsTheAlertsAroundAsMarkersAndListRows() throws Exception {
        String[] bob = agent("bob", "0600000001"), carl = agent("carl", "0600000002");
        alert(bob, 48.851, 2.351, "Vol");
        int near2 = alert(bob, 48.849, 2.352, "Malaise");
        // One degree north, roughly 111 km, so this alert is outside the area and is neither drawn
        // nor listed.
        alert(bob, 49.85, 2.35, "Arme");
        // One confirmation turns this alert's marker from the low icon to moderate.
        call("alert/confirm", carl[1], new JSONObject().put("alertId", near2).put("agentId", carl[0]));
        open("48.85", "2.35");
        waitFor(() -> markers().size() == 2);
        assertEquals(R.drawable.low, shadowOf(((ImageView) markers().get(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.moderate, shadowOf(((ImageView) markers().get(1)).getDrawable()).getCreatedFromResId());
        assertEquals(48.85, camera().target.latitude, 1e-9);
        // No pushed alerts are stored, so the badge stays hidden.
        assertEquals(View.INVISIBLE, home.rootView.findViewById(R.id.badge_n).getVisibility());
        // While the server's lock is held its answers wait, so the panel is raised over an empty
        // list that must fill once the answers come.
        synchronized (server) { // Home opened again, its panel pulled up before the server answers
            // Drawer position 2 reopens Home as a new fragment, hence the fresh lookup below.
            activity.onTouchDrawer(2);
            idle(0);
            home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
            home.arrow.performClick();
            idle(2);
        }
        RecyclerView list = home.rootView.findViewById(R.id.container2);
        // Each poll advances the looper one second so the answer's rows get laid out.
        waitFor(() -> { idle(1); return list.getChildCount() > 0; });
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("bob", text(list.getChildAt(0), R.id.txtName2));
        assertTrue(text(list.getChildAt(0), R.id.publication).startsWith("Vol, 1 rue Vol"));
    }

    @Test
    public void toastsWhenNoneAroundOrServerDown_badgeCountsPushedAlerts() throws Exception {
        open("48.85", "2.35");
        waitFor(() -> context().getString(R.string.toast_noalert).equals(ShadowToast.getTextOfLatestToast()));
        // Two rows in AlertNotif stand for pushed alerts; the badge below shows their count.
        context().openOrCreateDatabase("secret", Context.MODE_PRIVATE, null).execSQL("INSERT INTO AlertNotif(id) VALUES (1), (2)");
        // With the server down, reopening Home gives toast_failpos instead of alerts.
        server.stop();
        activity.onTouchDrawer(2);
        waitFor(() -> context().getString(R.string.toast_failpos).equals(ShadowToast.getTextOfLatestToast()));
        home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        TextView badge = home.rootView.findViewById(R.id.badge_n);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void answersThatArriveAfterHomeWasLeftAreDropped() throws Exception {
        open("48.85", "2.35");
        // In the drawer, 2 is Home and 7 is About.
        ProfilFragmentTest.openAtOnce(activity, 2); // Home left before its map is ready
        ProfilFragmentTest.openAtOnce(activity, 7);
        idle(0);
        synchronized (server) { // Home left before the server answers
            activity.onTouchDrawer(2);
            idle(0);
            ProfilFragmentTest.openAtOnce(activity, 7);
        }
        // Once every request, late ones included, is answered, About must still be shown: late
        // answers neither fail nor bring Home back.
        waitFor(() -> done.containsAll(sent));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AboutFragment);
    }

    @Test
    public void searchMovesTheMapToAKnownAddress() throws Exception {
        open("48.85", "2.35");
        Address eiffel = new Address(Locale.FRANCE);
        eiffel.setLatitude(48.8584);
        eiffel.setLongitude(2.2945);
        // Geo.answer is the geocoder's canned result list; adding this address lets the search
        // find it.
        Geo.answer.add(eiffel);
        home.adress.setText("Tour Eiffel");
        home.adress.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(2.2945, camera().target.longitude, 1e-9);
        // A found address moves the camera onto it at zoom 17.
        assertEquals(17, camera().zoom, 0);
        // Emptying the list makes the next search find nothing, so toast_nocon appears and the
        // camera stays where it was.
        Geo.answer.clear();
        home.adress.setText("nulle part");
        home.adress.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(context().getString(R.string.toast_nocon), ShadowToast.getTextOfLatestToast());
        assertEquals(2.2945, camera().target.longitude, 1e-9);
    }

    @Test
    public void myLocationButtonAsksForAFix() throws Exception {
        open("48.85", "2.35");
        // A location fix after opening recentres the map on it within a second.
        fix(48.86, 2.36);
        idle(1);
        assertEquals(48.86, camera().target.latitude, 1e-9);
        // Three minutes of looper time pass; the button then asks for a fresh fix, and the next
        // fix moves the camera.
        idle(180);
        home.rootView.findViewById(R.id.mylocation).performClick();
        fix(48.87, 2.37);
        idle(1);
        assertEquals(48.87, camera().target.latitude, 1e-9);
    }

    void swipe(float dy) {
        // Starts 20 px below the card's bottom with x fixed at 10, so the gesture is purely
        // vertical. Example: dy -200 moves y by -100 then -200, an upward swipe.
        float y = home.card.getBottom() + 20;
        long t = SystemClock.uptimeMillis();
        home.container3.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        home.container3.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, y + dy / 2, 0));
        home.container3.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 10, y + dy, 0));
    }

    /** Up: the panel at the top, arrowdown shows; down: back where it was, arrowup shows. */
    void assertPanel(boolean up, float downY) {
        // Two seconds let the slide finish before visibilities and position are read.
        idle(2);
        assertEquals(up ? View.INVISIBLE : View.VISIBLE, home.arrow.getVisibility());
        assertEquals(up ? View.VISIBLE : View.INVISIBLE, home.arrow2.getVisibility());
        assertEquals(up ? 0 : downY, home.container3.getY(), 0.5);
    }

    @Test
    public void panelMovesUpAndDownByArrowsAndSwipes() throws Exception {
        open("48.85", "2.35");
        idle(1);
        // The resting Y is measured once and reused for every down check; it must lie below the
        // top.
        float downY = home.container3.getY();
        assertTrue(downY > 0);
        home.arrow.performClick();
        assertPanel(true, downY);
        home.arrow2.performClick();
        assertPanel(false, downY);
        swipe(-200);
        assertPanel(true, downY);
        swipe(200);
        assertPanel(false, downY);
    }

    JSONObject shown(int id) throws Exception {
        JSONArray a = call("alert/show", token, new JSONObject().put("lat", 48.85).put("lng", 2.35).put("agentId", me)).getJSONArray("alerts");
        // Loops until the id turns up; an absent id ends in a JSONException when getJSONObject
        // runs past the array's end.
        for (int i = 0; ; i++)
            if (a.getJSONObject(i).getJSONObject("alert").getInt("id_alert") == id) return a.getJSONObject(i);
    }

    int vue() {
        // The vue text colour tells a liked alert from one not liked.
        return ((TextView) home.card.findViewById(R.id.vue)).getCurrentTextColor();
    }

    @Test
    public void markerOrListRowFillsTheCard_shareSendsTextAndMapLink() throws Exception {
        String[] bob = agent("bob", "0600000001"), alice = agent("alice", "0600000002");
        int vol = alert(bob, 48.851, 2.351, "Vol");
        // The details give this alert a description and fm 1, which the card shows as
        // moyen/mobile.
        call("alert/detail", bob[1], new JSONObject().put("alertId", vol).put("description", "deux hommes").put("fm", 1).put("photo", ""));
        int gold = alert(bob, 48.852, 2.352, "Arme");
        // Three agents confirm the Arme alert, and only the first also confirms Vol, so Vol has
        // one confirmation and the third agent's alert none.
        for (String name : new String[]{"carl", "dan", "eve"}) {
            String[] x = agent(name, "06" + name);
            call("alert/confirm", x[1], new JSONObject().put("alertId", gold).put("agentId", x[0]));
            if (name.equals("carl")) call("alert/confirm", x[1], new JSONObject().put("alertId", vol).put("agentId", x[0]));
        }
        alert(alice, 48.853, 2.353, "Bagarre");
        open("48.85", "2.35");
        waitFor(() -> markers().size() == 3);
        // Another marker is clicked first, so the values checked next come from marker 0's alert
        // and are not left over.
        markers().get(2).performClick();
        assertEquals(View.INVISIBLE, home.card.findViewById(R.id.badge1_ac).getVisibility());
        markers().get(0).performClick();
        View card = home.card;
        assertEquals("bob", text(card, R.id.txtName2));
        assertEquals("pas de slogan", text(card, R.id.txtSlogan));
        assertEquals(View.VISIBLE, card.findViewById(R.id.badge1_ac).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.badge2_ac).getVisibility());
        // Date shown as two digits, a word, then hh:mm.
        assertTrue(text(card, R.id.date_ac).matches("\\d\\d \\S+ \\d\\d:\\d\\d"));
        // The type icon is a bitmap made from the vol drawable.
        assertEquals(R.drawable.vol, shadowOf(((BitmapDrawable) ((ImageView) card.findViewById(R.id.type)).getDrawable()).getBitmap()).getCreatedFromResId());
        String pub = text(card, R.id.publication);
        assertTrue(pub, pub.startsWith("Vol, 1 rue Vol") && pub.contains("moyen/mobile") && pub.endsWith("deux hommes"));
        assertEquals("0 vu(s)", text(card, R.id.nblike));
        card.findViewById(R.id.share).performClick();
        String shared = shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the author and the alert and ends with a map link to the
        // alert's coordinates, 48.851 and 2.351.
        assertTrue(shared, shared.startsWith("bob a diffuse l'alerte Vol, 1 rue Vol") && shared.endsWith("http://maps.google.com/maps?q=loc:48.851,2.351"));
        markers().get(2).performClick();
        home.arrow.performClick();
        idle(2);
        ((RecyclerView) home.rootView.findViewById(R.id.container2)).getChildAt(0).findViewById(R.id.publication).performClick();
        idle(1);
        assertEquals("bob", text(card, R.id.txtName2));
        assertEquals(View.VISIBLE, home.arrow.getVisibility());
        assertEquals(48.851, camera().target.latitude, 1e-9);
    }

    @Test
    public void likeIsSentForTheShownAlertAndCountedOnce() throws Exception {
        String[] bob = agent("bob", "0600000001");
        int a = alert(bob, 48.851, 2.351, "Vol"), b = alert(bob, 48.852, 2.352, "Arme");
        // This agent has already liked alert b, so b's card starts coloured as liked.
        call("like/create", token, new JSONObject().put("alertId", b).put("agentId", me));
        open("48.85", "2.35");
        waitFor(() -> markers().size() == 2);
        home.arrow.performClick();
        idle(2);
        // sent is cleared so the counts below cover only requests sent by tapping.
        sent.clear();
        View rowVue = ((RecyclerView) home.rootView.findViewById(R.id.container2)).getChildAt(0).findViewById(R.id.vue);
        rowVue.performClick();
        rowVue.performClick(); // a second tap on the row sends no second like
        assertEquals(1, sent.size());
        markers().get(0).performClick();
        int grey = vue();
        home.card.findViewById(R.id.vue).performClick();
        assertNotEquals(grey, vue());
        markers().get(1).performClick();
        assertNotEquals(grey, vue());
        home.card.findViewById(R.id.vue).performClick();
        // Across the two row taps and both card taps only two requests go out, the second a
        // like/create.
        assertEquals(2, sent.size());
        waitFor(() -> done.containsAll(sent));
        assertTrue(sent.get(1).getUrl().endsWith("v1/like/create"));
        // The server reports alert a liked by this agent with a single like.
        assertTrue(shown(a).getBoolean("liker"));
        assertEquals(1, shown(a).getJSONObject("alert").getInt("nb_like"));
    }

    @Test
    public void commentsAreShownAndAdded_emptyNotSent() throws Exception {
        String[] bob = agent("bob", "0600000001");
        int a = alert(bob, 48.851, 2.351, "Vol");
        // One comment exists before opening, so the dialog's list must load it from the server.
        call("commentaire/create", bob[1], new JSONObject().put("alertId", a).put("agentId", bob[0]).put("text", "vu ce matin").put("username", "bob"));
        open("48.85", "2.35");
        waitFor(() -> markers().size() == 1);
        markers().get(0).performClick();
        home.card.findViewById(R.id.comment).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        RecyclerView list = d.findViewById(R.id.commentList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        idle(1);
        assertEquals("vu ce matin", text(list.getChildAt(0), R.id.publication));
        sent.clear();
        d.findViewById(R.id.envoyer).performClick();
        // An empty comment sends nothing.
        assertTrue(sent.isEmpty());
        ((TextView) d.findViewById(R.id.edit)).setText("merci");
        d.findViewById(R.id.envoyer).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        idle(1);
        // The new comment is added under the logged-in agent's name, and the input field is
        // cleared.
        assertEquals("james", text(list.getChildAt(1), R.id.txtName2));
        assertEquals("", text(d.getWindow().getDecorView(), R.id.edit));
        JSONArray c = call("commentaire/" + a + "/show", token, null).getJSONArray("comments");
        assertEquals(2, c.length());
        assertEquals("merci", c.getJSONObject(1).getString("text"));
        d.findViewById(R.id.annuler).performClick();
        assertFalse(d.isShowing());
        home.arrow.performClick();
        idle(2);
        ((RecyclerView) home.rootView.findViewById(R.id.container2)).getChildAt(0).findViewById(R.id.comment).performClick();
        RecyclerView rowList = ShadowDialog.getLatestDialog().findViewById(R.id.commentList);
        waitFor(() -> rowList.getAdapter() != null && rowList.getAdapter().getItemCount() == 2);
    }
}
