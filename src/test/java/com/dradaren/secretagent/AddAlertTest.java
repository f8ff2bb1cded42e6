/*
 * Drives the alert-creation screen against the test server: each test logs an agent in at a stored
 * position, opens the screen from Home's button, then searches an address, picks an alert type and
 * sends. The geocoder's canned answer decides where the searched address lies, so its latitude
 * decides whether the alert is near enough to the agent. Results are checked on screen through
 * toasts and dialogs, and on the server through calls made as a second agent.
 */
package com.dradaren.secretagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

public class AddAlertTest extends ServerTestBase {

    MainActivity activity;
    String agentId;

    Fragment fragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    View view(int id) {
        return fragment().getView().findViewById(id);
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in at (36.8, 10.18), waits for Home's answers, opens the alert screen from Home's button, with the geocoder knowing "5 rue de Rome" at lat. */
    void open(double lat) throws Exception {
        agentId = registeredAgent("james", "0612345678");
        // The stored lat/lng is the agent's own position; the screen's map starts centred there
        // and the searched address is judged against it.
        prefs().edit().putString("lat", "36.8").putString("lng", "10.18").commit();
        Address a = new Address(Locale.FRANCE);
        a.setAddressLine(0, "5 rue de Rome");
        a.setLatitude(lat);
        a.setLongitude(10.18);
        Geo.answer = Arrays.asList(a);
        activity = login();
        activity.findViewById(R.id.myFAB2).performClick();
        // Waiting for add_location's listener as well as the fragment ensures the screen has wired
        // its buttons before a test clicks them.
        waitFor(() -> fragment() instanceof AddAlertFragment && view(R.id.add_location).hasOnClickListeners());
    }

    /** Searches the place, takes the map's centre as the alert's, picks a type and sends; returns the details dialog. */
    Dialog send(int type) throws Exception {
        EditText adress = (EditText) view(R.id.search_ad);
        adress.setText("rue de Rome");
        // Fires the search as the keyboard's search key would; the geocoder answer moves the map
        // onto the address, so add_location then takes that point instead of the agent's.
        adress.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        view(R.id.add_location).performClick();
        view(type).performClick();
        view(R.id.envoyer).performClick();
        // Null when no dialog was ever shown, which the far-position test relies on.
        return ShadowDialog.getLatestDialog();
    }

    JSONObject alert(int id) throws Exception {
        // Read as a second agent, so the alert is seen from outside its author; only the first
        // entry of alerts is used.
        return call("alert/see/" + id, agent("bond", "0611111111")[1], null).getJSONArray("alerts").getJSONObject(0).getJSONObject("alert");
    }

    @Test
    public void raisesAnAlertNearTheAgentWithDetails() throws Exception {
        open(36.8015);
        LatLng centre = AddAlertFragment.map.getCameraPosition().target;
        assertEquals(36.8, centre.latitude, 0);
        assertEquals(10.18, centre.longitude, 0);
        // Walks alert10 down to alert1 by looking up R.id fields by name; each click must toast
        // the icon's content description and give it the alertcarre2 background.
        for (int i = 10; i > 0; i--) {
            View icon = view(R.id.class.getField("alert" + i).getInt(null));
            icon.performClick();
            assertEquals(icon.getContentDescription().toString(), toast());
            assertEquals(R.drawable.alertcarre2, shadowOf(icon.getBackground()).getCreatedFromResId());
        }
        Dialog d = send(R.id.alert3);
        // The field now holds the geocoded address line with a trailing newline, replacing the
        // typed search text.
        assertEquals("5 rue de Rome\n", ((EditText) view(R.id.search_ad)).getText().toString());
        assertTrue(d.isShowing());
        assertEquals(context().getString(R.string.alert_suicide), toast());
        waitFor(() -> context().getString(R.string.alert_sent).equals(toast()));
        // The alert id the server returned is kept in preferences under alertIdd; as the first
        // alert here it is 1.
        assertEquals("1", prefs().getString("alertIdd", ""));
        ((EditText) d.findViewById(R.id.edit)).setText("deux blessés");
        // Toggling switchh is what makes fixe_mobile come back as 1 below.
        d.findViewById(R.id.switchh).performClick();
        d.findViewById(R.id.envoyer).performClick();
        waitFor(() -> fragment() instanceof HomeFragment);
        assertEquals(context().getString(R.string.toast_details), toast());
        assertFalse(d.isShowing());
        String[] other = agent("bond", "0611111111");
        JSONObject a = call("alert/show", other[1], new JSONObject().put("lat", 36.81).put("lng", 10.19).put("agentId", other[0]))
                .getJSONArray("alerts").getJSONObject(0).getJSONObject("alert");
        assertEquals(context().getString(R.string.alert_suicide), a.getString("type"));
        assertEquals("5 rue de Rome\n", a.getString("adresse"));
        // The stored latitude is the geocoded 36.8015, not the agent's 36.8, so the map had moved
        // to the address before add_location took its centre.
        assertEquals(36.8015, a.getDouble("lattitude"), 0);
        assertEquals("deux blessés", a.getString("description"));
        assertEquals(1, a.getInt("fixe_mobile"));
    }

    @Test
    public void sendsNothingWithoutAddressOrFarFromTheAgent() throws Exception {
        // An address 0.0025 degrees north, about 278 m, must be refused, while the first test's
        // 0.0015, about 167 m, is accepted.
        open(36.8025);
        // No dialog at all, since sending stops at the far-position toast.
        assertNull(send(R.id.alert1));
        assertEquals(context().getString(R.string.toast_farpos), toast());
        ((EditText) view(R.id.search_ad)).setText("");
        view(R.id.envoyer).performClick();
        assertEquals(context().getString(R.string.toast_adress), toast());
        assertNull(ShadowDialog.getLatestDialog());
        // The agent's history has no alerts key, so neither attempt reached the server.
        assertFalse(call("alert/history/" + agentId, agent("bond", "0611111111")[1], new JSONObject()).has("alerts"));
    }

    @Test
    public void otherTypeThenLater() throws Exception {
        open(36.8);
        ((EditText) view(R.id.autre)).setText("incendie");
        Dialog d = send(R.id.autre);
        waitFor(() -> context().getString(R.string.alert_sent).equals(toast()));
        // Later closes the dialog but keeps the alert screen, and the alert already exists on the
        // server with the typed type.
        d.findViewById(R.id.plustard).performClick();
        assertFalse(d.isShowing());
        assertTrue(fragment() instanceof AddAlertFragment);
        assertEquals("incendie", alert(1).getString("type"));
    }

    @Test
    public void sendsASquarePhotoShownBackOnHome() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Shoot";
        // Registering a fake camera activity makes the capture intent resolve in the test's
        // package manager.
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        open(36.8);
        Dialog d = send(R.id.alert8);
        waitFor(() -> context().getString(R.string.alert_sent).equals(toast()));
        ((EditText) d.findViewById(R.id.edit)).setText("colis suspect");
        d.findViewById(R.id.switchh).performClick();
        d.findViewById(R.id.photoI).performClick();
        // Choosing a photo closes the details dialog before the camera is started for a result.
        assertFalse(d.isShowing());
        Intent shoot = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
        // Stopping before the result and restarting after it mimics leaving the app for the
        // camera; the dialog must then come back rebuilt with its earlier input.
        controller.pause().stop();
        shadowOf(activity).receiveResult(shoot, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888)));
        controller.restart().resume();
        Dialog d2 = ShadowDialog.getLatestDialog();
        assertTrue(d2 != d && d2.isShowing() && fragment() instanceof AddAlertFragment);
        assertEquals("colis suspect", ((EditText) d2.findViewById(R.id.edit)).getText().toString());
        assertTrue(((CheckBox) d2.findViewById(R.id.switchh)).isChecked());
        Bitmap shown = ((BitmapDrawable) ((ImageView) d2.findViewById(R.id.photoi2)).getDrawable()).getBitmap();
        // The shown photo is cut to a 120×120 square, the shorter side of the 200×120 input.
        assertEquals(120, shown.getWidth());
        assertEquals(120, shown.getHeight());
        d2.findViewById(R.id.envoyer).performClick();
        waitFor(() -> fragment() instanceof HomeFragment);
        assertEquals(context().getString(R.string.toast_details), toast());
        JSONObject a = alert(1);
        assertEquals("colis suspect", a.getString("description"));
        assertFalse(a.getJSONObject("photo").getString("path").isEmpty());
        // Home's info window shows the photo that the app loads back from the server's uploads
        final ViewGroup map = (ViewGroup) view(R.id.mapview);
        // Polls by opening every marker's info window until the image view holds a loaded bitmap.
        waitFor(() -> {
            for (int i = 0; i < map.getChildCount(); i++)
                if (map.getChildAt(i).getTag() instanceof Marker)
                    ((Marker) map.getChildAt(i).getTag()).showInfoWindow();
            ImageView image = (ImageView) map.findViewById(R.id.image);
            return image != null && image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
        });
        // A height of 120 shows that the square photo made the round trip through the server.
        assertEquals(120, ((BitmapDrawable) ((ImageView) map.findViewById(R.id.image)).getDrawable()).getBitmap().getHeight());
    }
}
