/*
 * Tests the notifications screen. Alerts that another agent, "bond", creates on the server are
 * pushed to the phone with GcmListenerTest's push and counted with its rows. The screen is then
 * opened with the agent's position stored. Its map markers, detail panel, confirm and cancel
 * buttons are checked, and the server's record of each alert is read back through etat(). The
 * @Before step registers and logs in "james" and creates "bond".
 */
package com.dradaren.secretagent;

import static com.dradaren.secretagent.GcmListenerTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class NotiFragmentTest extends ServerTestBase {
    MainActivity a;
    View root;
    /**
     * bond[0] is bond's agentId and bond[1] his token, as agent() returns them.
     */
    String[] bond;

    // Logs in, has the alerts pushed, stands the agent at lat,lng and opens Notifications from the drawer.
    void open(double lat, double lng, int... ids) throws Exception {
        // After each push the test waits until rows counts i + 1, so each push is handled before
        // the next one is sent.
        for (int i = 0; i < ids.length; i++) {
            // A copy is needed because the lambda can only capture an effectively final value.
            int n = i + 1;
            push("Alerte!" + ids[i]);
            waitFor(() -> rows(context()).getCount() == n);
        }
        // The position is written as strings, the same form that fix() leaves in preferences.
        prefs().edit().putString("lat", "" + lat).putString("lng", "" + lng).commit();
        a.onTouchDrawer(4);
        waitFor(() -> screen() instanceof NotiFragment);
        root = screen().getView();
    }

    @Before
    public void loggedInWithBond() throws Exception {
        registeredAgent("james", "0612345678");
        a = login();
        bond = agent("bond", "0600000007");
    }

    Fragment screen() {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    List<View> markers() {
        return markers(root.findViewById(R.id.mapview2));
    }

    /**
     * Fetches the alert with bond's token and returns its "etat" integer. The tests expect 0 for a
     * new or cancelled alert and 1 for a confirmed one.
     */
    int etat(int id) throws Exception {
        return call("alert/see/" + id, bond[1], null).getJSONArray("alerts").getJSONObject(0).getJSONObject("alert").getInt("etat");
    }

    // Bond's alert near 48.85,2.35 with its details and photo; returns its id.
    int alertWithPhoto() throws Exception {
        int id = alert(bond, 48.85, 2.35, "vol");
        // The photo is a blank 40 by 40 bitmap, compressed to JPEG at quality 90 and sent as
        // Base64 with no line wraps.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, b);
        call("alert/detail", bond[1], new JSONObject().put("alertId", id).put("description", "homme en noir").put("fm", 1)
                .put("photo", Base64.encodeToString(b.toByteArray(), Base64.NO_WRAP)));
        return id;
    }

    @Test
    public void confirmNearAlert() throws Exception {
        // The agent stands at 48.9,2.3 and the alert at 48.85,2.35. That is 0.05° of latitude
        // (about 5.6 km) and 0.05° of longitude (about 3.7 km at this latitude), so roughly 6.7 km
        // apart, and confirming must be allowed.
        int id = alertWithPhoto();
        open(48.9, 2.3, id);
        markers().get(0).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.container2).getVisibility());
        assertEquals("bond", ((TextView) root.findViewById(R.id.txtName2)).getText().toString());
        TextView text = (TextView) root.findViewById(R.id.publication);
        // The details arrive in a later request, so the test waits for the text to end with the
        // description sent in alertWithPhoto.
        waitFor(() -> text.getText().toString().endsWith("faible/mobile homme en noir"));
        waitFor(() -> root.findViewById(R.id.image) != null && root.findViewById(R.id.image).getVisibility() == View.VISIBLE
                && ((ImageView) root.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        root.findViewById(R.id.confirm2).performClick();
        // Confirming must remove the marker, hide the panel, delete the local row and set the
        // server's etat to 1.
        waitFor(() -> "Alert confirmee!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, markers().size());
        assertEquals(View.GONE, root.findViewById(R.id.container2).getVisibility());
        assertEquals(0, rows(context()).getCount());
        assertEquals(1, etat(id));
        // homeI leads back to HomeFragment.
        root.findViewById(R.id.homeI).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void answersThatArriveAfterLeavingDoNotCrash() throws Exception {
        // Confirm is clicked and the screen is left at once for drawer entry 2, before the answer
        // is delivered. The late answer must still update the server and the rows without
        // crashing.
        int id = alertWithPhoto();
        open(48.9, 2.3, id);
        markers().get(0).performClick();
        root.findViewById(R.id.confirm2).performClick();
        ProfilFragmentTest.openAtOnce(a, 2);
        waitFor(() -> done.containsAll(sent));
        assertEquals(1, etat(id));
        assertEquals(0, rows(context()).getCount());
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void tooFarThenCancel() throws Exception {
        // The agent stands at 49.06,2.35, which is 0.21° of latitude (about 23 km) from the first
        // alert. That is too far, so confirming must refuse.
        int id = alert(bond, 48.85, 2.35, "vol");
        open(49.06, 2.35, id, alert(bond, 48.8, 2.3, "vol"));
        assertEquals(2, markers().size());
        markers().get(0).performClick();
        root.findViewById(R.id.confirm2).performClick();
        assertEquals("vous etes trop loin pour confirmer", ShadowToast.getTextOfLatestToast());
        assertEquals(2, markers().size());
        // Cancelling removes only this marker and its local row; the alert's etat on the server
        // stays 0.
        root.findViewById(R.id.cancel2).performClick();
        assertEquals(1, markers().size());
        assertEquals(1, rows(context()).getCount());
        assertEquals(0, etat(id));
        // myFAB3 opens AddAlertFragment.
        root.findViewById(R.id.myFAB3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen() instanceof AddAlertFragment);
    }
}
