/*
 * Lets an agent report an alert: the fragment shows a map, turns the point at the map centre into
 * an address, lets the user pick an alert type from ten tiles or a free-text field, and posts the
 * alert through the shared Volley queue. Two flags control the send button: one is set once an
 * address is found and the other once a type is chosen. The send handler also requires the map
 * target to lie within 0.002 degrees of the agent's stored position. After the create request is
 * queued, a dialog collects a description, a switch state and an optional photo and posts them as
 * details of that alert. Taking a photo closes the dialog and starts the camera; onActivityResult
 * crops the thumbnail and rebuilds the dialog from values saved in the "secret" preferences,
 * including the alert id written by the create response.
 */
package com.dradaren.secretagent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.gc.materialdesign.views.ButtonFloat;
import com.gc.materialdesign.views.Switch;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.dradaren.secretagent.singleton.MySingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are view handles filled in onCreateView and toggleButton; the rest carry form state
 * between listeners that fire at different times, so their values depend on the order in which the
 * user taps things.
 */
public class AddAlertFragment extends Fragment {
    /**
     * Receives the host lifecycle calls by hand (onCreate, onResume, onDestroy, onLowMemory);
     * without them the map would not initialise or render.
     */
    MapView mapView;
    /**
     * Static so refreshPos2 can move the camera without an instance; it stays null until
     * onMapReady assigns it, which is why refreshPos2 checks for null.
     */
    static GoogleMap map;
    ImageView add,home;
    EditText adress;
    Button envoyer;
    /**
     * Becomes 1 once an address for the map centre has been written into the address field, by
     * either the device geocoder or the web fallback; nothing in this class sets it back to 0.
     */
    int etape1=0;
    /**
     * Becomes 1 when an alert tile or the free-text field is tapped; only when both this and
     * etape1 are 1 does the send button turn orange and become clickable.
     */
    int etape2=0;
    ImageView menu;
    Dialog dialog,dialog2;
    /**
     * Square crop of the last camera thumbnail; null until a photo is taken, and read by both
     * detail dialogs when they fill the photo field, so a capture stays attached for this fragment
     * instance.
     */
    Bitmap dstBmp;
    ImageView photoI,photoI2;
    private View rootView;
    /**
     * Description typed in the detail dialog, copied to preferences under desc before the camera
     * starts so the rebuilt dialog can show it again.
     */
    String description="";
    /**
     * Switch state of the detail dialog, saved under choice for the same reason as description.
     */
    Boolean choice=false;
    ImageView alert1,alert2,alert3,alert4,alert5,alert6,alert7,alert8,alert9,alert10;
    /**
     * Server id of the created alert as a string; cleared to null just before the create request
     * is queued and filled in by its response, so the first detail dialog can tell whether the
     * alert exists yet.
     */
    String alertId;
    EditText autre;
    /**
     * Map camera target taken when the add button is tapped; sent as the alert position and
     * compared with the agent's stored position before sending.
     */
    double latAlert,lngAlert;
    /**
     * Alert type text sent to the server; null until a tile is tapped or text is typed in the free
     * field.
     */
    String type;
    // Ce code va renvoyer le résultat de l'Activité caméra à la méthode "OnActivityResult"
    static final int REQUEST_IMAGE_CAPTURE = 1;
    // Ce string va recevoir le path vers la photo
    String mCurrentPhotoPath="";
    // Le fihier qui contiendra la photo et qui est associé au string précédent
    File image;
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view itself.
        rootView= inflater.inflate(R.layout.fragment_add_alert, container, false);
        add=(ImageView)rootView.findViewById(R.id.add_location);
        adress=(EditText)rootView.findViewById(R.id.search_ad);

        envoyer=(Button)rootView.findViewById(R.id.envoyer);
        // Starts unclickable; the address and type listeners make it orange and clickable only
        // once both steps are done, and the click handler checks the same flags again.
        envoyer.setClickable(false);
        menu=(ImageView)rootView.findViewById(R.id.button_menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls a static method on MainActivity to open the navigation drawer.
                MainActivity.openDraw();
            }
        });
        home=(ImageView)rootView.findViewById(R.id.home);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces whatever is in the container with a new HomeFragment; the transaction
                // is not added to the back stack.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, new HomeFragment())
                        .commit();
            }
        });

        mapView = (MapView) rootView.findViewById(R.id.mapview);
        // Must receive the saved state before getMapAsync; the other lifecycle calls are forwarded
        // in onResume, onDestroy and onLowMemory.
        mapView.onCreate(savedInstanceState);

        // Search, add and send listeners are all registered inside this callback, so none of them
        // respond until the map is ready and the static map field is set.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap call) {
                map =call;
                map.getUiSettings().setMyLocationButtonEnabled(true);
                map.getUiSettings().setMapToolbarEnabled(true);
                map.getUiSettings().setAllGesturesEnabled(true);
                // The built-in my-location layer stays off; recentring goes through the floating
                // button below instead.
                map.setMyLocationEnabled(false);
                ButtonFloat fab2 = (ButtonFloat)rootView.findViewById(R.id.mylocation);
                fab2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).updateLoc();
                    }
                });
                MapsInitializer.initialize(getActivity());
                // Last agent position saved as strings under lat and lng; missing keys give "0",
                // so the camera opens on 0,0. A non-numeric stored string would make
                // Double.valueOf throw NumberFormatException.
                Double lat= Double.valueOf(getActivity().getSharedPreferences("secret", Activity.MODE_PRIVATE).getString("lat","0"));
                Double lng= Double.valueOf(getActivity().getSharedPreferences("secret", Activity.MODE_PRIVATE).getString("lng","0"));
                // Zoom level 17 is used for every camera move in this class, here, in refreshPos2
                // and in performSearch.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lng), 17);
                map.animateCamera(cameraUpdate);

                // partie recherche
                adress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // Only the keyboard search action starts a geocode; returning false for
                        // other actions lets the EditText handle them as usual.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            performSearch(v.getText().toString());
                            handled = true;
                        }
                        return handled;
                    }
                });
                // Turns the current camera centre into an address in the field and records that
                // point as the alert position; the search box only moves the camera, so this tap
                // is what sets etape1.
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cleared first, so when neither lookup succeeds the field stays empty and
                        // the send handler shows the address toast instead of sending an old
                        // address.
                        adress.setText("");
                        // Starts as an empty list so an IOException from the geocoder falls
                        // through to the web fallback rather than leaving addresses null.
                        List<Address> addresses= new ArrayList<Address>();
                        try {
                            Geocoder geocoder = new Geocoder(getContext());
                            // Asks for at most one result at the camera target.
                            addresses = geocoder.getFromLocation(
                                    map.getCameraPosition().target.latitude,
                                    map.getCameraPosition().target.longitude,
                                    // une seule adresse
                                    1);
                            // Set only after the geocoder call returns; when it throws, the
                            // fallback branch sets the same values before sending its request.
                            latAlert=map.getCameraPosition().target.latitude;
                            lngAlert=map.getCameraPosition().target.longitude;

                        } catch (IOException ioException) {
                            // Catch network or other I/O problems.

                            ioException.printStackTrace();
                        }
                        // Reached both when the device geocoder found nothing and when it threw,
                        // since addresses is still the empty list in that case.
                        if(addresses.isEmpty()){
                            // Repli sur le service de géocodage web si le Geocoder ne trouve rien
                            String BASE_URL = "http://maps.google.com/maps/api/geocode/json?";
                            // Query built from the camera target as latitude,longitude, e.g.
                            // latlng=48.85,2.35.
                            String url = BASE_URL+"latlng=" + map.getCameraPosition().target.latitude + "," + map.getCameraPosition().target.longitude + "&sensor=true";
                            latAlert=map.getCameraPosition().target.latitude;
                            lngAlert=map.getCameraPosition().target.longitude;
                            // The response listener runs later on the main thread, so the address
                            // field and etape1 change only when the web reply arrives.
                            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                                    new Response.Listener<JSONObject>() {

                                        @Override
                                        public void onResponse(JSONObject response) {
                                            try {
                                                JSONArray geoCodingJSONArray = response.getJSONArray("results");
                                                // Takes the first result; an empty results array
                                                // makes getJSONObject throw JSONException, which
                                                // shows the address toast and leaves etape1
                                                // unchanged.
                                                JSONObject locationJSONObject = geoCodingJSONArray.getJSONObject(0);
                                                String location_string= locationJSONObject.getString("formatted_address");
                                                adress.setText(location_string);
                                                etape1=1;
                                                // The button is enabled here only if a type was
                                                // already chosen; otherwise the tile handlers enable
                                                // it once etape2 becomes 1.
                                                if(etape1==1 && etape2==1){
                                                    envoyer.setBackground(new ColorDrawable(getResources().getColor(R.color.orange)));
                                                    envoyer.setClickable(true);
                                                }
                                            }
                                            catch(JSONException e){
                                                e.printStackTrace();
                                                Toast.makeText(getContext(),getResources().getString(R.string.toast_adress),Toast.LENGTH_LONG).show();
                                            }

                                        }
                                    }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Any Volley error, including timeout after all retries, shows
                                    // the no-connection toast; the field stays empty.
                                    Toast.makeText(getContext(),getResources().getString(R.string.toast_nocon),Toast.LENGTH_LONG).show();
                                }
                            });
                            // Volley policy: 5000 ms timeout, up to 5 retries, backoff multiplier
                            // 1, so each retry waits the same 5000 ms.
                            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                                    5,
                                    1f));
                            // Queued on the app-wide request queue held by MySingleton.
                            MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);

                        }
                        else{

                            // Only the first address is used, since the lookup asked for one.
                            Address address = addresses.get(0);
                            if (address != null) {
                                // Fetch the address lines using getAddressLine and join them.
                                StringBuilder sb=new StringBuilder();
                                // Runs from 0 up to getMaxAddressLineIndex inclusive, adding a
                                // newline after each line; with no lines the index is -1, the loop
                                // is skipped, and the field ends up empty even though etape1
                                // becomes 1, so the send handler then refuses it.
                                for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                    sb.append(address.getAddressLine(i)+"\n");
                                }
                                adress.setText(sb.toString());
                                etape1=1;
                                if(etape1==1 && etape2==1){
                                    envoyer.setBackground(new ColorDrawable(getResources().getColor(R.color.orange)));
                                    envoyer.setClickable(true);
                                }
                            }
                        }
                    }
                });
                //Envoi de l'alerte
                envoyer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All three must hold; etape2 can be 1 after tapping the free-text field
                        // while type is still null, so type is checked on its own.
                        if(etape1==1 && etape2==1 && type!=null) {
                            // An empty address field goes to the address toast at the end of this
                            // handler instead of sending.
                            if(!adress.getText().toString().isEmpty()) {

                                String ad = adress.getText().toString();
                                // Agent position from preferences, sent as latA and lngA and used
                                // as the centre of the proximity check; unset values give 0.
                                Double lat = Double.valueOf(getActivity().getSharedPreferences("secret", Activity.MODE_PRIVATE).getString("lat", "0"));
                                Double lng = Double.valueOf(getActivity().getSharedPreferences("secret", Activity.MODE_PRIVATE).getString("lng", "0"));
                                // Agent id from preferences, with "11" used when the key is
                                // absent.
                                String id =getActivity().getSharedPreferences("secret", Activity.MODE_PRIVATE).getString("agentId", "11");
                                // Endpoint path is appended to the server string resource.
                                String url = getString(R.string.server) + "web/app_dev.php/v1/alert/create";
                                JSONObject request = new JSONObject();
                                // A JSONException here is only logged; the request is still built
                                // from whatever fields were put before it.
                                try {
                                    request.put("agentId", id);
                                    // lat and lng carry the alert position taken from the camera
                                    // target, not the agent position.
                                    request.put("lat", latAlert);
                                    request.put("lng", lngAlert);
                                    request.put("adresse", ad);
                                    request.put("lngA", lng);
                                    request.put("latA", lat);
                                    request.put("type", type);
                                    // cp is always sent as the constant 2000.
                                    request.put("cp",2000);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Built before the proximity check but queued only if that check
                                // passes, so a far-away alert never reaches the server.
                                RequestAPI jsObjRequest = new RequestAPI(getActivity(), Request.Method.POST,url, request,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                // historique and alertIdd are committed together
                                                // after the id is read, so a response without
                                                // Alert.id_alert stores neither.
                                                SharedPreferences sharedPreferences =getActivity().getSharedPreferences("secret", Activity.MODE_PRIVATE);
                                                SharedPreferences.Editor editor=sharedPreferences.edit();
                                                editor.putBoolean("historique",true);
                                                try {
                                                    Toast.makeText(getActivity(),getResources().getString(R.string.alert_sent), Toast.LENGTH_LONG).show();
                                                    // id_alert is read as an int from the Alert object
                                                    // and turned into a string; it goes into the field
                                                    // for the first detail dialog and into preferences
                                                    // as alertIdd for the dialog rebuilt after the
                                                    // camera.
                                                    alertId= response.getJSONObject("Alert").getInt("id_alert")+"";
                                                    editor.putString("alertIdd",alertId);
                                                    editor.commit();
                                                }
                                                catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // Shows the Volley error text; alertId stays null,
                                                // so the detail dialog later refuses to send.
                                                Toast.makeText(getActivity(), "ereur"+error.toString(), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                // 5000 ms timeout, up to 2 retries, constant timeout between
                                // attempts.
                                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                                        2,
                                        1f));
                                boolean detail = false;
                                // l'alerte n'est envoyée que si elle est proche de la position de l'agent
                                Log.e("positin", "latalert: "+latAlert+" lat: "+lat+" lngalert: "+lngAlert+" lng:"+lng);
                                // Box test of ±0.002 degrees on each axis with strict bounds.
                                // Example: agent lat 48.8500 accepts alert lat 48.8515 (inside
                                // 48.8480 to 48.8520) but rejects 48.8525; longitude is checked
                                // the same way.
                                if( latAlert<(lat+0.002) && latAlert>(lat-0.002) && lngAlert<(lng+0.002) && lngAlert>(lng-0.002) ){


                                    // Cleared before queuing, so a detail send tapped before the
                                    // create response arrives is refused instead of using an id
                                    // from an earlier alert.
                                    alertId=null;
                                    MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
                                    detail=true;
                                }
                                else{

                                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_farpos), Toast.LENGTH_LONG).show();
                                }
                                // The detail dialog opens only when the create request was
                                // actually queued.
                                if(detail==true) {

                                    try {

                                        // A new Dialog is built on each send; the field keeps the
                                        // latest one, which the photo and send handlers below
                                        // refer to.
                                        dialog = new Dialog(getActivity());
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setContentView(R.layout.dialog_add);

                                        // Touches outside do not close it; the user leaves through
                                        // send, the later link or the camera button.
                                        dialog.setCanceledOnTouchOutside(false);
                                        photoI=(ImageView) dialog.findViewById(R.id.photoI);
                                        photoI2=(ImageView) dialog.findViewById(R.id.photoi2);
                                        photoI.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                // lancer la camera
                                                EditText et = (EditText) dialog.findViewById(R.id.edit);
                                                // Description and switch state go to preferences
                                                // because this dialog is dismissed here and a new
                                                // one is built in onActivityResult.
                                                description = et.getText().toString();
                                                boolean fm = ((Switch)dialog.findViewById(R.id.switchh)).isCheck();
                                                choice =fm;
                                                SharedPreferences sharedPreferences =getActivity().getSharedPreferences("secret", Activity.MODE_PRIVATE);
                                                SharedPreferences.Editor editor=sharedPreferences.edit();
                                                editor.putString("desc",description);
                                                editor.putBoolean("choice",choice);
                                                editor.commit();
                                                //fermer le dialog
                                                dialog.dismiss();
                                                // recentrer l'envoie du dialog si l'utilisateur prend une photo

                                                if (!dialog.isShowing()){
                                                    // la fonction pour afficher et lancer la camera
                                                    dispatchTakePictureIntent();
                                                }
                                            }
                                        });
                                        // photo is true while a detail dialog is pending; a
                                        // successful detail send or the later link sets it back to
                                        // false.
                                        SharedPreferences sharedPreferences =getActivity().getSharedPreferences("secret", Activity.MODE_PRIVATE);
                                        SharedPreferences.Editor editor=sharedPreferences.edit();
                                        editor.putBoolean("photo",true);
                                        editor.commit();

                                        dialog.show();
                                        // This local envoyer hides the fragment's send-button
                                        // field; inside this block it is the dialog's own button.
                                        final Button envoyer = (Button) dialog.findViewById(R.id.envoyer);
                                        final TextView tard = (TextView) dialog.findViewById(R.id.plustard);
                                        final Switch sw = (Switch) dialog.findViewById(R.id.switchh);

                                        // envoyer photo et decription
                                        envoyer.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // A null id means the create response has not
                                                // arrived or failed, so nothing is sent and the
                                                // failure toast is shown.
                                                if(alertId==null){
                                                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_faildetails),Toast.LENGTH_LONG).show();
                                                    return;
                                                }
                                                String url = getString(R.string.server) + "web/app_dev.php/v1/alert/detail";

                                                JSONObject request = new JSONObject();
                                                try {
                                                    // The id comes from the field here; the dialog built
                                                    // after the camera reads it from preferences
                                                    // instead.
                                                    request.put("alertId", alertId);

                                                    EditText et = (EditText) dialog.findViewById(R.id.edit);
                                                    request.put("description",et.getText().toString());
                                                    // fm is sent as 1 when the switch is checked and 0
                                                    // otherwise.
                                                    boolean fm = sw.isCheck();
                                                    if(!fm) {
                                                        request.put("fm", 0);
                                                    }
                                                    else {request.put("fm", 1);}
                                                    // dstBmp may already hold a photo taken earlier in
                                                    // this fragment; when it is null the photo field is
                                                    // an empty string.
                                                    if(dstBmp!=null) {
                                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                        // JPEG at quality 100, then Base64 with NO_WRAP so
                                                        // the string has no line breaks inside the JSON
                                                        // value.
                                                        dstBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                                                        String photo = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                                                        request.put("photo", photo);
                                                    }
                                                    else request.put("photo","");
                                                }
                                                catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                RequestAPI jsObjRequest = new RequestAPI(getActivity(), Request.Method.POST,url, request,
                                                        new Response.Listener<JSONObject>() {
                                                            @Override
                                                            public void onResponse(JSONObject response) {
                                                                // On success the pending flag is cleared, the dialog
                                                                // closes and the container goes back to
                                                                // HomeFragment.
                                                                Toast.makeText(getActivity(),getResources().getString(R.string.toast_details),Toast.LENGTH_LONG).show();

                                                                SharedPreferences sharedPreferences =getActivity().getSharedPreferences("secret", Activity.MODE_PRIVATE);
                                                                SharedPreferences.Editor editor=sharedPreferences.edit();
                                                                editor.putBoolean("photo",false);
                                                                editor.commit();
                                                                dialog.dismiss();
                                                                getActivity().getSupportFragmentManager()
                                                                        .beginTransaction()
                                                                        .replace(R.id.container, new HomeFragment())
                                                                        .commit();
                                                            }
                                                        },
                                                        new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                                // On failure the dialog stays open so the user can
                                                                // retry.
                                                                Toast.makeText(getActivity(), getResources().getString(R.string.toast_faildetails),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                // 5000 ms timeout, up to 2 retries, constant
                                                // timeout.
                                                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                                                        2,
                                                        1f));
                                                MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);


                                            }
                                        });


                                        // Closes the dialog without sending details and clears the
                                        // pending flag.
                                        tard.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                SharedPreferences sharedPreferences =getActivity().getSharedPreferences("secret", Activity.MODE_PRIVATE);
                                                SharedPreferences.Editor editor=sharedPreferences.edit();
                                                // la detecation de la variable si true ou false
                                                editor.putBoolean("photo",false);
                                                editor.commit();

                                                dialog.dismiss();
                                            }
                                        });
                                    } catch (Exception raToast) {
                                        // Any exception while building the dialog is turned into
                                        // its stack trace text and shown as a toast.
                                        Writer writer = new StringWriter();
                                        PrintWriter printWriter = new PrintWriter(writer);
                                        raToast.printStackTrace(printWriter);
                                        String ToastText = writer.toString();
                                        Toast.makeText(getActivity(), ToastText,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            }
                            else{
                                Toast.makeText(getActivity(),getResources().getString(R.string.toast_adress),Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

            }
        });
        toggleButton();
        return  rootView;
    }
    /**
     * Static entry point that moves the camera to the given position at zoom 17; does nothing
     * before onMapReady has set map.
     */
    public static void refreshPos2(double lat,double lng){

        if(map!=null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17);
            map.animateCamera(cameraUpdate);
        }
    }
    /**
     * Starts a camera app for a thumbnail result; when resolveActivity returns null no app handles
     * ACTION_IMAGE_CAPTURE and nothing happens. No output URI is passed, so the image comes back
     * as a small bitmap in the "data" extra.
     */
    private void dispatchTakePictureIntent() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Il s'agit de vérifier qu'il existe bien une app appareil photo sur le téléphone
        if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
            // Lançant l'appareil photo
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }
    /**
     * Handles only a successful capture for REQUEST_IMAGE_CAPTURE; cancelled or other results are
     * ignored, leaving the detail dialog closed and the photo flag true.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // recadrage carré de la miniature renvoyée par la caméra
            Bitmap srcBmp =  (Bitmap) data.getExtras().get("data");
            // Wide or square image: a height-sized square is taken from the horizontal centre.
            // Example 160x120 gives x offset 160/2 - 120/2 = 20 and a 120x120 crop.
            if (srcBmp.getWidth() >= srcBmp.getHeight()){

                dstBmp = Bitmap.createBitmap(
                        srcBmp,
                        (srcBmp.getWidth() / 2 - srcBmp.getHeight() / 2),
                        0,
                        srcBmp.getHeight(),
                        srcBmp.getHeight()
                );

            }else{

                // Tall image: a width-sized square is taken from the vertical centre. Example
                // 120x160 gives y offset 80 - 60 = 20 and a 120x120 crop.
                dstBmp = Bitmap.createBitmap(
                        srcBmp,
                        0,
                        (srcBmp.getHeight() / 2 - srcBmp.getWidth() / 2),
                        srcBmp.getWidth(),
                        srcBmp.getWidth()
                );
            }

            // Final so the send listener below can read alertIdd from it.
            final SharedPreferences sharedPreferences =getActivity().getSharedPreferences("secret", Activity.MODE_PRIVATE);

            // A second dialog with the same layout replaces the one dismissed before the camera
            // started.
            dialog2 = new Dialog(getActivity());
            dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog2.setContentView(R.layout.dialog_add);

            dialog2.setCanceledOnTouchOutside(false);
            EditText et = (EditText) dialog2.findViewById(R.id.edit);
            // Description and switch state saved before the camera are restored, with empty text
            // and unchecked as defaults.
            String descr=sharedPreferences.getString("desc","");
            et.setText(descr);
            Boolean sw=sharedPreferences.getBoolean("choice",false);

            Switch switchh = ((Switch) dialog2.findViewById(R.id.switchh));
            switchh.setChecked(sw);
            // The camera button is hidden, since this dialog has no capture handler; the cropped
            // photo shows in photoi2 instead.
            dialog2.findViewById(R.id.photoI).setVisibility(View.GONE);

             ((ImageView)dialog2.findViewById(R.id.photoi2)).setImageBitmap(dstBmp);


            dialog2.show();
            final Button envoyer = (Button) dialog2.findViewById(R.id.envoyer);
            final TextView tard = (TextView) dialog2.findViewById(R.id.plustard);
            // Listeners below use this captured activity instead of calling getActivity() when
            // they run.
            final FragmentActivity activity2=getActivity();
            envoyer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String url = getString(R.string.server) + "web/app_dev.php/v1/alert/detail";

                        JSONObject request = new JSONObject();
                        try {
                            // Alert id from preferences, written there by the create response; an
                            // empty string when absent.
                            request.put("alertId", sharedPreferences.getString("alertIdd",""));

                            EditText et = (EditText) dialog2.findViewById(R.id.edit);
                            request.put("description",et.getText().toString());
                            // fm follows the switch as in the first dialog: 1 when checked, 0
                            // otherwise.
                            boolean fm = ((Switch)dialog2.findViewById(R.id.switchh)).isCheck();
                            if(!fm) {
                                request.put("fm", 0);
                            }
                            else {request.put("fm", 1);}
                            if(dstBmp!=null) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // Same JPEG quality 100 and NO_WRAP Base64 encoding as the first
                                // dialog.
                                dstBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                                String photo = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                                request.put("photo", photo);
                            }
                            else request.put("photo","");
                        }
                        catch (JSONException e) {
                            Writer writer = new StringWriter();
                            PrintWriter printWriter = new PrintWriter(writer);
                            e.printStackTrace(printWriter);
                            String ToastText = writer.toString();
                        }
                        // Sent even if building the JSON failed part-way, with whatever fields
                        // were put.
                        RequestAPI jsObjRequest = new RequestAPI(activity2, Request.Method.POST,url, request,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Toast.makeText(activity2,getResources().getString(R.string.toast_details),Toast.LENGTH_LONG).show();


                                        SharedPreferences sharedPreferences =activity2.getSharedPreferences("secret", Activity.MODE_PRIVATE);
                                        SharedPreferences.Editor editor=sharedPreferences.edit();
                                        editor.putBoolean("photo",false);
                                        editor.commit();
                                        // On success the dialog closes and the container goes back
                                        // to HomeFragment, as in the first dialog.
                                        dialog2.dismiss();
                                        activity2.getSupportFragmentManager()
                                                .beginTransaction()
                                                .replace(R.id.container, new HomeFragment())
                                                .commit();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Toast.makeText(activity2, getResources().getString(R.string.toast_faildetails),Toast.LENGTH_LONG).show();
                                    }
                                });
                        // 5000 ms timeout, up to 2 retries, constant timeout.
                        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                                2,
                                1f));
                        MySingleton.getInstance(activity2).addToRequestQueue(jsObjRequest);


                    } catch (Exception raToast) {
                        Writer writer = new StringWriter();
                        PrintWriter printWriter = new PrintWriter(writer);
                        raToast.printStackTrace(printWriter);
                        String ToastText = writer.toString();
                    }
                }
            });
            // Closes the rebuilt dialog without sending and clears the pending photo flag.
            tard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SharedPreferences sharedPreferences =activity2.getSharedPreferences("secret", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor=sharedPreferences.edit();
                    // la detecation de la variable si true ou false
                    editor.putBoolean("photo",false);
                    editor.commit();

                    dialog2.dismiss();
                }
            });


        }
    }
   /**
    * Finds a place from the typed text and moves the camera to the first match at zoom 17; it does
    * not set the alert position or etape1, so the add button must still be tapped afterwards.
    */
   private void performSearch( String query){
       List<Address> addresses= new ArrayList<Address>();
       try {
           Geocoder geocoder = new Geocoder(getContext());
           // At most one match is requested.
           addresses = geocoder.getFromLocationName(query,1);
       } catch (IOException e) {
           e.printStackTrace();
       }
       // An IOException leaves the list empty, so it ends in the same toast as finding no match.
       if(!addresses.isEmpty()) {
           Address address = addresses.get(0);
           CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(address.getLatitude(), address.getLongitude()), 17);
           map.animateCamera(cameraUpdate);
       }
       else{
           Toast.makeText(getContext(),getResources().getString(R.string.toast_nocon),Toast.LENGTH_LONG).show();
       }
   }

    /**
     * Only calls super; map lifecycle forwarding lives in onResume, onDestroy and onLowMemory.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Binds the ten alert tiles and the free-text field. Each tile handler highlights itself with
     * alertcarre2, resets the other nine to alertcarre, stores its type text from a string
     * resource, shows it in a toast and sets etape2. Needs rootView, so it is called from
     * onCreateView after inflation.
     */
    void toggleButton(){
        alert1=(ImageView)rootView.findViewById(R.id.alert1);
        alert2=(ImageView)rootView.findViewById(R.id.alert2);
        alert3=(ImageView)rootView.findViewById(R.id.alert3);
        alert4=(ImageView)rootView.findViewById(R.id.alert4);
        alert5=(ImageView)rootView.findViewById(R.id.alert5);
        alert6=(ImageView)rootView.findViewById(R.id.alert6);
        alert7=(ImageView)rootView.findViewById(R.id.alert7);
        alert8=(ImageView)rootView.findViewById(R.id.alert8);
        alert9=(ImageView)rootView.findViewById(R.id.alert9);
        alert10=(ImageView)rootView.findViewById(R.id.alert10);
        autre=(EditText)rootView.findViewById(R.id.autre);
        // Tapping the free field removes the highlight from every tile and counts as choosing a
        // type, even before any text is typed.
        autre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert1.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert2.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert3.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert4.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert5.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert6.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert7.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert8.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert9.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert10.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                // etape2 becomes 1 here while type may still be null; the send handler checks type
                // separately.
                etape2=1;
                if(etape1==1 && etape2==1){
                    envoyer.setBackground(new ColorDrawable(getResources().getColor(R.color.orange)));
                    envoyer.setClickable(true);
                }

            }
        });
        autre.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text leaves type as it was, so clearing the field keeps the previous type,
                // from a tile or from earlier text.
                if(!autre.getText().toString().equals("")) {
                    type = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Tile 1; the handlers for tiles 2 to 10 follow the same steps and differ only in which
        // tile is highlighted and which string is stored.
        alert1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert1.setBackground(getResources().getDrawable(R.drawable.alertcarre2));
                alert2.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert3.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert4.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert5.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert6.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert7.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert8.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert9.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert10.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                // type is the text of the string resource, the same text shown in the toast.
                type=getActivity().getResources().getString(R.string.alert_malaise);
                Toast.makeText(getActivity(), type, Toast.LENGTH_LONG).show();
                etape2=1;
                if(etape1==1 && etape2==1){
                    envoyer.setBackground(new ColorDrawable(getResources().getColor(R.color.orange)));
                    envoyer.setClickable(true);
                }

            }
        });
        // Here etape2 is set before type; both happen before the enable check, so the result is
        // the same as in tile 1.
        alert2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert2.setBackground(getResources().getDrawable(R.drawable.alertcarre2));
                alert1.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert3.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert4.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert5.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert6.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert7.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert8.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert9.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert10.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                etape2=1;
                type=getActivity().getResources().getString(R.string.alert_electrocution);
                Toast.makeText(getActivity(), type, Toast.LENGTH_LONG).show();
                if(etape1==1 && etape2==1){
                    envoyer.setBackground(new ColorDrawable(getResources().getColor(R.color.orange)));
                    envoyer.setClickable(true);
                }
            }
        });
        // Tile 3 handler: same steps as tile 1, with its own resource string as the type.
        alert3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert3.setBackground(getResources().getDrawable(R.drawable.alertcarre2));
                alert2.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert1.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert4.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert5.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert6.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert7.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert8.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert9.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert10.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                etape2=1;
                type=getActivity().getResources().getString(R.string.alert_suicide);
                Toast.makeText(getActivity(), type, Toast.LENGTH_LONG).show();
                if(etape1==1 && etape2==1){
                    envoyer.setBackground(new ColorDrawable(getResources().getColor(R.color.orange)));
                    envoyer.setClickable(true);
                }

            }
        });
        // Tile 4 handler: same steps as tile 1, with its own resource string.
        alert4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert4.setBackground(getResources().getDrawable(R.drawable.alertcarre2));
                alert2.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert3.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert1.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert5.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert6.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert7.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert8.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert9.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert10.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                etape2=1;
                type=getActivity().getResources().getString(R.string.alert_bagarre);
                Toast.makeText(getActivity(), type, Toast.LENGTH_LONG).show();
                if(etape1==1 && etape2==1){
                    envoyer.setBackground(new ColorDrawable(getResources().getColor(R.color.orange)));
                    envoyer.setClickable(true);
                }

            }
        });
        // Tile 5 handler: same steps as tile 1.
        alert5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert5.setBackground(getResources().getDrawable(R.drawable.alertcarre2));
                alert2.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert3.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert4.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert1.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert6.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert7.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert8.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert9.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert10.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                etape2=1;
                type=getActivity().getResources().getString(R.string.alert_blesse);
                Toast.makeText(getActivity(), type, Toast.LENGTH_LONG).show();
                if(etape1==1 && etape2==1){
                    envoyer.setBackground(new ColorDrawable(getResources().getColor(R.color.orange)));
                    envoyer.setClickable(true);
                }

            }
        });
        // Tile 6 handler: same steps as tile 1.
        alert6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert6.setBackground(getResources().getDrawable(R.drawable.alertcarre2));
                alert2.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert3.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert4.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert5.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert1.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert7.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert8.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert9.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert10.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                etape2=1;
                type=getActivity().getResources().getString(R.string.alert_vol);
                Toast.makeText(getActivity(), type, Toast.LENGTH_LONG).show();
                if(etape1==1 && etape2==1){
                    envoyer.setBackground(new ColorDrawable(getResources().getColor(R.color.orange)));
                    envoyer.setClickable(true);
                }

            }
        });
        // Tile 7 handler: same steps as tile 1.
        alert7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert7.setBackground(getResources().getDrawable(R.drawable.alertcarre2));
                alert2.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert3.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert4.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert5.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert6.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert1.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert8.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert9.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert10.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                etape2=1;
                type=getActivity().getResources().getString(R.string.alert_arme);
                Toast.makeText(getActivity(), type, Toast.LENGTH_LONG).show();
                if(etape1==1 && etape2==1){
                    envoyer.setBackground(new ColorDrawable(getResources().getColor(R.color.orange)));
                    envoyer.setClickable(true);
                }

            }
        });
        // Tile 8 handler: same steps as tile 1.
        alert8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert8.setBackground(getResources().getDrawable(R.drawable.alertcarre2));
                alert2.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert3.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert4.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert5.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert6.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert7.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert1.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert9.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert10.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                etape2=1;
                type=getActivity().getResources().getString(R.string.alert_bomb);
                Toast.makeText(getActivity(), type, Toast.LENGTH_LONG).show();
                if(etape1==1 && etape2==1){
                    envoyer.setBackground(new ColorDrawable(getResources().getColor(R.color.orange)));
                    envoyer.setClickable(true);
                }

            }
        });
        // Tile 9 handler: same steps as tile 1.
        alert9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert9.setBackground(getResources().getDrawable(R.drawable.alertcarre2));
                alert2.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert3.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert4.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert5.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert6.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert7.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert8.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert1.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert10.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                etape2=1;
                type=getActivity().getResources().getString(R.string.alert_bagage);
                Toast.makeText(getActivity(), type, Toast.LENGTH_LONG).show();
                if(etape1==1 && etape2==1){
                    envoyer.setBackground(new ColorDrawable(getResources().getColor(R.color.orange)));
                    envoyer.setClickable(true);
                }

            }
        });
        // Tile 10 handler: same steps as tile 1; it resets tile 1 last instead of itself.
        alert10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert10.setBackground(getResources().getDrawable(R.drawable.alertcarre2));
                alert2.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert3.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert4.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert5.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert6.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert7.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert8.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert9.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                alert1.setBackground(getResources().getDrawable(R.drawable.alertcarre));
                etape2=1;
                type=getActivity().getResources().getString(R.string.alert_accident);
                Toast.makeText(getActivity(), type, Toast.LENGTH_LONG).show();
                if(etape1==1 && etape2==1){
                    envoyer.setBackground(new ColorDrawable(getResources().getColor(R.color.orange)));
                    envoyer.setClickable(true);
                }

            }
        });
    }

    @Override
    public void onResume() {
        // Forwarded to MapView so the map resumes drawing along with the fragment.
        mapView.onResume();
        super.onResume();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwarded so MapView releases its resources when the fragment is destroyed.
        mapView.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwarded so MapView can free cached map data under memory pressure.
        mapView.onLowMemory();
    }

    /**
     * Creates an empty temporary .jpg file and keeps it in image and its absolute path in
     * mCurrentPhotoPath. With no directory argument, File.createTempFile uses the default
     * temporary directory; the prefix must be at least three characters, which "SA_" is.
     */
    private File createImageFile() throws IOException {
        // Créer un nom pour le fichier
        String imageFileName = "SA_";
        // Repertoire des photos
        getActivity().getDir("SA", Context.MODE_WORLD_WRITEABLE);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Throws IOException if the file cannot be created; the exception passes to the caller.
        image = File.createTempFile(
                imageFileName,  /* préfixe */
                ".jpg"          /* suffixe */
        );
        // Sauvegarder le lien et l'image
        mCurrentPhotoPath = image.getAbsolutePath();

        return image;
    }

}
