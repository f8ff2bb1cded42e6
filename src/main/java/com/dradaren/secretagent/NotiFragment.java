/*
 * Shows locally stored alert notifications as markers on a map and lets the agent confirm or
 * dismiss each one. onCreateView reads every row of the AlertNotif table, adds a marker whose icon
 * follows the row's state, and stores the row as a HomeInfo in hashMap under that marker's id.
 * Clicking a marker slides up a card filled from hashMap, then requests the alert's details and
 * photo from the server and rewrites the card and info window when they arrive. Confirming posts
 * to the server and deletes the row only on success; dismissing deletes the row locally without
 * any request.
 */
package com.dradaren.secretagent;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.gc.materialdesign.views.ButtonFloat;
import com.gc.materialdesign.views.Card;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dradaren.secretagent.adapter.HomeInfo;
import com.dradaren.secretagent.singleton.MySingleton;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lives in R.id.container of the host activity: the add and home buttons replace this fragment in
 * that same container, and the menu button calls MainActivity.openDraw.
 */
public class NotiFragment extends Fragment
{

    ImageView menu;
    MapView mapView;
    GoogleMap map;
    ImageView home;
    RelativeLayout container2;
    /**
     * Maps each marker id to the alert row it was built from. It is filled in onCreateView and
     * read by the marker click listener and its nested callbacks. It stays null when the table has
     * no rows, but then no marker exists to be clicked.
     */
    HashMap<String,HomeInfo> hashMap;
    /**
     * Kept in a field so the marker click listener can find the card inside the inflated layout.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_notif2, container, false);
        menu = (ImageView) rootView.findViewById(R.id.button_menu2);
        menu.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.openDraw();
                    }
                });

        ButtonFloat fab2 = (ButtonFloat) rootView.findViewById(R.id.myFAB3);
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction().replace(
                        R.id.container, new AddAlertFragment()).commit();
            }
        });


        mapView = (MapView) rootView.findViewById(R.id.mapview2);
        // MapView needs the fragment's lifecycle calls forwarded to it: onCreate is passed on
        // here, and onResume, onDestroy and onLowMemory are passed on below.
        mapView.onCreate(savedInstanceState);

        map = mapView.getMap();

        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(true);
        map.setMyLocationEnabled(false);
        container2 = (RelativeLayout) rootView.findViewById(R.id.container2);
        home = (ImageView) rootView.findViewById(R.id.homeI);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction().replace(
                        R.id.container, new HomeFragment()).commit();
            }
        });

        MapsInitializer.initialize(getActivity());
        // Preferences hold the coordinates as strings, and with nothing saved the default "0"
        // gives 0.0. These values only remain the camera target when AlertNotif has no rows,
        // because the loop below overwrites lat and lng.
        Double lat = Double.valueOf(getActivity().getSharedPreferences("secret", 0).getString("lat", "0"));
        Double lng = Double.valueOf(getActivity().getSharedPreferences("secret", 0).getString("lng", "0"));

        SQLiteDatabase myDB = getActivity().openOrCreateDatabase("secret", Context.MODE_PRIVATE, null);

        Cursor resultSet = myDB.rawQuery("Select * from AlertNotif", null);
        // Markers, hashMap and the first info window adapter are only set up when at least one row
        // exists.
        if(resultSet.getCount()>0)
        {
            hashMap = new HashMap<String, HomeInfo>();
            while(resultSet.moveToNext())
            {
                // Columns are read by position: 1 id, 2 name, 3 slogan, 4 badge count, 5
                // publication, 6 address, 7 date, 8 state, and 9 and 10 latitude and longitude
                // stored as text. Column 0 is not read. Each row overwrites lat and lng, so the
                // camera ends up on the last row's position.
                lat = Double.valueOf(resultSet.getString(9));
                lng = Double.valueOf(resultSet.getString(10));
                LatLng pos = new LatLng(lat,lng);
                BitmapDescriptor bitmap;
                // The state picks the icon. Values -1, 1, 2 and 3 each have their own drawable,
                // and any other value, 0 included, falls back to the low icon.
                if(resultSet.getInt(8)==-1)
                {
                    bitmap = BitmapDescriptorFactory.fromResource(R.drawable.canceled);
                }
                else if(resultSet.getInt(8)==1)
                {
                    bitmap = BitmapDescriptorFactory.fromResource(R.drawable.moderate);
                }
                else if(resultSet.getInt(8)==2)
                {
                    bitmap = BitmapDescriptorFactory.fromResource(R.drawable.high);
                }
                else if(resultSet.getInt(8)==3)
                {
                    bitmap = BitmapDescriptorFactory.fromResource(R.drawable.confirmed);
                }
                else
                {
                    bitmap = BitmapDescriptorFactory.fromResource(R.drawable.low);
                }
                // The snippet packs publication and date as "publication|date". The info windows
                // and the card split it again at the first "|", so "colis|hier" shows "colis" and
                // "hier".
                Marker TP = map.addMarker(new MarkerOptions().position(pos).title(resultSet.getString(2)).icon(bitmap).snippet(resultSet.getString(5) + "|" + resultSet.getString(7)));

                HomeInfo ci = new HomeInfo();
                ci.id=resultSet.getInt(1);
                ci.name = resultSet.getString(2);
                ci.slogan = resultSet.getString(3);
                ci.nbBadges = resultSet.getInt(4);
                ci.publication = resultSet.getString(5);
                ci.adresse = resultSet.getString(6);
                ci.date = resultSet.getString(7);
                ci.etat = resultSet.getInt(8);
                ci.lat = Double.valueOf(resultSet.getString(9));
                ci.lng = Double.valueOf(resultSet.getString(10));
                // Keyed by the marker's id string, because the click handlers only receive the
                // Marker and must recover the full row from it.
                hashMap.put(TP.getId(), ci);
            }
            // Returning null from getInfoWindow makes the map draw its default frame around the
            // view returned by getInfoContents. This first adapter hides the image; it is replaced
            // once a photo has been downloaded.
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker arg0) {
                    return null;
                }

                @Override
                public View getInfoContents(final Marker marker) {
                    View v = getActivity().getLayoutInflater().inflate(R.layout.window_map, null);

                    TextView tvt = (TextView)v.findViewById(R.id.title);
                    tvt.setText(marker.getTitle());
                    TextView tvs = (TextView)v.findViewById(R.id.snippet);
                    tvs.setText(marker.getSnippet().substring(0, marker.getSnippet().indexOf("|")));
                    TextView tvd = (TextView)v.findViewById(R.id.date);
                    tvd.setText(marker.getSnippet().substring(marker.getSnippet().indexOf("|") + 1));
                    ImageView image = (ImageView)v.findViewById(R.id.image);
                    image.setVisibility(View.INVISIBLE);
                    return v;
                }
            });

        }
        resultSet.close();
        myDB.close();
        // Built after the loop, so it targets the last row's coordinates, or the preference values
        // when there were no rows. It is applied at the end of onCreateView with zoom level 15.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lng), 15);

        // Each click redoes the whole card. It shows and animates the container, fills the text
        // from hashMap, starts the detail request and rebinds the confirm and cancel buttons to
        // this marker.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                container2.setVisibility(View.VISIBLE);
                Animation slide_up = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up2);
                container2.startAnimation(slide_up);
                // Shows the info window through whichever adapter is currently set on the map.
                marker.showInfoWindow();
                final Card card = (Card)rootView.findViewById(R.id.card);
                TextView name = (TextView) card.findViewById(R.id.txtName2);
                name.setText(marker.getTitle());
                TextView slogan = (TextView) card.findViewById(R.id.txtSlogan);
                slogan.setText(hashMap.get(marker.getId()).slogan);
                int nbbadge = hashMap.get(marker.getId()).nbBadges;
                // All three badges are made visible first because the same card is reused between
                // clicks; the branches then hide the extras. For example, nbBadges 1 leaves only
                // badge1 shown, and any count above 2 leaves all three shown.
                card.findViewById(R.id.badge1_ac).setVisibility(View.VISIBLE);
                card.findViewById(R.id.badge2_ac).setVisibility(View.VISIBLE);
                card.findViewById(R.id.badge3_ac).setVisibility(View.VISIBLE);
                if(nbbadge == 0)
                {
                    card.findViewById(R.id.badge1_ac).setVisibility(View.INVISIBLE);
                    card.findViewById(R.id.badge2_ac).setVisibility(View.INVISIBLE);
                    card.findViewById(R.id.badge3_ac).setVisibility(View.INVISIBLE);
                }
                else if(nbbadge == 1)
                {
                    card.findViewById(R.id.badge2_ac).setVisibility(View.INVISIBLE);
                    card.findViewById(R.id.badge3_ac).setVisibility(View.INVISIBLE);
                }
                else if(nbbadge == 2)
                {
                    card.findViewById(R.id.badge3_ac).setVisibility(View.INVISIBLE);
                }
                TextView date = (TextView) card.findViewById(R.id.date_ac);
                date.setText(marker.getSnippet().substring(marker.getSnippet().indexOf("|") + 1));
                int etat = hashMap.get(marker.getId()).etat;
                // The default label covers state 0 and any value not listed, matching the low icon
                // chosen for the marker.
                String etats="faible";
                if (etat == 1)
                    etats = "moyen";
                else if (etat == 2)
                    etats = "fort";
                else if (etat == 3)
                    etats = "confirme";
                else if (etat == -1)
                    etats = "annule";

                // Provisional card text in HTML: the publication, the address in blue, the state
                // in italics, then a grey loading note that the detail response below replaces.
                String text1 = hashMap.get(marker.getId()).publication + ", <font COLOR='#2196F3'>" + hashMap.get(marker.getId()).adresse + ", " + " </font></br><i> " + etats +"</i><font COLOR='#B8B8B8'>chargement des details..." + "</font>";
                TextView publication = (TextView)card.findViewById(R.id.publication);
                publication.setText(Html.fromHtml(text1));

                // The detail URL ends with the alert's id from column 1, so id 42 gives a path
                // ending in alert/see/42.
                final String url = getString(R.string.server) + "web/app_dev.php/v1/alert/see/" + hashMap.get(marker.getId()).id;

                RequestAPI jsObjRequest = new RequestAPI(getActivity(), Request.Method.GET, url, null,new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The response can arrive after the fragment has left its activity.
                        // Without this check, the getString and getActivity calls below would
                        // fail.
                        if (getActivity() == null) return;

                        try {
                            // Only the first element of the alerts array is used. A missing key
                            // throws JSONException, which is logged and leaves the provisional
                            // text in place.
                            JSONArray alerts = response.getJSONArray("alerts");
                            JSONObject o = alerts.getJSONObject(0);
                            JSONObject alert = o.getJSONObject("alert");

                            String description = alert.getString("description");
                            int fixe_mobile = alert.getInt("fixe_mobile");
                            JSONObject ph = alert.getJSONObject("photo");
                            String path = ph.getString("path");
                            // An empty path skips the photo request, but the card text below is
                            // still updated.
                            if(!path.isEmpty())
                            {
                                // Build the upload sub-directories from pairs of characters of the file name
                                String path2  = "";
                                // For example, path "abcdef.jpg" has length 10, so y takes 0, 2
                                // and 4 and path2 becomes "ab/cd/ef/abcdef.jpg" before the server
                                // and src/uploads/ prefix is added. The bound of length minus 5
                                // keeps the last five characters out of the directory part.
                                for(int y=0;y<path.length()-5;y+=2)
                                {
                                    path2 = path2 + path.charAt(y) + path.charAt(y+1) + "/";
                                }
                                path2+=path;
                                path2 = getString(R.string.server) + "src/uploads/"+path2;
                                // Volley decodes the image scaled down to fit within 150 by 150
                                // pixels before handing the Bitmap to the listener.
                                ImageRequest request = new ImageRequest(path2,
                                        new Response.Listener<Bitmap>() {
                                            @Override
                                            public void onResponse(Bitmap bitmap) {
                                                if (getActivity() == null) return;
                                                final Bitmap photo = bitmap;

                                                // Swaps the map's adapter so that only the clicked
                                                // marker's window gets the photo; other markers get
                                                // the title, publication and date. The adapter stays
                                                // set for later clicks until another photo arrives
                                                // and replaces it.
                                                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                                    @Override
                                                    public View getInfoWindow(Marker arg0) {
                                                        return null;
                                                    }

                                                    @Override
                                                    public View getInfoContents(final Marker m) {
                                                        View v;
                                                        if(marker.equals(m)) {
                                                            v = getActivity().getLayoutInflater().inflate(R.layout.window_map, null);

                                                            TextView tvt = (TextView) v.findViewById(R.id.title);
                                                            tvt.setText(m.getTitle());
                                                            TextView tvs = (TextView) v.findViewById(R.id.snippet);
                                                            tvs.setText(m.getSnippet().substring(0, m.getSnippet().indexOf("|")));
                                                            TextView tvd = (TextView) v.findViewById(R.id.date);
                                                            tvd.setText(m.getSnippet().substring(m.getSnippet().indexOf("|") + 1));
                                                            ImageView image = (ImageView) v.findViewById(R.id.image);
                                                            image.setImageBitmap(photo);
                                                        }
                                                        else
                                                        {
                                                            v = getActivity().getLayoutInflater().inflate(R.layout.window_map, null);

                                                            TextView tvt = (TextView) v.findViewById(R.id.title);
                                                            tvt.setText(m.getTitle());
                                                            TextView tvs = (TextView) v.findViewById(R.id.snippet);
                                                            tvs.setText(m.getSnippet().substring(0, m.getSnippet().indexOf("|")));
                                                            TextView tvd = (TextView) v.findViewById(R.id.date);
                                                            tvd.setText(m.getSnippet().substring(m.getSnippet().indexOf("|") + 1));
                                                        }
                                                        return v;
                                                    }
                                                });
                                                // Reopening the window makes the map call
                                                // getInfoContents again, so the new adapter and
                                                // photo take effect at once.
                                                marker.showInfoWindow();
                                            }
                                        }, 150, 150, null,
                                        new Response.ErrorListener() {

                                            @Override
                                            public void onErrorResponse(VolleyError error) {

                                            }
                                        });

                                // Each attempt times out after 5000 ms, with 2 retries and a
                                // backoff multiplier of 1, so the timeout does not grow between
                                // attempts.
                                request.setRetryPolicy(new DefaultRetryPolicy(
                                        5000,
                                        2,
                                        1f));

                                // Access the RequestQueue through your singleton class.
                                MySingleton.getInstance(getActivity()).addToRequestQueue(request);
                            }
                            // Same state-to-label mapping as above, now followed by "fixe" for
                            // fixe_mobile 0 and "mobile" for any other value. For example, state 2
                            // with fixe_mobile 1 gives "fort/mobile".
                            int etat2 = hashMap.get(marker.getId()).etat;
                            String etats2 = "faible";
                            if (etat2 == 1)
                                etats2 = "moyen";
                            else if (etat2 == 2)
                                etats2 = "fort";
                            else if (etat2 == 3)
                                etats2 = "confirme";
                            else if (etat2 == -1)
                                etats2 = "annule";
                            String fm2;
                            if(fixe_mobile==0)
                            {
                                fm2="fixe";
                            }
                            else
                            {
                                fm2 = "mobile";
                            }
                            // The final card text replaces the loading note with the server's
                            // description.
                            String text11 = hashMap.get(marker.getId()).publication + ", <font COLOR='#2196F3'>" + hashMap.get(marker.getId()).adresse + ", " + " </font></br><i> " + etats2 +"/" + fm2 +"</i> " + description;
                            TextView publication1 = (TextView) card.findViewById(R.id.publication);
                            publication1.setText(Html.fromHtml(text11));

                        } catch (JSONException e) {
                            Log.e("errorr", e.getMessage());
                        }
                    }
                },new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        2,
                        1f));
                // Access the RequestQueue through your singleton class.
                MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);


                // A new listener replaces the previous one on each marker click, so the confirm
                // and cancel buttons always act on the most recently clicked marker.
                TextView confirmer = (TextView) card.findViewById(R.id.confirm2);
                confirmer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String url = getString(R.string.server) + "web/app_dev.php/v1/alert/confirm";
                        JSONObject request = new JSONObject();
                        try {
                            // The agent id and the agent's coordinates come from preferences with
                            // fallback defaults; alertId is the row id the server identifies the
                            // alert by.
                            request.put("agentId", getActivity().getSharedPreferences("secret", 0).getString("agentId", "38"));
                            request.put("lat", Double.valueOf(getActivity().getSharedPreferences("secret", 0).getString("lat", "0")));
                            request.put("lng", Double.valueOf(getActivity().getSharedPreferences("secret", 0).getString("lng", "0")));
                            request.put("alertId",hashMap.get(marker.getId()).id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        RequestAPI jsObjRequest = new RequestAPI(getActivity(), Request.Method.POST, url, request, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The marker and row are only removed after the server accepts; a
                                // failed request leaves both in place.
                                Toast.makeText(v.getContext(), "Alert confirmee!", Toast.LENGTH_LONG).show();
                                container2.setVisibility(View.GONE);
                                marker.remove();

                                SQLiteDatabase mydatabase = v.getContext().openOrCreateDatabase("secret", Context.MODE_PRIVATE, null);
                                // Deletes by the id column, using the alert id taken from column 1
                                // when the row was loaded.
                                mydatabase.delete("AlertNotif", "id = ?", new String[]{""+hashMap.get(marker.getId()).id});
                                mydatabase.close();
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });
                        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                                5000,
                                2,
                                1f));
                        // Position is reread from preferences at click time rather than taken from
                        // onCreateView's lat and lng, which the row loop overwrote.
                        Double lat = Double.valueOf(getActivity().getSharedPreferences("secret", 0).getString("lat", "0"));
                        Double lng = Double.valueOf(getActivity().getSharedPreferences("secret", 0).getString("lng", "0"));
                        // The proximity check is a box of 0.2 degrees in each direction, with
                        // strict bounds. With the agent at 48.80, 2.30, an alert at 48.95, 2.45
                        // passes, while an alert at latitude 49.00 does not.
                        double latAlert = marker.getPosition().latitude;
                        double lngAlert = marker.getPosition().longitude;
                        // Only send the confirmation when the agent is close enough to the alert
                        if (latAlert < lat + 0.2 && latAlert > lat - 0.2 && lngAlert < lng + 0.2 && lngAlert > lng - 0.2)
                        {
                            MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
                        }
                        else {
                            Toast.makeText(getActivity(), "vous etes trop loin pour confirmer", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                TextView annuler = (TextView) card.findViewById(R.id.cancel2);
                annuler.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing is local only: the card hides, the marker is removed and its
                        // row is deleted, so the alert is not loaded again next time.
                        container2.setVisibility(View.GONE);
                        marker.remove();
                        SQLiteDatabase mydatabase = getActivity().openOrCreateDatabase("secret", Context.MODE_PRIVATE, null);
                        mydatabase.delete("AlertNotif", "id = ?", new String[]{""+hashMap.get(marker.getId()).id});
                        mydatabase.close();
                    }
                });
                // Returning true consumes the click, so the map skips its default camera move and
                // info window; that is why showInfoWindow is called above.
                return true;
            }
        });
        map.animateCamera(cameraUpdate);
        return rootView;
    }

    @Override
    public void onResume() {
        // The MapView is resumed before the fragment itself; onDestroy and onLowMemory forward to
        // it after calling super.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
}
