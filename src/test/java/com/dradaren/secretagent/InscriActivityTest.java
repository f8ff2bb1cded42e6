/*
 * Tests the registration activity that the launcher opens, each test against a fresh server. Each
 * test starts it with launch(), fills and submits the form with send(), and then runs the main
 * looper through waitFor until a toast, dialog or clickable button shows that the request ended.
 * The checks cover the toast text, the progress bar, what was saved in preferences and, through
 * call(), what the server now holds. The cases are: a save with no sign-in or with an empty field,
 * a full registration that uses the device token, a taken username, a server that stops between
 * the two registration calls, and an agent that is already registered.
 */
package com.dradaren.secretagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class InscriActivityTest extends ServerTestBase {

    /**
     * Asks the package manager which activity answers the launcher intent and asserts it is this
     * one, so a manifest change that moves the launcher entry fails here. It then builds the
     * activity with that same intent; setup() runs it through create, start and resume.
     */
    private InscriActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
        String name = context().getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        assertEquals(InscriActivity.class.getName(), name);
        return Robolectric.buildActivity(InscriActivity.class, launcher).setup().get();
    }

    /**
     * Returns the save button so callers can wait for it to become clickable again, which marks
     * the end of the request.
     */
    private View send(InscriActivity a, boolean signIn) {
        if (signIn) {
            a.findViewById(R.id.login_button).performClick();
        }
        ((EditText) a.findViewById(R.id.pseudo)).setText("James");
        ((EditText) a.findViewById(R.id.tel)).setText("0612345678");
        View button = a.findViewById(R.id.enregistrer);
        button.performClick();
        return button;
    }

    private String next(Activity a) {
        // getNextStartedActivity gives null when nothing was started, so this throws a
        // NullPointerException instead of returning a name.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withoutSignInOrWithAnEmptyFieldSendsNothing() {
        // The first save skips sign-in and the second signs in but leaves the phone field empty.
        // Both must give the same error toast, store no password and leave the progress bar
        // hidden.
        InscriActivity a = launch();
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_button).getVisibility());
        send(a, false);
        assertEquals(a.getString(R.string.error_activity), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.login_button).performClick();
        ((EditText) a.findViewById(R.id.tel)).setText("");
        a.findViewById(R.id.enregistrer).performClick();
        // Exactly two toasts: each refused save shows one and nothing else shows any.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.error_activity), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("password"));
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void registersWithDeviceTokenAndOpensMain() throws Exception {
        InscriActivity a = launch();
        // Robolectric only records started services, so the test builds RegistrationIntentService
        // itself and runs one command. It then waits until the service has stored "device" in
        // preferences.
        Intent service = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, service).create().startCommand(0, 1);
        waitFor(() -> prefs().contains("device"));
        send(a, true);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Clicking the dialog's button finishes registration and must open MainActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonflat).performClick();
        assertEquals(MainActivity.class.getName(), next(a));
        // The username was typed as "James" but is kept as "james".
        assertEquals("james", prefs().getString("username", null));
        assertEquals("0612345678", prefs().getString("tel", null));
        // The stored password must not be username plus phone, the scheme that
        // ServerTestBase.agent uses. The next line shows that the server still accepts it.
        assertNotEquals("james0612345678", prefs().getString("password", null));
        String token = call("authenticate", null, new JSONObject().put("username", "james").put("password", prefs().getString("password", null))).getString("token");
        // Reads the agent back with the new token; the slogan the server holds must equal the one
        // saved on the phone.
        JSONObject agent = call("agent/show/" + prefs().getString("agentId", null), token, new JSONObject()).getJSONArray("agent").getJSONObject(0);
        assertEquals(agent.getString("slogan"), prefs().getString("slogan", null));
    }

    @Test
    public void takenPseudoFails() throws Exception {
        // The server already holds "james" with another phone, so registration must give the
        // toast_inscrifail toast and store no agentId.
        agent("james", "0699999999");
        InscriActivity a = launch();
        View button = send(a, true);
        // The button becomes clickable again once the failed answer has been handled.
        waitFor(button::isClickable);
        assertEquals(a.getString(R.string.toast_inscrifail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
        assertFalse(prefs().contains("agentId"));
    }

    @Test
    public void confirmWithoutAnswerLetsSendAgain() throws Exception {
        InscriActivity a = launch();
        View button;
        // Keeps the server busy so the create call's answer is queued on the main looper but not
        // yet handled.
        synchronized (server) { // the create waits for the server until the main looper is idle
            button = send(a, true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(20); // until the create's answer waits on the main looper
        }
        // Stopping the server at this point leaves the next call in the flow without an answer.
        // The result must be the toast_nocon toast, a clickable button that allows another try,
        // and a hidden progress bar.
        server.stop();
        waitFor(button::isClickable);
        assertEquals(a.getString(R.string.toast_nocon), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void registeredGoesToMain() {
        // A stored agentId alone is enough to skip registration. The activity opens MainActivity,
        // finishes itself and starts no registration service.
        prefs().edit().putString("agentId", "1").commit();
        InscriActivity a = launch();
        assertEquals(MainActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a.getApplication()).getNextStartedService());
    }
}
