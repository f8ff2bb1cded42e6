/*
 * Receives location broadcasts and forwards agent positions to the server. Each broadcast that
 * carries a Location under a fixed extras key replaces the position stored in the "secret"
 * preferences. It then builds a JSON body with the stored agent id and the new coordinates, and
 * queues a POST to the updatePos endpoint through the shared request queue. The POST is sent only
 * when the new fix lies within 0.005 degrees of the previously stored fix on both axes. Responses
 * and errors are ignored.
 */
package com.dradaren.secretagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dradaren.secretagent.singleton.MySingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class GPSUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if(intent.getExtras().containsKey("com.google.android.location.LOCATION")) {
            Location location=((Location)intent.getExtras().get("com.google.android.location.LOCATION"));
            // The previous position is read before the editor below overwrites it, because these
            // old values are what the range check at the end compares against. When a key is
            // missing, the default "0" gives 0.0.
            final Double lat = Double.valueOf(context.getSharedPreferences("secret", 0).getString("lat","0"));
            final Double lng = Double.valueOf(context.getSharedPreferences("secret", 0).getString("lng","0"));
            SharedPreferences.Editor editor = context.getSharedPreferences("secret", 0).edit();
            editor.putString("lng",location.getLongitude()+"");
            editor.putString("lat", location.getLatitude() + "");
            if(location!=null)
                editor.commit();

            String url = context.getString(R.string.server) + "web/app_dev.php/v1/agent/updatePos";
            JSONObject request = new JSONObject();
            try {
                request.put("agentId", context.getSharedPreferences("secret", 0).getString("agentId", "38"));
                request.put("lat", location.getLatitude());
                request.put("lng", location.getLongitude());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestAPI jsObjRequest = new RequestAPI(context,Request.Method.POST, url, request,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                        }
                    }
                    , new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });


            // The request is built and configured on every broadcast but is queued only by the
            // check below. Example: with a stored lat of 48.8500, a new lat of 48.8540 passes (it
            // is inside ±0.005), but 48.8560 does not. The policy allows a 5000 ms timeout and 2
            // retries, and the 1.0 multiplier keeps every retry at 5 s.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    2,
                    1.0f));
            // only send when the position is within the stored range
            if(location.getLatitude()<lat+0.005&&location.getLatitude()>lat-0.005&&location.getLongitude()<lng+0.005&&location.getLongitude()>lng-0.005)
                MySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
        }
        }

}
