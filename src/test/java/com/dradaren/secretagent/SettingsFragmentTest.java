/*
 * Drives the settings screen end to end: registers and logs in an agent, opens the screen from the
 * drawer and checks the shown phone number and pseudonym. Each of the two check boxes starts
 * checked and stores false under its key once clicked. Reopening the screen must show those stored
 * values. Clicking the logout view must empty the preferences and start InscriActivity.
 */
package com.dradaren.secretagent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;

public class SettingsFragmentTest extends ServerTestBase {

    @Test
    public void showsTheAgentSwitchesThePreferencesAndLogsOut() throws Exception {
        registeredAgent("james", "0612345678");
        MainActivity a = login();
        DrawerTest.tap(a, 6);
        View v = DrawerTest.shown(a).getView();
        assertEquals("Tel: 0612345678", ((TextView) v.findViewById(R.id.tel)).getText().toString());
        assertEquals("Pseudo: james", ((TextView) v.findViewById(R.id.pseudo)).getText().toString());
        // keys[i] and ids[i] pair each check box with the key it writes, so both arrays must keep
        // the same order.
        String[] keys = {"notifE", "positionE"};
        int[] ids = {R.id.Snoti, R.id.Sposition};
        for (int i = 0; i < 2; i++) {
            CheckBox s = (CheckBox) v.findViewById(ids[i]);
            assertTrue(s.isChecked());
            s.performClick();
            // The default true makes a missing key fail, so the click must really write false.
            assertFalse(prefs().getBoolean(keys[i], true));
        }
        DrawerTest.tap(a, 6);
        v = DrawerTest.shown(a).getView();
        assertFalse(((CheckBox) v.findViewById(R.id.Snoti)).isChecked());
        assertFalse(((CheckBox) v.findViewById(R.id.Sposition)).isChecked());
        ((CheckBox) v.findViewById(R.id.Snoti)).performClick();
        // The default is false here, so only a stored true passes, which shows the box writes both
        // ways.
        assertTrue(prefs().getBoolean("notifE", false));

        v.findViewById(R.id.deco).performClick();
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(InscriActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
