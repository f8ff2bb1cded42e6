package com.dradaren.secretagent;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.dradaren.secretagent.singleton.MySingleton;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import standin.server.ApiServer;

/** Runs each test against a fresh stand-in server on the port that the string resource "server" names. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerTestBase.Geo.class)
public abstract class ServerTestBase {
    protected ApiServer server;
    /** The activity that login() started. */
    protected ActivityController<MainActivity> controller;

    /** The requests that the app queued since login(), and those answered. */
    protected static final List<Request<?>> sent = Collections.synchronizedList(new ArrayList<Request<?>>()),
            done = Collections.synchronizedList(new ArrayList<Request<?>>());

    /** Android's geocoder (the host's part): ShadowGeocoder keeps its answer per Geocoder object, and the app makes a new one at each use. */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * This is static because the app makes a new Geocoder at each use. It is an empty list
         * unless a test sets addresses.
         */
        static List<Address> answer;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return answer;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return answer;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Reset before each test so that addresses from one test do not reach the next.
        Geo.answer = new ArrayList<Address>();
        // The port is taken from the same "server" string the app uses, so the app and this server
        // meet.
        server = ApiServer.start(new URL(context().getString(R.string.server)).getPort());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Clearing the singleton makes the next test build a new instance instead of reusing this
        // test's request queue.
        Field f = MySingleton.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected SharedPreferences prefs() {
        return context().getSharedPreferences("secret", 0);
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Waiting gives up after 15 seconds with an AssertionError. A condition that is already
        // true returns at once, without idling the looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep gives the server threads time to answer between idles.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts MainActivity as the agent in the preferences; waits for Home and the answers to the app's requests. */
    protected MainActivity login() throws Exception {
        // Both lists are emptied first, and the listener goes on the queue of the current
        // singleton instance.
        sent.clear();
        done.clear();
        Field f = MySingleton.class.getDeclaredField("mRequestQueue");
        f.setAccessible(true);
        ((RequestQueue) f.get(MySingleton.getInstance(context()))).addRequestEventListener(new RequestQueue.RequestEventListener() {
            public void onRequestEvent(Request<?> request, int event) {
                // Finished requests include failed ones, so an error answer still counts as done.
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(request);
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) done.add(request);
            }
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity a = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Home can show while requests are still in flight. done.containsAll(sent) holds
                // only once every queued request has finished, and it also holds when none were
                // queued.
                return a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment && done.containsAll(sent);
            }
        });
        return a;
    }

    /** A GPS fix from Android's location manager (the host's part). */
    protected void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Idling runs the listeners' callbacks on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The markers' views that the maps stand-in shows in this map. */
    protected static List<View> markers(View map) {
        List<View> m = new ArrayList<View>();
        for (int i = 0; i < ((ViewGroup) map).getChildCount(); i++)
            if (((ViewGroup) map).getChildAt(i).getTag() instanceof Marker) m.add(((ViewGroup) map).getChildAt(i));
        return m;
    }

    /** Calls the stand-in server directly, as another phone would. */
    protected JSONObject call(String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(context().getString(R.string.server) + "web/app_dev.php/v1/" + path).openConnection();
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        // At status 400 and above getInputStream throws, so the error body is read from the error
        // stream instead.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // The "\\A" delimiter reads the whole body as one token; an empty body makes next() throw.
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    /** Registers and confirms an agent on the server; returns {agentId, token}. */
    protected String[] agent(String username, String tel) throws Exception {
        // For example, "james" with "0612345678" gives the password "james0612345678".
        String password = username + tel;
        JSONObject created = call("agent/inscri/create", null, new JSONObject().put("username", username).put("num", tel)
                .put("password", password).put("fb", "1").put("device", "d").put("lng", 0).put("lat", 0));
        JSONObject confirmed = call("agent/inscri/confirm", null, new JSONObject().put("username", username)
                .put("numConfirmation", created.getJSONObject("agent").getString("nb_confirmation")).put("device", "d").put("lng", 0).put("lat", 0));
        String token = call("authenticate", null, new JSONObject().put("username", username).put("password", password)).getString("token");
        return new String[]{confirmed.getJSONObject("agent").getString("id"), token};
    }

    /** Another agent's alert, as AddAlertFragment sends it; returns its id. */
    protected int alert(String[] agent, double lat, double lng, String type) throws Exception {
        // agent[1] is the token and agent[0] the id. The agent's own position (latA, lngA) is set
        // to the alert's position.
        return call("alert/create", agent[1], new JSONObject().put("agentId", agent[0]).put("lat", lat).put("lng", lng)
                .put("adresse", "1 rue " + type).put("latA", lat).put("lngA", lng).put("type", type).put("cp", 2000))
                .getJSONObject("Alert").getInt("id_alert");
    }

    /** Registers an agent on the server and keeps it in the phone's preferences, as InscriActivity does. */
    protected String registeredAgent(String username, String tel) throws Exception {
        String agentId = agent(username, tel)[0];
        prefs().edit().putString("username", username).putString("password", username + tel).putString("tel", tel)
                .putString("agentId", agentId).commit();
        return agentId;
    }
}
