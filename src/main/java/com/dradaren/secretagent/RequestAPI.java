/*
 * Extends Volley's JsonObjectRequest so each request carries a bearer token in its Authorization
 * header. getHeaders builds that header from the token stored under "token" in the "secret"
 * preferences. When none is stored, it first posts the stored username and password to the
 * authenticate endpoint and stores the returned token. It blocks until that reply arrives or 30
 * seconds pass.
 */
package com.dradaren.secretagent;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dradaren.secretagent.singleton.MySingleton;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestAPI extends JsonObjectRequest
{

    /**
     * Used to reach the preferences, the server string and the shared request queue while headers
     * are built.
     */
    Context context;

    public RequestAPI(Context c, int method, String url,JSONObject requestBody,Response.Listener<JSONObject> listener,
                      Response.ErrorListener errorListener)
    {
        super(method,url,requestBody,listener,errorListener);
        context= c;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        return createBearerAuthHeader();
    }

     /**
      * Returns a one-entry map with the Authorization header, or an empty map when authentication
      * errors, lacks a token or times out.
      */
     Map<String,String> createBearerAuthHeader()
    {
        final Map<String,String> headerMap = new HashMap<String,String>();
        final CountDownLatch authenticated = new CountDownLatch(1);

        // "no" is the default, so both a missing token and a stored value of "no" trigger
        // authentication.
        if (context.getSharedPreferences("secret",context.MODE_PRIVATE).getString("token","no").equals("no"))
        {
            String url= context.getString(R.string.server) + "web/app_dev.php/v1/authenticate";
            JSONObject request = new JSONObject();
            try {
                request.put("username",context.getSharedPreferences("secret",context.MODE_PRIVATE).getString("username","USERNAME_PLACEHOLDER"));
                request.put("password",context.getSharedPreferences("secret",context.MODE_PRIVATE).getString("password","PASSWORD_PLACEHOLDER"));
            } catch (JSONException e) {
                e.printStackTrace();
            }



            // A plain JsonObjectRequest rather than RequestAPI, so sending it does not ask for
            // headers through this method again.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    try {

                        SharedPreferences sharedPref = context.getSharedPreferences("secret",context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("token",response.getString("token"));
                        editor.commit();

                        headerMap.put("Authorization","Bearer "+response.getString("token"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Counted down on both success and error, so the wait below ends as soon as
                    // any reply arrives.
                    authenticated.countDown();
                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Response", "er: "+error.toString());
                    authenticated.countDown();
                }

            });
            // 5000 ms initial timeout and five retries, with the timeout doubling on each retry.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 5, 1));
            MySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
            try {
                // Volley delivers listener callbacks on the main thread, so this wait depends on
                // getHeaders running off it, as it does in Volley's network dispatcher. The await
                // result is ignored, so after 30 seconds the map is returned as it stands.
                authenticated.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        else
        {

            // A stored token is used as is, without asking the server.
            headerMap.put("Authorization","Bearer "+context.getSharedPreferences("secret",context.MODE_PRIVATE).getString("token","no"));


        }

        return headerMap;
    }
}
