/*
 * Main screen of the app. On creation it starts RegistrationIntentService, makes sure a local
 * SQLite table for alerts exists, starts connecting a Google API client for location, and builds a
 * navigation drawer from a RecyclerView whose taps swap fragments into the container. Each
 * onResume where the "photo" preference is false posts the stored credentials to the authenticate
 * endpoint. Success saves the token, hides the loading logo, fetches the agent profile, unlocks
 * the drawer and opens the notification or home fragment; until then the drawer stays locked
 * closed. Once the client connects, location fixes go both to a broadcast receiver and to this
 * activity, which pushes them to HomeFragment and AddAlertFragment. All persistent state is shared
 * through the "secret" SharedPreferences file.
 */
package com.dradaren.secretagent;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.dradaren.secretagent.adapter.MyAdapter;
import com.dradaren.secretagent.singleton.MySingleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    RecyclerView mRecyclerView;
    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    /**
     * Static so that the static openDraw() can reach it from other classes; it holds the layout of
     * the most recently created instance.
     */
    static android.support.v4.widget.DrawerLayout Drawer; // Declaring DrawerLayout
    ActionBarDrawerToggle mDrawerToggle;
    private Toolbar toolbar;
    int PROFILE = R.drawable.agent;
    String NAME;
    String Slogan;
    /**
     * Null until an authenticate call succeeds in this instance; onResume reconnects the location
     * client only when it is set.
     */
    String token;
    /**
     * Outer Activity reference used inside anonymous callbacks, such as the settings-resolution
     * dialog and the error toast.
     */
    Activity activity;
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Together with the touch handler, adapter position p matches array index p-1:
        // onTouchDrawer handles positions 2 to 8, and the empty entries at indices 0 and 4 line up
        // with the skipped positions 1 and 5.
        String TITLES[] = {"", getResources().getString(R.string.action_accueil), getResources().getString(R.string.action_profil), getResources().getString(R.string.action_notif), "", getResources().getString(R.string.action_settings), getResources().getString(R.string.action_about), getResources().getString(R.string.action_feedbacks)};
        int ICONS[] = {0, R.drawable.accueil, R.drawable.profil, R.drawable.notification, 0, R.drawable.settings, R.drawable.about, R.drawable.feedback};
        activity = this;
        /* *********** Register to GCM *********** */
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
        /* *********** SQLite  *********** */
        SQLiteDatabase mydatabase = getApplicationContext().openOrCreateDatabase("secret", MODE_PRIVATE, null);
        // Idempotent schema setup; the handle is closed right away because only table creation
        // happens here.
        mydatabase.execSQL("CREATE TABLE IF NOT EXISTS AlertNotif(id_alert INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,id INTEGER,name VARCHAR,slogan VARCHAR,nbBadges INTEGER,publication VARCHAR,adresse VARCHAR,date  VARCHAR,etat INTEGER,lat VARCHAR,lng VARCHAR );");
        mydatabase.close();

        /* *********** GPS Connection  *********** */
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Connection is asynchronous; location work starts in onConnected, not here.
        mGoogleApiClient.connect();
        /* *********** Drawer Creation   *********** */
        NAME = getSharedPreferences("secret", 0).getString("username", "agentX");
        Slogan = getSharedPreferences("secret", 0).getString("slogan", "vide");
        int badge = getSharedPreferences("secret", 0).getInt("nbBadges", 0);
        mAdapter = new MyAdapter(TITLES, ICONS, NAME, Slogan, badge, PROFILE, this);
        mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        mLayoutManager = new LinearLayoutManager(MainActivity.this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
        SharedPreferences settings = getSharedPreferences("secret", 0);
        SharedPreferences.Editor editor = settings.edit();
        // Committing false here makes the onResume that follows onCreate send the authentication
        // request.
        editor.putBoolean("photo", false);
        editor.commit();
        /* *********** DrawerLayout   *********** */
        Drawer = (android.support.v4.widget.DrawerLayout) findViewById(R.id.DrawerLayout); // Drawer object Assigned to the view
        mDrawerToggle = new ActionBarDrawerToggle(this, Drawer, toolbar, R.string.hello_world, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        Drawer.setDrawerListener(mDrawerToggle); // Drawer Listener set to the Drawer toggle
        mDrawerToggle.syncState();              // Finally we set the drawer toggle sync State
        // Stays locked closed until authentication succeeds in onResume; the error path locks it
        // again.
        Drawer.setDrawerLockMode(android.support.v4.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        /* *********** Gestures *********** */
        final GestureDetector mGestureDetector = new GestureDetector(MainActivity.this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        /* *********** Event selection on Drawer *********** */
        mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                if (child != null && mGestureDetector.onTouchEvent(motionEvent)) {
                    // Positions 0, 1 and 5 get neither a highlight nor navigation; every other row
                    // must be a RippleView for the cast below to succeed.
                    if (mRecyclerView.getChildPosition(child) != 0 & mRecyclerView.getChildPosition(child) != 1 & mRecyclerView.getChildPosition(child) != 5) {
                        final RippleView ripple = (RippleView) child;
                        // Resets every visible RippleView row to white, so that after the ripple
                        // completes only the tapped row shows the orange highlight.
                        for (int i = 0; i < recyclerView.getChildCount(); i++)
                            if (recyclerView.getChildAt(i) instanceof RippleView)
                                recyclerView.getChildAt(i).setBackground(new ColorDrawable(getResources().getColor(R.color.white)));

                        // Navigation happens at once; the drawer closes only when the ripple
                        // animation finishes.
                        onTouchDrawer(mRecyclerView.getChildPosition(child));
                        ripple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

                            @Override
                            public void onComplete(RippleView rippleView) {
                                ripple.setBackground(new ColorDrawable(getResources().getColor(R.color.orangeclair)));
                                Drawer.closeDrawers();
                            }
                        });
                    }
                    // Returning false keeps the RecyclerView from taking over the gesture, so the
                    // child row still receives the touch and runs its ripple.
                    return false;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {
            }
        });
    }
/* *********** Fragment Management *********** */

    private void openFragment(final Fragment fragment) {
        // Replaces whatever fragment occupies the container; no back stack entry is added.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
/* *********** Open Correct Fragment with each selection on the Drawer *********** */

    public void onTouchDrawer(int position) {
            // Unlisted positions do nothing; case 8 leaves the app through a chooser for a
            // plain-text email whose subject carries the agent's name.
            switch (position) {
                case 2:
                    openFragment(new HomeFragment());
                    break;
                case 3:
                    openFragment(new ProfilFragment());
                    break;
                case 4:
                    openFragment(new NotiFragment());
                    break;
                case 6:
                    openFragment(new SettingsFragment());
                    break;
                case 7:
                    openFragment(new AboutFragment());
                    break;
                case 8:

                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback:" + NAME);
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.mail));
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.mail_send)));

                    break;

            }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
/* *********** open Drawer *********** */

    public static void openDraw() {
        // Throws if no MainActivity has assigned Drawer yet.
        Drawer.openDrawer(Gravity.LEFT);
    }

    @Override
    public void onBackPressed() {
        // Back presses are swallowed, so this screen can't be left with the back key.
        return;
    }
/* *********** Load agent info from API *********** */

    public void loadProfil() {
        // The agent id comes from preferences and falls back to a fixed id when none is stored.
        String url = getString(R.string.server) + "web/app_dev.php/v1/agent/show/" + getSharedPreferences("secret", 0).getString("agentId", "38");
        RequestAPI jsObjRequest = new RequestAPI(MainActivity.this, Request.Method.POST,
                url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Expects an "agent" array and uses only its first element; a missing key or
                    // an empty array throws JSONException, which is printed, and nothing is saved.
                    JSONArray ja = response.getJSONArray("agent");
                    JSONObject agentObj = ja.getJSONObject(0);

                    SharedPreferences prefs = getSharedPreferences("secret", 0);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("username", agentObj.getString("username"));
                    edit.putString("slogan", agentObj.getString("slogan"));
                    // The server's "badges" field is stored under "nbBadges", the key onCreate
                    // reads for the drawer header.
                    edit.putInt("nbBadges", agentObj.getInt("badges"));
                    edit.commit();
                    mRecyclerView.getAdapter().notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // 5 s initial timeout, 2 retries, multiplier 1.0: Volley adds timeout times multiplier
        // after each failure, so attempts wait 5 s, 10 s, then 20 s.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1.0f));
        MySingleton.getInstance(MainActivity.this).addToRequestQueue(jsObjRequest);
    }
/* *********** GPS Location Management *********** */

    @Override
    public void onLocationChanged(Location location) {

        // The first fix is pushed to the static refreshPos2 methods of both fragments, then saved
        // as strings under "lat" and "lng".
        double lat = location.getLatitude(), Lng = location.getLongitude();
        HomeFragment.refreshPos2(lat, Lng);
        AddAlertFragment.refreshPos2(lat, Lng);
        SharedPreferences prefs = getSharedPreferences("secret", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("lng", location.getLongitude() + "");
        edit.putString("lat", location.getLatitude() + "");
        edit.commit();
        // Unregisters this listener after one fix, so each updateLoc call yields a single
        // callback; the PendingIntent updates set up by StartLocation go on independently.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

    }

    @Override
    public void onConnected(Bundle connectionHint) {

        mLocationRequest = LocationRequest.create();
        // 1000 * 60 * 2 = 120000 ms, so both the normal and the fastest interval are two minutes.
        mLocationRequest.setInterval(1000 * 60 * 2);
        mLocationRequest.setFastestInterval(1000 * 60 * 2);
        mLocationRequest.setPriority(
                LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        // The settings check is asynchronous; on SUCCESS StartLocation runs again, after the
        // unconditional call at the end of this method, and re-requesting with the same
        // PendingIntent replaces the earlier request.
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        StartLocation();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog
                        try {

                            // Show the dialog by calling startResolutionForResult().
                            status.startResolutionForResult(
                                    activity,
                                    1000);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        break;
                }
            }
        });
        // Both kinds of updates are requested without waiting for the settings check result.
        StartLocation();
        updateLoc();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    void StartLocation() {
        Intent intentAlarm = new Intent(this, GPSUpdateReceiver.class);
        // Request code 0 and flag 0 return a matching PendingIntent for the same receiver intent
        // each time, which lets the removal branch cancel what an earlier call registered.
        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(this, 0, intentAlarm, 0);
        // Defaults to true, so updates are requested unless the preference was explicitly set to
        // false.
        boolean positionE = getApplicationContext().getSharedPreferences("secret", 0).getBoolean("positionE", true);
        if (positionE) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, pendingIntent1);
        } else {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, pendingIntent1);
        }
    }

    public void updateLoc() {
        // Depends on onConnected having built mLocationRequest first.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        if (token != null)
            mGoogleApiClient.connect();

        // Authentication runs only while "photo" is false, which onCreate guarantees for the first
        // resume.
        if (!getSharedPreferences("secret", 0).getBoolean("photo", false)) {
            String url = getString(R.string.server) + "web/app_dev.php/v1/" + "authenticate";
            JSONObject JOB = new JSONObject();
            try {
                // Credentials come from preferences, with fixed defaults when none are stored.
                JOB.put("username", getSharedPreferences("secret", 0).getString("username", "demo_user"));
                JOB.put("password", getSharedPreferences("secret", 0).getString("password", "PASSWORD_PLACEHOLDER"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                    url, JOB, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        SharedPreferences prefs = getSharedPreferences("secret", 0);
                        SharedPreferences.Editor edit = prefs.edit();
                        // The token is both saved in preferences and kept in the field that gates
                        // reconnection in later onResume calls.
                        edit.putString("token", response.getString("token"));
                        edit.commit();
                        token = response.getString("token");
                        (findViewById(R.id.loadinglogo)).setVisibility(View.INVISIBLE);
                        loadProfil();
                        Drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        // A pending "notif" flag opens the notification list once and is then
                        // cleared; otherwise the home fragment opens.
                        if (getSharedPreferences("secret", 0).getBoolean("notif", false)) {
                            openFragment(new NotiFragment());
                            edit.putBoolean("notif", false);
                            edit.commit();
                        } else
                            openFragment(new HomeFragment());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the user is told there is no connection and the drawer stays
                    // locked.
                    Toast.makeText(activity, (getResources().getString(R.string.toast_nocon)), Toast.LENGTH_LONG).show();
                    Drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                }
            });
            // 10 s initial timeout, 5 retries, multiplier 1.0, so attempts time out after 10, 20,
            // 40, 80, 160 and 320 s.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));
            MySingleton.getInstance(MainActivity.this).addToRequestQueue(jsObjRequest);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with activateApp in onResume.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGoogleApiClient.disconnect();
    }
}
