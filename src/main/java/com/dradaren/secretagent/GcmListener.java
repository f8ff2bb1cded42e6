/*
 * Handles incoming GCM messages that name an alert, and turns each one into a stored record and an
 * optional notification. The message text is split at its first "!" into display text and an alert
 * id, and the id is used to GET the alert details. The first element of the "alerts" array is then
 * mapped into a HomeInfo and inserted into the AlertNotif table of the "secret" database. The
 * "notif" preference flag is set, and a system notification is shown unless the "notifE"
 * preference is false. Any JSONException while reading the response stops the sequence before the
 * database insert.
 */
package com.dradaren.secretagent;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GcmListenerService;
import com.dradaren.secretagent.adapter.HomeInfo;
import com.dradaren.secretagent.singleton.MySingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmListener extends GcmListenerService {
    /**
     * Request code for the PendingIntent built in sendNotification.
     */
    public static final int NOTIF=12;
    private static final String TAG = "MyGcmListenerService";
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The message must contain at least one "!" for the prefix substring below to be valid.
        // Example: "Agent spotted!42" gives m = "Agent spotted" and id = "42". With several "!"
        // characters, the id keeps everything after the first one.
        String message = data.getString("message");
        // message format: "<text>!<alert id>"
        final String id=message.substring(message.indexOf("!")+1);
        final String m=message.substring(0, message.indexOf("!"));
        // Declared outside the listener so the response callback can fill it.
        final HomeInfo ci=new HomeInfo();
        Log.e("message",m);

        String url = getString(R.string.server) + "web/app_dev.php/v1/alert/see/"+id;
        RequestAPI jsObjRequest = new RequestAPI(getApplicationContext(),Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject report=null;
                        try {
                            // The alert details sit under alerts[0].alert, while the sender's
                            // profile fields (username, slogan, badges) sit directly on alerts[0].
                            report = response.getJSONArray("alerts").getJSONObject(0).getJSONObject("alert");

                            // Converts the server timestamp into a short display form. Example:
                            // "2016-03-05T14:30:00" becomes "05 Mar 14:30", with the month name
                            // taken from the default locale. If parsing fails, dateCC stays "", so
                            // ci.date is stored empty.
                            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            SimpleDateFormat format2 = new SimpleDateFormat("dd MMM HH:mm");
                            Date date=new Date();

                            String dateS=report.getString("date_heure");
                            String dateCC="";
                            try
                            {
                                date = sdf.parse(dateS);
                                dateCC=format2.format(date);
                            }
                            catch (ParseException ex)
                            {
                                ex.printStackTrace();
                                Log.e("ereurparse",ex.getMessage());
                            }
                            // Same array as the one read above, re-fetched to reach the profile
                            // fields on its first element.
                            JSONArray us=response.getJSONArray("alerts");
                            ci.name=us.getJSONObject(0).getString("username");
                            ci.slogan=us.getJSONObject(0).getString("slogan");
                            ci.nbBadges=us.getJSONObject(0).getInt("badges");

                            ci.publication=report.getString("type");
                            ci.adresse=report.getString("adresse");
                            ci.date=dateCC;
                            ci.etat=report.getInt("etat");
                            ci.description=report.getString("description");
                            ci.id=report.getInt("id_alert");
                            ci.lat=report.getDouble("lattitude");
                            ci.lng=report.getDouble("longitude");


                            // MODE_PRIVATE comes from the Context constants that the service
                            // inherits.
                            SQLiteDatabase mydatabase = getApplicationContext().openOrCreateDatabase("secret", MODE_PRIVATE, null);

                            // The first column receives NULL, followed by ten values in the order
                            // the AlertNotif table expects. Every numeric field is stored as text,
                            // and ci.description is kept on the object but not written.
                            mydatabase.execSQL("INSERT INTO AlertNotif VALUES(NULL,?,?,?,?,?,?,?,?,?,?);",
                                    new Object[]{String.valueOf(ci.id), ci.name, ci.slogan, String.valueOf(ci.nbBadges),
                                            ci.publication, ci.adresse, ci.date, String.valueOf(ci.etat),
                                            String.valueOf(ci.lat), String.valueOf(ci.lng)});
                            mydatabase.close();

                            // Records that an unseen alert has arrived. The flag is set even when
                            // notifications are switched off.
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("secret", 0).edit();
                            editor.putBoolean("notif", true);
                            editor.commit();
                            // notifE defaults to true, so notifications appear unless the
                            // preference has been explicitly stored as false.
                            if(getApplicationContext().getSharedPreferences("secret", 0).getBoolean("notifE",true))
                                sendNotification(m,ci);

                            }
                        catch (JSONException e) {
                            Log.e("errorr",e.getMessage());
                        }


                    }
                }
                , new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // The policy allows a 5000 ms timeout and 2 retries at a constant timeout. The error
        // listener ignores failures, so a failed fetch leaves no record.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                1.0f));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);
    }

    private void sendNotification(String message,HomeInfo alert) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. FLAG_ACTIVITY_CLEAR_TOP reuses
        // an existing MainActivity by clearing any activities above it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,NOTIF, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.sea)
                .setContentTitle("Secret Agency")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 means each new alert notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0/* ID of notification */, notificationBuilder.build());

    }
}
