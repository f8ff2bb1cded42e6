/*
 * Tests the profile screen opened from the drawer. The checks cover its name, slogan, badges and
 * two-row history, editing the slogan with the keyboard's Done action, and answers that arrive
 * after the screen has been left. After DrawerTest.famous the tests expect "james" to have the
 * slogan "Toujours pret" and history rows that start with "Arme" and "Vol". DrawerTest also
 * supplies tap to open a drawer entry and shown to get the fragment in the container.
 */
package com.dradaren.secretagent;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class ProfilFragmentTest extends ServerTestBase {

    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Opens the profile from the drawer and waits for its history's two rows. */
    View profile(final MainActivity a) throws Exception {
        // RecyclerView only creates views for laid-out positions, so each row is scrolled to
        // before it is read. The rows must read "Arme" and then "Vol", with the no-history notice
        // invisible.
        DrawerTest.tap(a, 3);
        final RecyclerView list = (RecyclerView) DrawerTest.shown(a).getView().findViewById(R.id.RecyclerView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                DrawerTest.frames(a);
                return list.getAdapter().getItemCount() == 2;
            }
        });
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.INVISIBLE, DrawerTest.shown(a).getView().findViewById(R.id.nonotiiff).getVisibility());
        String[] types = {"Arme", "Vol"};
        for (int i = 0; i < 2; i++) {
            list.scrollToPosition(i);
            DrawerTest.frames(a);
            assertTrue(text(list.getLayoutManager().findViewByPosition(i), R.id.publication).startsWith(types[i]));
        }
        return DrawerTest.shown(a).getView();
    }

    @Test
    public void showsProfileAndHistoryAndKeepsTheEditedSlogan() throws Exception {
        DrawerTest.famous(this);
        final MainActivity a = login();
        View v = profile(a);
        assertEquals("james", text(v, R.id.nom));
        assertEquals("Toujours pret", text(v, R.id.slogan));
        // Only the first badge shows for this agent.
        assertEquals(View.VISIBLE, v.findViewById(R.id.badge1_ac).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.badge2_ac).getVisibility());

        EditText slogan = (EditText) v.findViewById(R.id.slogan);
        slogan.setText("Jamais vu");
        // The Done action sends the new slogan. The "slogan mis a jour" toast marks success, and
        // the server is then asked with the stored token.
        slogan.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "slogan mis a jour".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        JSONObject agent = call("agent/show/" + prefs().getString("agentId", ""), prefs().getString("token", ""), new JSONObject());
        assertEquals("Jamais vu", agent.getJSONArray("agent").getJSONObject(0).getString("slogan"));
        // Leaving through entry 2 and reopening the profile shows that the new slogan is kept, not
        // only left in the edit field.
        DrawerTest.tap(a, 2);
        assertEquals("Jamais vu", text(profile(a), R.id.slogan));
    }

    /** Opens this drawer entry's screen at once, without running the main looper, where Volley delivers its answers. */
    static void openAtOnce(MainActivity a, int position) {
        // executePendingTransactions commits the fragment switch at once, so the test can change
        // screens before any queued answer is delivered.
        a.onTouchDrawer(position);
        a.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void answersThatArriveAfterTheProfileWasLeftDoNotCrash() throws Exception {
        DrawerTest.famous(this);
        MainActivity a = login();
        EditText slogan = (EditText) profile(a).findViewById(R.id.slogan);
        slogan.setText("Jamais vu");
        slogan.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The slogan update is sent, then the screen is switched from entry 7 to 3 and back to 7
        // without delivering answers. Those answers reach fragments that are already gone; the app
        // must not crash and must still store the slogan.
        openAtOnce(a, 7);
        openAtOnce(a, 3);
        openAtOnce(a, 7);
        waitFor(() -> done.containsAll(sent));
        assertTrue(DrawerTest.shown(a) instanceof AboutFragment);
        assertEquals("Jamais vu", prefs().getString("slogan", null));
    }

    @Test
    public void aNewAgentsProfileShowsTheNoHistoryNotice() throws Exception {
        // A newly registered agent has no history. Once the alert/history request finishes, the
        // notice shows and the list is invisible.
        registeredAgent("james", "0612345678");
        MainActivity a = login();
        DrawerTest.tap(a, 3);
        waitFor(() -> done.stream().anyMatch(r -> r.getUrl().contains("alert/history")));
        assertEquals(View.VISIBLE, DrawerTest.shown(a).getView().findViewById(R.id.nonotiiff).getVisibility());
        assertEquals(View.INVISIBLE, DrawerTest.shown(a).getView().findViewById(R.id.RecyclerView).getVisibility());
    }
}
