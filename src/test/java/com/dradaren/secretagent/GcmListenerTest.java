/*
 * Checks what an incoming push does: the listener service is started with the message extras the
 * way GCM delivers them. The test then reads the system notifications, the notif preference flag
 * and the AlertNotif table of the secret database, where pushed alerts are kept.
 */
package com.dradaren.secretagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GcmListenerTest extends ServerTestBase {

    // A push delivered as GCM does: the GcmListener service started with the message's extras.
    static void push(String message) {
        // Flags 0 and start id 1 stand for a first start of the service.
        Robolectric.buildService(GcmListener.class, new Intent().putExtra("from", "gcm").putExtra("message", message)).create().startCommand(0, 1);
    }

    static Cursor rows(Context c) {
        return c.openOrCreateDatabase("secret", 0, null).rawQuery("Select * from AlertNotif", null);
    }

    NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushKeepsAlertAndNotifies() throws Exception {
        registeredAgent("james", "0612345678");
        login();
        int id = alert(agent("bond", "0600000007"), 48.85, 2.35, "vol");
        // The alert id follows the '!', and the notification text is expected to be the part
        // before it.
        push("Alerte pres de vous!" + id);
        waitFor(() -> shadowOf(notifications()).size() == 1);
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Alerte pres de vous", shadowOf(n).getContentText());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(prefs().getBoolean("notif", false));
        Cursor c = rows(context());
        assertTrue(c.moveToNext());
        // Reads by column index: 1 alert id, 2 author name, 5 type, 6 address, 8 a zero field, 9
        // and 10 latitude and longitude.
        assertEquals(id + "|bond|vol|1 rue vol|0|48.85|2.35", c.getInt(1) + "|" + c.getString(2) + "|" + c.getString(5) + "|"
                + c.getString(6) + "|" + c.getInt(8) + "|" + c.getString(9) + "|" + c.getString(10));
        assertEquals(1, c.getCount());
    }

    @Test
    public void noNotificationWhenOff() throws Exception {
        registeredAgent("james", "0612345678");
        login();
        // With notifE off the push is still stored and flagged, but no notification is posted.
        prefs().edit().putBoolean("notifE", false).commit();
        push("Alerte!" + alert(agent("bond", "0600000007"), 48.85, 2.35, "vol"));
        // With no notification to wait for, the notif flag marks that the push was handled.
        waitFor(() -> prefs().getBoolean("notif", false));
        assertEquals(1, rows(context()).getCount());
        assertEquals(0, shadowOf(notifications()).size());
    }
}
